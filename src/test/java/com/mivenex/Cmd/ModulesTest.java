package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Service modules and their expiry: the Modules screen, the module gate before remote start
 * (ActionModuleCheck, step "if") and the expiry tip on the car tab (ActionModuleTips). The
 * stand-in's modules start unpaid; a test pays one itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
  /**
   * The demo car's key address. payModule takes it to pick whose module is paid.
   */
  static final String TID = "C0:11:22:33:44:55";
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Before
  public void up() {
    // The app's status link is a static; one to an earlier test's stopped stand-in is dropped.
    ConnTcpStatus.close();
  }

  static View root() {
    return ConfigActivity.topActivity().getWindow().getDecorView();
  }

  static View loggedIn() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    return root;
  }

  @Test
  public void modulesScreenListsTheServersModules() throws Exception {
    View root = loggedIn();
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Modules");
    ServerJobs.waitShown(root, "Bluetooth key");
    assertTrue(ServerJobs.shows(root, "Remote start"));
    // both unpaid: each expired on the day the key became active
    assertEquals(ServerJobs.texts(root).toString(), 2, TestApp.withText(root, "2024-01-01").size());
  }

  @Test
  public void engineStartStopsAtTheUnpaidModuleAndGoesOnOncePaid() throws Exception {
    KeyRig.start(KeyRig.PASSWORD);
    ServerJobs.login(root(), "demo", "demo123");
    KeyRig.store(KeyRig.PASSWORD);
    assertTrue("no link: " + KeyRig.key.log, KeyRig.link());
    ServerJobs.tap(root(), "Car");
    // These are the frames the key has logged so far. A refused start must add none.
    int sent = KeyRig.key.log.size();

    KeyRig.tapAbove("Engine");
    ServerJobs.waitShown(root(), "This module has expired");
    // Allows time for any command frame to reach the key before the log is compared.
    KeyRig.pause(500);
    assertFalse(KeyRig.key.engine);
    assertEquals(KeyRig.key.log.toString(), sent, KeyRig.key.log.size());

    // Module "01" is paid for 30 days, so the next Engine tap must pass the check and reach the
    // key.
    server.srv.payModule(TID, "01", 30);
    // Leaves the expiry message so the Engine button can be tapped again.
    ServerJobs.back();
    KeyRig.tapAbove("Engine");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.engine));
    // expire_date is in seconds. 30 paid days must put it past now plus 29 days (29 × 86400 =
    // 2505600 s), which leaves a day of slack.
    assertTrue(UtilsField.modules().node("01").getLong("expire_date") > System.currentTimeMillis() / 1000 + 29 * 86400);
  }

  @Test
  public void carTabTellsWhenAModuleExpiresSoon() throws Exception {
    // paid before the login, which stores the key's modules that the next start reads
    server.srv.payModule(TID, "01", 30);
    loggedIn();
    // A new start of the app shows the car tab for the stored key and checks its modules.
    View again = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(again, "Car");
    // Paid for 30 days, it shows as 29: the tip counts whole days still left.
    ServerJobs.waitShown(again, "Expires in 29 days");
  }
}
