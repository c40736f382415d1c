package com.mivenex.ble;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the connectionless key advertises its commands; the module obeys its paired phone only. */
@RunWith(RobolectricTestRunner.class)
public class AdvertiseKeyTest {

  private static View root() {
    // The activity on top, so page taps reach the newest page.
    return ConfigActivity.topActivity().getWindow().getDecorView();
  }

  /** A press and release of the key page's button above the caption: heard while held, silent after. */
  private static boolean press(String caption) {
    List<android.widget.TextView> l = TestApp.withText(root(), caption);
    // The button sits above the last label with this caption.
    View b = KeyRig.above(l.get(l.size() - 1));
    KeyRig.touch(b, MotionEvent.ACTION_DOWN);
    // The key must hear the command while the button is held and fall silent after release.
    boolean heard = KeyRig.key.hear(ConfigActivity._mainActivity);
    KeyRig.touch(b, MotionEvent.ACTION_UP);
    boolean after = KeyRig.key.hear(ConfigActivity._mainActivity);
    // Keeps successive presses apart.
    KeyRig.pause(400);
    return heard && !after;
  }

  @Test
  public void pressesAreAdvertisedToThePairedModule() {
    KeyRig.start(KeyRig.PASSWORD);
    ServerJobs.tap(root(), "Services");
    ServerJobs.tap(root(), "Key module");
    // The shipped config has no connectionless mode.
    assertFalse(ServerJobs.shows(root(), "Key without link")); // linked mode, as shipped
    // Leaves the page and turns the setting on, so the reopened page offers the mode.
    ServerJobs.back();
    UtilsApp.gsAppCfg().set("application.btble.advertise", "1");
    ServerJobs.tap(root(), "Key module");
    ServerJobs.tap(root(), "Key without link");

    // This phone is not yet among the key's paired phones, so the press is not obeyed and the car
    // stays locked.
    assertFalse(press("Unlock"));
    assertTrue(KeyRig.key.locked);

    // Pairs this phone's Bluetooth id with the key.
    KeyRig.key.phones.add(UtilsBt.getBtID());
    assertTrue(press("Unlock"));
    assertFalse(KeyRig.key.locked);
    assertTrue(press("Lock"));
    assertTrue(KeyRig.key.locked);
    assertTrue(press("Trunk"));
    assertTrue(KeyRig.key.trunk);
  }
}
