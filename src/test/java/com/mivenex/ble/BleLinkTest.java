package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubble.KeyModule;

/** Jobs: connect and authenticate, re-enter a refused password, link lost, disconnect / forget. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
  static final String HASH = KeyModule.hex(KeyModule.hash(KeyRig.PASSWORD));

  @Test
  public void scannedKeyConnectsAndAuthenticates() {
    KeyRig.start(KeyRig.PASSWORD);
    KeyRig.store(KeyRig.PASSWORD);
    assertTrue(KeyRig.link());
    assertEquals("33:01" + HASH, KeyRig.key.log.get(0));
    assertTrue(KeyRig.key.hasSession());
    assertEquals("1", UtilsField.curdev().get("btol"));
    assertEquals("1", UtilsField.curdev().get("lloc.lockst"));
  }

  @Test
  public void refusedPasswordIsAskedForAndTheNewOneAuthenticates() {
    KeyRig.start("654321");
    KeyRig.store(KeyRig.PASSWORD);
    UtilsField.setLogin(1);
    KeyRig.link();
    assertTrue(KeyRig.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()));
    assertFalse(BLESend.isValid());
    assertEquals("", UtilsBt.getBlePaswd());

    AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    KeyRig.answer("654", DialogInterface.BUTTON_POSITIVE); // too short: told so, and asked again
    assertEquals("The password needs 4 or more characters", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertTrue(KeyRig.waitFor(() -> ShadowAlertDialog.getLatestDialog() != first && ShadowAlertDialog.getLatestDialog().isShowing()));
    KeyRig.answer("654321", DialogInterface.BUTTON_POSITIVE);
    assertTrue(KeyRig.waitFor(BLESend::isValid));
    assertEquals(KeyModule.hex(KeyModule.hash("654321")), UtilsBt.getBlePaswd());
    assertEquals(UtilsBt.getBlePaswd(), UtilsField.devices().node(KeyRig.MAC).get("paswd"));
  }

  @Test
  public void cancelledPasswordForgetsTheKey() {
    KeyRig.start("654321");
    KeyRig.store(KeyRig.PASSWORD);
    UtilsField.setLogin(1);
    KeyRig.link();
    assertTrue(KeyRig.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()));
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    KeyRig.pause(1500);
    KeyRig.key.advertise(RuntimeEnvironment.getApplication()); // the key still advertises
    KeyRig.pause(3000);
    assertFalse(BluetoothControl.isConnected());
    assertEquals(1, KeyRig.key.links);
    assertEquals("", UtilsBt.getBTMac());
  }

  @Test
  public void lostLinkIsMadeAgainWhenTheKeyIsBack() {
    KeyRig.linked();
    KeyRig.key.dropLink();
    assertTrue(KeyRig.waitFor(() -> !BluetoothControl.isConnected()));
    assertFalse(BLESend.isValid());
    assertEquals("0", UtilsField.curdev().get("btol"));

    KeyRig.key.inRange = true;
    KeyRig.pause(3100);
    KeyRig.key.advertise(RuntimeEnvironment.getApplication());
    assertTrue(KeyRig.waitFor(BLESend::isValid));
  }

  /** The key module screen's button drops the link; the app links again on its own (the key is kept). */
  @Test
  public void disconnectButtonDropsTheLinkAndItIsMadeAgain() {
    KeyRig.linked();
    CmdHelper.ctrlAction("actions.go.keymodule", -1, "");
    TestApp.idle(1000);
    TestApp.withText(com.mivenex.Controller.ConfigActivity.topActivity().getWindow().getDecorView(), "Disconnect key").get(0).performClick();
    assertFalse(BluetoothControl.isConnected());
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.links == 2 && BLESend.isValid()));
  }
}
