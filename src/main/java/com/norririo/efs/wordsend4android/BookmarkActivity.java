/*
 * Lists the rows of the bookmark table in options.db, newest id first, and lets the user open or
 * delete them. A tap builds a detail URL from a base URL plus the row's newsid, stores it in
 * MainDetailActivity's static strURL and starts that activity. The long-press menu deletes the row
 * by newsid. onResume rebuilds the list from the database, so changes show whenever the screen
 * returns to the front.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkActivity extends AppCompatActivity {
    private MyAdapter adapter;
    private List<Map<String, Object>> mData;

    /**
     * Holds "created" from onCreate until clickBack empties it again.
     */
    public static String strStatus = "";
    /**
     * Base of the detail URL; onCreate replaces it with the newsdetail_url option when that option
     * is non-empty.
     */
    private String m_detailUrl = "http://news.example:8088/?newsdetail=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        strStatus = "created";
        setTitle("收藏");

        String strURL = WordsTool.GetFromOptionsDB(this,"newsdetail_url");
        if (strURL.length()>0){
            m_detailUrl = strURL;
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Ads load only when the gad_bookmark option is exactly "1"; any other value hides the
        // banner.
        String adSwitch = WordsTool.GetFromOptionsDB(this,"gad_bookmark");
        if (adSwitch.equals("1")) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else {
            mAdView.setVisibility(View.GONE);
        }

        ListView list = (ListView)findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mData = getData();
        adapter = new MyAdapter(this,mData);
        adapter.SetType("words");
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Marks the tapped row as selected and forces the rows to redraw before moving to
                // the detail screen.
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();
                Detail(position);
            }
        });

        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("选择项");
                menu.add(0, 0, 0, "删除");
            }
        });

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row id is narrowed to int and then used directly as the index into mData by
        // DeleteBookmark.
        int curNo = (int)menuInfo.id;
        if (item.getItemId() == 0) {
            DeleteBookmark(curNo);
            refreshList();
        }

        if (item.getItemId() == 1) {
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            clickBack();
            return true;
        }

        if(id==android.R.id.home){
            //点击返回图标事件
            clickBack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reloads on every resume, which also runs right after onCreate, so the list always
        // follows the current table.
        refreshList();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickBack(){
        // Clears the shared status before closing, so it is empty after leaving by back, the exit
        // item or the home button.
        strStatus = "";
        finish();
    }

    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map;

        WordsTool tool = new WordsTool();
        String strSQL = String.format("select * from [bookmark] order by [id] desc");
        if (tool.OpenDB(this,"options.db",strSQL)) {
            boolean bret = true;
            // The body reads fields before calling MoveNext, so it assumes a successful OpenDB
            // leaves the cursor on the first row; MoveNext returning false ends the loop.
            while (bret){
                map = new HashMap<String, Object>();

                String newsid = tool.GetField("newsid");
                String title = tool.GetField("newstitle");
                // Titles are stored encoded and decoded here for display; dates go into the "info"
                // slot as stored.
                title = WordsTool.GetDecodeText(title);

                String date = tool.GetField("newsdate");

                map.put("newsid", newsid);
                map.put("title", title);
                map.put("info", date);

                list.add(map);

                bret = tool.MoveNext();
            }
        }
        tool.Exec(strSQL);
        tool.CloseDB();

        return list;
    }

    private void refreshList(){
        ListView list = (ListView)findViewById(R.id.listView);
        mData = getData();
        // A fresh adapter replaces the old one, so the old adapter and the row it marked with
        // setSelectItem are dropped.
        adapter = new MyAdapter(this,mData);
        adapter.SetType("words");
        list.setAdapter(adapter);
    }

    private void Detail(int curNo){
        // Guards the empty list; the position comes from a tap and indexes mData directly.
        if (mData.size()==0) return;

        // The newsid is appended right after the base, which ends in newsdetail=, so newsid 42
        // gives a URL ending in newsdetail=42.
        MainDetailActivity.strURL = m_detailUrl + mData.get(curNo).get("newsid").toString();

        final Intent i = new Intent(this,MainDetailActivity.class);
        startActivity(i);
    }

    private void DeleteBookmark(int curNo){
        if (mData.size()==0) return;

        WordsTool tool = new WordsTool();
        String newsid = mData.get(curNo).get("newsid").toString();
        // quotes are doubled so the id stays inside the SQL string literal
        String safeNewsid = newsid.replace("'", "''");
        String strSQL = String.format("select * from [bookmark] where [newsid]='%s'",safeNewsid);
        // The select only checks that the row exists; if it does, the statement becomes the
        // delete, otherwise Exec runs the original select and nothing is removed.
        if (tool.OpenDB(this,"options.db",strSQL)) {
            strSQL = String.format("Delete from [bookmark] where [newsid]='%s'",safeNewsid);
        }
        tool.Exec(strSQL);
        tool.CloseDB();
    }
}
