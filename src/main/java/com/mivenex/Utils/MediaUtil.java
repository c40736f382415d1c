package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

/**
 * Sound and vibration feedback. Sounds of commands, status changes and errors are named in the app
 * config under "application.sound"; a name is an asset path (with '.' or '/') or a res/raw name.
 * Nothing plays while the sound setting is off, and a sound that cannot be found is skipped.
 */
public class MediaUtil {
	static Context _context;
	static MediaPlayer _player;

	public MediaUtil(Context context) {
		// The application context is kept so that this static field never holds on to an activity.
		_context = context.getApplicationContext();
	}

	static Context context() {
		return _context != null ? _context : MyApplication.getInstance();
	}

	/** Stops the sound that is playing. */
	public static synchronized void onCalcel() {
		if (_player != null) {
			try {
				_player.stop();
			} catch (IllegalStateException e) {
			}
			_player.release();
			_player = null;
		}
	}

	/**
	 * Plays a named sound count times in a row; the previous sound is stopped first.
	 */
	public static synchronized void onMP(String name, Context context, int count) {
		// No name, or the sound setting off, plays nothing.
		if (name == null || name.isEmpty() || UtilsField.sound() <= 0)
			return;
		String mapped = UtilsApp.gsAppCfg().get("application.sound." + name);
		// An unmapped name is used directly as an asset or raw name.
		if (!mapped.isEmpty())
			name = mapped;
		// The previous sound is stopped first, so at most one player exists at a time.
		onCalcel();
		MediaPlayer mp = new MediaPlayer();
		try {
			if (name.indexOf('.') >= 0 || name.indexOf('/') >= 0) {
				AssetFileDescriptor fd = context.getAssets().openFd(name);
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// setDataSource has already taken the descriptor, so it can be closed here.
				fd.close();
			} else {
				int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
				// getIdentifier gives 0 for an unknown name, and the sound is skipped.
				if (id <= 0) {
					mp.release();
					return;
				}
				AssetFileDescriptor fd = context.getResources().openRawResourceFd(id);
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			mp.prepare();
		} catch (Exception e) {
			// Any load failure releases the player and plays nothing.
			mp.release();
			return;
		}
		// left counts the repeats after the first play, so a count of 1 or less plays once.
		final int[] left = { count - 1 };
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer p) {
				synchronized (MediaUtil.class) {
					// A completion from a player that has since been replaced is ignored, so it
					// cannot restart or release the new one.
					if (p != _player)
						return;
					if (left[0]-- > 0) {
						p.seekTo(0);
						p.start();
					} else {
						onCalcel();
					}
				}
			}
		});
		// _player is set before start so the completion check treats this player as current.
		_player = mp;
		mp.start();
	}

	/** Failure feedback for a reply code; success codes play nothing. */
	public static void onError(String code) {
		// Success or an empty code gives no sound and no vibration.
		if (code == null || code.isEmpty() || code.equals(UtilsField.gsCodeSuccessed))
			return;
		String sound = UtilsApp.gsAppCfg().get("application.sound.error." + code);
		if (sound.isEmpty())
			sound = UtilsApp.gsAppCfg().get("application.sound.error.default");
		onMP(sound, context(), 1);
		vibrate();
	}

	/** Feedback for a confirmed status change of a command (e.g. "303110" locked). */
	public static void onSuccess(String trcd) {
		// A command without a configured success sound stays silent.
		onMP(UtilsApp.gsAppCfg().get("application.sound.success." + trcd), context(), 1);
	}

	/** Sound of an action ("sound" key of the action). */
	public static void audio(String sound) {
		onMP(sound, context(), 1);
	}

	/** Sound bound to a command code, once the command went through. */
	public static void onCommand(String trcd) {
		onMP(UtilsApp.gsAppCfg().get("application.sound.command." + trcd), context(), 1);
	}

	static void vibrate() {
		if (UtilsField.virbate() <= 0)
			return;
		Vibrator v = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
		// The vibration lasts 300 ms, and only when the vibrate setting is on and the device has a
		// vibrator.
		if (v != null && v.hasVibrator())
			v.vibrate(300);
	}
}
