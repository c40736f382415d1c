package com.mivenex.Controller;

import android.view.View;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/** The car tab (TabItemRefreshController) asks the server where the car is. */
@RunWith(RobolectricTestRunner.class)
public class CarTabTest {
  StubServer srv;

  @Before
  public void up() throws Exception {
    srv = ServerJobs.server();
  }

  @After
  public void down() {
    srv.stop();
  }

  @Test
  public void carTabShowsWhereTheCarIs() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Car");
    ServerJobs.waitShown(root, "People's Square, Shanghai");
  }
}
