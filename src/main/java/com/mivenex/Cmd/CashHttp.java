/*
 * Uploads the text of "ble.log" from the catch path to the server's log URL in a background
 * thread, then shows a success alert on the UI thread. Each postCash call starts a new
 * HttpsThread. Its run reads the whole file into memory and passes it to httpPOST as the raw
 * request body. Errors are caught and printed inside the thread, so nothing is thrown back to the
 * caller.
 */
package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsFile;
import com.mivenex.export.UtilsDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class CashHttp {
    private static HttpsThread	_conn = null;

	public static void postCash()  {
       new HttpsThread().start();
    }

    public static class HttpsThread extends Thread {

        public void run(){
            postCrash();
        }

        private boolean postCrash() {
            try {
                String path = UtilsFile.getCatchPath(Distribute.distribute());

                // Without a catch path the thread ends with no upload and no alert.
                if(path==null||path.isEmpty())
                    return false;

                File file = new File(path, "ble.log");
                char[] buf = new char[4096];
                StringBuffer tf = new StringBuffer();
                BufferedReader in = new BufferedReader(new FileReader(file));
                int num;
                // Reads up to 4096 chars per call and stops after the first short read, so a
                // 10000-char file is read as 4096, 4096 and 1808; a file of exactly 8192 chars
                // takes a third read that returns -1.
                do{
                    num = in.read(buf);
                    if(num>0)
                        tf.append(buf, 0, num);
                    if(num<4096)
                        num = 0;
                }while(num>0);
                String logs = tf.toString();

                if(!logs.isEmpty()) {
                    httpPOST(logs);
                    // httpPOST catches its own errors and returns nothing, so this alert follows
                    // whenever the log was non-empty; the UI calls are posted to the main thread.
                    MainActivity._mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UtilsDialog.hideWaiting();
                            UtilsDialog.showAlert("Ble Log", "Upload success", Lang.get("lang.common.keys.ok"), null);
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
        /**
         * Adds to list the regular files directly in path whose names start with "crash";
         * subfolders are not searched, and a missing or unreadable folder adds nothing.
         */
        private void getFiles(ArrayList<File> list, String path) {
            File[] ff = new File(path).listFiles();
            if(ff!=null) {
                for (int i = 0; i < ff.length; i++) {
                    File file = ff[i];
                    if (file.isFile()) {
                        if (file.getName().substring(0, 5).compareTo("crash") == 0) {
                            list.add(file);
                        }
                    }
                }
            }
        }

        private void httpPOST(String logs) {
            try{
                URL your_url = new URL(Server.getPortLog());
                HttpURLConnection conn = (HttpURLConnection)your_url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                // The body is the log text encoded with the platform default charset, with no
                // content type set.
                byte[] rawData = logs.getBytes();
                OutputStream os = conn.getOutputStream();
                os.write(rawData);
                os.close();
                int respCode = conn.getResponseCode();
                // On HTTP 200 the reply is read line by line to its end; other codes skip reading.
                if(HttpURLConnection.HTTP_OK==respCode){
                    StringBuffer returnLine=new StringBuffer();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String tempLine=null;
                    while ((tempLine = reader.readLine()) != null) {
                        returnLine.append(tempLine).append("\n");
                    }

                    reader.close();
                }
            } catch (Exception e){
                e.printStackTrace();
                UtilsDialog.hideWaiting();
            }
        }
    }
}
