package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bigkoo.pickerview.lib.WheelView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
  /**
   * Matches a "yyyy-MM-dd HH:mm:ss" text such as "2030-01-31 08:00:00".
   */
  private static final String DATETIME = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

  @After
  public void closePages() {
    // Pops up to four pages, because the controller stack is static and outlives the test.
    for (int i = 0; i < 4; i++) ControllerHelper.popControler(false);
    TestApp.idle(500);
  }

  /** The date row of the add-key page and the date box of the share page take the picked date. */
  @Test
  public void datePickersSetTheirField() {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Add a received key");
    TextView from = valueNextTo(root, "Valid from");
    pick(from, 2030, "OK");
    assertTrue(from.getText().toString(), from.getText().toString().startsWith("2030-"));

    // Opens the share page straight from its action.
    CmdHelper.ctrlAction("actions.third.auth.temp", -1, "");
    TestApp.idle(1000);
    List<View> boxes = new ArrayList<>();
    collect(root, TextView.class, boxes);
    // Keeps only shown boxes that hold a date-time; the last one in tree order is the "to" box.
    boxes.removeIf(b -> !b.isShown() || !((TextView) b).getText().toString().matches(DATETIME));
    TextView to = (TextView) boxes.get(boxes.size() - 1);
    pick(to, 2031, "OK");
    assertTrue(to.getText().toString(), to.getText().toString().startsWith("2031-"));
  }

  /** The language row's picker stores the picked option (and the app reloads its texts). */
  @Test
  public void optionPickerSetsItsField() {
    View root = TestApp.start().getWindow().getDecorView();
    // Cleared so the picker starts from the default language.
    UtilsField.config().set("lang", "");
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "Settings");
    valueNextTo(root, "Language").performClick();
    ServerJobs.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
    // Pressing OK without turning the wheel stores "en".
    assertEquals("en", UtilsField.config().get("lang"));
  }

  /** A cancelled scan or date picker leaves the field as it was. */
  @Test
  public void cancelLeavesTheField() {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Add a received key");
    QrCodeTest.keyField(root).setText("C0:11");
    ServerJobs.tap(root, "Scan");
    ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
    // A cancelled scan returns an empty intent.
    shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent());
    assertEquals("C0:11", QrCodeTest.keyField(root).getText().toString());

    TextView from = valueNextTo(root, "Valid from");
    String before = from.getText().toString();
    // The row must already hold a date-time, so an unchanged value after Cancel means something.
    assertTrue(before.matches(DATETIME));
    pick(from, 2030, "Cancel");
    assertEquals(before, from.getText().toString());
  }

  /** Opens the picker under the value, turns the year wheel and presses the button. */
  static void pick(TextView value, int year, String button) {
    value.performClick();
    View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    ((WheelView) wheels(dialog)[0]).setCurrentItem(year - 1900);
    ServerJobs.tap(dialog, button);
  }

  static View[] wheels(View dialog) {
    List<View> out = new ArrayList<>();
    collect(dialog, WheelView.class, out);
    return out.toArray(new View[0]);
  }

  static void collect(View v, Class<?> cls, List<View> out) {
    // Only VISIBLE views are collected, but the search still descends into hidden parents.
    if (cls.isInstance(v) && v.getVisibility() == View.VISIBLE) out.add(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
    }
  }

  /** The clickable value text in the row (or box) beside the shown label. */
  static TextView valueNextTo(View root, String label) {
    List<TextView> labels = TestApp.withText(root, label);
    // Takes the last match in tree order.
    TextView l = labels.get(labels.size() - 1);
    ViewGroup row = (ViewGroup) l.getParent();
    for (int i = 0; i < row.getChildCount(); i++) {
      View c = row.getChildAt(i);
      // Returns the first clickable text beside the label; throws when there is none.
      if (c != l && c instanceof TextView && c.hasOnClickListeners()) return (TextView) c;
    }
    throw new AssertionError("no value beside " + label);
  }
}
