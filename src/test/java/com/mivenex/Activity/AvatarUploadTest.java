package com.mivenex.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.io.ByteArrayInputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Tapping the Me tab's picture picks a file that MainActivity.SendAvatar sends to the server (205201). */
@RunWith(RobolectricTestRunner.class)
public class AvatarUploadTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Test
  public void pickedPictureReachesTheServer() throws Exception {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Me");
    // the picture sits beside the "User" label in the Me tab's first row
    View picture = null;
    for (View v = TestApp.withText(root, "User").get(0); picture == null; v = (View) v.getParent())
      picture = tappableImage(v);
    picture.performClick();

    ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals(ConfigActivity.RESULT_FILE, pick.requestCode);
    // the system picker answers with a content URI that the app reads through its resolver
    Uri uri = Uri.parse("content://media/external/images/media/7");
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
    shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

    assertTrue(ServerJobs.until(() -> !UtilsApp.gsTxnCache().get("avatar.size").isEmpty(), 8000));
    assertEquals("3000", UtilsApp.gsTxnCache().get("avatar.size"));
    assertTrue(ServerJobs.shows(root, "demo"));
  }

  private static View tappableImage(View v) {
    if (v instanceof ImageView && v.hasOnClickListeners()) return v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View f = tappableImage(((ViewGroup) v).getChildAt(i));
        if (f != null) return f;
      }
    return null;
  }
}
