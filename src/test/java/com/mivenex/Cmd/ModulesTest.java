package com.mivenex.Cmd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/**
 * Service modules and their expiry: the Modules screen, the module gate before remote start
 * (ActionModuleCheck, step "if") and the expiry tip on the car tab (ActionModuleTips).
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
  static final String TID = "C0:11:22:33:44:55";
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();
  View root;

  @Before
  public void up() throws Exception {
    root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
  }

  long yesterday() {
    return System.currentTimeMillis() / 1000 - 86400;
  }

  @Test
  public void modulesScreenListsTheServersModules() throws Exception {
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Modules");
    ServerJobs.waitShown(root, "Remote start");
    assertTrue(ServerJobs.shows(root, "Bluetooth key"));
    assertTrue(ServerJobs.shows(root, "No expiry"));
  }

  @Test
  public void remoteStartGateRenewsAStaleModuleFromTheServer() throws Exception {
    UtilsField.modules().node("01").set("expire_date", "" + yesterday());
    CmdHelper.ctrlAction("actions.car.start", -1, "");
    // Past the gate the start goes to the key over Bluetooth, which asks to find the key here.
    ServerJobs.waitShown(root, "Find a key");
    assertTrue(UtilsField.modules().node("01").getLong("expire_date") > yesterday() + 86400);
    assertFalse(ServerJobs.shows(root, "Notice"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void remoteStartStopsWhenTheServerSaysTheModuleExpired() throws Exception {
    java.lang.reflect.Field f = StubServer.class.getDeclaredField("modules");
    f.setAccessible(true);
    ((Map<String, Map<String, Map<String, String>>>) f.get(server.srv)).get(TID).get("01").put("expire_date", "" + yesterday());
    UtilsField.modules().node("01").set("expire_date", "" + yesterday());

    CmdHelper.ctrlAction("actions.car.start", -1, "");
    ServerJobs.waitShown(root, "Notice");
    assertFalse(ServerJobs.shows(root, "Find a key"));
  }

  @Test
  public void carTabTellsWhenAModuleExpiresSoon() throws Exception {
    // A new start of the app shows the car tab for the stored key and checks its modules.
    View again = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(again, "Car");
    ServerJobs.waitShown(again, "Expires in 29 days");
  }
}
