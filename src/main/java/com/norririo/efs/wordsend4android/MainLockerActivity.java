package com.norririo.efs.wordsend4android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown over the lock screen while learning: the Learn screen sends the word (what 1), its
 * pronunciation (2), its meaning (3) and "Play" / "Pause" (4); prev / next / play send 1 / 2 / 3
 * back to MainLearnActivity.
 */
public class MainLockerActivity extends AppCompatActivity {
    private static MainLockerActivity m_activity = null;

    public static final Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            if (m_activity != null) {
                m_activity.ProcessMessage(msg.what, msg.obj == null ? "" : msg.obj.toString());
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_main_locker);
        m_activity = this;
        // the Learn screen answers with the current word
        SendToLearn(4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_activity == this) {
            m_activity = null;
        }
    }

    private void ProcessMessage(int nType, String strText) {
        if (nType == 1) {
            ((TextView) findViewById(R.id.textWord)).setText(strText);
        } else if (nType == 2) {
            ((TextView) findViewById(R.id.textPron)).setText(strText);
        } else if (nType == 3) {
            ((TextView) findViewById(R.id.textChinese)).setText(strText);
        } else if (nType == 4) {
            ((Button) findViewById(R.id.playButton)).setText(strText.equals("Play") ? "暂停" : "播放");
        }
    }

    private void SendToLearn(int nType) {
        MainLearnActivity.m_handlerActivity.obtainMessage(nType, "").sendToTarget();
    }

    public void OnPrevClick(View v) {
        SendToLearn(1);
    }

    public void OnNextClick(View v) {
        SendToLearn(2);
    }

    public void OnPlayClick(View v) {
        SendToLearn(3);
    }
}
