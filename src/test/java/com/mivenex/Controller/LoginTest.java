package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.test.platform.app.InstrumentationRegistry;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Logging in and out against the server stand-in, from the Me tab's "Log in" row. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  static boolean accountShows(View root, String text) throws InterruptedException {
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Account");
    return ServerJobs.until(() -> ServerJobs.shows(root, text), 5000);
  }

  @Test
  public void loginStoresTheSessionThatLaterRequestsCarry() throws Exception {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");

    assertEquals("10001", UtilsField.uid());
    assertFalse(UtilsField.ssk().isEmpty());
    assertEquals("C0:11:22:33:44:55", UtilsField.tid());
    assertFalse(main.isLocked());
    assertTrue(ServerJobs.shows(root, "demo"));
    // The account page's requests pass the stand-in's session check only with the stored ssk.
    assertTrue(accountShows(root, "100.00"));
  }

  @Test
  public void wrongPasswordShowsTheServerMessage() throws Exception {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.login(root, "demo", "secret99");

    assertEquals("wrong login name or password (4 tries left)", ShadowToast.getTextOfLatestToast());
    assertTrue(UtilsField.uid().isEmpty());
    assertTrue(main.isLocked());
  }

  @Test
  public void expiredSessionAnswersNothingUntilLoggedInAgain() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    String first = UtilsField.ssk();

    server.srv.sessionTtlMs = 0;
    assertFalse(accountShows(root, "100.00"));
    ((ConfigActivity) ConfigActivity.topActivity()).showMain();

    server.srv.sessionTtlMs = 60000;
    ServerJobs.login(root, "demo", "demo123");
    assertFalse(first.equals(UtilsField.ssk()));
    assertTrue(accountShows(root, "100.00"));
  }

  /** Register from the Log in page with the SMS code the server issued (a wrong one first), then log in. */
  @Test
  @SuppressWarnings("unchecked")
  public void newUserRegistersWithTheSmsCodeAndLogsIn() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "Log in");
    ServerJobs.tap(root, "Register");
    List<EditText> e = ServerJobs.edits(root);
    e.get(0).setText("13900000001");
    ServerJobs.tap(root, "Get code");
    Field f = StubServer.class.getDeclaredField("vcodes");
    f.setAccessible(true);
    Map<String, String[]> codes = (Map<String, String[]>) f.get(server.srv);
    assertTrue(ServerJobs.until(() -> codes.containsKey("13900000001"), 5000));
    String code = codes.get("13900000001")[0];
    e.get(1).setText(code.equals("000000") ? "111111" : "000000");
    e.get(2).setText("newpass1");
    // the form's button, under the title "Register"
    TestApp.withText(root, "Register").get(0).performClick();
    assertTrue(ServerJobs.until(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()), 8000));

    e.get(1).setText(code);
    TestApp.withText(root, "Register").get(0).performClick();
    assertTrue(ServerJobs.until(() -> !codes.containsKey("13900000001"), 8000));
    ((ConfigController) ConfigActivity.topActivity()._login.getChildAt(0))._titleView._btnLeft.performClick();
    TestApp.idle(500);
    e = ServerJobs.edits(root);
    e.get(0).setText("13900000001");
    e.get(1).setText("newpass1");
    ServerJobs.tap(root, "Log in");
    assertTrue(ServerJobs.until(() -> !UtilsField.uid().isEmpty(), 15000));
    assertEquals("10002", UtilsField.uid());
  }

  @Test
  public void leavingWithTheHomeKeyLocksTheAppAgain() throws Exception {
    MainActivity main = TestApp.start();
    UtilsField.config().set("drawpwd", "1");
    assertEquals(1, UtilsField.login());

    main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
    TestApp.idle(100);
    assertEquals(0, UtilsField.login());
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    TestApp.idle(1000);
    assertTrue(main.isLocked());
  }
}
