/*
 * Robolectric tests of shake handling, driven through the shadow sensor manager. The first test
 * feeds synthetic accelerometer bursts while KeyRig plays the key side, and checks that only the
 * second shake of each pair flips the car's lock. The second test calls OtherService.hearShake
 * directly, checks the last broadcast, then checks that destroying the service removes its sensor
 * listener.
 */
package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import com.mivenex.Data.DataHelper;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.ble.KeyRig;
import com.mivenex.export.OtherService;
import com.mivenex.ntble.TestApp;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job: shaking the phone twice toggles the car's lock over the key. */
@RunWith(RobolectricTestRunner.class)
public class ShakeTest {
  /**
   * Static so sample timestamps keep rising across every shake call; each sample lands 40 ms
   * (40,000,000 ns) after the one before.
   */
  private static long t;

  /** One shake: a quarter second of hard accelerometer samples. */
  private static void shake(ShadowSensorManager sm, Sensor acc) {
    // Six samples 40 ms apart span 200 ms; each has magnitude sqrt(25² + 5² + 9.8²) ≈ 27.3 m/s²,
    // about 2.8 g, well above resting gravity.
    for (int i = 0; i < 6; i++) {
      t += 40_000_000L;
      sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {25, 5, 9.8f}).setTimestamp(t).build());
    }
    // Each burst is followed by a 300 ms pause, so successive calls are spaced apart in time.
    KeyRig.pause(300);
  }

  @Test
  public void twoShakesUnlockThenLock() {
    // The accelerometer must be added to the shadow manager before the key is linked, so a
    // listener can be registered on it.
    SensorManager m = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(m).addSensor(acc);
    // The order matters: the rig starts, the bleshake setting is turned on, the key is stored, and
    // then it links; the wait ends once the device reports lock state "1".
    KeyRig.start(KeyRig.PASSWORD);
    DataHelper.setcfg("config.setting.bleshake", "1");
    KeyRig.store(KeyRig.PASSWORD);
    KeyRig.link();
    assertTrue(KeyRig.waitFor(() -> "1".equals(UtilsField.curdev().get("lloc.lockst"))));

    // A single shake leaves the key locked; the second one unlocks it and the device state becomes
    // "0".
    shake(shadowOf(m), acc);
    assertTrue(KeyRig.key.locked);
    shake(shadowOf(m), acc);
    assertTrue(KeyRig.waitFor(() -> !KeyRig.key.locked && "0".equals(UtilsField.curdev().get("lloc.lockst"))));

    // The 1600 ms gap sets the next pair apart from the first.
    KeyRig.pause(1600);
    shake(shadowOf(m), acc);
    shake(shadowOf(m), acc);
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.locked));
    // The key's log must hold no "bad" entry after both toggles.
    assertFalse(KeyRig.key.log.contains("bad"));
  }

  /** Three shakes in one burst send the unlock action; a destroyed service stops listening to the sensor. */
  @Test
  public void threeShakesSendUnlockAndDestroyStopsTheSensor() {
    SensorManager m = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(m).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    ServiceController<OtherService> svc = Robolectric.buildService(OtherService.class).create().startCommand(0, 1);
    OtherService s = svc.get();
    // Three calls in a row, with no sensor data, must end in an unlock broadcast.
    for (int i = 0; i < 3; i++) s.hearShake();
    TestApp.idle(1000);
    List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // Only the most recent broadcast is checked.
    assertEquals(BluetoothLeService.ACTION_ShakeUtils_UNLOCK, sent.get(sent.size() - 1).getAction());

    svc.destroy();
    // After destroy, no registered listener may be a ShakeUtils.
    for (SensorEventListener l : shadowOf(m).getListeners())
      assertFalse(l instanceof ShakeUtils);
  }
}
