package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

  @After
  public void closePages() {
    for (int i = 0; i < 4; i++) ControllerHelper.popControler(false);
    TestApp.idle(500);
  }

  /** Scan on the add-key page starts the scanner; the code it reads lands in the key field. */
  @Test
  public void scannedCodeLandsInItsField() {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Add a received key");
    ServerJobs.tap(root, "Scan");
    ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
    shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
        new Intent().putExtra("codedContent", "module:bt01:C01122334455"));
    assertEquals("C01122334455", keyField(root).getText().toString());
  }

  /** About shows the phone's code as a QR image that reads back as module:awatch:<phone id>. */
  @Test
  public void aboutPageDrawsThePhoneCode() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "About");
    Bitmap qr = ((BitmapDrawable) find(root, LImageView.class, true).getBackground()).getBitmap();
    int[] px = new int[qr.getWidth() * qr.getHeight()];
    qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
    String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
    assertEquals("module:awatch:" + UtilsField.imie(), text);
  }

  static EditText keyField(View root) {
    return find(root, EditText.class, false);
  }

  /** First shown view of the class (with a bitmap background when bitmap is set). */
  static <T extends View> T find(View v, Class<T> cls, boolean bitmap) {
    if (cls.isInstance(v) && v.isShown() && (!bitmap || v.getBackground() instanceof BitmapDrawable)) return cls.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), cls, bitmap);
        if (t != null) return t;
      }
    }
    return null;
  }
}
