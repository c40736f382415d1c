/*
 * Drives fingerprint unlock through Robolectric's fingerprint shadow. Setup declares the
 * fingerprint feature and keeps the shadow. Each lock test enrols one fingerprint, turns touchid
 * on and starts the app logged out, then feeds in a failure, a success or a cancel and checks the
 * lock state and UtilsField.login(). The last test calls FingerprintVerifyManager.canAuthenticate
 * directly for each reader state.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import com.ralvelix.fingerprint.FingerprintVerifyManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Fingerprint login from the "TouchID" lock screen (config.touchid=1), reader shadowed by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class TouchIDLoginTest {
  ShadowFingerprintManager reader;

  @Before
  public void reader() {
    // The declared feature makes a reader present; the extracted shadow is what the tests use to
    // set enrolment and to report results.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    reader = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
  }

  /** Starts the app with a fingerprint enrolled, the lock on and nobody logged in. */
  private ConfigActivity lockedStart() {
    reader.setIsHardwareDetected(true);
    reader.setDefaultFingerprints(1);
    UtilsField.config().set("touchid", "1");
    UtilsField.setLogin2(0);
    return TestApp.start();
  }

  @After
  public void lockOff() {
    UtilsField.config().set("touchid", "0"); // the config node is static and outlives the test
  }

  @Test
  public void failureKeepsLockSuccessOpensMain() {
    ConfigActivity act = lockedStart();
    assertTrue(act.isLocked());
    // The lock screen pushed at start must be the fingerprint controller, so that the reader
    // results below reach it.
    assertTrue(act._ctrlpush instanceof TouchIDController);

    reader.authenticationFails();
    TestApp.idle(500);
    assertTrue(act.isLocked());
    assertEquals(0, UtilsField.login());

    reader.authenticationSucceeds();
    TestApp.idle(500);
    assertFalse(act.isLocked());
    assertEquals(1, UtilsField.login());
  }

  @Test
  public void cancelStopsTheReader() {
    ConfigActivity act = lockedStart();
    ServerJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel");
    TestApp.idle(300);
    try {
      // The shadow throws IllegalStateException when no authentication is pending, as after a
      // cancel that stopped the request; either way the app must stay locked.
      reader.authenticationSucceeds(); // a finger on the reader after the prompt was cancelled
    } catch (IllegalStateException noPendingRequest) {
    }
    TestApp.idle(500);
    assertTrue(act.isLocked());
    assertEquals(0, UtilsField.login());
  }

  @Test
  public void readerStates() {
    // A plain Activity is enough, so the app's lock screen plays no part: no hardware gives -1,
    // hardware with nothing enrolled gives 0, and one enrolled fingerprint gives 1.
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    reader.setIsHardwareDetected(false);
    assertEquals(-1, FingerprintVerifyManager.canAuthenticate(act));
    reader.setIsHardwareDetected(true);
    reader.setHasEnrolledFingerprints(false);
    assertEquals(0, FingerprintVerifyManager.canAuthenticate(act));
    reader.setDefaultFingerprints(1);
    assertEquals(1, FingerprintVerifyManager.canAuthenticate(act));
  }
}
