/*
 * Sends info, warning and error messages to Android logcat and also appends them as lines to a
 * ble.log file in a cache directory; debug and verbose calls do nothing. Each writing method logs
 * to logcat first, then calls check(), which opens the shared FileWriter on first success. After
 * that it writes a timestamped line and flushes.
 */
package org.altbeacon.beacon.logging;

import android.util.Log;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.UtilsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

final class InfoFileLogger extends AbstractAndroidLogger
{
    /**
     * Shared by every writing method; stays null until check() opens it, then is reused for the
     * object's lifetime.
     */
    public FileWriter file = null;
    public FileOutputStream fos = null;

    /**
     * Returns true once the writer is open; if the directory is missing or opening throws, it
     * returns false and the next call tries again, so those lines reach logcat only.
     */
    public boolean check() {
        if (file == null) {
            String dir = UtilsFile.getCatchPath(Distribute.distribute());
            // A null or empty directory disables file output for this call only.
            if (dir == null || dir.isEmpty()) return false;
            try {
                File f = new File(dir, "ble.log");
                // at the first open in this process, start a new log if the old one exceeds 3 MB
                if (f.length() > 3*1024*1024) f.delete();
                // Append mode keeps lines from earlier instances unless the size check above
                // removed the file.
                file = new FileWriter(dir+"/ble.log", true);
            } catch (Exception e) {e.printStackTrace(); return false;}
        }
        if (file == null) return false;
        return true;
    }

    @Override
    public void i(String tag, String message, Object... args) {
        Log.i("lzh"+tag, formatString(message, args));
        // Logcat output comes first, so it still happens when the file cannot be opened.
        if (! check()) return;
        try {
            // Line layout is time, tag, a colon, then the formatted message; this overload uses a
            // longer time pattern than the others.
            file.write(DateTime.format("H:i:s.u")+tag+":"+formatString(message, args)+"\n");
            // Flushing each line gets it into the file without relying on a later close.
            file.flush();
        } catch (IOException e) {e.printStackTrace();}
    }
    @Override
    public void i(Throwable t, String tag, String message, Object... args) {
        Log.i("lzh"+tag, formatString(message, args), t);
        if (! check()) return;
        try {
            file.write(DateTime.format("H:i:s")+tag+":"+formatString(message, args)+"\n");
            file.flush();
        } catch (IOException e) {e.printStackTrace();}
    }
    /**
     * Debug messages are dropped from both logcat and the file.
     */
    @Override
    public void d(String tag, String message, Object... args)
    {
    }
    @Override
    public void d(Throwable t, String tag, String message, Object... args)
    {
    }
    @Override
    public void w(String tag, String message, Object... args)
    {
        Log.w("lzh"+tag, formatString(message, args));
        if (! check()) return;
        try {
            file.write(DateTime.format("H:i:s")+tag+":"+formatString(message, args)+"\n");
            file.flush();
        } catch (IOException e) {e.printStackTrace();}
    }
    @Override
    public void w(Throwable t, String tag, String message, Object... args)
    {
        Log.w("lzh"+tag, formatString(message, args), t);
        if (! check()) return;
        try {
            file.write(DateTime.format("H:i:s")+tag+":"+formatString(message, args)+"\n");
            file.flush();
        } catch (IOException e) {e.printStackTrace();}
    }

    @Override
    public void e(String tag, String message, Object... args)
    {
        Log.e("lzh"+tag, formatString(message, args));
        if (! check()) return;
        try {
            file.write(DateTime.format("H:i:s")+tag+":"+formatString(message, args)+"\n");
            file.flush();
        } catch (IOException e) {e.printStackTrace();}
    }

    @Override
    public void e(Throwable t, String tag, String message, Object... args)
    {
        Log.e("lzh"+tag, formatString(message, args), t);
        if (! check()) return;
        try {
            file.write(DateTime.format("H:i:s")+tag+":"+message+"\n");
            file.flush();
        } catch (IOException e) {e.printStackTrace();}
    }

    /**
     * Verbose messages are dropped like debug ones.
     */
    @Override
    public void v(String tag, String message, Object... args)
    {
    }

    @Override
    public void v(Throwable t, String tag, String message, Object... args)
    {
    }
}
