package com.mivenex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.PushXiaomiReceiver;
import com.mivenex.export.UtilsVar;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import com.vivo.push.PushClient;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private StubServer server;

  @Before
  public void setUp() throws Exception {
    server = ServerJobs.server();
  }

  @After
  public void tearDown() {
    UtilsField.clear();
    server.stop();
  }

  /** Xiaomi token at app start, reported to the server after login; a pushed message is shown. */
  @Test
  public void tokenIsRegisteredReportedAtLoginAndMessageShown() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    String token = UtilsVar.pushToken();
    assertFalse(token.isEmpty());
    assertEquals("xiaomi", UtilsVar.pushChnl());
    assertEquals(1, UtilsVar.pushUpdate());

    ServerJobs.login(root, "demo", "demo123");
    assertTrue(ServerJobs.until(() -> UtilsVar.pushUpdate() == 0, 5000));
    assertEquals(token, UtilsVar.pushToken());

    Context ctx = RuntimeEnvironment.getApplication();
    ctx.sendBroadcast(new Intent().setClass(ctx, PushXiaomiReceiver.class)
        .putExtra("mipush.title", "Car unlocked").putExtra("mipush.description", "by key 1")
        .putExtra("mipush.content", "{}"));
    TestApp.idle(100);
    List<Notification> shown = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications();
    assertEquals(1, shown.size());
    assertEquals("Car unlocked", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
  }

  /** On an OPPO phone the OPPO service gives the token instead of Xiaomi. */
  @Test
  public void makerOfThePhoneChoosesTheService() {
    ShadowBuild.setManufacturer("OPPO");
    TestApp.start();
    assertEquals("oppo", UtilsVar.pushChnl());
    assertFalse(UtilsVar.pushToken().isEmpty());
  }

  /** On a vivo phone push is turned on at app start and the vivo registration id is stored. */
  @Test
  @LazyApplication(LazyApplication.LazyLoad.ON)
  public void vivoPhoneStoresTheVivoRegistrationId() {
    ShadowBuild.setManufacturer("vivo");
    TestApp.start();
    assertEquals("vivo", UtilsVar.pushChnl());
    assertFalse(UtilsVar.pushToken().isEmpty());
    assertEquals(PushClient.getInstance(RuntimeEnvironment.getApplication()).getRegId(), UtilsVar.pushToken());
  }
}
