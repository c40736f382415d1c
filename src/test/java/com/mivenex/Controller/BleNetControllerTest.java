package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.TestApp;
import com.mivenex.ViewCreator.AppSettingsTest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs: calibrate the key's signal in and near the car; then walk-away lock and approach unlock. */
@RunWith(RobolectricTestRunner.class)
public class BleNetControllerTest {

  /** Picks a position, clears it, learns the module's signal there for a while, ends learning. */
  private static void learn(String position, int rssi) {
    KeyRig.key.setRssi(rssi);
    KeyRig.tap(position);
    KeyRig.tap("Clear");
    KeyRig.tap("Learn");
    // Three seconds of samples at the set signal level.
    KeyRig.pause(3000);
    KeyRig.tap("End");
  }

  @Test
  public void calibratedKeyLocksWhenLeavingAndUnlocksWhenComing() {
    KeyRig.linked();
    CmdHelper.ctrlAction("actions.go.pke", -1, "");
    TestApp.idle(1000);
    learn("In car", -45);
    learn("Near", -70);
    KeyRig.tap("Save");
    // From -45 in the car and -70 near it: 22.50 (45 / 2), 45.00, then 70.00 twice. The same
    // string goes to the settings and to the device.
    assertEquals("22.50,45.00,70.00,70.00", UtilsApp.gsSwap().get("pke.bt_dev"));
    assertEquals("22.50,45.00,70.00,70.00", UtilsField.curdev().get("bt_dev"));

    AppSettingsTest.switchOf(AppSettingsTest.settings(), "Proximity unlock").performClick();
    assertEquals("1", DataHelper.getcfg("config.setting.btpke"));
    // walks up to the car (near), gets in, then walks away
    assertTrue(KeyRig.waitFor(() -> !KeyRig.key.locked));
    assertTrue(KeyRig.key.log.contains("39:00000000000B000000000000000000"));
    // Back at the in-car level, _timelock must become set before the signal drops.
    KeyRig.key.setRssi(-45);
    assertTrue(KeyRig.waitFor(() -> BLESend._timelock > 0));
    // -95 is weaker than the -70 learnt near the car, so the key counts as gone and the car locks.
    KeyRig.key.setRssi(-95);
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.locked));
    assertTrue(KeyRig.key.log.contains("39:01000000000A000000000000000000"));
  }

  /** The setting is kept in the app's store, which outlives a test in this JVM. */
  @After
  public void proximityOff() {
    DataHelper.setcfg("config.setting.btpke", "0");
    // Writes the setting out, so the stored copy is off too.
    UtilsField.saveRuntime();
  }
}
