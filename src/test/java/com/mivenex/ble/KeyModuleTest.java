package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Password;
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

  /** The shown input with this hint. */
  private static EditText field(String hint) {
    for (EditText e : ServerJobs.edits(root())) if (hint.contentEquals(e.getHint())) return e;
    throw new AssertionError("no field " + hint);
  }

  @Test
  public void renamedModuleIsKnownByItsNewName() {
    KeyRig.linked();
    openKeyModuleScreen();
    field("New key name").setText("NT-CAR");
    ServerJobs.tap(root(), "Rename key");
    assertTrue(KeyRig.waitFor(() -> "NT-CAR".equals(UtilsField.devices().node(KeyRig.MAC).get("tname"))));
    assertEquals("NT-CAR", KeyRig.key.name);
    assertEquals("NT-CAR", UtilsBt.getBTName());
  }

  @Test
  public void keyJobsWithoutLinkSendNothing() {
    KeyRig.start(KeyRig.PASSWORD);
    KeyRig.store(KeyRig.PASSWORD);
    openKeyModuleScreen();
    field("New key name").setText("NT-CAR");
    ServerJobs.tap(root(), "Rename key");
    assertEquals("Please turn on Bluetooth", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertEquals(KeyRig.NAME, KeyRig.key.name);
    assertTrue(KeyRig.key.log.isEmpty());
  }

  /** Adds three phones (the second with a short key password, the third with none), deletes one by its slot, lists, clears with the key password; BT1 and BT3 keys alike. */
  private static void pairings(String dtype) {
    UtilsApp.gsAppCfg().set("application.btble.OF.dtype", dtype);
    KeyRig.linked();
    KeyRig.key.pairings.put(5, "Ann");
    openKeyModuleScreen();
    ServerJobs.tap(root(), "Paired phones");
    field("Slot (1-9)").setText("2");
    field("Phone name").setText("Bob");
    field("Key password").setText(KeyRig.PASSWORD);
    ServerJobs.tap(root(), "Add phone");
    assertTrue(KeyRig.waitFor(() -> "Bob".equals(KeyRig.key.pairings.get(2)) && KeyRig.key.links == 2 && BLESend.isValid()));
    String hash = Password.encode(KeyRig.PASSWORD).substring(0, 14).toUpperCase();
    assertTrue(KeyRig.key.log.stream().anyMatch(f -> f.startsWith("38:0102426F62" + hash)));
    // a key password under six characters reaches the page as typed, and is hashed the same way
    field("Slot (1-9)").setText("4");
    field("Phone name").setText("Cy");
    field("Key password").setText("12");
    ServerJobs.tap(root(), "Add phone");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.pairings.containsKey(4) && KeyRig.key.links == 3 && BLESend.isValid()));

    ServerJobs.tap(root(), "Delete phone");
    assertTrue(KeyRig.waitFor(() -> !KeyRig.key.pairings.containsKey(4)));
    assertEquals("Bob", KeyRig.key.pairings.get(2));

    ServerJobs.tap(root(), "List phones");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.log.get(KeyRig.key.log.size() - 1).startsWith("38:03")));

    // an empty key password goes as the hash of the empty text: the key adds the phone, refuses the clear
    String none = Password.encode("").toUpperCase();
    field("Slot (1-9)").setText("6");
    field("Phone name").setText("Eve");
    field("Key password").setText("");
    ServerJobs.tap(root(), "Add phone");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.pairings.containsKey(6) && KeyRig.key.links == 4 && BLESend.isValid()));
    assertTrue(KeyRig.key.log.stream().anyMatch(f -> f.startsWith("38:0106457665" + none.substring(0, 14))));
    ServerJobs.tap(root(), "Clear all phones");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.log.get(KeyRig.key.log.size() - 1).startsWith("38:0400" + none.substring(0, 14))));
    // the key takes frames in turn: once the list is asked for, the clear has been answered
    ServerJobs.tap(root(), "List phones");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.log.get(KeyRig.key.log.size() - 1).startsWith("38:03")));
    assertEquals("[2, 5, 6]", KeyRig.key.pairings.keySet().toString());

    field("Key password").setText(KeyRig.PASSWORD);
    ServerJobs.tap(root(), "Clear all phones");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.pairings.isEmpty()));
  }

  @Test
  public void pairedPhonesAreAddedDeletedListedAndCleared() {
    pairings("OFBT1");
  }

  @Test
  public void pairedPhonesAreManagedOnBt3Keys() {
    pairings("OFBT3");
  }

  @Test
  public void firmwareVersionIsShown() {
    KeyRig.linked();
    openKeyModuleScreen();
    ServerJobs.tap(root(), "Firmware version");
    assertTrue(KeyRig.waitFor(() -> ServerJobs.shows(root(), KeyRig.key.firmware)));
  }

  @Test
  public void registerUpdate() throws Exception {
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
    } finally {
      srv.stop();
    }
  }
}
