/*
 * Checks what the car tab shows from server data after login: the car's place on the first page,
 * and on the third page the weather and a trip built from two server events. The events are put
 * into the server's private events list by reflection before the app starts. The pager is found by
 * walking the view tree for the tab's own ViewPager class.
 */
package com.mivenex.Controller;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;
import androidx.viewpager.widget.ViewPager;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.CreatorAbsScrollView2;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

/** The car tab (TabItemRefreshController) asks the server where the car is, the weather there and the last trip. */
@RunWith(RobolectricTestRunner.class)
public class CarTabTest {
  @Rule public final ServerJobs.Running server = new ServerJobs.Running();

  @Test
  public void carTabShowsWhereTheCarIs() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Car");
    ServerJobs.waitShown(root, "People's Square, Shanghai");
  }

  @Test
  @SuppressWarnings("unchecked")
  public void carTabShowsTheWeatherAndTheLastTrip() throws Exception {
    // the server has logged a 50 minute, 45 km drive of the demo car
    Field f = StubServer.class.getDeclaredField("events");
    // events is private on StubServer, so access is opened by reflection and the list is changed
    // in place.
    f.setAccessible(true);
    List<Map<String, String>> events = (List<Map<String, String>>) f.get(server.srv);
    long now = System.currentTimeMillis() / 1000;
    // Start times differ by 3000 s and mileages by 45 (12300 to 12345), which gives the 50 min and
    // 45 km the page must show.
    events.add(event("303120", now - 3600, "12300"));
    events.add(event("303124", now - 600, "12345"));

    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.login(root, "demo", "demo123");
    ServerJobs.tap(root, "Car");
    // swiped twice to the third page
    pager(root).setCurrentItem(2);
    ServerJobs.waitShown(root, "45 km");
    ServerJobs.waitShown(root, "50 min");
    // Only checked to be non-empty and shown, since the weather's value is read from the device
    // record rather than fixed by the test.
    String weather = UtilsField.curdev().get("lloc.weather.weather");
    assertFalse(weather.isEmpty());
    ServerJobs.waitShown(root, weather);
    // The temperature is shown as the stored value followed by a space and C.
    ServerJobs.waitShown(root, UtilsField.curdev().get("lloc.weather.temp") + " C");
  }

  /** The car tab's pager (absscroll2). */
  private static ViewPager pager(View v) {
    // Depth-first search that returns the first ChildViewPager, or null if there is none.
    if (v instanceof CreatorAbsScrollView2.ChildViewPager) return (ViewPager) v;
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        ViewPager p = pager(((ViewGroup) v).getChildAt(i));
        if (p != null) return p;
      }
    return null;
  }

  private static Map<String, String> event(String trcd, long sdt, String mileage) {
    Map<String, String> e = new HashMap<>();
    // Both key and id come from the start time, so two events with the same start would share
    // them.
    e.put("key", "C0:11:22:33:44:55_" + sdt);
    e.put("id", "" + sdt);
    e.put("tid", "C0:11:22:33:44:55");
    e.put("trcd", trcd);
    e.put("sdt", "" + sdt);
    e.put("mileage", mileage);
    e.put("mode", "10");
    e.put("title", trcd);
    e.put("msg", trcd);
    return e;
  }
}
