package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import com.bigkoo.pickerview.lib.WheelView;
import com.warkiz.tickseekbar.TickSeekBar;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

  /** The switch in the settings row labelled with this text. */
  public static CompoundButton switchOf(View root, String label) {
    // Takes the first view with the label, then walks up its parents until one holds a switch.
    View row = TestApp.withText(root, label).get(0);
    CompoundButton b = null;
    while (b == null) {
      row = (View) row.getParent();
      b = KeyRig.find(row, CompoundButton.class);
    }
    return b;
  }

  /**
   * Searches depth first in child order, so list indexes follow the page's layout order.
   */
  static List<TickSeekBar> sliders(View v, List<TickSeekBar> out) {
    if (v instanceof TickSeekBar) out.add((TickSeekBar) v);
    else if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sliders(((ViewGroup) v).getChildAt(i), out);
    return out;
  }

  /**
   * Opens the Me tab and then Settings from whatever the main activity shows.
   */
  public static View settings() {
    View root = ConfigActivity._mainActivity.getWindow().getDecorView();
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "Settings");
    return root;
  }

  @Test
  public void bluetoothOffIsStoredAndKeepsTheLinkDown() {
    // Starts with the key linked.
    KeyRig.linked();
    CompoundButton ble = switchOf(settings(), "Bluetooth key");
    // The Bluetooth switch is on by default.
    assertTrue(ble.isChecked());
    ble.performClick();
    assertTrue(KeyRig.waitFor(() -> !BluetoothControl.isConnected()));
    assertEquals("0", DataHelper.getcfg("config.setting.btble"));
    // With the switch off, the app must not reconnect even though the key keeps advertising.
    KeyRig.pause(1500);
    KeyRig.key.advertise(RuntimeEnvironment.getApplication()); // the key still advertises
    KeyRig.pause(3000);
    assertFalse(BluetoothControl.isConnected());
    // Turning the switch back on lets the next advertisement restore the link.
    ble.performClick();
    KeyRig.key.advertise(RuntimeEnvironment.getApplication());
    assertTrue(KeyRig.waitFor(BLESend::isValid));
  }

  /**
   * Static, so sensor time only moves forward across tests in this JVM.
   */
  private static long ts;

  /** Two shakes, a quarter second of the same accelerometer sample each. */
  static void shakeTwice(SensorManager m, Sensor acc, float... values) {
    for (int shake = 0; shake < 2; shake++) {
      // A 600 ms sensor-time gap before each shake keeps the two shakes apart; each shake adds a
      // further 6 × 40 ms = 240 ms.
      ts += 600_000_000L;
      for (int i = 0; i < 6; i++) {
        ts += 40_000_000L;
        shadowOf(m).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(values).setTimestamp(ts).build());
      }
      KeyRig.pause(300);
    }
  }

  static SensorManager sensors(Sensor acc) {
    SensorManager m = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(m).addSensor(acc);
    return m;
  }

  @Test
  public void shakeToUnlockOffIsStored() {
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    SensorManager m = sensors(acc);
    KeyRig.linked();
    assertTrue(KeyRig.waitFor(() -> "1".equals(UtilsField.curdev().get("lloc.lockst"))));
    CompoundButton shake = switchOf(settings(), "Shake to unlock");
    shake.performClick();
    // The @After method leaves this setting at "0", so the first tap turns it on.
    assertEquals("1", DataHelper.getcfg("config.setting.bleshake"));
    shake.performClick();
    assertFalse(shake.isChecked());
    assertEquals("0", DataHelper.getcfg("config.setting.bleshake"));
    shakeTwice(m, acc, 25, 5, 9.8f);
    KeyRig.pause(1500);
    // Shakes made while the switch is off leave the car locked.
    assertTrue(KeyRig.key.locked);
  }

  @Test
  public void shakeSensitivityComesFromItsSlider() {
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    SensorManager m = sensors(acc);
    KeyRig.linked();
    assertTrue(KeyRig.waitFor(() -> "1".equals(UtilsField.curdev().get("lloc.lockst"))));
    View root = settings();
    switchOf(root, "Shake to unlock").performClick();
    // The second slider in depth-first order.
    TickSeekBar rate = sliders(root, new ArrayList<>()).get(1); // under "Shake sensitivity"
    long t = SystemClock.uptimeMillis();
    int y = rate.getHeight() / 2;
    // Presses mid-slider, drags to the left edge (x 0) and releases there.
    rate.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rate.getWidth() / 2, y, 0));
    rate.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, y, 0));
    rate.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, y, 0));
    assertEquals(50, UtilsField.config().getInt("bleshakerate"));
    // The magnitude is sqrt(6² + 8²) = 10, about gravity. The 8, 0, 15 sample below gives sqrt(8²
    // + 15²) = 17.
    shakeTwice(m, acc, 6, 0, 8); // lying still, tilted: gravity alone
    KeyRig.pause(1500);
    assertTrue(KeyRig.key.locked);
    shakeTwice(m, acc, 8, 0, 15); // two light shakes: 7 m/s2 over gravity, under the default 13
    assertTrue(KeyRig.waitFor(() -> !KeyRig.key.locked));
  }

  /** The push switch sits right of its whole label, and a tap stores the choice. */
  @Test
  public void pushNotificationsSwitchIsStored() {
    TestApp.start();
    View root = settings();
    android.widget.TextView label = TestApp.withText(root, "Push notifications").get(0);
    CompoundButton push = switchOf(root, "Push notifications");
    int[] l = new int[2], p = new int[2];
    label.getLocationOnScreen(l);
    push.getLocationOnScreen(p);
    // The switch's left edge must lie at or past the label's left edge plus its text width, so the
    // switch covers none of the text.
    assertTrue(p[0] >= l[0] + label.getPaint().measureText("Push notifications"));
    boolean on = push.isChecked();
    push.performClick();
    // The stored value is the opposite of the switch's earlier state.
    assertEquals(on ? 0 : 1, UtilsField.config().getInt("pushnotify"));
  }

  @Test
  public void newLanguageReloadsTheTexts() {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "Settings");
    ServerJobs.tap(root, "English");
    View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // Item 1 of the language wheel is the one that stores "de".
    KeyRig.find(picker, WheelView.class).setCurrentItem(1);
    ServerJobs.tap(picker, "OK");
    // Leaves time for the texts to reload.
    TestApp.idle(3000);
    assertEquals("de", UtilsField.config().get("lang"));
    assertFalse(TestApp.withText(root, "Dienste").isEmpty());
    // The tabs now carry the German texts.
    ServerJobs.tap(root, "Ich");
    assertFalse(TestApp.withText(root, "Einstellungen").isEmpty());
  }

  /** The settings are kept in the app's store, which outlives a test in this JVM: back to the defaults. */
  @After
  public void defaults() {
    // Resets the stored settings first and saves them, then clears the config fields and saves
    // those.
    DataHelper.setcfg("config.setting.btble", "1");
    DataHelper.setcfg("config.setting.bleshake", "0");
    UtilsField.saveRuntime();
    UtilsField.config().set("btble", "");
    UtilsField.config().set("bleshakerate", "");
    // Reloads the texts only when a test changed the language.
    if (!UtilsField.config().get("lang").isEmpty()) {
      UtilsField.config().set("lang", "");
      UtilsApp.changLang();
    }
    UtilsField.saveConfig();
  }
}
