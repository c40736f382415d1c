/*
 * Drives the car screen's remote commands against the key module that KeyRig runs, checking both
 * the key's state flags and the labels the screen shows. Each test first links the key
 * (KeyRig.linked), or starts and stores it without a link. It then presses a button through its
 * label and polls with KeyRig.waitFor until the key and the screen agree. The key's log of
 * received frames is the shared record the assertions read, so a test clears it before the part it
 * checks.
 */
package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.mivenex.Controller.BleConnController;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: lock, unlock, trunk, start and stop the car from the car screen over the key; its error paths. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

  /**
   * Looked up on each call because a tap can bring a new screen to the top.
   */
  private static View screen() {
    return ConfigActivity.topActivity().getWindow().getDecorView();
  }

  /**
   * True when TestApp.withText finds at least one view with this text on the current top screen.
   */
  private static boolean shows(String text) {
    return !TestApp.withText(screen(), text).isEmpty();
  }

  @Test
  public void carScreenButtonsDriveTheCar() {
    KeyRig.linked();
    // Waits for the linked screen to show the locked state before any command is sent.
    assertTrue(KeyRig.waitFor(() -> shows("Locked")));

    KeyRig.tapAbove("Unlock");
    assertTrue(KeyRig.waitFor(() -> !KeyRig.key.locked && shows("Unlocked")));
    // The unlock must reach the key as exactly this frame in its log.
    assertTrue(KeyRig.key.log.contains("12:010000000000000000000000000000"));

    KeyRig.tapAbove("Trunk");
    // The trunk command is checked on the key and also in the device's stored lock state, where
    // lloc.trunk must become "1".
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.trunk && "1".equals(UtilsField.curdev().get("lloc.trunk"))));

    // engine start carries the device's stop delay (00 means 30 s)
    UtilsField.curdev().set("stopdelay", "10");
    // Engine start is sent by its action name rather than a tap; the key then reports the stop
    // delay of 10 that it received from the device field.
    CmdHelper.ctrlAction("actions.device.303120", -1, "");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.engine && shows("Engine running")));
    assertEquals(10, KeyRig.key.stopDelay);

    KeyRig.tapAbove("Lock");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.locked && shows("Locked")));
  }

  /** A finger's tap on "Find car" in the car screen's ring, then in its More menu, each sends the find command. */
  @Test
  public void findCarFromTheRingAndTheMoreMenu() {
    KeyRig.linked();
    // The frame expected in the key's log from both entry points.
    String find = "12:000001000000000000000000000000";
    android.widget.TextView label = TestApp.withText(screen(), "Find car").get(0);
    android.view.ViewGroup ring = (android.view.ViewGroup) label.getParent();
    // The ring's button sits just before its label among the ring's children, so the child at the
    // label's index minus one is touched.
    KeyRig.touch(ring.getChildAt(ring.indexOfChild(label) - 1));
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.log.contains(find)));

    // Cleared so that the second check can only pass on a frame sent from the More menu.
    KeyRig.key.log.clear();
    KeyRig.touch(TestApp.withText(screen(), "More").get(0));
    java.util.List<android.widget.TextView> l = TestApp.withText(screen(), "Find car");
    // The menu adds another "Find car" label; the last one found is taken as the menu's, and the
    // view above it is touched.
    KeyRig.touch(KeyRig.above(l.get(l.size() - 1)));
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.log.contains(find)));
  }

  @Test
  public void keyOutsideItsDatesCommandsNothing() {
    KeyRig.linked();
    // the link's auth frames (one more when the key answered after the app's 2 s resend) are not commands
    KeyRig.key.log.clear();
    // Dates are in seconds, the unit of active_date and expire_date.
    long now = System.currentTimeMillis() / 1000;
    // An active date an hour ahead makes the key not yet valid, so the tap gives a toast and the
    // car stays locked.
    UtilsField.curdev().set("active_date", "" + (now + 3600));
    KeyRig.tapAbove("Unlock");
    TestApp.idle(500);
    assertNotNull(ShadowToast.getTextOfLatestToast());
    assertTrue(KeyRig.key.locked);

    // The window now began two hours ago and ended a minute ago; besides refusing, the stored
    // Bluetooth address reads empty, there is no connection, and no frame reaches the key.
    UtilsField.curdev().set("active_date", "" + (now - 7200));
    UtilsField.curdev().set("expire_date", "" + (now - 60));
    KeyRig.tapAbove("Unlock");
    TestApp.idle(500);
    assertTrue(KeyRig.key.locked);
    assertEquals("", UtilsBt.getBTMac());
    assertFalse(BluetoothControl.isConnected());
    assertEquals("[]", KeyRig.key.log.toString());
  }

  @Test
  public void unansweredCommandTimesOut() {
    KeyRig.linked();
    // The key receives frames but never answers, so the command waits with its dialog open.
    KeyRig.key.silent = true;
    KeyRig.tapAbove("Unlock");
    TestApp.idle(200);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Lets 5.6 s pass, then expects the dialog to close on its own, the car still shown locked and
    // the send link still valid.
    KeyRig.pause(5600);
    assertTrue(KeyRig.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    assertTrue(shows("Locked"));
    assertTrue(BLESend.isValid());
  }

  @Test
  public void commandWithoutLinkOpensTheKeySearch() {
    // The key runs and its password is stored, but KeyRig.link is never called, so the command
    // finds no link.
    KeyRig.start(KeyRig.PASSWORD);
    KeyRig.store(KeyRig.PASSWORD);
    KeyRig.tapAbove("Lock");
    TestApp.idle(1000);
    assertNotNull(KeyRig.find(screen(), BleConnController.class));
  }
}
