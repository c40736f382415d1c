package com.mivenex.scancode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws QR codes with zxing.
 */
public class QRCode {
	/**
	 * Empty charset, errorCorrection ("L", "M", "Q", "H") or margin (quiet-zone modules) keep
	 * zxing's defaults. Returns null for empty content, a non-positive size or an encode error.
	 */
	public static Bitmap createQRCodeBitmap(String content, int width, int height, String charset,
			String errorCorrection, String margin, int colorBlack, int colorWhite) {
		if (content == null || content.isEmpty() || width <= 0 || height <= 0)
			return null;
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		if (charset != null && !charset.isEmpty())
			hints.put(EncodeHintType.CHARACTER_SET, charset);
		if (errorCorrection != null && !errorCorrection.isEmpty())
			hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
		if (margin != null && !margin.isEmpty())
			hints.put(EncodeHintType.MARGIN, margin);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
