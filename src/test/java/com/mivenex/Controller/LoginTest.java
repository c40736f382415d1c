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
  /**
   * server.srv is the stub server these tests tune (session lifetime) and read (issued SMS codes).
   */
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  /**
   * Opens Services, then Account, and waits up to 5 s for the text. It returns false on timeout
   * instead of failing, so a test can also assert that the page stays empty.
   */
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

    // The toast shows the server's text verbatim, including the count of tries left.
    assertEquals("wrong login name or password (4 tries left)", ShadowToast.getTextOfLatestToast());
    assertTrue(UtilsField.uid().isEmpty());
    assertTrue(main.isLocked());
  }

  @Test
  public void expiredSessionAnswersNothingUntilLoggedInAgain() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    String first = UtilsField.ssk();

    // A lifetime of 0 expires the session at once, so the account request is refused and the
    // balance never shows.
    server.srv.sessionTtlMs = 0;
    assertFalse(accountShows(root, "100.00"));
    ((ConfigActivity) ConfigActivity.topActivity()).showMain();

    server.srv.sessionTtlMs = 60000;
    ServerJobs.login(root, "demo", "demo123");
    // A new login must issue a new ssk, not reuse the expired one.
    assertFalse(first.equals(UtilsField.ssk()));
    assertTrue(accountShows(root, "100.00"));
  }

  /** Opens the Log in page's form behind the button, asks for an SMS code for the phone, and returns the code the stand-in sent. */
  @SuppressWarnings("unchecked")
  private String smsCode(View root, String button, String phone) throws Exception {
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "Log in");
    ServerJobs.tap(root, button);
    ServerJobs.edits(root).get(0).setText(phone);
    ServerJobs.tap(root, "Get code");
    // vcodes is private; its value array holds the issued code at index 0.
    Field f = StubServer.class.getDeclaredField("vcodes");
    f.setAccessible(true);
    Map<String, String[]> codes = (Map<String, String[]>) f.get(server.srv);
    // The code request is asynchronous, so wait until the server has recorded the phone.
    assertTrue(ServerJobs.until(() -> codes.containsKey(phone), 5000));
    return codes.get(phone)[0];
  }

  /** The word of a finished request shows over the Log in page; a tap beside it closes it, then the user logs in. */
  static void logInAfter(View root, String word, String name, String password) throws InterruptedException {
    ServerJobs.waitShown(root, word);
    // A tap on _pop closes the message overlay; the idle lets it go before the form's fields are
    // read.
    ConfigActivity.topActivity()._pop.performClick();
    TestApp.idle(500);
    List<EditText> e = ServerJobs.edits(root);
    e.get(0).setText(name);
    e.get(1).setText(password);
    ServerJobs.tap(root, "Log in");
    assertTrue(ServerJobs.until(() -> !UtilsField.uid().isEmpty(), 15000));
  }

  /** Register from the Log in page with the SMS code the server issued (a wrong one first), then log in. */
  @Test
  public void newUserRegistersWithTheSmsCodeAndLogsIn() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    String code = smsCode(root, "Register", "13900000001");
    List<EditText> e = ServerJobs.edits(root);
    // Any code other than the real one is wrong; 111111 is used only when the real code is 000000.
    e.get(1).setText(code.equals("000000") ? "111111" : "000000");
    e.get(2).setText("newpass1");
    // the form's button, under the title "Register"
    TestApp.withText(root, "Register").get(0).performClick();
    assertTrue(ServerJobs.until(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()), 8000));
    // A rejected code leaves the form open, so the same fields can be reused.
    assertTrue(e.get(2).isShown());

    e.get(1).setText(code);
    TestApp.withText(root, "Register").get(0).performClick();
    logInAfter(root, "Registered. Log in with your phone number.", "13900000001", "newpass1");
    // The seed user is 10001, so the first new user gets 10002.
    assertEquals("10002", UtilsField.uid());
  }

  /** Forgot password: a new one with the SMS code; the Log in page then takes it. */
  @Test
  public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    String code = smsCode(root, "Forgot password", "13800000000");
    List<EditText> e = ServerJobs.edits(root);
    e.get(1).setText(code);
    e.get(2).setText("newpass2");
    ServerJobs.tap(root, "OK");
    logInAfter(root, "Password changed. Log in with the new one.", "demo", "newpass2");
    assertEquals("10001", UtilsField.uid());
  }

  @Test
  public void leavingWithTheHomeKeyLocksTheAppAgain() throws Exception {
    MainActivity main = TestApp.start();
    UtilsField.config().set("drawpwd", "1");
    // With the pattern lock on (drawpwd=1), login() is 1 while unlocked.
    assertEquals(1, UtilsField.login());

    // The system-dialogs broadcast with reason "homekey" clears the login state at once. The pause
    // and resume that follow make the app show the lock.
    main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
    TestApp.idle(100);
    assertEquals(0, UtilsField.login());
    InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    TestApp.idle(1000);
    assertTrue(main.isLocked());
  }
}
