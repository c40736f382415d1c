package com.mivenex.ViewCreator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageView;
import com.mivenex.ntble.ServerJobs;
import com.mivenex.ntble.TestApp;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

  @After
  public void closePages() {
    // Pops up to four pages, because the controller stack is static and outlives the test.
    for (int i = 0; i < 4; i++) ControllerHelper.popControler(false);
    TestApp.idle(500);
  }

  /** Scan on the add-key page runs the scanner on the image its setting names; the code read
   *  lands in the key field, and an image with no code leaves the field as it was. Native
   *  graphics, as the app runs from AppLauncher: its image decoding is the one the scanner meets. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void scannedCodeLandsInItsField() throws Exception {
    MainActivity main = TestApp.start();
    View root = main.getWindow().getDecorView();
    ServerJobs.tap(root, "Services");
    ServerJobs.tap(root, "Add a received key");
    BitMatrix code = new QRCodeWriter().encode("module:bt01:C01122334455", BarcodeFormat.QR_CODE, 200, 200);
    scan(main, root, code);
    // The field gets only the part after the "module:bt01:" prefix.
    assertEquals("C01122334455", keyField(root).getText().toString());
    // A 200 × 200 matrix with no bits set is an all-white image with no code in it.
    scan(main, root, new BitMatrix(200));
    assertEquals("C01122334455", keyField(root).getText().toString());
  }

  /** Writes the matrix as a PNG, names it in the scanner's setting, taps Scan, runs the scanner
   *  from the intent the app started and hands its result back as the system would. */
  private static void scan(MainActivity main, View root, BitMatrix m) throws Exception {
    Bitmap image = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
    for (int x = 0; x < m.getWidth(); x++)
      for (int y = 0; y < m.getHeight(); y++) image.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
    File file = new File(main.getCacheDir(), "scan.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument is ignored.
      image.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // commit writes synchronously, so the scanner finds the path when it starts.
    main.getSharedPreferences("capture", Context.MODE_PRIVATE).edit()
        .putString(CaptureActivity.IMAGE_PATH, file.getPath()).commit();
    ServerJobs.tap(root, "Scan");
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    // The Scan tap must have launched the scanner activity.
    assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
    // setup runs the scanner's lifecycle, so it reads the image and sets its result before that
    // result is read.
    ShadowActivity scanner = shadowOf(Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get());
    shadowOf(main).receiveResult(started.intent, scanner.getResultCode(), scanner.getResultIntent());
    TestApp.idle(500);
  }

  /** About shows the phone's code as a QR image that reads back as module:awatch:<phone id>. */
  @Test
  public void aboutPageDrawsThePhoneCode() throws Exception {
    View root = TestApp.start().getWindow().getDecorView();
    ServerJobs.tap(root, "Me");
    ServerJobs.tap(root, "About");
    // The first shown LImageView with a bitmap background holds the code.
    Bitmap qr = ((BitmapDrawable) find(root, LImageView.class, true).getBackground()).getBitmap();
    int[] px = new int[qr.getWidth() * qr.getHeight()];
    // ARGB ints, the form RGBLuminanceSource takes.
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
    // isShown holds only when the view and all its ancestors are visible.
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
