package com.mivenex.Controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
  private static final String HELP = "file:///android_asset/ntble/help.html";
  private StubServer server;
  private MainActivity main;
  private View root;

  /** The app logged in as the stand-in's seed user, on the About page (Me, About). */
  @Before
  public void setUp() throws Exception {
    server = ServerJobs.server();
    main = TestApp.start();
    root = main.getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "About");
  }

  @After
  public void tearDown() {
    UtilsField.clear();
    server.stop();
  }

  /** Help opens with the session, its page script reaches the app and is answered, pay links hand off. */
  @Test
  public void helpPageCarriesSessionAndBridgesScript() {
    ServerJobs.tap(root, "Help");
    WebView web = find(root, FormWebController.class)._webview;
    assertEquals(HELP + session(), shadowOf(web).getLastLoadedUrl());

    FormWebController.JSInterface js = (FormWebController.JSInterface) shadowOf(web).getJavascriptInterface("adscall");
    UtilsApp.gsSwap().set("plate", "A123");
    assertEquals("A123", js.getSwap("plate"));
    js.sendBle("303110", "not json", "7", "onOk", "onFail");
    assertEquals("javascript:onFail('')", shadowOf(web).getLastLoadedUrl());

    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=42"));
    Intent pay = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, pay.getAction());
    assertEquals("weixin://wap/pay?prepayid=42", pay.getDataString());

    // a link followed to another site: its page gets no swap value and sends no command
    shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.com/", null);
    web.loadUrl("http://example.com/");
    assertEquals("", js.getSwap("plate"));
    js.sendBle("303110", "not json", "7", "onOk", "onFail");
    assertEquals("http://example.com/", shadowOf(web).getLastLoadedUrl());
    shadowOf(web).getWebViewClient().onPageStarted(web, HELP, null);
    assertEquals("A123", js.getSwap("plate"));

    js.popWnd();
    TestApp.idle(1000);
    assertNull(find(root, FormWebController.class));
  }

  /** The web box on the About page loads its page with the session and answers the page's getSwap. */
  @Test
  public void webBoxAnswersPageScript() {
    WebView web = main._webview;
    assertEquals(HELP + session(), shadowOf(web).getLastLoadedUrl());
    UtilsApp.gsSwap().set("plate", "A 123");
    ((ConfigActivity) shadowOf(web).getJavascriptInterface("wx")).actionFromJsGetSwap("plate");
    TestApp.idle(100);
    assertEquals("javascript:setSwap('plate','A\\u0020123')", shadowOf(web).getLastLoadedUrl());
    // a link followed to another site: its page is not answered
    shadowOf(web).getWebViewClient().onPageStarted(web, "http://example.com/", null);
    web.loadUrl("http://example.com/");
    ((ConfigActivity) shadowOf(web).getJavascriptInterface("wx")).actionFromJsGetSwap("plate");
    TestApp.idle(100);
    assertEquals("http://example.com/", shadowOf(web).getLastLoadedUrl());
  }

  /** A violation row's page opens at the row's address and stays open. */
  @Test
  public void violationPageOpensItsAddress() {
    openViolation("127.0.0.1:18652/wz/7");
    FormWebController page = find(root, FormWebController.class);
    assertEquals("http://127.0.0.1:18652/wz/7" + session(), shadowOf(page._webview).getLastLoadedUrl());
  }

  /** As the violation list does on a row tap: the row goes to the swap, then actions.wz.wzdj runs. */
  static void openViolation(String url) {
    TreeNode row = new TreeNode();
    row.set("zxcl", "1");
    row.set("url", url);
    UtilsApp.gsSwap().clear();
    UtilsApp.gsSwap().copy(row);
    CmdHelper.ctrlAction("actions.wz.wzdj", -1, "");
    TestApp.idle(1000);
  }

  static String session() {
    return "?uid=" + UtilsField.uid() + "&rid=" + UtilsApp.gsRuntime().get("runtime.rid") + "&iid="
        + UtilsApp.gsRuntime().get("runtime.iid") + "&ssk=" + UtilsField.ssk();
  }

  static <T> T find(View v, Class<T> cls) {
    if (cls.isInstance(v) && v.isShown()) return cls.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), cls);
        if (t != null) return t;
      }
    }
    return null;
  }
}
