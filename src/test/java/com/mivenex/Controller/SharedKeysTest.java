/*
 * Each test logs in and opens Services, then does one of three things. It shares a temporary key
 * by phone and removes it from the list, or saves with no phone to get the server's refusal. Or it
 * enters a received key's MAC and code and finds it in the app's stored auths.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Keys the owner shares (AuthController and its add page) and keys received from others (ActionBLEAuth). */
@RunWith(RobolectricTestRunner.class)
public class SharedKeysTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();
  View root;

  @Before
  public void up() throws Exception {
    root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Services");
  }

  void openShareForm() {
    ServerJobs.tap(root, "Shared keys");
    ServerJobs.tap(root, "Add");
    // Add opens a dialog of key kinds; choosing the temporary key leads to the form whose first
    // edit field takes the phone.
    ServerJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Temporary key");
  }

  @Test
  public void sharedKeyIsListedAndTappingItRemovesIt() throws Exception {
    openShareForm();
    ServerJobs.edits(root).get(0).setText("13900000001");
    ServerJobs.tap(root, "Save");
    // The pause lets the save reach the server before going back to the list, which must then show
    // the new phone.
    TestApp.idle(1500);
    ServerJobs.back();
    ServerJobs.waitShown(root, "13900000001");

    ServerJobs.tap(root, "13900000001");
    ServerJobs.until(() -> !ServerJobs.shows(root, "13900000001"), 8000);
    assertFalse(ServerJobs.shows(root, "13900000001"));
  }

  @Test
  public void shareWithoutPhoneShowsTheServerMessage() throws Exception {
    openShareForm();
    ServerJobs.tap(root, "Save");
    ServerJobs.until(() -> ShadowToast.getTextOfLatestToast() != null, 8000);
    assertEquals("phone number is empty", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void receivedKeyIsKeptOnThePhone() throws Exception {
    ServerJobs.tap(root, "Add a received key");
    ServerJobs.edits(root).get(0).setText("C0:11:22:33:44:66");
    ServerJobs.edits(root).get(1).setText("123456");
    ServerJobs.tap(root, "Save");
    // No wait follows the Save tap: the stored auths must already hold one entry, whose tid is the
    // entered MAC.
    TreeNode keys = UtilsField.auths();
    assertEquals(1, keys.size());
    assertEquals("C0:11:22:33:44:66", keys.node(keys.enumerator(-1).iterator().next()).get("tid"));
  }
}
