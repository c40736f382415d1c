package com.mivenex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ntble.TestApp;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the key's 0x69 status frames fill the car screens. */
@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {

  /** The value shown right of a caption in the status list. */
  private static String valueOf(String caption) {
    View root = ConfigActivity.topActivity().getWindow().getDecorView();
    List<android.widget.TextView> l = TestApp.withText(root, caption);
    View row = l.get(l.size() - 1);
    android.view.ViewGroup p = (android.view.ViewGroup) row.getParent();
    return ((android.widget.TextView) p.getChildAt(p.indexOfChild(row) + 1)).getText().toString();
  }

  @Test
  public void statusFramesShowOnTheCarScreens() {
    KeyRig.linked();
    KeyRig.key.doors = 0x08;
    KeyRig.key.engine = true;
    KeyRig.key.volt = 118;
    KeyRig.key.mileage = 54321;
    KeyRig.key.status();
    assertTrue(KeyRig.waitFor(() -> "54321 km".equals(valueOf("Mileage"))));
    assertEquals("11.8 V", valueOf("Battery"));
    assertEquals("Open", valueOf("Doors"));
    assertEquals("Closed", valueOf("Trunk"));
    assertTrue(!TestApp.withText(ConfigActivity.topActivity().getWindow().getDecorView(), "Engine running").isEmpty());
    assertEquals("1", UtilsField.curdev().get("lloc.dor_lf"));
    assertEquals("1", UtilsField.curdev().get("lloc.eng"));
  }
}
