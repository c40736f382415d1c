/*
 * Exercises adding a key module from the scan screen. A helper opens the screen through its
 * action, makes the KeyRig module advertise and clicks the single scanned row, after which a
 * dialog asks for a password or an authorisation code. Tests answer that dialog with
 * KeyRig.answer, then read back the device record and the Bluetooth settings. The authorisation
 * code is built here with the standard AES cipher, so a test can choose its active and expire
 * dates.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.TestApp;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubble.KeyModule;

/** Job: scan for the key module and add it, with its password or an authorisation code. */
@RunWith(RobolectricTestRunner.class)
public class BleConnControllerTest {

  /** Opens the scan screen, lets the module advertise, and picks its row. */
  private static BleConnController pickScanned() {
    // Opened by action name; the idle lets the screen appear before it is looked up.
    CmdHelper.ctrlAction("actions.go.bleconn", -1, "");
    TestApp.idle(1000);
    BleConnController scr = KeyRig.find(ConfigActivity.topActivity().getWindow().getDecorView(), BleConnController.class);
    // Advertising starts only once the screen exists, and the list must then hold exactly one row
    // carrying the module's name.
    KeyRig.key.advertise(RuntimeEnvironment.getApplication());
    TestApp.idle(200);
    ListView list = KeyRig.find(scr, ListView.class);
    assertEquals(1, list.getAdapter().getCount());
    // The row view is built from the adapter and clicked as item 0, as a tap on the only entry
    // would be.
    android.view.View row = list.getAdapter().getView(0, null, list);
    assertTrue(TestApp.withText(row, KeyRig.NAME).size() == 1);
    list.performItemClick(row, 0, 0);
    TestApp.idle(100);
    return scr;
  }

  /**
   * Returns null once the scan screen has closed, which the tests take as the sign that adding
   * finished.
   */
  private static BleConnController shown() {
    return KeyRig.find(ConfigActivity.topActivity().getWindow().getDecorView(), BleConnController.class);
  }

  @Test
  public void addsScannedKeyWithPassword() {
    KeyRig.start(KeyRig.PASSWORD);
    pickScanned();
    KeyRig.answer(KeyRig.PASSWORD, DialogInterface.BUTTON_POSITIVE);
    TestApp.idle(1000);

    TreeNode dev = UtilsField.devices().node(KeyRig.MAC);
    assertEquals(KeyRig.NAME, dev.get("tname"));
    assertEquals(KeyRig.MAC, UtilsBt.getBTMac());
    assertEquals(KeyRig.NAME, UtilsBt.getBTName());
    // The stored password is the hex of the module's hash of the password, not the password
    // itself.
    assertEquals(KeyModule.hex(KeyModule.hash(KeyRig.PASSWORD)), UtilsBt.getBlePaswd());
    assertEquals(KeyRig.MAC, UtilsField.tid());
    assertNull(shown());
  }

  /** The code is "auth" + password hash + active and expire dates, AES under the module's name. */
  private static String authCode(long active, long expire) throws Exception {
    // After the prefix come the hashed password in hex and each date as 14 uppercase hex digits;
    // for example an active date of 255 gives 000000000000FF.
    String plain = "61757468" + KeyModule.hex(KeyModule.hash(KeyRig.PASSWORD)) + String.format("%014X%014X", active, expire);
    // The key is the module name padded with ASCII zeros and cut to 16 bytes, so a name longer
    // than 16 characters loses its tail.
    byte[] key = Arrays.copyOf((KeyRig.NAME + "0000000000000000").getBytes(StandardCharsets.US_ASCII), 16);
    // NoPadding needs the plain text to be a whole number of 16-byte blocks.
    Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    return KeyModule.hex(c.doFinal(KeyModule.hex(plain)));
  }

  @Test
  public void authorisationCodeSetsDatesAndExpiredCodeIsRefused() throws Exception {
    KeyRig.start(KeyRig.PASSWORD);
    long now = System.currentTimeMillis() / 1000;
    pickScanned();
    // A code whose window ended an hour ago is refused: no address is stored and the scan screen
    // stays open.
    KeyRig.answer(authCode(now - 7200, now - 3600), DialogInterface.BUTTON_POSITIVE);
    assertEquals("", UtilsBt.getBTMac());
    assertTrue(shown() != null);

    // Clicks the first row again so that a second code can be entered.
    KeyRig.find(shown(), ListView.class).performItemClick(null, 0, 0);
    TestApp.idle(100);
    KeyRig.answer(authCode(now - 60, now + 86400), DialogInterface.BUTTON_POSITIVE);
    TestApp.idle(1000);
    TreeNode dev = UtilsField.devices().node(KeyRig.MAC);
    // Dates from the accepted code are stored as decimal seconds on the device record.
    assertEquals("" + (now - 60), dev.get("active_date"));
    assertEquals("" + (now + 86400), dev.get("expire_date"));
    assertEquals(KeyModule.hex(KeyModule.hash(KeyRig.PASSWORD)), UtilsBt.getBlePaswd());
    assertNull(shown());
  }
}
