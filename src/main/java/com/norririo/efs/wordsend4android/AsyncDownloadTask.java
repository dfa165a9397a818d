package com.norririo.efs.wordsend4android;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * execute(type, url[, folder, file, tag]). Type "file" saves the download as folder/file and
 * reports tag itself (callers compare it with ==); any other type reports the body as text. A
 * failure reports a string that starts with "error".
 */
public class AsyncDownloadTask extends AsyncTask<String, Void, String> {
    private TaskCompleted m_listener = null;
    private String m_type = "";

    public void SetListener(TaskCompleted listener) {
        m_listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        m_type = params[0];
        return Download(params);
    }

    @Override
    protected void onPostExecute(String result) {
        if (m_listener != null) {
            m_listener.onTaskCompleted(result, m_type);
        }
    }

    /**
     * The fetch shared with DownloadThread.
     */
    static String Download(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[1]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            int nCode = connection.getResponseCode();
            if (nCode != HttpURLConnection.HTTP_OK) {
                return "error: HTTP " + nCode;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            WordsTool.CopyStream(connection.getInputStream(), output);
            connection.disconnect();
            if (params[0].equals("file")) {
                FileOutputStream file = new FileOutputStream(new File(params[2], params[3]));
                output.writeTo(file);
                file.close();
                return params[4];
            }
            return output.toString("UTF-8");
        } catch (Exception e) {
            return "error: " + e;
        }
    }
}
