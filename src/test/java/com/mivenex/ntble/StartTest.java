package com.mivenex.ntble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.PopController;
import com.mivenex.Controller.TabItemRefreshController;
import com.mivenex.Controller.VeclListController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The start job and the screens the config's buttons open. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startShowsMainScreenWithTabBarAndFirstTab() {
    com.mivenex.ntble.wxapi.MainActivity main = TestApp.start();
    View tabbar = main.findViewById(R.id.tabbar);
    assertTrue(tabbar.isShown());
    for (String tab : new String[] {"Car", "Services", "Me"})
      assertFalse(tab, TestApp.withText(tabbar, tab).isEmpty());
    View first = shown(main.getWindow().getDecorView(), TabItemRefreshController.class);
    assertNotNull("first tab", first);
    assertFalse(TestApp.withText(first, "Lock").isEmpty());
  }

  @Test
  public void eachScreenOpensFromTheActionOfItsButton() {
    com.mivenex.ntble.wxapi.MainActivity main = TestApp.start();
    View decor = main.getWindow().getDecorView();

    // the title bar's "Keys" and "More" buttons of the first tab
    TestApp.withText(decor, "Keys").get(0).performClick();
    TestApp.idle(1000);
    assertNotNull(shown(decor, VeclListController.class));
    ControllerHelper.popControler(false);
    TestApp.idle(1000);
    TestApp.withText(decor, "More").get(0).performClick();
    TestApp.idle(1000);
    assertNotNull(shown(decor, PopController.class));

    // every other screen: the action that its button runs (the TouchID screen needs a reader)
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    ShadowFingerprintManager reader =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    reader.setIsHardwareDetected(true);
    reader.setDefaultFingerprints(1);
    TreeNode go = UtilsApp.gsAppCfg().node("actions.go");
    for (String key : go.enumerator(TreeNode.treeNodeAll)) {
      String name = go.get(key + ".steps.[000].controller");
      ConfigController expected = ControllerHelper.newCtrlCreator(name, main);
      assertNotNull(name + " is registered", expected);
      CmdHelper.ctrlAction("actions.go." + key, 0, "");
      TestApp.idle(1500);
      assertNotNull(key + " opens " + name, shown(decor, expected.getClass()));
      ControllerHelper.popControler(false);
      TestApp.idle(1000);
    }
  }

  static View shown(View v, Class<?> cls) {
    if (!v.isShown()) return null;
    if (v.getClass() == cls) return v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = g.getChildCount() - 1; i >= 0; i--) {
        View found = shown(g.getChildAt(i), cls);
        if (found != null) return found;
      }
    }
    return null;
  }
}
