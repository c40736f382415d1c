/*
 * Each test logs in and opens the new-schedule page through Services and Add, then reads the time
 * the page offers. It then checks one of two things: a saved schedule appears in the list and its
 * Delete removes it, or saving the same time twice brings back the server's duplicate message.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Scheduled engine starts: the list (ScheduleController) and the new-schedule page (ScheduleSetController). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();
  View root;

  @Before
  public void up() throws Exception {
    root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Scheduled start");
    ServerJobs.tap(root, "Add");
  }

  /** The time the new-schedule page shows (the text after its "Time" label). */
  String pickedTime() {
    List<String> t = ServerJobs.texts(root);
    // The value follows the last "Time" label in view-text order; if there is no such label,
    // lastIndexOf gives -1 and the first text is returned.
    return t.get(t.lastIndexOf("Time") + 1);
  }

  @Test
  public void newScheduleIsListedAndItsDeleteRemovesIt() throws Exception {
    String time = pickedTime();
    ServerJobs.tap(root, "+");
    // The pause lets the save request finish before going back to the list.
    TestApp.idle(1500);
    ServerJobs.back();
    ServerJobs.waitShown(root, time);

    ServerJobs.tap(root, "Delete");
    ServerJobs.until(() -> !ServerJobs.shows(root, time), 8000);
    assertFalse(ServerJobs.shows(root, time));
  }

  @Test
  public void sameTimeTwiceShowsTheServerMessage() throws Exception {
    String time = pickedTime();
    ServerJobs.tap(root, "+");
    TestApp.idle(1500);
    ServerJobs.tap(root, "+");
    ServerJobs.until(() -> ShadowToast.getTextOfLatestToast() != null, 8000);
    assertEquals("a task at " + time + " already exists", ShadowToast.getTextOfLatestToast());
  }
}
