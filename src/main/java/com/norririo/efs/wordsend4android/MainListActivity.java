/*
 * Lists each space-separated word from the static mWords, together with its pronunciation and
 * Chinese gloss from easydict.db. When no exact match exists, it retries with a prefix search on a
 * stem made by trimming a common suffix. Tapping a row opens MainDictActivity in web mode for that
 * word. Long-pressing a row shows one menu item per user in options.db, and picking one adds the
 * row's word to that user's list through WordsTool. The mData rows built in onCreate back both the
 * adapter and these handlers.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainListActivity extends AppCompatActivity {
    private MyAdapter adapter;
    private List<Map<String, Object>> mData;
    /**
     * This must be non-null before onCreate. It is split on single spaces, so two spaces in a row
     * give an empty entry.
     */
    public static String mWords;

    private static String dbName = "easydict.db";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_list);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // This runs before getData opens dbName.
        WordsTool.ProcessDataBase(this, MainTabsActivity.DATABASE_PATH, dbName);

        ListView list = (ListView) findViewById(R.id.listView);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        mData = getData();
        adapter = new MyAdapter(this, mData);
        adapter.SetType("words");

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The selection is highlighted and the list redrawn before the next screen opens.
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();

                Intent i = new Intent(MainListActivity.this, MainDictActivity.class);
                // The statics are set before startActivity because MainDictActivity reads them in
                // onCreate. The original "title" text is passed, not the matched "word".
                MainDictActivity.mWord = mData.get(position).get("title").toString();
                MainDictActivity.mType = 1;
                startActivity(i);
            }
        });

        // The menu is rebuilt from the users table on every long-press, with ids equal to -100
        // minus the row index.
        list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("选择项");

                WordsTool tool = new WordsTool();
                String strSQL = String.format("select * from [users]");
                boolean bret = tool.OpenDB(MainListActivity.this, "options.db", strSQL);
                int i = 0;
                while(bret){
                    String str = String.format("加入 [%s]", tool.GetField(1));
                    menu.add(0, -100-i, 0, str);
                    bret = tool.MoveNext();
                    i++;
                }
                tool.CloseDB();
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // This value is used as the index into mData, and AddToUserwordsDB rejects values out of
        // range.
        int itemid = (int)info.id;

        int id = item.getItemId();

        // Here i is incremented after the comparison, so nID equals -100 minus the row index,
        // matching how the context menu numbered its items.
        if(id <= -100){
            String strUser = "";
            int i = 0;

            WordsTool tool = new WordsTool();
            String strSQL = String.format("select * from [users]");
            boolean bret = tool.OpenDB(this, "options.db", strSQL);
            while(bret){
                strUser= tool.GetField(1);
                int nID = -100-i;
                if(id == nID){
                    break;
                }

                bret = tool.MoveNext();
                i++;
            }
            tool.CloseDB();

            if(strUser.length()>0) {
                AddToUserwordsDB(strUser, itemid);
            }
        }else {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit) {
            clickBack();
        }else {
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
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void clickBack() {
        finish();
    }

    /**
     * Every row gets "title". The keys "word", "info" and "chinese" are set only when a lookup
     * finds something. One WordsTool is reused for every query and closed once after the loop.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        WordsTool tool = new WordsTool();

        String[] wordsArr = mWords.split(" ");
        for(int i = 0; i < wordsArr.length; i++){
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("title", wordsArr[i]);

            boolean bSearched = false;
            String strWord = wordsArr[i];
            // quotes are doubled so the word cannot break out of the SQL literal
            String strSQL = String.format("select * from [wordslist] where [word] = '%s' COLLATE NOCASE", strWord.replace("'", "''"));
            // The first lookup is an exact, case-insensitive match.
            if(tool.OpenDB(this, dbName, strSQL)){
                map.put("word", tool.GetField("word"));
                String pron = tool.GetField("pron");
                // The pronunciation is converted by the native ConvertYinbiao, and the gloss is
                // decoded by GetDecodeText.
                pron = NdkJniUtils.ConvertYinbiao(pron);
                String chinese = WordsTool.GetDecodeText(tool.GetField("chinese"));

                map.put("info", pron + " " + chinese);
                map.put("chinese", chinese);
                bSearched = true;
            }

            // At most one suffix is trimmed: "studies" becomes "study", "running" becomes "runn",
            // "biggest" becomes "bigg", "played" becomes "play" and "cats" becomes "cat".
            // Three-letter suffixes are checked only for words longer than 3 letters, and
            // two-letter suffixes only for words longer than 2.
            if(bSearched==false){
                // strip common inflection suffixes and retry with a prefix search
                boolean bTrim = false;
                if(strWord.length()>3){
                    String strSub = strWord.substring(strWord.length()-3);
                    if(strSub.equals("ies") || strSub.equals("ied") ){
                        strWord = strWord.substring(0, strWord.length()-3);
                        strWord += "y";
                        bTrim = true;
                    }
                    if(bTrim==false && strWord.substring(strWord.length()-3).equals("ing") ){
                        strWord = strWord.substring(0, strWord.length()-3);
                        bTrim = true;
                    }
                    if(bTrim==false && strWord.substring(strWord.length()-3).equals("est") ){
                        strWord = strWord.substring(0, strWord.length()-3);
                        bTrim = true;
                    }
                }
                if(bTrim==false && strWord.length()>2){
                    String strSub = strWord.substring(strWord.length()-2);
                    if( strSub.equals("es") || strSub.equals("ed") ){
                        strWord = strWord.substring(0, strWord.length()-2);
                        bTrim = true;
                    }
                }

                if(bTrim==false && strWord.length()>0 && (strWord.substring(strWord.length()-1).equals("s")) ){
                    strWord = strWord.substring(0, strWord.length()-1);
                }

                // "%%" in the format string yields a literal %, so this matches words starting
                // with the stem, in alphabetical order.
                strSQL = String.format("select * from [wordslist] where [word] like '%s%%' COLLATE NOCASE order by [word] ", strWord.replace("'", "''"));
                if(tool.OpenDB(this, dbName, strSQL)){
                    map.put("word", tool.GetField("word"));
                    String pron = tool.GetField("pron");
                    pron = NdkJniUtils.ConvertYinbiao(pron);
                    String chinese = WordsTool.GetDecodeText(tool.GetField("chinese"));

                    map.put("info", pron+" "+chinese);
                    map.put("chinese", chinese);
                }
            }

            list.add(map);
        }

        tool.CloseDB();

        return list;
    }

    /**
     * A row with no gloss, which includes any row no lookup matched, shows a prompt to look the
     * word up and add it from the web dictionary page. Then canAddtoDB must allow the user. A
     * return code of 2 means the word was added; any other code is reported as already present.
     */
    private void AddToUserwordsDB(String strUser, int pos)
    {
        String str;

        if(pos<0 || pos>=mData.size())
            return;

        String mWord = (String) mData.get(pos).get("word");
        String mChinese = (String) mData.get(pos).get("chinese");

        if(mChinese == null || mChinese.length()==0)
        {
            String strText = String.format("请点击单词查询释义，在网络词典页面加入。");

            Toast toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        if(WordsTool.canAddtoDB(this, strUser)==false)
            return;

        int nRet = WordsTool.AddToUserwordsDB(this, dbName, mWord, strUser);

        if(nRet==2) {
            str = "单词加入 ["+ strUser + "] 成功！";
        } else {
            str = "单词已经在 ["+ strUser + "] 中！";
        }

        Toast toast = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
