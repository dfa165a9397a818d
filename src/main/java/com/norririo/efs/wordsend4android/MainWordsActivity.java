/*
 * Lists the words stored in userwords.db for the book named by the static bookName, and launches
 * the learning, quiz or edit screens for them. Static fields pass state between activities:
 * callers set bookName before starting this one, and it sets the matching statics on
 * MainLearnActivity, MainQuizActivity and MainAddwordActivity before starting them. The list is
 * rebuilt from the database in onResume, so words added, edited or removed elsewhere appear on
 * return. Learn and Quiz clicks may first show a loaded interstitial. The clicked view is saved so
 * onAdClosed can replay the click, which then runs the action directly.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainWordsActivity extends AppCompatActivity {

    /**
     * Set to "created" in onCreate and emptied in clickBack just before finishing.
     */
    public static String strStatus = "";
    public static int nBookPage = 1;
    /**
     * Must be set before this activity starts. It is the title, the user column value queried in
     * getData, and the book passed on to the learn, quiz and edit screens.
     */
    public static String bookName = "";
    public static String dbName = "cet4_part.db";
    private MyAdapter adapter;
    private List<Map<String, Object>> mData;
    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;

    private InterstitialAd mInterstitialAd;
    /**
     * Set by OnLearnClick and OnQuizClick before any ad is shown. onAdClosed reads it to decide
     * which action to resume.
     */
    private View mClickedView;  // 记录点击的 View 对象
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("")  // 添加仿真测试
                .build();
        mInterstitialAd.loadAd(adRequest);
        android.util.Log.d("测试代码", "MainWordsActivity requestNewInterstitial");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_words);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        MainWordsActivity.strStatus = "created";

        setTitle(bookName);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The banner loads only when gad_words is exactly "1"; otherwise it is removed from the
        // layout.
        if( WordsTool.GetFromOptionsDB(this, "gad_words").equals("1") ) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
            mAdView.setVisibility(View.GONE);
        }

        ListView list = (ListView) findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mData = getData();
        adapter = new MyAdapter(this, mData);
        adapter.SetType("words");
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selected row is marked and the list redrawn, then learning starts at the
                // tapped position.
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();
                Learn(position);
            }
        });
        // Menu item ids 0 (delete) and 1 (edit) are the ones onContextItemSelected checks.
        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("选择项");
                menu.add(0, 0, 0, "删除");
                menu.add(0, 1, 0, "编辑");
            }
        });

        // Create the InterstitialAd and set it up.
        String strAd = this.getString( R.string.interstitial_ad_unit_id );
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(strAd);
        // Create ad listener
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // 广告关闭后继续被点击的学习或测试
                if (mClickedView != null && !isFinishing()) {
                    // Any view other than the Learn button is treated as the quiz button.
                    if (R.id.LearnButton == mClickedView.getId()) {
                        OnLearnClick(mClickedView);
                    } else {
                        OnQuizClick(mClickedView);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                if (mInterstitialAd.isLoaded()) {
                }
            }
        });

        WordsTool tool = new WordsTool();
        String strSQL = "";
        // 随机显示入口广告
        String admobInterstitial = "";
        strSQL = String.format("select * from [options] where [keyname]='server_admobInterstitial'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            admobInterstitial = tool.GetField(2);
        }
        String admobInterstitialRandomMax = "";
        strSQL = String.format("select * from [options] where [keyname]='server_admobInterstitialRandomMax'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            admobInterstitialRandomMax = tool.GetField(2);
        }
        tool.CloseDB();
        // Example: with the flag "1" and the max "5", an ad is requested only when getRandomInt(5)
        // returns 0. Because ad_type is overwritten with "admob" just below, the stored value
        // never changes the outcome.
        if( admobInterstitial.equals("1")){
            int nMax = 1;
            if( admobInterstitialRandomMax.length()>0 ){
                nMax =Integer.parseInt(admobInterstitialRandomMax);
            }
            int nRandom = WordsTool.getRandomInt(nMax);
            if( nRandom==0 )
            {
                // 广告
                String strAdType = WordsTool.GetFromOptionsDB(this, "ad_type");
                // only admob is used
                strAdType = "admob";
                if( strAdType.equals("admob") )
                {
                    requestNewInterstitial();
                }
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        //当在ListView中选中一项时，同时取得这一项的position
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.id is used directly as the index into mData.
        int id = (int) info.id;
        if (item.getItemId() == 0) {
            String strWord = mData.get(id).get("title").toString();
            List<String> removeList = new ArrayList<String>();
            removeList.add(strWord);
            // The word is recorded as removed for the current book, and the list is reloaded so
            // the row disappears.
            WordsTool.SaveRemovedUserwords(MainWordsActivity.this, removeList, MainWordsActivity.bookName);
            refreshList();
        }
        if( item.getItemId() == 1 ) {
            String strWord = mData.get(id).get("title").toString();
            // The edit screen receives the book and this word through its statics. The add action
            // below passes an empty word instead.
            MainAddwordActivity.strUser = MainWordsActivity.bookName;
            MainAddwordActivity.strWord = strWord;
            Intent i = new Intent(MainWordsActivity.this, MainAddwordActivity.class);
            startActivity(i);
        }
        return super.onContextItemSelected(item);
    }

    /**添加主菜单*/
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_addword, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Exit, tip and add-word return true without calling super. Home runs clickBack and then
        // falls through to super like any other item.
        boolean ret = true;
        int id = item.getItemId();
        if(id == R.id.action_exit) {
            clickBack();
        }
        else if (id == R.id.action_tip) {
            WordsTool.messageDialog(MainWordsActivity.this, "长按单词可删除或编辑！");
        }
        else if (id == R.id.action_addword) {
            MainAddwordActivity.strUser = bookName;
            MainAddwordActivity.strWord = "";
            Intent i = new Intent(MainWordsActivity.this, MainAddwordActivity.class);
            startActivity(i);
        }
        else{
            if (id == android.R.id.home) {
                clickBack();
            }
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret=false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            ret = true;
        }
        else{
            ret = super.onKeyDown(keyCode,event);
        }
        return ret;
    }

    private void clickBack() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        // The status is cleared before finish() so it no longer reads "created" once this screen
        // closes.
        MainWordsActivity.strStatus = "";
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        WordsTool tool = new WordsTool();
        String strSQL = "";
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            tool.GetField(2);
        }
        strSQL = String.format("select * from [options] where [keyname]='curbook'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            tool.GetField(2);
        }
        tool.CloseDB();

        // bookName goes into the [user] column with its single quotes doubled. Ordering by oid
        // returns rows in rowid order.
        String strCuruser = MainWordsActivity.bookName;
        strSQL = String.format("select * from [wordslist] where [user]='%s' order by oid", strCuruser.replace("'", "''"));
        if( tool.OpenDB(this, "userwords.db", strSQL)) {
            boolean bret = true;
            // The loop runs once for the first row and continues while MoveNext returns true.
            // Example: pron "p" and chinese "c" give an info line of "p c" under the word as
            // title.
            while (bret) {
                Map<String, Object> map = new HashMap<String, Object>();
                String word = tool.GetField("word");
                String pron = tool.GetField("pron");
                pron =  NdkJniUtils.ConvertYinbiao(pron);
                String chinese = tool.GetField("chinese");
                chinese = WordsTool.GetDecodeText(chinese);
                map.put("title", word);
                map.put("info", pron+ " " +chinese);
                list.add(map);
                bret=tool.MoveNext();
            }
        }
        tool.CloseDB();
        return list;
    }

    public void OnLearnClick(View v) {
        mClickedView = v;
        // When no ad is loaded, the Learn button always starts learning from the first word.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else {
            if (R.id.LearnButton == v.getId()) {
                Learn(0);
            }
        }
    }

    public void OnQuizClick(View v) {
        mClickedView = v;
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else {
            if (R.id.QuizButton == v.getId()) {
                // An empty word list shows a message instead of starting a quiz with nothing to
                // test.
                if (mData.size() == 0) {
                    WordsTool.messageDialog(this, "没有可测试的生词！");
                } else {
                    MainQuizActivity.bookName = MainWordsActivity.bookName;
                    MainQuizActivity.dbName = "userwords.db";
                    Intent i = new Intent(MainWordsActivity.this, MainQuizActivity.class);
                    startActivity(i);
                }
            }
        }
    }

    private void Learn(int curNo) {
        if (mData.size() == 0) {
            WordsTool.messageDialog(this, "没有可学习的生词！");
        } else {
            MainLearnActivity.bookName = MainWordsActivity.bookName;
            MainLearnActivity.dbName = "userwords.db";
            // The start position is passed through a static, so it must be set before
            // startActivity.
            MainLearnActivity.nUserwordsNo = curNo;
            Intent i = new Intent(MainWordsActivity.this, MainLearnActivity.class);
            startActivity(i);
        }
    }

    private void refreshList() {
        ListView list = (ListView) findViewById(R.id.listView);
        mData = getData();
        // A new adapter replaces the old one on every refresh, so the earlier selected row is not
        // kept.
        adapter = new MyAdapter(this, mData);
        adapter.SetType("words");
        list.setAdapter(adapter);
    }
}
