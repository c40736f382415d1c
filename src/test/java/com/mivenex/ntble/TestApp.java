package com.mivenex.ntble;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mivenex.Controller.ConfigActivity;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Shared test steps: start the app as its launcher does, run the main looper, find views by text. */
public final class TestApp {
  private TestApp() {}

  /** Starts com.mivenex.ntble.wxapi.MainActivity and runs the main looper past the loading screen. */
  public static com.mivenex.ntble.wxapi.MainActivity start() {
    // the screens pushed in an earlier test of this JVM sit in a static list of the app's
    forgetPushedScreens();
    ActivityController<com.mivenex.ntble.wxapi.MainActivity> c =
        Robolectric.buildActivity(com.mivenex.ntble.wxapi.MainActivity.class).setup().visible();
    // the app builds its loading and main screens on the first window focus (onWindowFocusChanged)
    c.windowFocusChanged(true);
    idle(4000);
    return c.get();
  }

  private static void forgetPushedScreens() {
    try {
      Field ctrls = ConfigActivity.class.getDeclaredField("_ctrls");
      ctrls.setAccessible(true);
      ((List<?>) ctrls.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper for the given time (posted and delayed work included). */
  public static void idle(long ms) {
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The shown TextViews (buttons included) under root whose text equals the given one. */
  public static List<TextView> withText(View root, String text) {
    List<TextView> out = new ArrayList<>();
    collect(root, text, out);
    return out;
  }

  private static void collect(View v, String text, List<TextView> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), text, out);
    }
  }
}
