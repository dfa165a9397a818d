/*
 * Lists the word books stored as rows of the users table in options.db, padded with empty rows to
 * at least 20 entries, and lets the user open, add, rename and delete books. getData reads the
 * current-book option and every book name into mData, and refreshList rebuilds mData and a new
 * adapter from it. Every change (addUser, renameUser, deleteUser) writes through WordsTool to
 * options.db, and for rename and delete also to userwords.db, then calls refreshList. m_nCurSel is
 * shared state: getData, row clicks and deleteUser set it, and delUser reads it. The long-press
 * menu and delUser both refuse to delete the last remaining book.
 */
package com.norririo.efs.wordsend4android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each entry of mData is a map with a "title" key (the book name, empty for padding rows) and an
 * "info" key (always empty here); mData and adapter are always replaced together.
 */
public class WordsFragment extends Fragment {

    public static final String TYPE = "type";

    /**
     * Static, so the value is shared by every instance; initVIew sets it to "created" whenever a
     * view is built.
     */
    public static String strStatus = "";
    public static int nBookPage = 1;
    public static String bookName = "";

    public static String dbName = "cet4_part.db";

    private View parentView;
    /**
     * Copied from MainTabsActivity's static field when the fragment object is constructed.
     */
    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;

    private List<Map<String, Object>> mData;
    private MyAdapter adapter;
    /**
     * Index into mData of the selected row; getData points it at the current book, a tap points it
     * at the tapped row, and delUser reads it.
     */
    private int m_nCurSel = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to container, since the fragment manager adds
        // the returned view itself.
        parentView = inflater.inflate(R.layout.fragment_words, container, false);
        initVIew();
        return parentView;
    }

    /**
     * Runs on every onCreateView, so the list is re-read from the databases each time the
     * fragment's view is recreated.
     */
    private void initVIew() {
        strStatus = "created";

        AdView mAdView = (AdView) parentView.findViewById(R.id.adView);

        String strAds = WordsTool.GetFromOptionsDB(getActivity(), "gad_words");
        // The banner is requested only when the stored option is exactly "1"; any other value
        // hides it with GONE so it takes no space.
        if (strAds.equals("1")) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }

        ListView list = (ListView) parentView.findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // mData must be filled before the adapter is built, because the adapter is handed this
        // list object.
        mData = getData();
        adapter = new MyAdapter(parentView.getContext(), mData);
        adapter.SetType("words_next");
        list.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_nCurSel = position;

                String strUser = mData.get(m_nCurSel).get("title").toString();
                // Padding rows have empty titles, so tapping one does nothing.
                if (strUser.length() == 0) {
                    return;
                }
                // The chosen name is passed through a static field rather than Intent extras, so
                // it has to be assigned before startActivity.
                MainWordsActivity.bookName = strUser;

                Intent i1 = new Intent(getActivity(), MainWordsActivity.class);
                getActivity().startActivity(i1);
            }
        });

        list.setOnCreateContextMenuListener( new View.OnCreateContextMenuListener(){
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
                menu.setHeaderTitle("选择项");
                // The item ids 0 and 1 are what onContextItemSelected compares against to choose
                // delete or rename.
                menu.add(0, 0, 0, "删除此词库");
                menu.add(0, 1, 0, "改名此词库");
            }
        });
    }

    public boolean onContextItemSelected(MenuItem item) {
        // The adapter's item id for the long-pressed row is used directly as the index into mData.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int id = (int)info.id;
        if(item.getItemId()==0){
            // The list is padded with empty rows, so only named rows count as books
            int nBooks = 0;
            for (Map<String, Object> row : mData) {
                if (row.get("title").toString().length() > 0) {
                    nBooks++;
                }
            }
            // Example: books A and B plus 18 padding rows give nBooks 2, so the confirmation is
            // shown; with only A, nBooks is 1 and the keep-one message appears instead.
            if (nBooks == 1) {
                WordsTool.messageDialog(getActivity(), "请至少保留一个词库。");
            } else {
                String strUser = mData.get(id).get("title").toString();
                if (strUser.length() > 0) {
                    deleteQuestionDialog(strUser);
                }
            }
        }
        if(item.getItemId()==1){
            String strUser = mData.get(id).get("title").toString();
            renameUser(strUser);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The name is final so the confirm listener can capture it; deletion runs only from the
     * positive button, while cancel just dismisses.
     */
    private void deleteQuestionDialog(final String strUser) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("你确实要删除选中的词库吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteUser(strUser);
            }
        });

        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Stores text under TYPE in the argument bundle so it survives the fragment being re-created.
     */
    public static WordsFragment newInstance(AppCompatActivity ac, String text) {

        WordsFragment fragment = new WordsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TYPE, text);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reads options.db twice: first the 'curuser' option, taking field 2 of its row and falling
     * back to a built-in default name when OpenDB finds none, then every users row, taking field 1
     * as the title. The loop relies on OpenDB and MoveNext returning true while a row is
     * positioned.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        WordsTool tool = new WordsTool();

        int nRow = 0;

        String strSQL;
        String strCuruser = "Mike";

        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        boolean bret = tool.OpenDB(getActivity(), "options.db", strSQL);
        if (bret) {
            strCuruser = tool.GetField(2);
        }
        tool.CloseDB();

        strSQL = String.format("select * from [users]");
        bret = tool.OpenDB(getActivity(), "options.db", strSQL);
        while (bret) {
            String str = tool.GetField(1);
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("title", str);
            map.put("info", "");

            list.add(map);

            // If no book matches the current name, m_nCurSel keeps the value it had before this
            // call.
            if (str.equals(strCuruser)) {
                m_nCurSel = nRow;
            }

            nRow ++;

            bret = tool.MoveNext();
        }

        tool.CloseDB();

        // Pads to 20 entries: three books add 17 empty rows, while 25 books add none, so the list
        // never has fewer than 20 entries.
        for (int i = nRow; i < 20; i++) {
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("title", "");
            map.put("info", "");

            list.add(map);
        }

        return list;
    }

    /**
     * The name is trimmed and an empty result only shows a message. When canAddNew refuses,
     * MainBuyActivity is started instead of inserting.
     */
    public void addUser() {
        final EditText inputEdit = new EditText(getActivity());
        inputEdit.setFocusable(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inputEdit);

        builder.setTitle("请输入词库名：");
        builder.setNegativeButton("取消", null);

        builder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String strText = inputEdit.getText().toString();

                        strText = strText.trim();

                        if (strText.length() == 0) {
                            WordsTool.messageDialog(getActivity(), "词库名不能为空！");

                            dialog.dismiss();
                            return;
                        }

                        if (canAddNew()) {
                            WordsTool tool = new WordsTool();

                            String strSQL;

                            strSQL = String.format("select * from [users] where [user]='%s'", quoteSql(strText));
                            // A true result means a book with this name already exists, so the
                            // insert is skipped; otherwise the same open connection runs the
                            // INSERT.
                            boolean bExists = tool.OpenDB(getActivity(), "options.db", strSQL);
                            if (bExists) {
                                WordsTool.messageDialog(getActivity(), "该词库已经存在！");
                            } else {
                                strSQL = String.format("INSERT INTO [users] ([user]) VALUES ('%s')", quoteSql(strText));
                                tool.Exec(strSQL);
                            }

                            tool.CloseDB();

                            // The list is reloaded even when the name already existed, which just
                            // shows the unchanged rows again.
                            refreshList();

                            dialog.dismiss();
                        } else {
                            refreshList();

                            dialog.dismiss();

                            Intent i = new Intent(getActivity(), MainBuyActivity.class);
                            getActivity().startActivity(i);
                        }
                    }
                });


        builder.create().show();
    }

    /**
     * Only reached from the confirmation dialog, after the last-book check has passed.
     */
    private void deleteUser(String strUser) {
        String strSQL;
        WordsTool tool = new WordsTool();
        strSQL = String.format("Delete from [users] where [user]='%s'", quoteSql(strUser));
        // Removes the name from users together with its userbook and scores rows, all in
        // options.db, and its words from userwords.db.
        if (tool.OpenDB(getActivity(), "options.db")) {
            tool.Exec(strSQL);

            strSQL = String.format("Delete from [userbook] where [user]='%s'", quoteSql(strUser));
            tool.Exec(strSQL);

            strSQL = String.format("Delete from [scores] where [user]='%s'", quoteSql(strUser));
            tool.Exec(strSQL);
        }
        tool.CloseDB();
        if (tool.OpenDB(getActivity(), "userwords.db")) {
            // Here the name is bound as a parameter instead of being quoted into the statement.
            tool.Exec("Delete from [wordslist] where [user]=?", strUser);
        }
        tool.CloseDB();

        // The current-book option is read again to find out whether the deleted book was the
        // selected one.
        String strCuruser = "Mike";

        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        boolean bret = tool.OpenDB(getActivity(), "options.db", strSQL);
        if (bret) {
            strCuruser = tool.GetField(2);
        }
        tool.CloseDB();

        // mData still holds the rows from before the delete, so the loop skips the deleted name
        // and takes the first other row. Example: rows A, B and padding with A current; row 0 is
        // skipped and B at row 1 is saved as the selection.
        if (strCuruser.equals(strUser)) {
            for (int i = 0; i < mData.size() ; i++) {
                String s = mData.get(i).get("title").toString();
                if (!s.equals(strCuruser)) {
                    m_nCurSel = i;
                    WordsTool.SaveSelUser(getActivity(), s);

                    break;
                }
            }
        }

        refreshList();
    }

    /**
     * A new adapter is made over the new list because getData returns a fresh list object that the
     * old adapter does not hold.
     */
    private void refreshList() {
        ListView list = (ListView) parentView.findViewById(R.id.listView);

        mData = getData();
        adapter = new MyAdapter(getActivity(), mData);
        adapter.SetType("words_next");
        list.setAdapter(adapter);
        adapter.notifyDataSetInvalidated();
    }
    public void delUser() {
        // Deletes the selected row's book and does nothing when the selection is a padding row.
        // Because getData pads to at least 20 entries, index 1 in the check below always exists.
        String strUser = mData.get(m_nCurSel).get("title").toString();
        if (strUser.length() > 0) {
            // Named rows come first, so an empty second title means this is the only book, which
            // is kept as on a long press.
            if (mData.get(1).get("title").toString().length() == 0) {
                WordsTool.messageDialog(getActivity(), "请至少保留一个词库。");
            } else {
                deleteQuestionDialog(strUser);
            }
        }
    }

    /**
     * Order of checks: an empty trimmed name shows a message, an unchanged name just closes, a
     * taken name or a vanished old name shows a message. Otherwise the users, userbook and scores
     * rows are renamed, then the curuser and autouser options if they hold the old name, then the
     * wordslist rows in userwords.db, and finally the list is refreshed.
     */
    public void renameUser(final String strUser) {
        final EditText inputEdit = new EditText(getActivity());
        inputEdit.setFocusable(true);
        inputEdit.setText(strUser);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inputEdit);

        builder.setTitle("请输入词库名：");
        builder.setNegativeButton("取消", null);

        builder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String strText = inputEdit.getText().toString();

                        strText = strText.trim();

                        if (strText.length() == 0) {
                            WordsTool.messageDialog(getActivity(), "词库名不能为空！");

                            dialog.dismiss();
                            return;
                        }

                        // String.equals is case-sensitive, so changing only the letter case goes
                        // on to the duplicate check as a new name.
                        if (strText.equals(strUser)) {
                            dialog.dismiss();
                            return;
                        }

                        WordsTool tool = new WordsTool();

                        String strSQL;

                        // A name another book already has is refused, as when adding a book.
                        if (tool.OpenDB(getActivity(), "options.db", "select * from [users] where [user]=?", strText)) {
                            tool.CloseDB();
                            WordsTool.messageDialog(getActivity(), "该词库已经存在！");
                            dialog.dismiss();
                            return;
                        }

                        strSQL = String.format("select * from [users] where [user]='%s'", quoteSql(strUser));
                        // The old name is looked up again so a book removed while the dialog was
                        // open is reported rather than silently skipped.
                        boolean bExists = tool.OpenDB(getActivity(), "options.db", strSQL);
                        if (!bExists) {
                            WordsTool.messageDialog(getActivity(), "该词库不存在！");
                        } else {
                            strSQL = String.format("UPDATE [users] set [user]='%s' where [user]='%s'", quoteSql(strText), quoteSql(strUser));
                            tool.Exec(strSQL);
                            // The book's passed pages and scores follow it to the new name.
                            tool.Exec("UPDATE [userbook] set [user]=? where [user]=?", strText, strUser);
                            tool.Exec("UPDATE [scores] set [user]=? where [user]=?", strText, strUser);
                        }

                        tool.CloseDB();

                        strSQL = String.format("select * from [options] where [keyname]='curuser'");
                        bExists = tool.OpenDB(getActivity(), "options.db", strSQL);
                        if (bExists) {
                            String strCuruser = tool.GetField(2);
                            // Each option is rewritten only when its field 2 equals the old name,
                            // so a selection pointing at a different book is left as it is.
                            if (strCuruser.equals(strUser)) {
                                strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='curuser'", quoteSql(strText));
                                tool.Exec(strSQL);
                            }
                        }
                        tool.CloseDB();

                        strSQL = String.format("select * from [options] where [keyname]='autouser'");
                        bExists = tool.OpenDB(getActivity(), "options.db", strSQL);
                        if (bExists) {
                            String strCuruser = tool.GetField(2);
                            if (strCuruser.equals(strUser)) {
                                strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='autouser'", quoteSql(strText));
                                tool.Exec(strSQL);
                            }
                        }
                        tool.CloseDB();

                        strSQL = String.format("select * from [wordslist] where [user]='%s'", quoteSql(strUser));
                        bExists = tool.OpenDB(getActivity(), "userwords.db", strSQL);
                        // The wordslist update runs only when the query finds at least one row
                        // under the old name.
                        if (bExists) {
                            strSQL = String.format("UPDATE [wordslist] set [user]='%s' where [user]='%s'", quoteSql(strText), quoteSql(strUser));
                            tool.Exec(strSQL);
                        }
                        tool.CloseDB();

                        refreshList();

                        dialog.dismiss();
                    }
                });


        builder.create().show();
    }

    private boolean canAddNew() {
        // Delegates the limit check to WordsTool; the cast requires the hosting activity to be an
        // AppCompatActivity.
        return WordsTool.canAddNewUser((AppCompatActivity) getActivity());
    }

    // Doubles single quotes so a name can sit inside a SQL string literal.
    private static String quoteSql(String value) {
        // Example: the name it's becomes it''s, which SQL reads back inside quotes as it's.
        return value.replace("'", "''");
    }
}
