package com.mivenex.Cmd;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import com.mivenex.Utils.DbUtil;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key's command log kept on the phone (ActionBleSync) goes to the server, whose alerts list shows it. */
@RunWith(RobolectricTestRunner.class)
public class BleLogUploadTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  static int rows() {
    try (Cursor c = DbUtil.getInstance().getReadableDatabase().rawQuery("select count(*) from bletrs", null)) {
      c.moveToFirst();
      return c.getInt(0);
    }
  }

  /** A row as the Bluetooth command log writes it when the key answers a command. */
  static void logged(long sdt, int ssn, String trcd, String ret) {
    DbUtil.getInstance().addCtrl(sdt + "_" + ssn + "_2", "{\"trcd\":\"" + trcd + "\",\"sdt\":\"" + sdt
        + "\",\"tid\":\"C0:11:22:33:44:55\",\"ssn\":\"" + ssn + "\",\"step\":\"2\",\"channel\":\"ble\",\"ret_code\":\""
        + ret + "\",\"sdt_end\":\"" + sdt + "\"}");
  }

  @Test
  public void uploadedLogEmptiesThePhonesCopyAndFillsAlerts() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    long now = System.currentTimeMillis() / 1000;
    logged(now - 60, 11, "303110", "000000");
    logged(now - 30, 12, "303115", "EC0173");

    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Key module");
    ServerJobs.tap(root, "Upload key log");
    assertTrue(ServerJobs.until(() -> rows() == 0, 8000));

    ServerJobs.back();
    ServerJobs.tap(root, "Alerts");
    ServerJobs.waitShown(root, "Unlock failed");
  }
}
