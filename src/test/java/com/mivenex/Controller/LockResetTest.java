/*
 * Covers reset from the fingerprint lock screen. With touchid on and the key linked, the user taps
 * the reset row on the locked main screen and confirms in the dialog. The test then checks that
 * stored devices are gone, the lock and touchid are off, and the Bluetooth link stays down. The
 * @After hook clears every lock setting.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LockResetTest {

  @Test
  public void resetFromFingerprintLockForgetsKeysAndDropsLink() {
    UtilsField.config().set("touchid", "1");
    UtilsField.saveConfig();
    KeyRig.linked();
    ConfigActivity main = ConfigActivity._mainActivity;
    View root = main.getWindow().getDecorView();
    assertTrue(main.isLocked());
    ServerJobs.tap(root, "Forget keys and reset");
    ServerJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Reset");
    assertTrue(KeyRig.waitFor(() -> !BluetoothControl.isConnected()));
    assertEquals(0, UtilsField.devices().size());
    assertFalse(main.isLocked());
    assertEquals("0", UtilsField.config().get("touchid"));
    // A second check after three seconds shows that the link is not brought back after the reset.
    KeyRig.pause(3000);
    assertFalse(BluetoothControl.isConnected());
  }

  /** The lock settings are kept in the app's store, which outlives a test in this JVM: no lock for the next test. */
  @After
  public void noLock() {
    UtilsField.setPattern("");
    UtilsField.config().set("drawpwd", "0");
    UtilsField.config().set("touchid", "0");
    UtilsField.saveConfig();
  }
}
