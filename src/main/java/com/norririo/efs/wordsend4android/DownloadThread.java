package com.norririo.efs.wordsend4android;

import android.os.Handler;

/**
 * execute(type, url) fetches on its own thread and sends the result to the handler: what 1 for
 * "newslist", 2 for "file", 3 for "detail"; obj is the body or an "error..." string.
 */
public class DownloadThread {
    private Handler m_handler = null;

    public void SetHandle(Handler handler) {
        m_handler = handler;
    }

    public void execute(final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = AsyncDownloadTask.Download(params);
                int what = 0;
                if (params[0].equals("newslist")) {
                    what = 1;
                } else if (params[0].equals("file")) {
                    what = 2;
                } else if (params[0].equals("detail")) {
                    what = 3;
                }
                m_handler.obtainMessage(what, result).sendToTarget();
            }
        }).start();
    }
}
