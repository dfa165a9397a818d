/*
 * Runs a word-learning screen that steps through rows of a SQLite word list, shows each word with
 * its pronunciation, meaning and details, and plays an audio sequence for it. The static dbName
 * selects one of three sources: a numbered page of a book database, one user's saved-word list, or
 * a single looked-up dictionary word. ShowWordInfo loads the row after or before m_oid, fills the
 * views and starts the audio chain. In that chain each MediaPlayer completion callback starts the
 * next step (word, spelled letters, Chinese meaning, silence), until a silence step calls
 * OnNextClick to advance. Missing audio is fetched by AsyncDownloadTask and returns through
 * onTaskCompleted, and the current word and play state are pushed to the lock-screen activity
 * through its static handler, which sends commands back through m_handlerActivity. onCreate must
 * run readOptions and InitWord before the first ShowWordInfo.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextPaint;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainLearnActivity extends AppCompatActivity implements TaskCompleted {

    public static final String TAG = "AD-BannerActivity";
    /**
     * Set to "created" in onCreate and cleared in clickBack, so other screens can check whether
     * this learning screen is live.
     */
    public static String strStatus = "";
    /**
     * 1-based page number; page n covers the oid range ((n-1)*nCountPerPage, n*nCountPerPage], so
     * page 3 with a page size of 20 covers oids 41 to 60.
     */
    public static int nBookPage = 1;
    /**
     * Shown as the window title; in user-word mode InitWord also copies it into m_strCuruser as
     * the user whose list is learned.
     */
    public static String bookName= "";
    /**
     * InitWord picks the mode from this name: easydict.db means a single dictionary word,
     * userwords.db means one user's list, and any other name is a paged book database.
     */
    public static String  dbName = "cet4_part.db";
    /**
     * 1-based position of the shown word in the user list. InitWord skips this many rows so a
     * reopened list resumes after the last word shown, and ShowWordInfo moves it by one per step,
     * clamped to 1..m_nCount.
     */
    public static int  nUserwordsNo = 0;
    /**
     * In dictionary mode ShowWordInfo selects the row whose [word] equals this value.
     */
    public static String  dictWord = "";
    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;
    private int nCountPerPage = MainTabsActivity.COUNT_PER_PAGE;
    /**
     * Format template whose single %s receives the URL-encoded English word; onCreate replaces it
     * with server_enttsurl from options.db when that key exists.
     */
    private String strENTTSURL = "http://dict.youdao.com/dictvoice?type=2&audio=%s";
    /**
     * Template for Chinese speech whose %s receives the URL-encoded meaning; onTaskCompleted
     * rewrites everything after tok= when a new access token arrives, and onCreate may load a
     * stored template instead.
     */
    private String strCNTTSURL = "http://tsn.baidu.com/text2audio?tex=%s&lan=zh&cuid=YOUR_CUID&ctp=1&tok=YOUR_ACCESS_TOKEN&vol=9";
    /**
     * Requested only after a Chinese audio file fails to play while dynamic Chinese speech is
     * enabled; its reply is parsed in onTaskCompleted.
     */
    private String strBaiduTokenURL = "https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";
    /**
     * Cleared when options.db holds server_enabledyncnttsurl = 0; then onCreate uses the fixed
     * server_cnttsurl template and failed Chinese playback requests no new token.
     */
    private boolean m_bEnableDynCntts = true;
    /**
     * oid of the word on screen. Every navigation query asks for the nearest row above (or below)
     * this value, so setting it one below a word makes the next forward step show that same word.
     */
    private int m_oid = 0;
    private String m_word = "";
    private String m_chinese = "";
    private boolean m_bPlay = false;
    /**
     * Next character of m_word that playSpell will sound; ShowWordInfo resets it to 0 for each new
     * word.
     */
    private int m_spellIndex = 0;
    /**
     * Number of words in the current page or user list; ShowWordInfo does nothing when this is 0
     * outside dictionary mode, and the next button is hidden when the position reaches it.
     */
    private int m_nCount = nCountPerPage;
    private boolean m_bUserwords = false;
    private boolean m_bDictwords = false;
    /**
     * Words toggled out of the list in user-word mode; removal is deferred and written by
     * WordsTool.SaveRemovedUserwords in clickBack.
     */
    private List<String> m_removeList = null;
    private Handler m_handler = null;
    private Runnable m_runnable = null;
    private Timer m_timer = null;
    private boolean m_bWordSound = true;
    private boolean m_bChineseSound = true;
    private boolean m_bSpellSound = false;
    private int m_nWordInterval = 2;
    private int m_nWordChineseInterval = 1;
    private int m_nDelayInterval = 2;
    /**
     * Extra plays per word during auto-play: with 1, each word is shown and sounded twice before
     * the screen advances.
     */
    private int m_nRepeat = 2;
    /**
     * Auto-stop time in minutes, read from the autostop_interval preference; 0 means no stop timer
     * is set.
     */
    private int m_nStopTime = 0;
    private boolean m_bShowWord = true;
    private boolean m_bShowChinese = true;
    private boolean m_bContinueNext = false;
    private boolean m_bShowEnglish = true;
    private boolean m_bShowSample = true;
    private boolean m_bShowPhrase = true;
    private boolean m_bShowVary = true;
    private boolean m_bShowSyn = true;
    private boolean m_bEndContinue = false;
    /**
     * How many repeats the current word has had; counted up and reset in playSilenceMp3's "next"
     * step.
     */
    private int m_nRepeated = 0;
    private boolean m_bScreenLocker = true;
    private boolean m_bScreenKeepon = true;
    /**
     * One below the first oid of the current page or list, so a forward query from it returns the
     * first word; auto-play jumps back here after the last word.
     */
    private int m_nFirstoid;
    private String m_strCuruser;
    private String m_strAutouser;
    private String m_strAutovoice;
    private Button playButton;
    private ScreenListener m_screenListener;
    /**
     * The live instance, set in onCreate, through which the static handler reaches instance
     * methods.
     */
    private static MainLearnActivity m_activity = null;

    private InterstitialAd mInterstitialAd;
    /**
     * Receives lock-screen commands: what values 1 to 4 are passed on to ProcessMessage of the
     * current instance, and any other value is ignored.
     */
    public static final Handler m_handlerActivity = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                case 2:
                case 3:
                case 4:
                    if (m_activity != null) {
                        m_activity.ProcessMessage((String) msg.obj, msg.what);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shared across instances; each play method stops and releases the previous player before
     * storing its own, so only one sound plays at a time and stopping it breaks the completion
     * chain.
     */
    private static MediaPlayer mediaPlayer = null;

    /**
     * Starts a screen-state listener; only the screen-off event acts, while the other two events
     * just log.
     */
    public void registerScreenListen() {
        m_screenListener = new ScreenListener(this);
        m_screenListener.begin(new ScreenListener.ScreenStateListener() {
            @Override
            public void onUserPresent() {
                Log.e("onUserPresent","onUserPresent");
            }

            @Override
            public void onScreenOn() {
                Log.e("onScreenOn","onScreenOn");
            }

            @Override
            public void onScreenOff() {
                Log.e("onScreenOff","onScreenOff");
                // Opening the locker activity on screen-off lets learning continue over the lock
                // screen; this is skipped when the screen_locker preference is off or a single
                // dictionary word is shown.
                if (m_bScreenLocker && !m_bDictwords) {
                    Intent lockscreen = new Intent(MainLearnActivity.this, MainLockerActivity.class);
                    startActivity(lockscreen);
                }
            }
        });
    }

    /**
     * Callback from AsyncDownloadTask; strType tells whether the result is a downloaded audio file
     * or the raw reply of a token request.
     */
    @Override
    public void onTaskCompleted(String path, String strType) {
        // For file results, path carries the sound type ("word" or "chinese") when the download
        // succeeded; any other value is treated as a failure.
        if (strType.equals("file")) {
            if ((path == "word") || (path == "chinese")) {
                playDownloadedMp3(path);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(),
                        "下载发音失败，请检查网络连接！", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Without a played sound no completion callback will move to the next word, so
                // auto-play is toggled off here, which also resets the play button text.
                if (m_bPlay)
                    OnPlayClick(null);
            }

        } else if (strType.equals("baidutoken")) {
            String strKeyName = "";
            String strKeyValue = "";

            // The reply is split on commas and each part on colons; only parts with exactly one
            // colon are checked, and the first key containing access_token is used.
            String strArray[] = path.split(",");
            if (strArray.length > 0) {
                for (int i = 0; i < strArray.length; i++) {
                    String strArray2[] = strArray[i].split(":");
                    if (strArray2.length == 2) {
                        strKeyName = strArray2[0];
                        strKeyValue = strArray2[1];

                        if (strKeyName.indexOf("access_token") >= 0) {
                            // Drops the first and last characters of the value, the quotes around
                            // a JSON string value, so "abc" with quotes becomes abc.
                            strKeyValue = strKeyValue.substring(1, strKeyValue.length() - 1);
                            // Keeps the template up to and including tok=, then appends the new
                            // token and &vol=9, so the template only needs to contain tok= for the
                            // token to be swapped.
                            strCNTTSURL = strCNTTSURL.substring(0, strCNTTSURL.indexOf("tok=") + 4);
                            strCNTTSURL = String.format("%s%s&vol=9", strCNTTSURL, strKeyValue);
                            strKeyName = "dyncnttsurl";

                            String sql;
                            // Stores the rebuilt template as server_dyncnttsurl, updating the row
                            // when the select finds one and inserting it otherwise; onCreate reads
                            // this key on the next start.
                            sql = String.format("select * from [options] where [keyname]='server_%s'", strKeyName);
                            WordsTool tool = new WordsTool();
                            boolean bret = tool.OpenDB(this, "options.db", sql);
                            if (bret == true) {
                                sql = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='server_%s'", strCNTTSURL.replace("'", "''"), strKeyName);
                            } else {

                                sql = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('server_%s','%s')", strKeyName, strCNTTSURL.replace("'", "''"));
                            }
                            tool.Exec(sql);
                            tool.CloseDB();

                            // Only the first access_token entry is applied.
                            break;
                        }
                    }
                }
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below and before the ad view is
        // loaded.
        setContentView(R.layout.activity_main_learn);

// Enable the Up button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        m_activity = this;
        registerScreenListen();

        String strAdType = WordsTool.GetFromOptionsDB(this, "ad_type");
        // only admob is used
        strAdType = "admob";
        if (strAdType.equals("admob")) {
            String gad = WordsTool.GetFromOptionsDB(this, "gad");
            // The banner ad is requested only when the gad option is exactly "1".
            if (gad.equals("1")) {
                AdView mAdView = (AdView) findViewById(R.id.adViewLearn);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } else {
            WordsTool.GetFromOptionsDB(this, "gad");
        }

        TextView tv = (TextView) findViewById(R.id.textViewIndex);
        TextPaint tp = tv.getPaint();
        tp.setFakeBoldText(true);

        strStatus = "created";

        setTitle(MainLearnActivity.bookName);

        // Must run before InitWord, whose queries open dbName.
        WordsTool.ProcessDataBase(this, DATABASE_PATH, dbName);

        m_removeList = new ArrayList();

        // Fills the sound, display, interval and repeat flags before InitWord and ShowWordInfo use
        // them.
        readOptions();

        String strSQL = "";
        WordsTool tool2 = new WordsTool();
        // Load order matters: the stored dynamic template is loaded first, and when dynamic speech
        // is switched off the fixed server_cnttsurl value overrides it.
        strSQL = String.format("select * from [options] where [keyname]='server_dyncnttsurl'");
        boolean bret = tool2.OpenDB(this, "options.db", strSQL);
        if (bret == true) strCNTTSURL = tool2.GetField(2);

        strSQL = String.format("select * from [options] where [keyname]='server_enabledyncnttsurl'");
        bret = tool2.OpenDB(this, "options.db", strSQL);
        if (bret == true) {
            if (tool2.GetField(2).equals("0")) {
                m_bEnableDynCntts = false;
            }
        }

        if (m_bEnableDynCntts == false) {
            strSQL = String.format("select * from [options] where [keyname]='server_cnttsurl'");
            bret = tool2.OpenDB(this, "options.db", strSQL);
            if (bret == true) strCNTTSURL = tool2.GetField(2);
        }

        strSQL = String.format("select * from [options] where [keyname]='server_enttsurl'");
        bret = tool2.OpenDB(this, "options.db", strSQL);
        if (bret == true) strENTTSURL = tool2.GetField(2);

        strSQL = String.format("select * from [options] where [keyname]='server_baidutokenurl'");
        bret = tool2.OpenDB(this, "options.db", strSQL);
        if (bret == true) strBaiduTokenURL = tool2.GetField(2);

        // Fallback user name when options.db has no curuser row; user-word mode replaces it with
        // bookName in InitWord.
        m_strCuruser = "Mike";
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        bret = tool2.OpenDB(this, "options.db", strSQL);
        if (bret == true) m_strCuruser = tool2.GetField(2);

        m_strAutouser = "";
        strSQL = String.format("select * from [options] where [keyname]='autouser'");
        bret = tool2.OpenDB(this, "options.db", strSQL);
        if (bret == true) m_strAutouser = tool2.GetField(2);

        m_strAutovoice = "0";
        strSQL = String.format("select * from [options] where [keyname]='autovoice'");
        bret = tool2.OpenDB(this, "options.db", strSQL);
        if (bret == true) m_strAutovoice = tool2.GetField(2);


        tool2.CloseDB();

        // Sets m_nCount, m_oid, m_nFirstoid and the mode flags, which the following ShowWordInfo
        // call depends on.
        InitWord();

        ShowWordInfo(false);
        // In dictionary mode a nonempty autouser makes the looked-up word be added to that user's
        // list at once, and autovoice "1" plays it.
        if (m_bDictwords) {
            if (m_strAutouser.length() > 0) {
                OnAddClick(null);
            }
        }
        if (m_bDictwords) {
            if (m_strAutovoice.equals("1")) {
                OnSoundClick(null);
            }
        }

        // Called after the first word is shown; clickBack shows the interstitial only if this
        // request has finished loading.
        InitInterstitialAdmob();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared player and cancels any auto-stop timer, so no sound or timer message
        // outlives the activity.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (m_timer != null) {
            m_timer.cancel();
        }
        // clickBack unregisters the screen listener before it finishes; any other end does it here.
        if (!isFinishing()) {
            m_screenListener.unregisterListener();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (m_bDictwords) {
            int i = 0;
            WordsTool tool = new WordsTool();
            String strSQL = String.format("select * from [users]");
            boolean bret = tool.OpenDB(this, "options.db", strSQL);
            while (bret) {
                String str = String.format("加入 [%s]", tool.GetField(1));
                // Dictionary mode lists every user with ids -100, -101, ...; the branch below
                // lists all users except the current one with ids -200, -201, ... and adds a
                // settings item as -98.
                menu.add(0, -100 - i, 0, str);
                i++;
                bret = tool.MoveNext();
            }
            tool.CloseDB();
        } else {
            int i = 0;
            WordsTool tool = new WordsTool();
            String strSQL = String.format("select * from [users] where [user]<>'%s'", m_strCuruser.replace("'", "''"));
            boolean bret = tool.OpenDB(this, "options.db", strSQL);
            while (bret) {
                String str = String.format("加入 [%s]", tool.GetField(1));
                menu.add(0, -200 - i, 0, str);
                i++;
                bret = tool.MoveNext();
            }
            tool.CloseDB();
            menu.add(0, -98, 0, "设置");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, LearnSettingsActivity.class);
            startActivity(i);
            return true;
        }
        if (id == R.id.action_exit) {
            clickBack();
            return true;
        } else if (id == android.R.id.home) {
            clickBack();
        }

        // The -200 range is tested before the -100 range because every id of -200 or below also
        // satisfies id <= -100.
        if (id <= -200) {
            String strUser = "";
            WordsTool tool = new WordsTool();
            String strSQL = String.format("select * from [users] where [user]<>'%s'", m_strCuruser.replace("'", "''"));
            boolean bret = tool.OpenDB(this, "options.db", strSQL);
            int i = 0;
            // Reruns the same query the menu was built from and walks rows until the index
            // matches, so id -202 selects the third listed user; this depends on both queries
            // returning rows in the same order.
            while (bret) {
                strUser = tool.GetField(1);
                if (id == -200 - i) {
                    break;
                }
                i++;
                bret = tool.MoveNext();
            }
            tool.CloseDB();

            if (strUser.length() > 0) {
                AddToUserwordsDB(strUser);
            }
            return true;
        } else if (id <= -100) {
            String strUser = "";
            WordsTool tool = new WordsTool();
            String strSQL = String.format("select * from [users]");
            boolean bret = tool.OpenDB(this, "options.db", strSQL);
            int i = 0;
            while (bret) {
                strUser = tool.GetField(1);
                if (id == -100 - i) {
                    break;
                }
                i++;
                bret = tool.MoveNext();
            }
            tool.CloseDB();

            if (strUser.length() > 0) {
                AddToUserwordsDB(strUser);
            }
            return true;
        } else if (id == -98) {
            Intent i = new Intent(this, LearnSettingsActivity.class);
            startActivity(i);
            return true;
        } else if (id == -99) {
            clickBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows a loaded interstitial, saves the words removed in user-word mode, clears strStatus and
     * finishes.
     */
    private void clickBack() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }

        WordsTool.SaveRemovedUserwords(this, m_removeList, m_strCuruser);
        strStatus = "";
        finish();
        // Unregistering here pairs with onDestroy, which unregisters only when the activity is not
        // finishing.
        m_screenListener.unregisterListener();
        // Returns to the word screen only when that screen reports itself created.
        if (MainWordsActivity.strStatus.equals("created")) {
            Intent i = new Intent(this, MainWordsActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        readOptions();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    public void OnSoundClick(View v) {
        playSoundFile("word");
    }

    /**
     * Toggles the shown word in or out of a word list and swaps the add button icon between plus
     * and minus.
     */
    public void OnAddClick(View v) {
        String strUser = "";
        // A null view marks the automatic call from onCreate, which adds to the autouser; a real
        // button click passes an empty user name to WordsTool.
        if (v == null) {
            strUser = m_strAutouser;
        }
        if (canAddtoDB(strUser) == true) {
            int nRet;
            // In user-word mode the change only toggles m_removeList and is saved on exit; in the
            // other modes the database is updated at once for m_oid.
            if (m_bUserwords) {
                nRet = WordsTool.UpdateRemovedUserwordsList(m_word, m_removeList);
            } else {
                nRet = WordsTool.UpdateUserwordsDB(this, dbName, m_oid, strUser);
            }
            // Return 1 means the word was removed and 2 means it was added; any other value shows
            // nothing.
            if (nRet == 1) {
                String strMsg = "已从生词库中删除.";
                if (m_bDictwords) strMsg = "已从默认生词库中删除.";
                ImageButton btn = (ImageButton) findViewById(R.id.imageAdd);
                btn.setBackgroundResource(R.drawable.plus1);

                Toast toast = Toast.makeText(getApplicationContext(),
                        strMsg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (nRet == 2) {
                String strMsg = "单词已加入生词库.";
                if (m_bDictwords) strMsg = "单词已加入默认生词库.";
                // An automatic add in dictionary mode only reports the add and leaves the button
                // icon as it is.
                if (m_bDictwords && strUser.length() > 0) {
                    strMsg = "单词已自动加入生词库.";
                } else {
                    ImageButton btn = (ImageButton) findViewById(R.id.imageAdd);
                    btn.setBackgroundResource(R.drawable.minus1);
                }

                Toast toast = Toast.makeText(getApplicationContext(),
                        strMsg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    public void OnNextClick(View v) {
        ShowWordInfo(false);
    }

    public void OnPrevClick(View v) {
        ShowWordInfo(true);
    }

    /**
     * Toggles auto-play and the button label between pause and play.
     */
    public void OnPlayClick(View v) {
        m_bPlay = !m_bPlay;

        playButton = (Button) findViewById(R.id.playButton);
        if (m_bPlay) {
            playButton.setText("暂停");
        } else {
            playButton.setText("播放");
        }

        // Stopping releases the shared player, so no completion callback fires and the audio chain
        // ends where it is.
        if (m_bPlay == false && mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } else if (m_bPlay == true) {
            // Starting arms the auto-stop timer when one is set and moves to the next word, which
            // starts the audio chain.
            if (m_nStopTime > 0) StopPlayOntimer(m_nStopTime);

            ShowWordInfo(false);
        }
    }

    /**
     * Loads the word after m_oid, or before it when bPrev is true, fills every view, schedules the
     * meaning reveal and starts the first sound for the word.
     */
    public void ShowWordInfo(boolean bPrev) {
        boolean bEnd = false;
        // With no words on the page or list there is nothing to show; dictionary mode has m_nCount
        // 0 yet still shows its one word.
        if (m_nCount == 0 && m_bDictwords == false) return;
        // Book mode stays inside the current page: for page 3, a page size of 20 and m_oid 45, the
        // forward query returns the lowest oid in 46..60 and the backward query the highest oid in
        // 41..44.
        String strSQL = String.format("select * from [wordslist] where oid>%d and oid<=%d and [oid]> %d order by [oid] ", (nBookPage - 1) * nCountPerPage, nBookPage * nCountPerPage, m_oid);
        if (bPrev) {
            strSQL = String.format("select * from [wordslist] where oid>%d and oid<=%d and [oid]< %d order by [oid] DESC ", (nBookPage - 1) * nCountPerPage, nBookPage * nCountPerPage, m_oid);
        }
        // User-word mode ignores page bounds and steps through all rows of the current user;
        // dictionary mode below ignores m_oid and always returns the one looked-up word.
        if (m_bUserwords) {
            strSQL = String.format("select * from [wordslist] where [user]='%s' and [oid]> %d order by [oid] ", m_strCuruser.replace("'", "''"), m_oid);
            if (bPrev) {
                strSQL = String.format("select * from [wordslist] where [user]='%s' and [oid]< %d order by [oid] DESC ", m_strCuruser.replace("'", "''"), m_oid);
            }
        }
        if (m_bDictwords) {
            strSQL = String.format("select * from [wordslist] where [word]='%s' ", dictWord.replace("'", "''"));
        }

        WordsTool tool = new WordsTool();
        boolean bret = tool.OpenDB(this, dbName, strSQL);
        if (bret) {

            // m_oid is moved to the shown row at once, so the next query steps from this word.
            m_oid = Integer.parseInt(tool.GetField("oid"));
            String word = tool.GetField("word");
            String pron = tool.GetField("pron");
            String chinese;
            pron = NdkJniUtils.ConvertYinbiao(pron);

            // Book databases are read with GetBlobStr, while the user and dictionary databases are
            // read with GetDecodeText.
            if ((m_bUserwords == false) && (m_bDictwords == false)) {
                chinese = tool.GetBlobStr("chinese");
            } else {
                chinese = WordsTool.GetDecodeText(tool.GetField("chinese"));
            }
            String details = "";

            // Columns 4 to 8 hold English meaning, examples, phrases, word forms and related
            // words; each is added only when longer than 10 characters and its show preference is
            // on.
            String detailTxt = tool.GetField(4);
            if (detailTxt.length() > 10 && m_bShowEnglish) {
                detailTxt = tool.GetEnglishText(this, detailTxt);

                details += "[英义]：\r\n" + detailTxt;
            }
            detailTxt = tool.GetField(5);
            if (detailTxt.length() > 10 && m_bShowSample) {
                detailTxt = tool.GetSampleText(this, detailTxt);
                details += "\r\n\r\n[例句]：\r\n" + detailTxt;
            }
            detailTxt = tool.GetField(6);
            if (detailTxt.length() > 10 && m_bShowPhrase) {
                detailTxt = tool.GetPhraseText(this, detailTxt);

                details += "\r\n\r\n[短语]：\r\n" + detailTxt;
            }
            detailTxt = tool.GetField(7);
            if (detailTxt.length() > 10 && m_bShowVary) {
                detailTxt = tool.GetVariableText(this, detailTxt);

                details += "\r\n\r\n[变化]：\r\n" + detailTxt;
            }
            detailTxt = tool.GetField(8);
            if (detailTxt.length() > 10 && m_bShowSyn) {
                detailTxt = tool.GetRelativeText(this, detailTxt);

                // Related words are split at the first $: the text before it is listed as synonyms
                // and the text after as antonyms; a $ at position 0 or no $ keeps the whole text
                // as synonyms.
                int pos = detailTxt.indexOf("$");
                String strJy = detailTxt;
                String strFy = "";
                if (pos > 0) {
                    strJy = detailTxt.substring(0, pos);
                    strFy = detailTxt.substring(pos + 1);
                }
                if (strFy.length() > 0) {
                    details += "\r\n\r\n[近义词]：\r\n" + strJy + "\r\n[反义词]：\r\n" + strFy;
                } else {
                    details += "\r\n\r\n[近义词]：\r\n" + strJy;
                }
            }
            int nNo = 1;
            String strIndex = "";
            if ((m_bUserwords == false) && (m_bDictwords == false)) {
                // The position on the page is oid modulo the page size: with size 20, oid 45 on
                // page 3 gives 5, and oid 60 gives 0, so it is computed as 60 / 3 = 20, the last
                // place on the page.
                nNo = m_oid % nCountPerPage;
                if (nNo == 0) nNo = m_oid / nBookPage;
                strIndex = String.format("第%d关\n%2d/%d", nBookPage, nNo, m_nCount);
            } else if (m_bUserwords) {
                // The list position follows the step direction and is clamped to 1..m_nCount,
                // since user oids need not be consecutive and cannot give the position.
                if (bPrev) {
                    nUserwordsNo--;
                } else {
                    nUserwordsNo++;
                }

                if (nUserwordsNo > m_nCount) {
                    nUserwordsNo = m_nCount;
                }
                if (nUserwordsNo < 1) {
                    nUserwordsNo = 1;
                }
                nNo = nUserwordsNo;
                strIndex = String.format("\n%2d/%d", nNo, m_nCount);
            }
            // The previous button hides at the first position and the next button at the last one.
            if ((nNo == 1)) {
                Button btn = (Button) findViewById(R.id.prevButton);
                btn.setVisibility(View.INVISIBLE);
            } else {
                Button btn = (Button) findViewById(R.id.prevButton);
                btn.setVisibility(View.VISIBLE);
            }
            if ((nNo == m_nCount)) {
                Button btn = (Button) findViewById(R.id.nextButton);
                btn.setVisibility(View.INVISIBLE);
            } else {
                Button btn = (Button) findViewById(R.id.nextButton);
                btn.setVisibility(View.VISIBLE);
            }
            TextView textIndex = (TextView) findViewById(R.id.textViewIndex);
            textIndex.setText(strIndex);
            ImageButton add = (ImageButton) findViewById(R.id.imageAdd);
            // 1 shows the minus icon, meaning the word is already saved, and 0 the plus icon; in
            // user-word mode the check is made against the pending removal list instead of the
            // database.
            int nRet = WordsTool.isWordInUserwordsDB(this, word);
            if (m_bUserwords) {
                nRet = WordsTool.isNotInRemovedUserwordsList(word, m_removeList);
            }
            if (nRet == 0) {
                add.setBackgroundResource(R.drawable.plus1);
            } else if (nRet == 1) {
                add.setBackgroundResource(R.drawable.minus1);
            }

            TextView textWord = (TextView) findViewById(R.id.textWord);
            TextView textPron = (TextView) findViewById(R.id.textPron);

            if (m_bShowWord) {
                textWord.setText(word);
                textPron.setText(pron);
            } else {
                textWord.setText("");
                textPron.setText("");
            }
            TextView textChinese = (TextView) findViewById(R.id.textChinese);
            // Meaning and details start hidden and are revealed by delayShowMeaning after
            // m_nDelayInterval seconds.
            textChinese.setVisibility(View.INVISIBLE);
            textChinese.setText(chinese);

            TextView textDetail = (TextView) findViewById(R.id.textDetail);
            textDetail.setVisibility(View.INVISIBLE);
            textDetail.setText(details);
            textDetail.setMovementMethod(ScrollingMovementMethod.getInstance());
            textDetail.scrollTo(0, 0);

            // Clears the meaning on the lock screen so it does not show the previous word's
            // meaning before the delay ends.
            SendWordInfo(-3);

            delayShowMeaning(m_nDelayInterval);

            m_word = word;
            m_chinese = chinese;
            m_spellIndex = 0;

            // The first enabled sound of word, spelling and Chinese starts the chain; with all
            // three off and auto-play on, a silence of m_nWordInterval seconds still leads to the
            // next word. Dictionary mode plays nothing here.
            if (!m_bDictwords) {
                if (m_bWordSound)
                    playSoundFile("word");
                else if (m_bSpellSound)
                    playSpell();
                else if (m_bChineseSound)
                    playSoundFile("chinese");
                else if (m_bPlay) playSilenceMp3("next", m_nWordInterval);
            }
        } else {
            // Only a forward step that finds no row counts as the end of the page or list.
            if (bPrev == false) bEnd = true;
        }

        tool.CloseDB();

        // At the end during auto-play, end_continue moves book mode to the next page, or back to
        // page 1 after the last page, and reloads it with InitWord.
        if (m_bPlay && (bEnd == true)) {

            if (m_bEndContinue && (m_bUserwords == false)) {
                if (hasNextPage(nBookPage + 1)) {
                    nBookPage += 1;
                } else
                    nBookPage = 1;
                InitWord();
            }

            // Returning to one below the first oid and resetting the list position makes the
            // recursive call show the first word again.
            m_oid = m_nFirstoid;
            nUserwordsNo = 0;

            ShowWordInfo(false);
        }

        // Pushes the word and pronunciation to the lock screen after any wrap-around, so it shows
        // what is on screen now.
        SendWordInfo(1);
        SendWordInfo(2);

        // Dictionary mode shows a single word, so the navigation and play buttons are hidden.
        if (m_bDictwords) {
            Button btn = (Button) findViewById(R.id.prevButton);
            btn.setVisibility(View.INVISIBLE);
            btn = (Button) findViewById(R.id.nextButton);
            btn.setVisibility(View.INVISIBLE);
            btn = (Button) findViewById(R.id.playButton);
            btn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Plays the cached mp3 for the current word or its meaning, downloading it first when the file
     * is not in the data directory.
     */
    private void playSoundFile(String strType) {
        // The cache name comes from the encoded word, with _cn added for the Chinese meaning, so
        // both files of a word sit side by side.
        String strFilename = WordsTool.GetEncodeText(m_word) + ".mp3";
        if (strType.equals("chinese")) {
            strFilename = WordsTool.GetEncodeText(m_word) + "_cn.mp3";
        }
        String url = WordsTool.getDiskDataDir(this) + "/" + strFilename;
        File f = new File(url);
        if (!f.exists()) {
            try {
                // The Chinese URL is built from WordsTool.getChinese of the meaning; for the word
                // type it is replaced by the English URL.
                String strURL = String.format(strCNTTSURL, URLEncoder.encode(WordsTool.getChinese(m_chinese), "UTF-8"));
                if (strType.equals("word")) {
                    // Backticks in stored words are turned into apostrophes before the word is
                    // URL-encoded.
                    String strWord = m_word.replace("`", "'");
                    strURL = String.format(strENTTSURL, URLEncoder.encode(strWord, "UTF-8"));
                }


                // The five parameters are job kind, URL, target directory, file name and sound
                // type; the result comes back through onTaskCompleted, which then plays the file.
                AsyncDownloadTask task = new AsyncDownloadTask();
                task.SetListener(this);
                String strParams[] = new String[5];
                strParams[0] = "file";
                strParams[1] = strURL;
                strParams[2] = WordsTool.getDiskDataDir(this);
                strParams[3] = strFilename;
                strParams[4] = strType;
                task.execute(strParams);
            } catch (UnsupportedEncodingException e) {

            }
        } else {
            playDownloadedMp3(strType);
        }
    }


    /**
     * Plays a cached sound file and chains the next step from its completion; a file that fails to
     * play is deleted so the next attempt downloads it again.
     */
    private void playDownloadedMp3(final String strType) {
        boolean bPlayed = true;
        String strFilename = WordsTool.GetEncodeText(m_word) + ".mp3";
        if (strType.equals("chinese")) {
            strFilename = WordsTool.GetEncodeText(m_word) + "_cn.mp3";
        }
        String strPath = WordsTool.getDiskDataDir(this);
        String url = strPath + "/" + strFilename;
        final MediaPlayer mp = new MediaPlayer();
        // The previous player is stopped and released before the new one replaces it in the shared
        // field.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = mp;

        try {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After the word, spelling starts after a one-second silence when enabled,
                    // otherwise the Chinese step after m_nWordChineseInterval seconds; after the
                    // meaning, auto-play moves on after m_nWordInterval seconds.
                    if (strType.equals("word")) {
                        if (m_bSpellSound) {
                            playSilenceMp3("spell", 1);
                        } else
                            playSilenceMp3("chinese", m_nWordChineseInterval);
                    }
                    if (strType.equals("chinese")) {
                        if (m_bPlay) {
                            playSilenceMp3("next", m_nWordInterval);
                        }
                    }

                }
            });
            // Files in the app's private files directory are opened with openFileInput and passed
            // by descriptor; any other directory is passed by path.
            if (strPath.equals(MainTabsActivity.FILE_PATH)) {
                FileInputStream inStream = openFileInput(strFilename);
                mp.setDataSource(inStream.getFD());
                inStream.close();
            } else {
                mp.setDataSource(url);
            }
            mp.prepare();
            mp.start();
        } catch (IllegalArgumentException e) {
            bPlayed = false;
        } catch (IllegalStateException e) {
            bPlayed = false;
        } catch (IOException e) {
            bPlayed = false;
        }
        // A failed Chinese file may come from an expired access token, so with dynamic speech
        // enabled a new token is requested; the stored template is updated in onTaskCompleted and
        // used from the next download on.
        if (bPlayed == false) {
            File file = new File(url);
            file.delete();
            if (m_bEnableDynCntts) {
                if (strType.equals("chinese")) {
                    String strURL = strBaiduTokenURL;
                    AsyncDownloadTask task = new AsyncDownloadTask();
                    task.SetListener(this);
                    String strParams[] = new String[2];
                    strParams[0] = "baidutoken";
                    strParams[1] = strURL;
                    task.execute(strParams);
                }
            }
        }
    }

    /**
     * Plays a silent raw resource of nDelay seconds, then carries out the step named by strNext;
     * the timed gaps of the audio chain come from these silences.
     */
    private void playSilenceMp3(final String strNext, int nDelay) {
        int resID;
        // The resource name comes from the delay, so 2 seconds selects raw resource silence2sec;
        // each interval in use needs a matching file.
        String strFile = String.format("silence%dsec", nDelay);
        resID = getResources().getIdentifier(strFile, "raw", getPackageName());

        MediaPlayer mp = MediaPlayer.create(this, resID);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = mp;
        try {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (strNext.equals("spell")) {
                        if (m_bSpellSound) {
                            playSpell();
                        } else
                            playSilenceMp3("chinese", m_nWordChineseInterval);
                    }
                    if (strNext.equals("chinese")) {
                        if (m_bChineseSound) {
                            playSoundFile("chinese");
                        } else if (m_bPlay) playSilenceMp3("next", m_nWordInterval);
                    }
                    // The "next" step repeats the word by lowering m_oid by one, so the forward
                    // query returns the same row: with m_nRepeat 1 the word plays twice, then the
                    // counter resets and the screen advances.
                    if (strNext.equals("next")) {
                        if (m_nRepeated < m_nRepeat) {
                            m_nRepeated++;
                            m_oid--;

                            if (m_bUserwords) {
                                // Offsets the increment ShowWordInfo makes, so the list position
                                // stays on the repeated word.
                                nUserwordsNo--;
                            }
                        } else {
                            m_nRepeated = 0;
                        }
                        OnNextClick(null);
                    }
                }
            });
            mp.start();
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Sounds the letters of m_word one by one from asset files; each completion calls this method
     * again until the letters run out.
     */
    private void playSpell() {
        String strFile = "";
        // Skips characters that are not letters, so for Co-op the files c, o, o and p are played
        // and the hyphen is passed over.
        while (m_spellIndex < m_word.length()) {
            strFile = m_word.substring(m_spellIndex, m_spellIndex + 1) + ".mp3";
            m_spellIndex += 1;
            strFile = strFile.toLowerCase();
            char[] s = strFile.toCharArray();
            if (s[0] >= 'a' && s[0] <= 'z')
                break;
            // only letters have a sound file
            strFile = "";
        }

        // When no letters remain, the chain moves on to the Chinese step after one second of
        // silence.
        if (strFile.length() == 0) {
            playSilenceMp3("chinese", 1);
            return;
        }

        try {
            AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(strFile);
            final MediaPlayer mp = new MediaPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = mp;

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playSpell();
                }
            });
            mp.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            mp.prepare();
            mp.start();
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Reveals the meaning and details views that ShowWordInfo hid; the meaning is shown and sent
     * to the lock screen only when show_chinese is on, while the details become visible in either
     * case.
     */
    private void delayShowMeaning(int nDelay) {
        if (m_handler == null) {
            m_handler = new Handler();
            m_runnable = new Runnable() {
                @Override
                public void run() {
                    TextView textChinese = (TextView) findViewById(R.id.textChinese);
                    if (m_bShowChinese) {
                        textChinese.setVisibility(View.VISIBLE);
                        SendWordInfo(3);
                    }
                    TextView textDetail = (TextView) findViewById(R.id.textDetail);
                    textDetail.setVisibility(View.VISIBLE);
                }
            };
        }
        // The handler and runnable are created once and reused. The delay is in seconds; a delay
        // still pending for an earlier word is dropped.
        m_handler.removeCallbacks(m_runnable);
        m_handler.postDelayed(m_runnable, nDelay * 1000);
    }

    /**
     * Runs on the thread that created the activity and receives the auto-stop message from the
     * timer thread; it cancels the timer and turns auto-play off, so the stop fires once.
     */
    final Handler m_handlerOntimer = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    m_timer.cancel();
                    if (m_bPlay) {
                        OnPlayClick(null);
                    }
                    break;
            }
            super.handleMessage(message);
        }
    };

    /**
     * Replaces any earlier timer; the delay is in minutes, so 30 gives 1,800,000 ms.
     */
    private void StopPlayOntimer(int nStopTime) {
        if (m_timer != null) {
            m_timer.cancel();
        }
        m_timer = new Timer();

        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                m_handlerOntimer.sendMessage(message);
            }
        };
        // The repeating period never matters in practice, because the handler cancels the timer on
        // the first message.
        m_timer.schedule(task, nStopTime * 60 * 1000, nStopTime * 60 * 1000);
    }

    /**
     * Copies the learning preferences into fields; interval, delay, repeat and stop values are
     * stored as strings and parsed to integers.
     */
    private void readOptions() {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
        m_bWordSound = shp.getBoolean("word_sound", true);
        m_bChineseSound = shp.getBoolean("chinese_sound", true);
        m_bSpellSound = shp.getBoolean("spell_sound", false);

        m_nWordInterval = Integer.parseInt(shp.getString("word_interval", "2"));
        m_nWordChineseInterval = Integer.parseInt(shp.getString("wordchinese_interval", "2"));
        m_nDelayInterval = Integer.parseInt(shp.getString("chinesedelay_interval", "2"));
        m_bShowWord = shp.getBoolean("show_word", true);
        m_bShowChinese = shp.getBoolean("show_chinese", true);
        m_bShowEnglish = shp.getBoolean("show_english", true);
        m_bShowSample = shp.getBoolean("show_sample", true);
        m_bShowPhrase = shp.getBoolean("show_phrase", true);
        m_bShowVary = shp.getBoolean("show_vary", true);
        m_bShowSyn = shp.getBoolean("show_syn", true);
        m_nRepeat = Integer.parseInt(shp.getString("word_repeat", "1"));

        m_bEndContinue = shp.getBoolean("end_continue", false);
        m_bScreenLocker = shp.getBoolean("screen_locker", true);
        m_bScreenKeepon = shp.getBoolean("screen_keepon", true);
        // The stop timer is changed only while playing and only when the value changed: 0 to 15
        // arms a 15-minute timer, and 15 to 0 cancels the running one.
        int nStoptime = m_nStopTime;

        m_nStopTime = Integer.parseInt(shp.getString("autostop_interval", "0"));

        if (nStoptime != m_nStopTime && m_nStopTime > 0 && m_bPlay) {
            StopPlayOntimer(m_nStopTime);
        } else if (nStoptime != m_nStopTime && m_nStopTime == 0 && m_bPlay) {

            if (m_timer != null) m_timer.cancel();
        }

        // The keep-screen-on flag is set or cleared from the screen_keepon preference on every
        // read.
        if (m_bScreenKeepon) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Sets the mode flags from dbName, counts the words of the page or list and places m_oid one
     * below the word to show first.
     */
    private void InitWord() {
        m_nCount = 0;

        WordsTool tool = new WordsTool();
        if (dbName.equals("easydict.db")) {
            m_bDictwords = true;
        } else if (dbName.equals("userwords.db")) {
            m_bUserwords = true;
            m_strCuruser = MainLearnActivity.bookName;

            // In user-word mode the user is bookName and the count covers all of that user's rows.
            String strSQL = String.format("select count(*) from [wordslist] where [user]='%s' order by oid", m_strCuruser.replace("'", "''"));
            boolean bret = tool.OpenDB(this, "userwords.db", strSQL);
            if (bret) {
                m_nCount = Integer.parseInt(tool.GetField(0));
            }

            strSQL = String.format("select * from [wordslist] where [user]='%s' order by oid", m_strCuruser.replace("'", "''"));
            bret = tool.OpenDB(this, "userwords.db", strSQL);
            if (bret) {
                // m_oid is set one below the first oid so that ShowWordInfo(false), which asks for
                // oid greater than m_oid, shows the first word.
                m_oid = Integer.parseInt(tool.GetField("oid"));
                m_oid--;
                m_nFirstoid = m_oid;

                // Skips nUserwordsNo rows to resume the list: with nUserwordsNo 2, m_oid ends one
                // below the third word, and ShowWordInfo then raises the position to 3.
                int nCount = nUserwordsNo;
                while (nCount-- > 0) {
                    tool.MoveNext();
                    m_oid = Integer.parseInt(tool.GetField("oid"));
                    m_oid--;
                }
            }
            tool.CloseDB();
        } else {
            // Book mode counts the rows in the current page's oid range; the count sets the
            // position display and the last-word check.
            String strSQL = String.format("select count(*) from [wordslist] where oid>%d and oid<=%d order by oid", (nBookPage - 1) * nCountPerPage, nBookPage * nCountPerPage);
            boolean bret = tool.OpenDB(this, dbName, strSQL);
            if (bret) {
                m_nCount = Integer.parseInt(tool.GetField(0));
            }

            strSQL = String.format("select * from [wordslist] where oid>%d and oid<=%d order by oid", (nBookPage - 1) * nCountPerPage, nBookPage * nCountPerPage);
            bret = tool.OpenDB(this, dbName, strSQL);
            if (bret) {
                m_oid = Integer.parseInt(tool.GetField("oid"));
                m_oid--;
                m_nFirstoid = m_oid;
            }

            tool.CloseDB();
        }
    }

    /**
     * Reports whether the given page has any rows; in user-word mode it returns false.
     */
    private boolean hasNextPage(int nNextPage) {
        boolean bHas = false;

        WordsTool tool = new WordsTool();
        if (!m_bUserwords) {
            // For page 4 with a page size of 20 this counts oids 61 to 80.
            String strSQL = String.format("select count(*) from [wordslist] where oid>%d and oid<=%d order by oid", (nNextPage - 1) * nCountPerPage, nCountPerPage * nNextPage);
            boolean bret = tool.OpenDB(this, dbName, strSQL);
            if (bret) {
                int nCount = Integer.parseInt(tool.GetField(0));
                if (nCount > 0) bHas = true;
            }

            tool.CloseDB();
        }
        return bHas;
    }

    /**
     * Pushes screen content to the lock-screen handler: type 1 sends the word, 2 the
     * pronunciation, 3 the meaning, and -3 sends an empty meaning under what=3.
     */
    private void SendWordInfo(int nType) {
        if (nType == 1) {// word
            TextView word = (TextView) findViewById(R.id.textWord);

            Message message = new Message();
            message.what = 1;
            message.obj = word.getText();
            MainLockerActivity.m_handler.sendMessage(message);
        }
        if (nType == 2) {// pron
            TextView pron = (TextView) findViewById(R.id.textPron);

            Message message = new Message();
            message.what = 2;
            message.obj = pron.getText();
            MainLockerActivity.m_handler.sendMessage(message);
        }
        if (nType == 3) {// meaning
            TextView textChinese = (TextView) findViewById(R.id.textChinese);
            Message message = new Message();
            message.what = 3;
            message.obj = textChinese.getText();
            MainLockerActivity.m_handler.sendMessage(message);
        }
        if (nType == -3) {
            Message message = new Message();
            message.what = 3;
            message.obj = "";
            MainLockerActivity.m_handler.sendMessage(message);
        }


        // Every call also sends the play state as what=4, "Play" while auto-play runs and "Pause"
        // otherwise.
        Message message = new Message();
        message.what = 4;
        message.obj = "Pause";
        if (m_bPlay) {
            message.obj = "Play";
        }

        MainLockerActivity.m_handler.sendMessage(message);

    }

    /**
     * Handles commands from the lock screen: 1 steps back, 2 steps forward, 3 toggles play and
     * reports the new state, and 4 resends the current word.
     */
    private void ProcessMessage(String strMsg, int nType) {
        if (nType == 1) {
            View v = (View) findViewById(R.id.prevButton);
            OnPrevClick(v);
        } else if (nType == 2) {
            View v = (View) findViewById(R.id.nextButton);
            OnNextClick(v);
        } else if (nType == 3) {
            View v = (View) findViewById(R.id.playButton);
            OnPlayClick(v);

            Message message = new Message();
            message = new Message();
            message.what = 4;
            message.obj = "Pause";
            if (m_bPlay) {
                message.obj = "Play";
            }

            MainLockerActivity.m_handler.sendMessage(message);
        } else if (nType == 4) {
            SendWordInfo(1);
            SendWordInfo(2);
            // The meaning is resent only when show_chinese is on; otherwise the lock screen
            // receives an empty meaning.
            if (m_bShowChinese) {
                SendWordInfo(3);
            } else {
                SendWordInfo(-3);
            }
        }
    }

    /**
     * Adds the shown word to a user chosen from the menu, or removes it when WordsTool reports it
     * was there; return 3 means the word already exists in that list.
     */
    private void AddToUserwordsDB(String strUser) {
        if (canAddtoDB(strUser) == true) {
            int nRet = WordsTool.UpdateUserwordsDB(this, dbName, m_oid, strUser);
            if (nRet == 1) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        String.format("已从[%s]中删除", strUser), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (nRet == 2) {
                // The add button icon tracks only the current user's list, so adding to another
                // user leaves it unchanged.
                if (strUser.equals(m_strCuruser)) {
                    ImageButton btn = (ImageButton) findViewById(R.id.imageAdd);
                    btn.setBackgroundResource(R.drawable.minus1);
                }

                Toast toast = Toast.makeText(getApplicationContext(),
                        String.format("单词已加入[%s]", strUser), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else if (nRet == 3) {
                Toast toast = Toast.makeText(getApplicationContext(),
                        String.format("单词已存在[%s]", strUser), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    private boolean canAddtoDB(String strUser) {
        return WordsTool.canAddtoDB(this, strUser);
    }

    /**
     * Loads an interstitial ad that clickBack shows if it has loaded.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("")
                .build();

        mInterstitialAd.loadAd(adRequest);
        Log.d("测试代码", "learnActivity requestNewInterstitial");
    }

    /**
     * Sets up the interstitial ad object and requests an ad only when options.db enables it.
     */
    private void InitInterstitialAdmob() {

        String strAd = this.getString(R.string.interstitial_ad_unit_id);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(strAd);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (mInterstitialAd.isLoaded()) {
                }
            }
        });
        WordsTool tool = new WordsTool();
        String admobInterstitial = "";
        String strSQL = String.format("select * from [options] where [keyname]='server_admobInterstitial_learn'");  //用来控制是否显示admob广告
        String admobInterstitialRandomMax = "";
        String strSQL2 = String.format("select * from [options] where [keyname]='server_admobInterstitialRandomMax'");

        boolean bret = tool.OpenDB(this, "options.db", strSQL);
        if (bret) {
            admobInterstitial = tool.GetField(2);
        }
        bret = tool.OpenDB(this, "options.db", strSQL2);
        if (bret) {
            admobInterstitialRandomMax = tool.GetField(2);
        }

        tool.CloseDB();
        // Anything other than "1" for server_admobInterstitial_learn leaves the ad unrequested, so
        // clickBack never finds it loaded.
        if (admobInterstitial.equals("1")) {
            int nMax = 1;
            if (admobInterstitialRandomMax.length() > 0) {
                nMax = Integer.parseInt(admobInterstitialRandomMax);
            }
            // The ad is requested only when WordsTool.getRandomInt(nMax) returns 0; nMax is 1 when
            // server_admobInterstitialRandomMax is absent.
            int nRandom = WordsTool.getRandomInt(nMax);
            if (nRandom == 0) {
                requestNewInterstitial();
            }
        }
    }


}
