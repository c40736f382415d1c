package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DbUtil;
import com.mivenex.ble.KeyRig;
import com.mivenex.ntble.ServerJobs;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key's command log (ActionBleSync), written as commands go over Bluetooth, reaches the server's history and alerts. */
@RunWith(RobolectricTestRunner.class)
public class BleLogUploadTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Before
  public void up() throws Exception {
    // The status link is a static shared across tests, so it is closed first and this test opens
    // one to its own server.
    ConnTcpStatus.close();
    KeyRig.start(KeyRig.PASSWORD);
    ServerJobs.login(root(), "demo", "demo123");
    KeyRig.store(KeyRig.PASSWORD);
    assertTrue("no link: " + KeyRig.key.log, KeyRig.link());
  }

  @After
  public void down() {
    ConnTcpStatus.close();
  }

  static View root() {
    return ConfigActivity.topActivity().getWindow().getDecorView();
  }

  /**
   * Counts the rows of bletrs still on the phone. The tests read 0 as everything written having
   * been uploaded.
   */
  static int rows() {
    try (Cursor c = DbUtil.getInstance().getReadableDatabase().rawQuery("select count(*) from bletrs", null)) {
      // count(*) always yields exactly one row, so moveToFirst needs no check.
      c.moveToFirst();
      return c.getInt(0);
    }
  }

  @Test
  public void historyListsAnUnlockFromTheCarScreen() throws Exception {
    ServerJobs.tap(root(), "Car");
    KeyRig.tapAbove("Unlock");
    assertTrue(KeyRig.waitFor(() -> !KeyRig.key.locked));
    // the command's rows (sent, answered, status) are all written and uploaded
    assertTrue(KeyRig.waitFor(() -> ActionBleSync._step == 3 && rows() == 0));
    ServerJobs.tap(root(), "Services");
    ServerJobs.tap(root(), "History");
    ServerJobs.waitShown(root(), "Unlock by demo over ble");
  }

  /** Written while the server was away, the log waits on the phone until the key module screen uploads it. */
  @Test
  public void uploadKeyLogSendsWhatTheServerMissed() throws Exception {
    // The ports are kept so the restarted server listens where the app already points.
    int cmd = server.srv.cmdPort(), st = server.srv.statusPort(), http = server.srv.httpPort();
    server.srv.stop();
    ServerJobs.tap(root(), "Car");
    KeyRig.tapAbove("Trunk");
    assertTrue(KeyRig.waitFor(() -> KeyRig.key.trunk));
    assertTrue(KeyRig.waitFor(() -> ActionBleSync._step == 3 && rows() == 3)); // sent, answered, status
    KeyRig.key.status(); // a status frame with no command after it adds no row
    // Gives the lone status frame time to be handled before the count is checked again.
    KeyRig.pause(500);
    assertEquals(3, rows());

    server.srv.start(cmd, st, http);
    ServerJobs.tap(root(), "Services");
    ServerJobs.tap(root(), "Key module");
    ServerJobs.tap(root(), "Upload key log");
    assertTrue(KeyRig.waitFor(() -> rows() == 0));
    ServerJobs.back();
    ServerJobs.tap(root(), "Alerts");
    ServerJobs.waitShown(root(), "Trunk open while the car is locked");
  }
}
