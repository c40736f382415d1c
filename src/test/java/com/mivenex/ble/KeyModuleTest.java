package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubble.KeyModule;
import stubserver.StubServer;

/** Jobs on the key module itself: password, name, paired phones, registers, firmware version. */
@RunWith(RobolectricTestRunner.class)
public class KeyModuleTest {

  private static View root() {
    return ConfigActivity.topActivity().getWindow().getDecorView();
  }

  private static void openKeyModuleScreen() {
    ServerJobs.tap(root(), "Services");
    ServerJobs.tap(root(), "Key module");
  }

  private static void changePassword(String old, String neu) {
    List<EditText> e = ServerJobs.edits(root());
    e.get(0).setText(old);
    e.get(1).setText(neu);
    ServerJobs.tap(root(), "Change key password");
  }

  @Test
  public void changedPasswordIsTheOneTheKeyTakesNextTime() {
    KeyRig.linked();
    openKeyModuleScreen();
    changePassword("111111", "246810");
    assertTrue(KeyRig.waitFor(() -> TestApp.withText(root(), "Old key password is wrong").size() > 0));
    assertTrue(KeyRig.key.log.stream().noneMatch(f -> f.startsWith("30:")));

    ServerJobs.back();
    changePassword(KeyRig.PASSWORD, "246810");
    String hash = KeyModule.hex(KeyModule.hash("246810"));
    assertTrue(KeyRig.waitFor(() -> hash.equals(UtilsBt.getBlePaswd())));
    assertTrue(KeyRig.key.log.contains("30:01" + hash));

    KeyRig.key.dropLink();
    assertTrue(KeyRig.waitFor(() -> !BLESend.isValid()));
    KeyRig.key.inRange = true;
    KeyRig.pause(3100);
    KeyRig.key.advertise(RuntimeEnvironment.getApplication());
    assertTrue(KeyRig.waitFor(BLESend::isValid));
    assertEquals("33:01" + hash, KeyRig.key.log.get(KeyRig.key.log.size() - 1).substring(0, 33));
  }

  @Test
  public void renamedModuleIsKnownByItsNewName() {
    KeyRig.linked();
    TreeNode[] out = KeyRig.run("{\"steps\":{\"0\":{\"type\":\"cmdbt\",\"code\":\"303335\",\"fields\":{\"name\":\"NT-CAR\"}}}}");
    assertTrue(KeyRig.waitFor(() -> out[0] != null));
    assertEquals("NT-CAR", KeyRig.key.name);
    assertEquals("NT-CAR", UtilsBt.getBTName());
    assertEquals("NT-CAR", UtilsField.devices().node(KeyRig.MAC).get("tname"));
  }

  /** Adds a phone, lists, clears with the module password; BT1 and BT3 keys alike. */
  private static void pairings(String dtype) {
    UtilsApp.gsAppCfg().set("application.btble.OF.dtype", dtype);
    KeyRig.linked();
    TreeNode[] add = KeyRig.run("{\"steps\":{\"0\":{\"type\":\"cmdbt\",\"code\":\"303331\",\"fields\":{\"idx\":\"2\",\"pname\":\"Bob\",\"paswd\":\"0123456789ABCDEF\"}}}}");
    assertTrue(KeyRig.waitFor(() -> add[0] != null && KeyRig.key.links == 2 && BLESend.isValid()));
    assertEquals("Bob", KeyRig.key.pairings.get(2));

    TreeNode[] clear = KeyRig.run("{\"steps\":{\"0\":{\"type\":\"cmdbt\",\"code\":\"303334\",\"fields\":{\"paswd\":\"" + KeyRig.PASSWORD + "\"}}}}");
    assertTrue(KeyRig.waitFor(() -> clear[0] != null));
    assertEquals("000000", UtilsField.getRetCode(clear[0]));
    assertTrue(KeyRig.key.pairings.isEmpty());
  }

  @Test
  public void pairedPhonesAreAddedAndCleared() {
    pairings("OFBT1");
  }

  @Test
  public void pairedPhonesAreClearedOnBt3Keys() {
    pairings("OFBT3");
  }

  @Test
  public void registerUpdateAndFirmwareVersion() throws Exception {
    StubServer srv = ServerJobs.server();
    try {
      KeyRig.start(KeyRig.PASSWORD);
      ServerJobs.login(root(), "demo", "demo123");
      KeyRig.store(KeyRig.PASSWORD);
      assertTrue(KeyRig.link());
      openKeyModuleScreen();
      ServerJobs.tap(root(), "Update key module");
      assertTrue(ServerJobs.until(() -> ServerJobs.shows(root(), "100.0%"), 15000));
      // the stand-in server's three registers for this key: its key, mileage and a counter
      assertEquals(3, KeyRig.key.registers.size());
      assertEquals(String.format("%032X", 12345), KeyRig.key.registers.get("0002"));

      TreeNode[] out = KeyRig.run("{\"steps\":{\"0\":{\"type\":\"cmdbt\",\"code\":\"303402\"}}}");
      assertTrue(KeyRig.waitFor(() -> out[0] != null));
      assertEquals(KeyRig.key.firmware, out[0].get("body.firmware"));
    } finally {
      srv.stop();
    }
  }
}
