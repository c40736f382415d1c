package com.mivenex.ntble;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its host: Robolectric creates the manifest's Application
 * (AppApplication), the LAUNCHER activity is started, shown and given window focus (where the
 * app builds its loading screen), the main looper runs past the
 * loading screen, then the view tree is printed and the screen is saved as a PNG.
 *
 * <p>Not matched by surefire's default includes, so plain {@code mvn test} skips it. Run:
 * {@code mvn -B test -Dtest=AppLauncher [-Dlaunch.login=<user>/<password>] [-Dlaunch.screen=<controller>] [-Dlaunch.widget=<widget>]
 * [-Dlaunch.seconds=4] [-Dlaunch.png=target/launch.png]}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

  @Test
  public void launch() throws Exception {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    System.out.println("[launcher] application: " + RuntimeEnvironment.getApplication().getClass().getName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> cls =
        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    System.out.println("[launcher] starting " + cls.getName());

    try (ActivityController<? extends Activity> controller =
        Robolectric.buildActivity(cls, intent).setup().visible().windowFocusChanged(true)) {
      long seconds = Long.getLong("launch.seconds", 4);
      Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));

      String login = System.getProperty("launch.login", "");
      if (!login.isEmpty()) {
        // with the server stand-in running: log in as a user would, from the Me tab
        String[] user = login.split("/", 2);
        ServerJobs.login(controller.get().getWindow().getDecorView(), user[0], user[1]);
        System.out.println("[launcher] logged in as " + user[0]);
      }
      String screen = System.getProperty("launch.screen", "");
      if (!screen.isEmpty()) {
        TreeNode cfg = new TreeNode();
        cfg.set("controller", screen);
        cfg.set("widget", System.getProperty("launch.widget", ""));
        System.out.println("[launcher] opening " + screen + ": " + ControllerHelper.startControler(cfg, false));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      }

      View root = controller.get().getWindow().getDecorView();
      System.out.println("[launcher] view tree after " + seconds + " s:");
      dump(root, "  ");

      File png = new File(System.getProperty("launch.png", "target/launch.png"));
      png.getAbsoluteFile().getParentFile().mkdirs();
      Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (OutputStream os = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
      }
      System.out.println("[launcher] screenshot: " + png.getAbsolutePath());
    }
  }

  private static void dump(View v, String indent) {
    if (v.getVisibility() != View.VISIBLE) return;
    StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
    if (v.getId() != View.NO_ID) {
      try {
        line.append(" id/").append(v.getResources().getResourceEntryName(v.getId()));
      } catch (RuntimeException ignored) {
        // generated ids have no name
      }
    }
    if (v instanceof TextView) line.append(" \"").append(((TextView) v).getText()).append('"');
    System.out.println(line);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
    }
  }
}
