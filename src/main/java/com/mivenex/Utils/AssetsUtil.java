/*
 * Loads images for the UI and caches them in static maps. In the dispatching getters, an empty
 * path or one starting with "@" always comes from the APK assets. Other paths come from the assets
 * when UtilsVar.cfgVer() equals "0.0.0" and otherwise from files under
 * UtilsFile.getPath("default"). Loaders substitute transparent.png when a file cannot be opened.
 * On OutOfMemoryError they show an alert tied to finishHandler. _bitmap caches decoded images by
 * path, _draw caches car icons, _maps caches scaled map markers, and clear() empties all three.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class AssetsUtil
{
	/**
	 * Fallback marker width in dp when the config gives no marker size.
	 */
	static final int width_def = 20;
	static final int map_sacl = 10;

	/**
	 * Keyed "car_" plus the value from UtilsField.getVeclColor; filled only by getIconCar.
	 */
	public static Map<String, Drawable> _draw = new TreeMap<String, Drawable>();
	/**
	 * Keyed by image path and shared by asset and file loads, so the same path from either source
	 * hits one entry.
	 */
	public static Map<String, Bitmap> _bitmap = new TreeMap<String, Bitmap>();
	/**
	 * Keyed "history", "map_" plus the colour value, or "trip_" plus the image name; holds
	 * already-scaled markers.
	 */
	public static Map<String, Bitmap> _maps = new TreeMap<String, Bitmap>();

	/**
	 * Bound to the main looper so finish() runs on the UI thread whichever thread posts the
	 * message.
	 */
	static Handler finishHandler = new Handler(Looper.getMainLooper())
	{

		@Override
		public void handleMessage(Message msg)
		{
			MainActivity._mainActivity.finish();
		}
	};

	public static void clear()
	{
		_draw.clear();
		_bitmap.clear();
		_maps.clear();
	}

	public synchronized static Drawable getDrawable(Context context, TreeNode ainfo)
	{
		// The passed context is not used; the application instance supplies resources.
		MyApplication mungActivity = MyApplication.getInstance();

		// A non-empty node value is an image path; otherwise a "layer.mode" setting builds a
		// layered drawable from the "layer" child, and when neither is set the result is null.
		if (!ainfo.get("").isEmpty())
			return getDrawable(mungActivity, ainfo.get(""));
		else if (!ainfo.get("layer.mode").isEmpty())
			return DensityUtil.getLayer(ainfo.node("layer"));
		return null;
	}

	public synchronized static Drawable getDrawable(Context context, String imgPath)
	{
		return getDrawable(context, imgPath, true);
	}

	public synchronized static Drawable getDrawable(Context context, String imgPath, boolean _cached)
	{
		if (imgPath.isEmpty())
			return drawableAssertFile(context, "transparent.png", _cached);
		else if (imgPath.charAt(0) == '@')
			return drawableAssertFile(context, imgPath.substring(1), _cached);
		else
		{
			if (UtilsVar.cfgVer().equals("0.0.0"))
				return drawableAssertFile(context, imgPath, _cached);
			else
				return drawableExpFiles(context, imgPath, _cached);
		}
	}

	/**
	 * Always caches; otherwise the same dispatch as the three-argument overload.
	 */
	public synchronized static Bitmap getBitmap(Context context, String imgPath)
	{
		if (imgPath.isEmpty())
		{
			return bitmapFromAssets(context, "transparent.png", true);
		} else
		{
			if (imgPath.charAt(0) == '@')
			{
				return bitmapFromAssets(context, imgPath.substring(1), true);
			} else
			{
				if (UtilsVar.cfgVer().equals("0.0.0"))
					return bitmapFromAssets(context, imgPath, true);
				else
					return bitmapExpFiles(context, imgPath, true);
			}

		}
	}

	public synchronized static Bitmap getBitmap(Context context, String imgPath, boolean _cached)
	{
		if (imgPath.isEmpty())
		{
			return bitmapFromAssets(context, "transparent.png", _cached);
		} else
		{
			if (imgPath.charAt(0) == '@')
			{
				return bitmapFromAssets(context, imgPath.substring(1), _cached);
			} else
			{
				if (UtilsVar.cfgVer().equals("0.0.0"))
					return bitmapFromAssets(context, imgPath, _cached);
				else
					return bitmapExpFiles(context, imgPath, _cached);
			}

		}
	}

	/**
	 * Backgrounds bypass the bitmap cache, so each call decodes the image again.
	 */
	public synchronized static Drawable getBackground(Context context, String imgPath)
	{
		if (imgPath.isEmpty())
		{
			return drawableAssertFile(context, "transparent.png", false);
		} else
		{
			if (imgPath.charAt(0) == '@')
			{
				return drawableAssertFile(context, imgPath.substring(1), false);
			} else
			{
				if (UtilsVar.cfgVer().equals("0.0.0"))
					return drawableAssertFile(context, imgPath, false);
				else
					return drawableExpFiles(context, imgPath, false);
			}
		}

	}

	public synchronized static Drawable getIconCar(TreeNode ucar)
	{
		MyApplication mungActivity = MyApplication.getInstance();

		// One icon per colour value; the config key "widget.root.caricon.<colour>" names its
		// image.
		String pind = UtilsField.getVeclColor(ucar);

		String _imgPath = UtilsApp.gsAppCfg().get("widget.root.caricon." + pind);

		String key = "car_" + pind;
		Drawable sdraw = _draw.get(key);
		if (sdraw != null)
		{
			return sdraw;
		}

		// Loaded with caching off, so _bitmap is not filled; the finished drawable is cached in
		// _draw instead.
		Bitmap bmp = null;
		if (UtilsVar.cfgVer().equals("0.0.0"))
			bmp = bitmapFromAssets(mungActivity, _imgPath, false);
		else
			bmp = bitmapExpFiles(mungActivity, _imgPath, false);

		if (bmp != null)
		{
			sdraw = new BitmapDrawable(mungActivity.getResources(), bmp);
			_draw.put(key, sdraw);
			return sdraw;
		} else
		{
			// Null is not cached, so a failed load is retried on the next call.
			return null;
		}
	}

	public synchronized static Bitmap bitmapFromAssets(Context context, String imgPath, boolean _cached)
	{
		if (imgPath.isEmpty())
			imgPath = "transparent.png";
		MyApplication mungActivity = MyApplication.getInstance();

		Bitmap bitmap = null;
		if (_cached)
		{
			// A cache hit is passed through Bitmap.createBitmap before returning, unlike
			// bitmapExpFiles, which returns the cached object itself.
			bitmap = _bitmap.get(imgPath);
			if (bitmap != null)
				return Bitmap.createBitmap(bitmap);
		}

		AssetManager am = mungActivity.getResources().getAssets();
		try
		{
			InputStream is = am.open(imgPath);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// Only a decode of the requested path is cached; the transparent fallback below is
			// not.
			if (_cached)
				_bitmap.put(imgPath, bitmap);
		} catch (IOException e)
		{
			Log.e("lzhAssetsUtil", imgPath);
			e.printStackTrace();
			// 当文件不存在时返回transparent.png，提高其安全性
			try
			{
				// A missing asset yields transparent.png, so callers get an image rather than null
				// whenever the fallback opens.
				InputStream is = am.open("transparent.png");
				bitmap = BitmapFactory.decodeStream(is);
			} catch (IOException ee)
			{
				// 忽略，返回当前结果
			} catch (OutOfMemoryError em)
			{
				UtilsDialog.showAlert("lang.sys.alert.outofmemory", finishHandler);
			}
		} catch (OutOfMemoryError em)
		{
			Log.e("lzhAssetsUtil", em.getStackTrace().toString());
			UtilsDialog.showAlert("lang.sys.alert.outofmemory", finishHandler);
		}

		return bitmap;
	}

	/**
	 * With caching, the cached source is scaled into a new bitmap so the shared entry stays
	 * intact; without it, scaleBitmap recycles the freshly decoded source.
	 */
	public synchronized static Bitmap bitmapFromAssets(Context context, String imgPath, int width, int height, boolean _cached)
	{
		Bitmap bitmap = bitmapFromAssets(context, imgPath, _cached);
		if (_cached)
			return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, false);

		bitmap = scaleBitmap(bitmap, width, height);

		return bitmap;
	}

	public synchronized static Bitmap bitmapExpFiles(Context context, String imgPath, boolean _cached)
	{
		if (imgPath.isEmpty())
			imgPath = "transparent.png";
		MyApplication mungActivity = MyApplication.getInstance();

		Bitmap bitmap = null;
		if (_cached)
		{
			bitmap = _bitmap.get(imgPath);
			if (bitmap != null)
				return bitmap;
		}

		try
		{
			AssetManager am = mungActivity.getResources().getAssets();
			// imgPath is appended directly to the default UtilsFile directory string.
			String _path = getFilePath(imgPath);
			try
			{
				InputStream fi = new FileInputStream(_path);

				bitmap = BitmapFactory.decodeStream(fi);
				fi.close();

			} catch (java.io.IOException e)
			{
				Log.e("lzhAssetsUtil", imgPath);
				e.printStackTrace();
				// 当文件不存在时返回transparent.png，提高其安全性
				try
				{
					// After a failed file read the fallback image comes from the assets, not from
					// the files directory.
					InputStream is = am.open("transparent.png");
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException ee)
				{
					ee.printStackTrace();
				}
			}

		} catch (OutOfMemoryError em)
		{
			Log.e("lzhAssetsUtil", imgPath);
			em.printStackTrace();
			UtilsDialog.showAlert("lang.sys.alert.outofmemory", finishHandler);

		}
		// Any non-null result is stored, so a transparent fallback is cached under the requested
		// path as well.
		if (_cached && bitmap != null)
			_bitmap.put(imgPath, bitmap);
		return bitmap;
	}

	// 获取文件路径
	private static String getFilePath(String path)
	{
		//UtilsFile.*** 都使用默认路径 ！！！
		return UtilsFile.getPath("default") + path;
	}

	/**
	 * Null only when no bitmap could be decoded, not even the fallback.
	 */
	public synchronized static Drawable drawableAssertFile(Context context, String imgPath, boolean _cached)
	{
		Bitmap bitmap = bitmapFromAssets(context, imgPath, _cached);
		if (bitmap != null)
		{
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		return null;
	}

	public synchronized static Drawable drawableExpFiles(Context context, String imgPath, boolean _cached)
	{
		Bitmap bitmap = bitmapExpFiles(context, imgPath, _cached);
		if (bitmap != null)
		{
			return new BitmapDrawable(context.getResources(), bitmap);
		}
		// A null file bitmap falls back to the cached transparent asset rather than returning
		// null.
		return drawableAssertFile(context, "transparent.png", true);
	}

	/**
	 * Rotates about the centre and recycles the input, so callers must not use the passed bitmap
	 * afterwards; zero degrees or a null bitmap returns the input untouched.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotateDegree)
	{
		if (rotateDegree == 0 || null == bitmap)
			return bitmap;

		Matrix matrix = new Matrix();
		matrix.setRotate(rotateDegree, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		if (bitmap != null)
			bitmap.recycle();

		return bmp;
	}

	private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
	{
		if (null == bitmap)
		{
			return null;
		}

		// h holds the source width and w the source height; the factors map them onto the
		// requested size, e.g. a 58x128 source asked for 29x64 gives factors 0.5 and 0.5.
		int w = bitmap.getHeight();
		int h = bitmap.getWidth();

		Matrix matrix = new Matrix();

		float scalex = ((float) width) / h;
		float scaley = ((float) height) / w;

		matrix.postScale(scalex, scaley);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, h, w, matrix, false);

		// The source is recycled; every caller in this class passes a bitmap loaded without
		// caching, so no cache entry is affected.
		if (!bitmap.isRecycled())
		{
			bitmap.recycle(); // 回收Bitmap占用的空间
		}
		return newbmp;
	}

	public synchronized static Bitmap getMapHistory()
	{
		MyApplication mungActivity = MyApplication.getInstance();

		// The history marker ignores colour and uses one config image, cached once under
		// "history".
		String trenImg = UtilsApp.gsAppCfg().get("widget.map.config.trip.image");
		int imgWidth = UtilsApp.gsAppCfg().getInt("widget.map.config.size.width");
		int iHeight = UtilsApp.gsAppCfg().getInt("widget.map.config.size.height");

		Bitmap bmp = _maps.get("history");
		if (bmp != null)
		{
			return bmp;
		}
		Bitmap bitmap = null;
		int imgHeight;
		// The configured height only gates use of the configured width; the height is always
		// width*128/58 with integer division, e.g. 29 px gives 64 px.
		if (imgWidth != 0 && iHeight != 0)
		{
			imgWidth = DensityUtil.dip2px(mungActivity, imgWidth);
			imgHeight = imgWidth * 128 / 58;
		} else
		{
			imgWidth = DensityUtil.dip2px(mungActivity, width_def);
			imgHeight = imgWidth * 128 / 58;
		}

		if (UtilsVar.cfgVer().equals("0.0.0"))
			bitmap = bitmapFromAssets(mungActivity, trenImg, false);
		else
			bitmap = bitmapExpFiles(mungActivity, trenImg, false);

		if (bitmap != null)
		{
			bitmap = scaleBitmap(bitmap, imgWidth, imgHeight);
			if (bitmap != null)
				_maps.put("history", bitmap);
		}

		return bitmap;
	}

	public synchronized static Bitmap getMapTrack(TreeNode ucar)
	{
		MyApplication mungActivity = MyApplication.getInstance();

		String pind = UtilsField.getVeclColor(ucar);

		String trenImg = UtilsApp.gsAppCfg().get("widget.map.config.car." + pind);
		int imgWidth = UtilsApp.gsAppCfg().getInt("widget.map.config.size.width");
		int iHeight = UtilsApp.gsAppCfg().getInt("widget.map.config.size.height");

		// The colour value picks the image and, prefixed with "map_", the cache key.
		pind = "map_" + pind;
		Bitmap bmp = _maps.get(pind);
		if (bmp != null)
		{
			return bmp;
		}

		Bitmap bitmap = null;
		int imgHeight;
		if (imgWidth != 0 && iHeight != 0)
		{
			imgWidth = DensityUtil.dip2px(mungActivity, imgWidth);
			imgHeight = imgWidth * 128 / 58;
		} else
		{
			imgWidth = DensityUtil.dip2px(mungActivity, width_def);
			imgHeight = imgWidth * 128 / 58;
		}

		if (UtilsVar.cfgVer().equals("0.0.0"))
			bitmap = bitmapFromAssets(mungActivity, trenImg, false);
		else
			bitmap = bitmapExpFiles(mungActivity, trenImg, false);

		if (bitmap != null)
		{
			bitmap = scaleBitmap(bitmap, imgWidth, imgHeight);
			if (bitmap != null)
				_maps.put(pind, bitmap);
		}

		return bitmap;
	}

	public synchronized static Bitmap getMapTrip(String simg)
	{
		MyApplication mungActivity = MyApplication.getInstance();

		String pind = "trip_" + simg;

		String trenImg = UtilsApp.gsAppCfg().get("widget.map.config.trip." + simg);
		int imgWidth = UtilsApp.gsAppCfg().getInt("widget.map.config.size.width");

		Bitmap bmp = _maps.get(pind);
		if (bmp != null)
		{
			return bmp;
		}

		Bitmap bitmap = null;
		// Trip markers are square: the fallback width is used as is, while a configured width is
		// scaled by 3/2, e.g. 40 px becomes 60 px.
		if (imgWidth == 0)
			imgWidth = DensityUtil.dip2px(mungActivity, width_def);
		else
			imgWidth = 3 * DensityUtil.dip2px(mungActivity, imgWidth) / 2;

		if (UtilsVar.cfgVer().equals("0.0.0"))
			bitmap = bitmapFromAssets(mungActivity, trenImg, false);
		else
			bitmap = bitmapExpFiles(mungActivity, trenImg, false);

		if (bitmap != null)
		{
			bitmap = scaleBitmap(bitmap, imgWidth, imgWidth);
			if (bitmap != null)
				_maps.put(pind, bitmap);
		}
		return bitmap;
	}
}
