/*
 * Shows, after a word quiz, a checklist of words picked from the quiz results and lets the user
 * act on the checked ones. The static fields carry the quiz state in: onCreate reads dbName and
 * bookName, and getData turns m_questionArray and m_wrongArray into list rows by querying the word
 * database. The adapter keeps one check flag per row at the same index as the row. In book mode
 * the checked words are added to the user word database; when dbName is userwords.db they are
 * saved as removed for the current user. Every exit path goes through clickBack, which clears
 * strStatus before finishing.
 */
package com.norririo.efs.wordsend4android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainWrongsActivity extends AppCompatActivity {

	/**
	 * Cleared to empty by clickBack on every exit; nothing else in this class reads or writes it.
	 */
	public static String strStatus="";
    /**
     * One-based page number that getData turns into the oid range of that page, so page 1 starts
     * at oid above 0.
     */
    public static int nBookPage=1;
    public static String bookName="";

    /**
     * Selects the mode throughout: the value userwords.db switches the title, the message, the
     * button text, the row filter and the remove action.
     */
    public static String dbName="cet4_part.db";
    /**
     * Parallel to m_questionArray by index and must be at least as long; a 1 marks a wrong answer,
     * and getData keeps rows valued 1 in book mode but rows valued 0 in user word mode.
     */
    public static  int[] m_wrongArray=null;
    /**
     * In book mode each entry is an offset from the first oid of the current page; in user word
     * mode it is used directly as the oid. Null yields an empty list.
     */
    public static int[] m_questionArray=null;
    public static int[] m_scoreArray=null;

    private  String DATABASE_PATH=com.norririo.efs.wordsend4android.MainTabsActivity.DATABASE_PATH;
    private  int nCountPerPage=com.norririo.efs.wordsend4android.MainTabsActivity.COUNT_PER_PAGE;

    private String m_strCuruser;

    @Override
	protected void onCreate (Bundle savedInstanceState ) {
		super.onCreate (savedInstanceState);
        setContentView(R.layout.activity_main_wrongs);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        String showAd=WordsTool.GetFromOptionsDB(this,"gad_wrong");
        if(showAd.equals("1")) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else{
            mAdView.setVisibility(View.GONE);
        }

        // Only user word mode takes the current user from bookName; otherwise m_strCuruser stays
        // null and is passed on that way to AddToUserwordsDB.
        if(dbName.equals("userwords.db")){
            m_strCuruser=bookName;
        }

        ListView list = (ListView) findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // mData and the check flags share indexes, which OnRemoveClick relies on to map a checked
        // flag back to its word; every row starts out checked.
        mData = getData();
        List<String> mCheckData = new ArrayList<String>();
        for (int i = 0; i < mData.size(); i++) {
            mCheckData.add("check");
        }
        adapter = new MyAdapter(this, mData);
        adapter.SetType("words_check");
        adapter.SetCheckData(mCheckData);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new ItemClickListener());

        String strTitle="出错单词";
        String strMsg="恭喜！你已成功通过此关。";
        if(dbName.equals("userwords.db")){
            strTitle="已熟悉生词";
            strMsg="恭喜！你已成功完成测试。";
            Button but=(Button)findViewById(R.id.RemoveButton);
            but.setText("移出生词库");
        }

        setTitle(strTitle);
        // The message dialog is shown each time the activity is created, over the list.
        WordsTool.messageDialog(this, strMsg);

	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId ()) {

			case 0:
			break;
		}
	
		return super.onContextItemSelected (item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();

		if (id == R.id.action_exit) {
			clickBack();
			return true;
		}
		// Unlike the exit action, the Up button still falls through to the superclass after
		// finishing.
		if (id == android.R.id.home) {
			clickBack();
		}

	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume () {
		super.onResume ();
	}

	@Override
	public boolean onKeyDown (int keyCode,KeyEvent event ) {
		// Back is consumed here so the finish goes through clickBack and strStatus is reset.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			clickBack();
			return true;
		}
		
		return super.onKeyDown( keyCode, event);
	}

	
    private void clickBack(){
		strStatus = "";
    	finish ();

	}

	
	private List<Map<String, Object>> mData;
	 private MyAdapter adapter;
	private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        if(m_questionArray!=null){
            if(!dbName.equals("userwords.db")) {
                WordsTool dbHelper = new WordsTool();
                // Example: with nBookPage 3 and 50 words per page this selects oid 101 to 150, and
                // the first row's oid, 101, becomes firstid, so question index 4 maps to oid 105.
                // If the query fails, firstid stays 0 and the index is used as the oid itself.
                String sql = String.format("select * from [wordslist] where oid>%d and oid<=%d order by oid", (nBookPage - 1) * nCountPerPage, nBookPage*nCountPerPage);
                // question indexes are relative to the first word of the current page
                int firstid=0;
                if (dbHelper.OpenDB(this, dbName, sql)) {
                    firstid=Integer.parseInt(dbHelper.GetField("oid"));
                }
                dbHelper.CloseDB();

                for (int i = 0; i < m_questionArray.length; i++) {
                    if(m_wrongArray[i]==1) {
                        sql = String.format("select * from [wordslist] where oid=%d", m_questionArray[i]+firstid);
                        if (dbHelper.OpenDB(this, dbName, sql)) {
                            String word = dbHelper.GetField("word");
                            String pron = dbHelper.GetField("pron");
                            pron= NdkJniUtils.ConvertYinbiao(pron);


                            // Book databases store the meaning as a blob, while the user word
                            // branch reads a text field and decodes it with GetDecodeText.
                            String chinese = dbHelper.GetBlobStr("chinese");

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", word);
                            map.put("info", pron + " "+chinese);
                            list.add(map);
                        }
                        dbHelper.CloseDB();
                    }

                }
            }
            else{//userword
                WordsTool dbHelper = new WordsTool();
                String sql = String.format("select * from [options] where [keyname]='curuser'");
                if (dbHelper.OpenDB(this, "options.db", sql)) {
                    dbHelper.GetField(2);
                }
                dbHelper.CloseDB();

                String strCurUser=m_strCuruser;
                // escape quotes so the user name can't break out of the SQL literal
                String strCurUserSql = strCurUser == null ? null : strCurUser.replace("'", "''");

                for (int i = 0; i < m_questionArray.length; i++) {
                    if(m_wrongArray[i]==0) {
                        // Only the user name is escaped; the oid is an int formatted by %d. Each
                        // query opens and closes the database for a single row, and oids with no
                        // match are skipped.
                        sql = String.format("select * from [wordslist] where [user]='%s'and oid=%d", strCurUserSql ,  m_questionArray[i]);
                        if (dbHelper.OpenDB(this, dbName, sql)) {
                            String word = dbHelper.GetField("word");
                            String pron = dbHelper.GetField("pron");
                            pron= NdkJniUtils.ConvertYinbiao(pron);

                            String chinese = WordsTool.GetDecodeText(dbHelper.GetField("chinese"));

                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", word);
                            map.put("info", pron + " "+chinese);
                            list.add(map);
                        }
                        dbHelper.CloseDB();
                    }

                }
            }
        }

        return list;
    }


    /**
     * Collects the words whose flag is the string check at the same index in mData, then always
     * leaves through clickBack.
     */
    public void OnRemoveClick(View v){


        if(dbName.equals("userwords.db")){


            List<String> removeList=new ArrayList<String>();
            List<String> mCheckData = adapter.GetCheckData();
            for (int i = 0; i < mCheckData.size(); i++) {
                if(mCheckData.get(i).equals("check")){
                    String strWord=(String)mData.get(i).get("title");

                    removeList.add(strWord);
                }
            }

            // All checked words go in one call here, while the book branch below adds them one at
            // a time.
            WordsTool.SaveRemovedUserwords(this,removeList,m_strCuruser);
        }
        else {
            List<String> mCheckData = adapter.GetCheckData();
            for (int i = 0; i < mCheckData.size(); i++) {
                if (mCheckData.get(i).equals("check")) {
                    String strWord = (String) mData.get(i).get("title");

                    WordsTool.AddToUserwordsDB(this, dbName,strWord,m_strCuruser);

                }
            }
        }



        clickBack();
    }

    public void OnSelectAllClick(View v){
        Button bt=(Button)findViewById(R.id.SelectAllButton);
        String strCheck;
        // The button's own text holds the toggle state: if it currently offers to deselect all,
        // every flag becomes uncheck and the text switches back; otherwise every flag becomes
        // check.
        if(bt.getText().equals("取消全选")){
            bt.setText("全部选择");
            strCheck="uncheck";
        }
        else{
            bt.setText("取消全选");
            strCheck="check";
        }
        List<String> mCheckData = adapter.GetCheckData();
        for (int i = 0; i < mCheckData.size(); i++) {
            mCheckData.set(i,strCheck);
        }
        adapter.SetCheckData(mCheckData);
        // Invalidating makes the list redraw every row so the new flags show.
        adapter.notifyDataSetInvalidated();
    }



    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Highlights the tapped row only; the check flags used by OnRemoveClick are not
            // changed here.
            adapter.setSelectItem(position);
            adapter.notifyDataSetInvalidated();
        }

    }


}
