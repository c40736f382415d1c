package com.mivenex.Activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity.SendAvatar sends a picture file to the server (205201). */
@RunWith(RobolectricTestRunner.class)
public class AvatarUploadTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Test
  public void avatarFileReachesTheServer() throws Exception {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    File f = new File(main.getCacheDir(), "avatar.png");
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
    try (FileOutputStream o = new FileOutputStream(f)) {
      o.write(data);
    }

    main.SendAvatar(f.getPath());
    ServerJobs.until(() -> !UtilsApp.gsTxnCache().get("avatar.size").isEmpty(), 8000);
    assertEquals("3000", UtilsApp.gsTxnCache().get("avatar.size"));
  }
}
