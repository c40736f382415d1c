/*
 * Checks FormatterHelper's display and edit rules, using real view rows from the loaded widget
 * config for some formats and bare format rows built here for others. get turns stored values into
 * shown text, and set parses edited text back into the stored value. The default time zone is UTC
 * during each test so that dates line up with T.
 */
package com.mivenex.Formatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The formatter rules, through FormatterHelper with the view rows of the app's widget config. */
@RunWith(RobolectricTestRunner.class)
public class FormatterHelperTest {
  static final long T = 1704164645L; // 2024-01-02 03:04:05 UTC
  TimeZone tz;

  @Before
  public void utc() {
    tz = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  @After
  public void back() {
    TimeZone.setDefault(tz);
  }

  /** The view row of the loaded widget config that shows field with this format type. */
  static TreeNode row(String field, String type) {
    TreeNode r = find(UtilsApp.gsAppCfg().node("widget"), field, type);
    // A config with no row for the pair fails here, as a missing row rather than a wrong value.
    if (r == null) throw new AssertionError("no widget row " + field + "/" + type);
    return r;
  }

  static TreeNode find(TreeNode n, String field, String type) {
    if (n.get("field").equals(field) && n.get("format.type").equals(type)) return n;
    for (String k : n.enumerator(-1)) {
      TreeNode r = find(n.node(k), field, type);
      if (r != null) return r;
    }
    return null;
  }

  static TreeNode fmt(String field, String... kv) {
    TreeNode n = new TreeNode();
    n.set("field", field);
    // Arguments come in key, value pairs stored under "format."; an odd count reads past the array
    // and throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < kv.length; i += 2) n.set("format." + kv[i], kv[i + 1]);
    return n;
  }

  @Test
  public void storedValuesShowAsConfigured() {
    TreeNode d = new TreeNode();
    d.set("lloc.volt", "125");
    d.set("lloc.dorst", "1");
    d.set("lloc.trunk", "7");
    d.set("lloc.sdt", "" + T);
    d.set("expire_date", "-1");
    d.set("sysrun.runtime.acct.lphone", "13800000000");
    assertEquals("12.5", FormatterHelper.get(row("lloc.volt", "multiply"), d));
    assertEquals("Open", FormatterHelper.get(row("lloc.dorst", "dict"), d));
    // Here 7 shows as "-", while 1 maps to Open.
    assertEquals("-", FormatterHelper.get(row("lloc.trunk", "dict"), d));
    assertEquals("2024-01-02 03:04:05", FormatterHelper.get(row("lloc.sdt", "datetime"), d));
    String never = Lang.get("lang.common.unit.date_unimlined");
    assertFalse(never.isEmpty());
    assertEquals(never, FormatterHelper.get(row("expire_date", "expdate"), d));
    assertEquals("138****0000", FormatterHelper.get(row("sysrun.runtime.acct.lphone", "phoneMask"), d));
    // Appending 000 makes the field milliseconds, which the date format shows as 2024-01-02.
    d.set("expire_date", T + "000");
    assertEquals("2024-01-02", FormatterHelper.get(row("expire_date", "date"), d));

    d.set("vst", "00F5");
    d.set("trip", "93780");
    d.set("bgdt", "" + T);
    d.set("eddt", "" + (T + 3600));
    d.set("eddt2", "" + (T + 86400));
    // The numbers fit pos as a byte index into the hex string: byte 1 is 0xF5, and its bits 4 and
    // 5 are 11, which gives 3.
    assertEquals("3", FormatterHelper.get(fmt("vst", "type", "bits", "pos", "1", "off", "4", "size", "2"), d));
    // 93780 seconds is 86400 + 7200 + 180: one day, two hours and three minutes.
    assertEquals("1" + Lang.get("lang.unit.day") + "2" + Lang.get("lang.unit.hour") + "3" + Lang.get("lang.unit.minute"),
        FormatterHelper.get(fmt("trip", "type", "triptime"), d));
    // An end on the same day shows only its time; an end on the next day shows its date too.
    assertEquals("01-02 03:04~04:04", FormatterHelper.get(fmt("bgdt", "type", "datetrip", "end", "eddt"), d));
    assertEquals("01-02 03:04~01-03 03:04", FormatterHelper.get(fmt("bgdt", "type", "datetrip", "end", "eddt2"), d));
  }

  @Test
  public void editedTextIsStoredBack() {
    TreeNode d = new TreeNode();
    d.set("sysrun.runtime.acct.lphone", "13800000000");
    d.set("vst", "00F5");
    d.set("id", "ABCDEFG");
    FormatterHelper.set(row("lloc.volt", "multiply"), d, "12.5");
    FormatterHelper.set(row("lloc.sdt", "datetime"), d, "2024-01-02 03:04:05");
    FormatterHelper.set(row("expire_date", "expdate"), d, Lang.get("lang.common.unit.date_unimlined"));
    FormatterHelper.set(row("sysrun.runtime.acct.lphone", "phoneMask"), d, "138****0000");
    FormatterHelper.set(fmt("vst", "type", "bits", "pos", "1", "off", "4", "size", "2"), d, "1");
    FormatterHelper.set(fmt("id", "type", "sub", "start", "2", "len", "3"), d, "xyz");
    assertEquals("125", d.get("lloc.volt"));
    assertEquals("" + T, d.get("lloc.sdt"));
    assertEquals("-1", d.get("expire_date"));
    assertEquals("13800000000", d.get("sysrun.runtime.acct.lphone"));
    // Writing 1 into bits 4 and 5 of 0xF5 gives 0xD5, and byte 0 stays 00.
    assertEquals("00D5", d.get("vst"));
    // sub replaces 3 characters from index 2, so CDE becomes xyz.
    assertEquals("ABxyzFG", d.get("id"));

    FormatterHelper.set(row("expire_date", "expdate"), d, "2024-01-02");
    FormatterHelper.set(row("sysrun.runtime.acct.lphone", "phoneMask"), d, "13900000001");
    // A bare date is stored as its midnight UTC in seconds: 03:04:05 is 3*3600+4*60+5 = 11045
    // seconds after midnight.
    assertEquals("" + (T - 11045), d.get("expire_date"));
    // The masked text left the number unchanged, but a full number replaces it.
    assertEquals("13900000001", d.get("sysrun.runtime.acct.lphone"));
  }
}
