package com.norririo.efs.wordsend4android;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One helper for every database: a cursor over one query at a time, plus the word-book rules and
 * the options. Databases are copied from the assets on first use.
 */
public class WordsTool {
    private static final Random m_random = new Random();

    private SQLiteDatabase m_db = null;
    private String m_dbName = "";
    private Cursor m_cursor = null;

    /**
     * Opens db (reusing it when it is already open here), runs sql and stands on the first row.
     * The database stays open for Exec even when no row comes back.
     */
    public boolean OpenDB(Context ctx, String strDB, String strSQL, String... args) {
        if (!OpenDB(ctx, strDB)) {
            return false;
        }
        try {
            m_cursor = m_db.rawQuery(strSQL, args);
            return m_cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    public boolean OpenDB(Context ctx, String strDB) {
        if (m_cursor != null) {
            m_cursor.close();
            m_cursor = null;
        }
        if (m_db != null && m_db.isOpen() && m_dbName.equals(strDB)) {
            return true;
        }
        CloseDB();
        try {
            ProcessDataBase(ctx, MainTabsActivity.DATABASE_PATH, strDB);
            m_db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(strDB), null);
            m_dbName = strDB;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The current row's value as text: "" for null or no row, a BLOB read as UTF-8.
     */
    public String GetField(int nIndex) {
        try {
            if (m_cursor.getType(nIndex) == Cursor.FIELD_TYPE_BLOB) {
                return new String(m_cursor.getBlob(nIndex), "UTF-8");
            }
            String str = m_cursor.getString(nIndex);
            return str == null ? "" : str;
        } catch (Exception e) {
            return "";
        }
    }

    public String GetField(String strName) {
        return m_cursor == null ? "" : GetField(m_cursor.getColumnIndex(strName));
    }

    public String GetBlobStr(int nIndex) {
        return GetField(nIndex);
    }

    public String GetBlobStr(String strName) {
        return GetField(strName);
    }

    public boolean MoveNext() {
        return m_cursor != null && m_cursor.moveToNext();
    }

    /**
     * Runs a statement on the open database; errors are swallowed.
     */
    public void Exec(String strSQL, Object... args) {
        try {
            m_db.execSQL(strSQL, args);
        } catch (Exception e) {
        }
    }

    public void CloseDB() {
        if (m_cursor != null) {
            m_cursor.close();
            m_cursor = null;
        }
        if (m_db != null) {
            m_db.close();
            m_db = null;
        }
        m_dbName = "";
    }

    /**
     * Copies the asset database into the database folder when it is not there yet.
     */
    public static void ProcessDataBase(Context ctx, String strPath, String strDB) {
        File file = ctx.getDatabasePath(strDB);
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        try {
            CopyStream(ctx.getAssets().open(strDB), new FileOutputStream(file));
        } catch (Exception e) {
            file.delete();
        }
    }

    /**
     * Copies in to out and closes both.
     */
    static void CopyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int nRead;
        while ((nRead = in.read(buffer)) > 0) {
            out.write(buffer, 0, nRead);
        }
        out.close();
        in.close();
    }

    public static String GetFromOptionsDB(Context ctx, String strKey) {
        WordsTool tool = new WordsTool();
        String strValue = "";
        if (tool.OpenDB(ctx, "options.db", "select * from [options] where [keyname]=?", strKey)) {
            strValue = tool.GetField(2);
        }
        tool.CloseDB();
        return strValue;
    }

    public static void SaveToOptionsDB(Context ctx, String strKey, String strValue) {
        WordsTool tool = new WordsTool();
        if (tool.OpenDB(ctx, "options.db", "select * from [options] where [keyname]=?", strKey)) {
            tool.Exec("UPDATE [options] set [keyvalue]=? where [keyname]=?", strValue, strKey);
        } else {
            tool.Exec("INSERT INTO [options] ([keyname], [keyvalue]) VALUES (?,?)", strKey, strValue);
        }
        tool.CloseDB();
    }

    public static void SaveSelUser(Context ctx, String strUser) {
        SaveToOptionsDB(ctx, "curuser", strUser);
    }

    // null or "" means the default book (option curuser)
    private static String GetUser(Context ctx, String strUser) {
        if (strUser == null || strUser.length() == 0) {
            return GetFromOptionsDB(ctx, "curuser");
        }
        return strUser;
    }

    private static boolean HasWord(WordsTool tool, Context ctx, String strWord, String strUser) {
        return tool.OpenDB(ctx, "userwords.db", "select * from [wordslist] where [user]=? and [word]=?", strUser, strWord);
    }

    /**
     * Adds the word with its Chinese to the book (2), or updates the Chinese when the book has
     * the word already (3).
     */
    public static int UpdateUserwordsDB(Context ctx, String strWord, String strChinese, String strUser) {
        strUser = GetUser(ctx, strUser);
        int nRet = 2;
        WordsTool tool = new WordsTool();
        if (HasWord(tool, ctx, strWord, strUser)) {
            tool.Exec("UPDATE [wordslist] set [chinese]=? where [user]=? and [word]=?", GetEncodeText(strChinese), strUser, strWord);
            nRet = 3;
        } else {
            tool.Exec("INSERT INTO [wordslist] ([word], [pron], [chinese], [user]) VALUES (?,'',?,?)", strWord, GetEncodeText(strChinese), strUser);
        }
        tool.CloseDB();
        return nRet;
    }

    /**
     * Takes the word at oid in db. The default book toggles it: removed (1) or added (2); a named
     * book adds it (2) or answers that it is there (3). 0 when db has no such oid.
     */
    public static int UpdateUserwordsDB(Context ctx, String strDB, int nOid, String strUser) {
        boolean bDefault = strUser == null || strUser.length() == 0;
        return CopyWord(ctx, strDB, "select * from [wordslist] where [oid]=?", String.valueOf(nOid), GetUser(ctx, strUser), bDefault);
    }

    /**
     * Copies the word's row of db (exact match, any case) into the book: 2 added, 3 already
     * there, 0 not found.
     */
    public static int AddToUserwordsDB(Context ctx, String strDB, String strWord, String strUser) {
        return CopyWord(ctx, strDB, "select * from [wordslist] where [word]=? COLLATE NOCASE", strWord, GetUser(ctx, strUser), false);
    }

    private static int CopyWord(Context ctx, String strDB, String strSQL, String strArg, String strUser, boolean bToggle) {
        WordsTool src = new WordsTool();
        if (!src.OpenDB(ctx, strDB, strSQL, strArg)) {
            src.CloseDB();
            return 0;
        }
        String strWord = src.GetField("word");
        String strChinese = src.GetField("chinese");
        // book databases keep the Chinese as a UTF-8 blob, the others URL-encoded
        if (src.m_cursor.getType(src.m_cursor.getColumnIndex("chinese")) == Cursor.FIELD_TYPE_BLOB) {
            strChinese = GetEncodeText(strChinese);
        }
        Object[] row = {strWord, src.GetField("pron"), strChinese, src.GetField("english"), src.GetField("sample"),
                src.GetField("phrase"), src.GetField("vary"), src.GetField("syn"), strUser};
        src.CloseDB();

        int nRet = 2;
        WordsTool tool = new WordsTool();
        if (HasWord(tool, ctx, strWord, strUser)) {
            nRet = 3;
            if (bToggle) {
                tool.Exec("Delete from [wordslist] where [user]=? and [word]=?", strUser, strWord);
                nRet = 1;
            }
        } else {
            tool.Exec("INSERT INTO [wordslist] ([word], [pron], [chinese], [english], [sample], [phrase], [vary], [syn], [user]) VALUES (?,?,?,?,?,?,?,?,?)", row);
        }
        tool.CloseDB();
        return nRet;
    }

    /**
     * 1 when the word is in the default book, else 0.
     */
    public static int isWordInUserwordsDB(Context ctx, String strWord) {
        WordsTool tool = new WordsTool();
        int nRet = HasWord(tool, ctx, strWord, GetUser(ctx, "")) ? 1 : 0;
        tool.CloseDB();
        return nRet;
    }

    /**
     * Not in the list: adds it and answers 1 (removed from the book); in it: takes it out, 2.
     */
    public static int UpdateRemovedUserwordsList(String strWord, List<String> list) {
        if (list.remove(strWord)) {
            return 2;
        }
        list.add(strWord);
        return 1;
    }

    public static int isNotInRemovedUserwordsList(String strWord, List<String> list) {
        return list.contains(strWord) ? 0 : 1;
    }

    public static void SaveRemovedUserwords(Context ctx, List<String> list, String strUser) {
        strUser = GetUser(ctx, strUser);
        WordsTool tool = new WordsTool();
        if (tool.OpenDB(ctx, "userwords.db")) {
            for (String strWord : list) {
                tool.Exec("Delete from [wordslist] where [user]=? and [word]=?", strUser, strWord);
            }
        }
        tool.CloseDB();
    }

    private static int Count(Context ctx, String strDB, String strSQL, String... args) {
        WordsTool tool = new WordsTool();
        int nCount = 0;
        if (tool.OpenDB(ctx, strDB, strSQL, args)) {
            nCount = Integer.parseInt(tool.GetField(0));
        }
        tool.CloseDB();
        return nCount;
    }

    /**
     * The free version keeps at most 5 books.
     */
    public static boolean canAddNewUser(Context ctx) {
        return Count(ctx, "options.db", "select count(*) from [users]") < 5;
    }

    /**
     * The free version keeps at most 100 words in a book; past that a message says so.
     */
    public static boolean canAddtoDB(Context ctx, String strUser) {
        if (Count(ctx, "userwords.db", "select count(*) from [wordslist] where [user]=?", GetUser(ctx, strUser)) < 100) {
            return true;
        }
        messageDialog(ctx, "免费版每个词库最多可加入100个单词，已达上限！");
        return false;
    }

    public static void messageDialog(Context ctx, String strText) {
        new AlertDialog.Builder(ctx).setTitle("提示").setMessage(strText).setPositiveButton("确定", null).show();
    }

    public static int getRandomInt(int nMax) {
        return nMax > 0 ? m_random.nextInt(nMax) : 0;
    }

    /**
     * nCount distinct values in [0, nTotal) other than nExcept; values repeat only when there are
     * too few of them.
     */
    public static int[] getRandomInts(int nCount, int nTotal, int nExcept) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < nTotal; i++) {
            if (i != nExcept) {
                list.add(i);
            }
        }
        Collections.shuffle(list, m_random);
        int[] values = new int[nCount];
        for (int i = 0; i < nCount && list.size() > 0; i++) {
            values[i] = i < list.size() ? list.get(i) : list.get(getRandomInt(list.size()));
        }
        return values;
    }

    public static String getDiskDataDir(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && dir != null) {
            return dir.getPath();
        }
        return MainTabsActivity.FILE_PATH != null ? MainTabsActivity.FILE_PATH : ctx.getFilesDir().getPath();
    }

    /**
     * The Chinese words of a meaning, without part-of-speech marks or Latin text:
     * "n. 经济；节约" gives "经济，节约".
     */
    public static String getChinese(String strMeaning) {
        return strMeaning.replaceAll("[^\\u4e00-\\u9fa5]+", "，").replaceAll("^，|，$", "");
    }

    public static String GetEncodeText(String strText) {
        try {
            return URLEncoder.encode(strText == null ? "" : strText, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public static String GetDecodeText(String strText) {
        try {
            return URLDecoder.decode(strText, "UTF-8");
        } catch (Exception e) {
            return strText;
        }
    }

    // detail fields hold entries separated by "|": one entry a line
    private static String GetLines(String strText) {
        return strText.replace("|", "\r\n");
    }

    public String GetEnglishText(Context ctx, String strText) {
        return GetLines(strText);
    }

    public String GetSampleText(Context ctx, String strText) {
        return GetLines(strText);
    }

    public String GetPhraseText(Context ctx, String strText) {
        return GetLines(strText);
    }

    public String GetVariableText(Context ctx, String strText) {
        return GetLines(strText);
    }

    public String GetRelativeText(Context ctx, String strText) {
        return GetLines(strText);
    }
}
