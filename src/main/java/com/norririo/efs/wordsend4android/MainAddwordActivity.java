/*
 * Adds a word with its Chinese meaning to the current user's word list, or edits an existing one.
 * Callers set the static strWord and strUser before starting the activity, and strWord must not be
 * null. A non-empty strWord switches to edit mode, which fills both fields from the wordslist row
 * in userwords.db matching that user and word. Saving goes through WordsTool.UpdateUserwordsDB and
 * reports its result with a toast.
 */
package com.norririo.efs.wordsend4android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class MainAddwordActivity extends AppCompatActivity {

    /**
     * Read in onCreate; an empty string means a new word, any other value is the word being
     * edited.
     */
    public static String strWord;
    public static String strUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_addword);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.action_addword));

        // If no row is found the Chinese field stays empty, but the title still says editing.
        if (strWord.length() > 0) {
            setTitle("编辑单词");
            EditText word = (EditText) findViewById(R.id.editWord);
            word.setText(strWord);

            WordsTool tool = new WordsTool();
            String strSQL = String.format("select * from [wordslist] where [user]='%s' and [word]='%s'", escapeSql(strUser), escapeSql(strWord));
            if (tool.OpenDB(this, "userwords.db", strSQL)) {
                String strChinese = WordsTool.GetDecodeText(tool.GetField("chinese"));
                EditText chinese = (EditText) findViewById(R.id.editChinese);
                chinese.setText(strChinese);
            }

            tool.CloseDB();
        }
    }

    // doubles single quotes so the value stays inside an SQL string literal
    private static String escapeSql(String value) {
        // Null passes through unchanged; for example it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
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
            finish();
            return true;
        }

        if(id==android.R.id.home){
            //点击返回图标事件
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Save button handler; nothing happens unless canAddtoDB returns true for strUser.
     */
    public void OnSaveClick(View v) {
        if (canAddtoDB(strUser)) {
            EditText word = (EditText) findViewById(R.id.editWord);
            EditText chinese = (EditText) findViewById(R.id.editChinese);
            // This local shadows the static strWord, so saving never changes the static field.
            String strWord = word.getText().toString();
            String strChinese = chinese.getText().toString();

            if (strWord.length() == 0) {
                WordsTool.messageDialog(this, "请输入单词！");
            } else {
                int nRet = WordsTool.UpdateUserwordsDB(this, strWord, strChinese, strUser);
                // Result 2 shows the added toast and 3 the updated toast; any other result shows
                // no message.
                if (nRet == 2) {
                    Toast toast = Toast.makeText(getApplicationContext(), String.format("单词已加入[%s]",strUser), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (nRet == 3){
                    Toast toast = Toast.makeText(getApplicationContext(), String.format("单词已在[%s]中更新",strUser), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }

    }

    private boolean canAddtoDB(String strUser) {
        return WordsTool.canAddtoDB(this,strUser);
    }
}
