package com.mivenex.Controller;

import android.view.View;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The car tab (TabItemRefreshController) asks the server where the car is. */
@RunWith(RobolectricTestRunner.class)
public class CarTabTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Test
  public void carTabShowsWhereTheCarIs() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Car");
    ServerJobs.waitShown(root, "People's Square, Shanghai");
  }
}
