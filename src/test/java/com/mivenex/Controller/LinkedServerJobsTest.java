package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.KeyRig;
import com.mivenex.export.UtilsVar;
import com.mivenex.ntble.ServerJobs;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/**
 * Screens whose server requests go through Command.send, which only lets them out while the key's
 * Bluetooth link is authenticated: each runs logged in, with the key module linked.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedServerJobsTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Before
  public void up() throws Exception {
    dropStatusLink();
    KeyRig.start(KeyRig.PASSWORD);
    // Logs in before the key's password is stored, then the link must authenticate, with the key's
    // log in the failure message.
    ServerJobs.login(root(), "demo", "demo123");
    KeyRig.store(KeyRig.PASSWORD);
    assertTrue("no link: " + KeyRig.key.log, KeyRig.link());
  }

  @After
  public void down() throws Exception {
    dropStatusLink();
    // Resets the reload flag that a refusal sets (see the SE0011 test).
    UtilsVar.setDevReload("");
  }

  /**
   * The app keeps one status link open in a static; a link to an earlier test's stopped stand-in
   * would still be answered by it (with that run's sessions), so each test starts without one.
   */
  static void dropStatusLink() throws Exception {
    // Reached by reflection because ConnTcpStatus sits in com.mivenex.Cmd, not in this package.
    java.lang.reflect.Method m = com.mivenex.Cmd.ConnTcpStatus.class.getDeclaredMethod("close");
    m.setAccessible(true);
    m.invoke(null);
  }

  static View root() {
    return ConfigActivity.topActivity().getWindow().getDecorView();
  }

  /** The stand-in's state kept for the demo car in the given table (devices, registers). */
  @SuppressWarnings("unchecked")
  Map<String, String> car(String table) throws Exception {
    // Reads the server's named field by reflection. The returned map is the server's own, so a put
    // changes what it answers.
    java.lang.reflect.Field f = StubServer.class.getDeclaredField(table);
    f.setAccessible(true);
    // Returns null when the table has no entry for the demo car.
    return ((Map<String, Map<String, String>>) f.get(server.srv)).get(KeyRig.MAC);
  }

  @Test
  public void carTabShowsTheServersStatusWhileLinked() throws Exception {
    // The server now reports 31 for the car, and both the tab and lloc.temp must carry it.
    car("devices").put("temp", "31");
    ServerJobs.tap(root(), "Car");
    ServerJobs.waitShown(root(), "31 C");
    assertEquals("31", UtilsField.curdev().get("lloc.temp"));
  }

  @Test
  public void moduleInfoListsTheKeysModulesFromTheServer() throws Exception {
    ServerJobs.tap(root(), "Services");
    ServerJobs.tap(root(), "Modules");
    ServerJobs.tap(root(), "Module info");
    ServerJobs.waitShown(root(), "M01-0001");
    assertTrue(ServerJobs.shows(root(), "Demo car"));
    assertTrue(ServerJobs.shows(root(), KeyRig.MAC));
  }

  @Test
  public void trafficViolationsListTheCarsViolations() throws Exception {
    ServerJobs.tap(root(), "Services");
    ServerJobs.tap(root(), "Traffic violations");
    ServerJobs.waitShown(root(), "Hongqiao Rd, Shanghai");
    assertTrue(ServerJobs.shows(root(), "Yan'an Rd (E) / Henan Rd (M), Shanghai"));
  }

  @Test
  public void violationsShowTheServersRefusalWhenTheCarIsNoLongerTheUsers() throws Exception {
    // With another owner set, the server refuses the demo user's requests for this car.
    car("devices").put("owner", "10099");
    ServerJobs.tap(root(), "Services");
    ServerJobs.tap(root(), "Traffic violations");
    assertTrue(ServerJobs.until(() -> tip().startsWith("SE0011"), 8000));
    // The tip is the error code followed directly by the server's message.
    assertEquals("SE0011device " + KeyRig.MAC + " is not assigned to demo", tip());
    // A refusal also asks for the key list to be reloaded.
    assertTrue(UtilsVar.devReload());
    assertFalse(ServerJobs.shows(root(), "Hongqiao Rd, Shanghai"));
  }

  @Test
  public void registerUpdateStopsAtTheServersRefusal() throws Exception {
    // With no registers for the car, the update must stop at the server's answer and write nothing
    // to the key.
    car("registers").clear();
    ServerJobs.tap(root(), "Services");
    ServerJobs.tap(root(), "Key module");
    ServerJobs.tap(root(), "Update key module");
    assertTrue(ServerJobs.until(() -> ShadowToast.getTextOfLatestToast() != null, 8000));
    assertEquals("no registers for " + KeyRig.MAC, ShadowToast.getTextOfLatestToast());
    assertTrue(KeyRig.key.registers.isEmpty());
  }

  /** The text of the last tip dialog shown (UtilsTips), or "". */
  static String tip() {
    Dialog d = ShadowDialog.getLatestDialog();
    // Returns "" when there is no dialog or it has no tip text view.
    TextView t = d == null ? null : d.findViewById(com.mivenex.core.R.id.tipTextView);
    return t == null ? "" : t.getText().toString();
  }
}
