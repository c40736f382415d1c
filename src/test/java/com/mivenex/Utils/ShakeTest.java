package com.mivenex.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import com.mivenex.Data.DataHelper;
import com.mivenex.ble.KeyRig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job: shaking the phone twice toggles the car's lock over the key. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
  /**
   * Static, so sample timestamps keep rising across every shake and every test in this JVM.
   */
  private static long t;

  /** One shake: a quarter second of hard accelerometer samples. */
  private static void shake(ShadowSensorManager sm, Sensor acc) {
    // Six samples 40 ms apart (40_000_000 ns each) span 240 ms, the quarter second of one shake.
    for (int i = 0; i < 6; i++) {
      t += 40_000_000L;
      sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {25, 5, 9.8f}).setTimestamp(t).build());
    }
    // Gives the app time to act on the shake before the next one begins.
    KeyRig.pause(300);
  }

  @Test
  public void twoShakesUnlockThenLock() {
    SensorManager m = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(m).addSensor(acc);
    KeyRig.start(KeyRig.PASSWORD);
    // Shake control is switched on in the settings before the key password is stored and the link
    // made.
    DataHelper.setcfg("config.setting.bleshake", "1");
    KeyRig.store(KeyRig.PASSWORD);
    KeyRig.link();
    assertTrue(KeyRig.waitFor(() -> "1".equals(UtilsField.curdev().get("lloc.lockst"))));

    shake(shadowOf(m), acc);
    // A single shake changes nothing; the car stays locked.
    assertTrue(KeyRig.key.locked);
    shake(shadowOf(m), acc);
    assertTrue(KeyRig.waitFor(() -> !KeyRig.key.locked && "0".equals(UtilsField.curdev().get("lloc.lockst"))));

    // Keeps the next pair of shakes apart from the pair that just unlocked.
    KeyRig.pause(1600);
    shake(shadowOf(m), acc);
    shake(shadowOf(m), acc);
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.locked));
    // The key's log must show no rejected command after the two toggles.
    assertFalse(KeyRig.key.log.contains("bad"));
  }
}
