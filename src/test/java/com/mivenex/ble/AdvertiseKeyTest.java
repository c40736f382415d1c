package com.mivenex.ble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.ntble.TestApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the connectionless key advertises its commands; the module obeys its paired phone only. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiseKeyTest {

  /** A press and release of a key button, as CreatorAbsImgStBtn sends them. */
  private static boolean press(String code, int counter) {
    long now = System.currentTimeMillis();
    boolean on = BLESend.sendCmd(code, true, counter, now + 3300, now + 3300);
    boolean heard = KeyRig.key.hear(com.mivenex.Controller.ConfigActivity._mainActivity);
    BLESend.sendCmd(code, false, counter, now + 100, now + 3000);
    TestApp.idle(200);
    return on && heard && !KeyRig.key.hear(com.mivenex.Controller.ConfigActivity._mainActivity);
  }

  @Test
  public void pressesAreAdvertisedToThePairedModule() {
    KeyRig.start(KeyRig.PASSWORD);
    UtilsApp.gsAppCfg().set("application.btble.advertise", "1");
    assertTrue(BLESend.isValid());

    assertFalse(press("303115", 1));
    assertTrue(KeyRig.key.locked);

    KeyRig.key.phones.add(UtilsBt.getBtID());
    assertTrue(press("303115", 2));
    assertFalse(KeyRig.key.locked);
    assertTrue(press("303110", 3));
    assertTrue(KeyRig.key.locked);
    assertTrue(press("303130", 4));
    assertTrue(KeyRig.key.trunk);
  }
}
