/*
 * Walks the model picker from Vehicle info through three levels of choices, saves the form, and
 * checks that the pick survives a reload of the key list from the server. Each tap waits with
 * waitShown for the next level's label, so the test goes on only after the server's list has been
 * drawn.
 */
package com.mivenex.Controller;

import android.view.View;
import androidx.test.platform.app.InstrumentationRegistry;
import com.mivenex.Activity.MainActivity;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vehicle model picker (CarModelController) opened from Vehicle info's "Model" row. */
@RunWith(RobolectricTestRunner.class)
public class CarModelTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Test
  public void pickedModelFillsTheVehicleFormAndIsSaved() throws Exception {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Vehicle info");
    ServerJobs.tap(root, "Model");
    ServerJobs.waitShown(root, "Toyota");
    ServerJobs.tap(root, "Toyota");
    ServerJobs.waitShown(root, "Corolla");
    ServerJobs.tap(root, "Corolla");
    ServerJobs.waitShown(root, "Corolla Hybrid");
    ServerJobs.tap(root, "Corolla Hybrid");
    // Back on the form, the chosen make and model both show again.
    ServerJobs.waitShown(root, "Toyota");
    ServerJobs.waitShown(root, "Corolla Hybrid");
    ServerJobs.tap(root, "Save");
    // Gives the save time to reach the server before leaving the form.
    TestApp.idle(1500);
    ServerJobs.back();

    // The key list the server sends on return to the app carries the saved vehicle.
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    // Resuming after the pause is what brings the key list in again; the form is then read from
    // that data.
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    // A condition that never holds just waits the full 2 s for the reload to land.
    ServerJobs.until(() -> false, 2000);
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Vehicle info");
    ServerJobs.waitShown(root, "Corolla Hybrid");
  }
}
