/*
 * Downloads a firmware image into the app's private files directory, naming the file after the
 * version, and records that version through saveFwVersion once the file exists.
 * downloadFirmwareFile stores the context, URL and version in static fields, which the background
 * task later reads. If a file for that version already exists, it is reused with no network
 * request; otherwise an AsyncTask fetches the body off the main thread and writes it. The task's
 * onPostExecute then either saves the version or clears filePath and shows a dialog. Because all
 * this state is static, a second call made before a running task finishes overwrites the fields
 * that task reads.
 */
package com.quamerix.maintenance.dfu;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quamerix.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFirmwareHelper {

    /**
     * Set by downloadFirmwareFile and read by DownloadFirmwareTask; shared by every call, not kept
     * per download.
     */
    static Context context;
    static String firmwareUrl;
    static String firmwareVersion;

    /**
     * The shared result: null until a firmware file is known, set when a file is reused or
     * written, and reset to null on error.
     */
    static String filePath;

    /**
     * The task takes no parameters and ignores its urls argument, reading the static fields
     * instead; isError is set on the background thread and read in onPostExecute on the main
     * thread.
     */
    static class DownloadFirmwareTask extends AsyncTask<String, String, String> {

        public boolean isError = false;

        protected String doInBackground(String... urls) {
            Log.e("Retrieve Feed", "doInBackground");
            isError = false;
            // With no URL the task ends at once with isError set, so onPostExecute shows the error
            // dialog.
            if (firmwareUrl == null) {
                isError = true;
                return null;
            }
            try {
                URL url = new URL(firmwareUrl);
                URLConnection connection = url.openConnection();
                int contentLength = connection.getContentLength();

                byte[] buffer;
                try (DataInputStream stream = new DataInputStream(connection.getInputStream())) {
                    // The body is read from the connection that gave the length, so the file is
                    // requested once. A reply without a length (-1) is read to its end.
                    if (contentLength < 0) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] chunk = new byte[4096];
                        int n;
                        while ((n = stream.read(chunk)) != -1)
                            out.write(chunk, 0, n);
                        buffer = out.toByteArray();
                    } else {
                        // readFully throws EOFException, an IOException, if the stream ends before
                        // contentLength bytes arrive, so a short body is treated as an error; a
                        // length of 0 writes an empty file.
                        buffer = new byte[contentLength];
                        stream.readFully(buffer);
                    }
                }
                // The version string is the file name, so version "1.2" becomes filesDir/1.2; this
                // is what lets downloadFirmwareFile find and reuse it later.
                File file = new File(context.getFilesDir(), firmwareVersion);
                // filePath is set before the write, so if the write fails, onPostExecute is what
                // clears it again.
                filePath = file.getPath();
                Log.e("File Path", filePath);
                try (DataOutputStream fileStream = new DataOutputStream(new FileOutputStream(file))) {
                    fileStream.write(buffer);
                    fileStream.flush();
                }
                Log.e("Retrieve Feed", "success");
            } catch (FileNotFoundException e) {
                isError = true;
                Log.e("Retrieve Feed", "error FileNotFoundException");
            } catch (IOException e) {
                isError = true;
                Log.e("Retrieve Feed", "error IOException");
            }

            // The result is always null, so the log in onPostExecute prints "Downloaded null".
            return null;
        }

        /**
         * Runs on the main thread after doInBackground, so it can show a dialog using the context
         * given to downloadFirmwareFile.
         */
        protected void onPostExecute(String result) {
            // An error stores no version: it is stored only once its file is written.
            if (isError) {
                filePath = null;
                new AlertDialog.Builder(context).setTitle("Firmware error 928").setTitle("If error persists, contact LINKA Support").setPositiveButton("OK", null).show();
            } else
                LinkaMerchantAPIServiceImpl.saveFwVersion(firmwareVersion);
            Log.e("Retrieve Feed", "Downloaded " + result);
        }
    }

    /**
     * Entry point; AsyncTask.execute must be called from the main thread, so this method must be
     * too.
     */
    public static void downloadFirmwareFile(Context context, String firmwareVersion, String firmwareUrl) {
        DownloadFirmwareHelper.context = context;
        DownloadFirmwareHelper.firmwareUrl = firmwareUrl;
        DownloadFirmwareHelper.firmwareVersion = firmwareVersion;
        // Cleared first so a path left over from an earlier version is never reported for this
        // one.
        filePath = null;
        File file = new File(DownloadFirmwareHelper.context.getFilesDir(), DownloadFirmwareHelper.firmwareVersion);
        // An existing file of that name is reused as it is, with no size check, and the version is
        // saved at once without starting the task.
        if (file.exists()) {
            filePath = file.getPath();
            LinkaMerchantAPIServiceImpl.saveFwVersion(DownloadFirmwareHelper.firmwareVersion);
        } else
            new DownloadFirmwareHelper.DownloadFirmwareTask().execute();
    }

}
