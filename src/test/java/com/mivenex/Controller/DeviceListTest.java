/*
 * Checks that the server's key list reaches the My keys screen, first at login and again when the
 * main activity is paused and resumed after the local list was emptied.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertTrue;

import android.view.View;
import androidx.test.platform.app.InstrumentationRegistry;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The keys the server lists for the user, shown under Me / My keys. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Test
  public void loginBringsTheServersKeysIntoMyKeys() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "My keys");
    ServerJobs.waitShown(root, "Demo car");
    // The key's address is listed as well as its name.
    assertTrue(ServerJobs.shows(root, "C0:11:22:33:44:55"));
  }

  @Test
  public void returningToTheAppReloadsTheKeyList() throws Exception {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    // Empties and saves the local key list, so only a new fetch can bring the key back.
    UtilsField.devices().clear();
    UtilsField.saveDevs();

    InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    // Up to 8 s is allowed for the key to reappear under its tid after the resume.
    assertTrue(ServerJobs.until(() -> UtilsField.getDevice("C0:11:22:33:44:55") != null, 8000));
    ServerJobs.tap(root, "My keys");
    ServerJobs.waitShown(root, "Demo car");
  }
}
