// Stand-in for com.karics.library.zxing.android.CaptureActivity, the camera QR scanner: there is
// no camera here, so it decodes (zxing core) the image file named by the starting intent's extra
// "image_path", or else by the setting "image_path" in the shared preferences file "capture", and
// returns the text under "codedContent" with RESULT_OK; RESULT_CANCELED when there is no image or
// no code in it.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
    public static final String IMAGE_PATH = "image_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(IMAGE_PATH);
        if (path == null) path = getSharedPreferences("capture", MODE_PRIVATE).getString(IMAGE_PATH, null);
        String text = path == null ? null : decode(path);
        if (text == null) setResult(RESULT_CANCELED);
        else setResult(RESULT_OK, new Intent().putExtra("codedContent", text));
        finish();
    }

    private static String decode(String path) {
        Bitmap bitmap;
        try {
            // The file's bytes, not decodeFile: under JDK 17 Robolectric's decodeFile reaches
            // into FileDescriptor.fd, which the JVM does not open without an extra flag.
            byte[] bytes = Files.readAllBytes(Paths.get(path));
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
        } catch (Exception e) {
            return null;
        }
    }
}
