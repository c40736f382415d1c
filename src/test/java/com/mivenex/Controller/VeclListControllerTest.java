/*
 * Starting linked to the first key, the test adds a second key module and its stored device entry,
 * then switches to it from the Keys list and waits for the link to move. It then deletes the
 * second key from My keys and checks that the first key becomes current again and the second key's
 * session ends.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.ServerJobs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubble.KeyModule;

/** Job: switch the current car from the Keys list; delete a key from My keys. */
@RunWith(RobolectricTestRunner.class)
public class VeclListControllerTest {
  static final String MAC2 = "C0:11:22:33:44:66";

  private static View root() {
    return ConfigActivity.topActivity().getWindow().getDecorView();
  }

  @Test
  public void keysListSwitchesTheLinkAndMyKeysDeletesAKey() {
    KeyRig.linked();
    Application app = RuntimeEnvironment.getApplication();
    // The second module gets the app's mask and the password 222222; its device entry stores that
    // same password through UtilsBt.getPaswd.
    KeyModule second = new KeyModule("NT-KEY2", MAC2, BluetoothControl.getMask(), "222222").install(app);
    TreeNode d = UtilsField.devices().node(MAC2);
    d.set("mac", MAC2);
    d.set("tid", MAC2);
    d.set("tname", "NT-KEY2");
    d.set("paswd", UtilsBt.getPaswd("222222"));
    UtilsField.saveDevs();

    ServerJobs.tap(root(), "Keys");
    ServerJobs.tap(root(), "MAC:" + MAC2);
    assertEquals(MAC2, UtilsField.tid());
    assertEquals(MAC2, UtilsBt.getBTMac());
    // The first key's session must end before the second key advertises; the pause spaces the
    // advertisement after that drop.
    assertTrue(KeyRig.waitFor(() -> !KeyRig.key.hasSession()));
    KeyRig.pause(1400);
    second.advertise(app);
    assertTrue(KeyRig.waitFor(() -> BLESend.isValid() && second.hasSession()));

    ServerJobs.tap(root(), "Me");
    ServerJobs.tap(root(), "My keys");
    View row = com.mivenex.ntble.TestApp.withText(root(), MAC2).get(0);
    while (com.mivenex.ntble.TestApp.withText(row, "Delete").isEmpty()) row = (View) row.getParent();
    ServerJobs.tap(row, "Delete");
    ShadowDialog.getLatestDialog().findViewById(com.mivenex.core.R.id.ok).performClick();
    // the last row is the current key: it goes, the other key becomes current, its link is dropped
    assertTrue(KeyRig.waitFor(() -> !UtilsField.devices().has(MAC2)));
    assertTrue(UtilsField.devices().has(KeyRig.MAC));
    assertEquals(KeyRig.MAC, UtilsField.tid());
    assertTrue(KeyRig.waitFor(() -> !second.hasSession()));
  }
}
