/*
 * Shows a dictionary entry for the word in the static mWord, either by loading the Bing dictionary
 * page (mType 1) or by expanding a blob from the local dict.db into HTML (mType 0). From that HTML
 * it pulls a headword and a short Chinese gloss back into the static mWord and mChinese. For web
 * pages this happens in showSource, which the injected script calls after each page load. The
 * options menu lists the rows of the users table in options.db, and picking one passes the current
 * word and gloss to WordsTool.UpdateUserwordsDB. Callers must set mWord and mType before starting
 * the activity, because onCreate reads them once.
 */
package com.norririo.efs.wordsend4android;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainDictActivity extends AppCompatActivity implements TaskCompleted {

    private WebView webView;
    /**
     * The first two markers enclose the headword in a Bing page, and the last two enclose its
     * first definition span.
     */
    private String strBingWord1 = "<h1><strong>";
    private String strBingWord2 = "</strong></h1>";
    private String strBingWord3 = "<span class=\"def b_regtxt\"><span>";
    private String strBingWord4 = "</span></span>";
    /**
     * Set to "created" in onCreate and cleared in clickBack.
     */
    public static String strStatus = "";
    /**
     * These are static, so other activities set mWord before launching this one, and both fields
     * keep the last looked-up entry after the activity ends.
     */
    public static String mWord;
    public static String mChinese;
    public static int mType = 0; //简明 默认为0   网络词典 为1

    @Override
    public void onTaskCompleted (String html, String type) {
        if(type.equals("html")) {
            int pos = html.indexOf(strBingWord1);
            if(pos>0){
                String strFanyi = html.substring(strBingWord1.length()+pos);
                pos = strFanyi.indexOf(strBingWord2);
                if(pos>0){
                    mWord = strFanyi.substring(0, pos);
                }
            }

            // The gloss is cut down by GetChineseText to at most 100 comma-separated runs of
            // non-ASCII text.
            pos = html.indexOf(strBingWord3);
            if(pos>0){
                String strFanyi = html.substring(strBingWord3.length() + pos);
                pos = strFanyi.indexOf(strBingWord4);
                if(pos > 0){
                    mChinese = GetChineseText(strFanyi.substring(0, pos),100);
                }
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_dict);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        strStatus = "created";

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Ads load only when the "gad_dict" option equals "1"; otherwise the view is removed from
        // the layout with GONE.
        String strAD = WordsTool.GetFromOptionsDB(this, "gad_dict");
        if( strAD.equals("1")) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
            mAdView.setVisibility(View.GONE);
        }

        webView = (WebView) findViewById(R.id.webView);
        if(mType == 1){
            this.setTitle("网络词典");
            // The gloss is cleared so that a gloss from an earlier entry cannot be saved with this
            // word before showSource fills it from the new page.
            mChinese = "";
            // Uri.encode percent-escapes the word, so "ice cream" becomes q=ice%20cream.
            String strURL = String.format("http://cn.bing.com/dict/search?q=%s", Uri.encode(mWord));
            webView.loadUrl(strURL);
        }else {
            this.setTitle("简明英汉词典");
            String strHead = "<HTML><HEAD> <meta http-equiv=\"Content-Type\" content=\"text/html\" charset=\"utf-8\"></head><body>";
            // Entry i-1 replaces the marker ^i in the stored blob text.
            String[] strTags = {
                    "<font color=\"#0000FF\"face=\"Basemic Times\">",
                    "<td width=30><p align=right></p></td>",
                    "<table border=0 ><tr>",
                    "</font>",
                    "<font color=\"#0000FF\"face=\"Basemic\">",
                    "<font color=\"#008080\"face=\"Arial\">",
                    "<td width=30><p align=right>",
                    "<td width=30></td>",
                    "<td>",
                    "</tr></table>",
                    "</b></td>",
                    "</p></td>",
                    "</td>",
            };

            String strText = "";
            // quotes are doubled so the word cannot break out of the SQL literal
            String strSQL = String.format("select * from [dict] where [word] >= '%s' ",
                    mWord == null ? null : mWord.replace("'", "''"));
            WordsTool tool = new WordsTool();
            // If the query fails, strText stays empty and a blank page is loaded. GetWordText("")
            // then keeps the old mWord, and GetChineseText("") returns "".
            if(tool.OpenDB(this, "dict.db", strSQL)){
                strText = tool.GetBlobStr(9);

                // Each '|' in the stored text becomes a CRLF line break.
                strText = strText.replace("|", "\r\n");
                // The loop counts down so that ^13 to ^10 are replaced before ^1. Counting up
                // would turn "^13" into the tag for ^1 followed by a stray "3".
                for (int i = 13; i > 0; i--) {
                    String strTag = String.format("^%d", i);
                    strText = strText.replace(strTag, strTags[i - 1]);
                }
                strText = strText.replace("&nbsp;&nbsp;</font>", "&nbsp;&nbsp;</font><br>");
                strText = String.format("%s%s</td></body></html>", strHead, strText);
            }
            // CloseDB is called whether or not OpenDB succeeded.
            tool.CloseDB();

            webView.loadDataWithBaseURL(null, strText, "text/html", "utf-8", null);
            // For local entries, the headword comes from the first <b> element, and the gloss is
            // limited to 5 runs.
            mWord = GetWordText(strText);
            mChinese = GetChineseText(strText, 5);
        }

        // JavaScript must be enabled for the script injected in onPageFinished to reach
        // showSource.
        webView.getSettings().setJavaScriptEnabled(true);
        //addJavascriptInterface()的参数：自定义的JS中操作原生控件的类对象。
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of an external browser, and returning
                // true tells WebView that the load is handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("WebView","onPageStarted");
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("WebView","onPageFinished ");
                /**
                 *在页面加载结束时执行JavaScript脚本，调用java方法。
                 */
                view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
                        "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * WebView calls showSource on its own JavaScript thread rather than the UI thread, and the
     * method writes the shared static fields mWord and mChinese.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            int pos = html.indexOf(strBingWord1);
            if (pos > 0) {
                String strFanyi = html.substring(strBingWord1.length() + pos);
                pos = strFanyi.indexOf(strBingWord2);
                if (pos > 0) {
                    mWord = strFanyi.substring(0, pos);
                }
            }

            pos = html.indexOf(strBingWord3);
            if (pos > 0) {
                String strFanyi = html.substring(strBingWord3.length() + pos);
                pos = strFanyi.indexOf(strBingWord4);
                if (pos > 0) {
                    mChinese = GetChineseText(strFanyi.substring(0, pos), 100);
                }
            }
        }
    }

    /**
     * One item is added per users row, with ids -100, -101 and so on by row order, and titles
     * taken from column 1. With no rows the menu stays empty.
     */
    @Override
    public  boolean onCreateOptionsMenu(Menu menu)
    {
        WordsTool tool = new WordsTool();
        String strSQL = String.format("select * from [users]");
        boolean bret = tool.OpenDB(this, "options.db", strSQL);
        int i = 0;
        while(bret){
            String str = String.format("加入 [%s]", tool.GetField(1));
            menu.add(0, -100-i, 0, str);
            bret = tool.MoveNext();
            i++;
        }
        tool.CloseDB();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bret = true;
        int id = item.getItemId();

        // The users table is scanned again to map the id back to a name. Because i is incremented
        // before nID is computed, nID equals -100 minus the row index, so -102 selects the third
        // row.
        if(id <= -100){
            String strUser = "";
            WordsTool tool = new WordsTool();
            String strSQL = String.format("select * from [users]");
            boolean bMore = tool.OpenDB(this, "options.db", strSQL);
            int i = 0;
            while(bMore){
                strUser= tool.GetField(1);
                i++;
                int nID = -100-(i-1);

                if(id == nID){
                    break;
                }

                bMore = tool.MoveNext();
            }
            tool.CloseDB();

            if(strUser.length()>0) {
                AddToUserwordsDB(strUser);
            }
        }else if(id == -99){
            clickBack();
        }else {
            // Home closes the screen, and the superclass still handles the item.
            if (id == android.R.id.home) {
                clickBack();
            }

            bret = super.onOptionsItemSelected(item);
        }

        return bret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted so that clickBack clears strStatus before finishing.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void clickBack() {
        strStatus = "";
        finish();
    }

    /**
     * Nothing is saved when mWord is empty. The strUser value is passed through as the file name.
     */
    private void AddToUserwordsDB(String strUser)
    {
        String strFileName = strUser;

        if(mWord.length()==0)
            return;

        int nRet = WordsTool.UpdateUserwordsDB(this, mWord, mChinese, strFileName);
        // Return code 1 shows a removed-from toast, 2 shows an added toast and 3 shows an
        // already-exists toast; any other value shows nothing.
        if(nRet==1) {
            String strText = String.format("已从[%s]中删除", strFileName);

            Toast toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }else if(nRet==2){
            String strText = String.format("单词已加入[%s]", strFileName);

            Toast toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }else if(nRet==3){
            String strText = String.format("单词已存在[%s]", strFileName);

            Toast toast = Toast.makeText(getApplicationContext(), strText, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
    }

    /**
     * Returns the text between the first "<b>" (not at index 0) and the next "</b>", or the
     * current mWord if there is no such pair. For example, "x<b>apple</b>" gives "apple".
     */
    private String GetWordText(String htmlText) {

        String strText = mWord;
        int pos = htmlText.indexOf("<b>");
        if (pos > 0) {
            String strword = htmlText.substring(pos + 3);
            pos = strword.indexOf("</b>");
            if (pos > 0) {
                strText = strword.substring(0, pos);
            }
        }

        return strText;
    }

    /**
     * Builds a comma-separated list of runs of non-ASCII UTF-8 bytes, ending after count runs, or
     * 3 when count <= 0. For "苹果 n. 水果" it returns "苹果,水果", and with count 1 it returns "苹果". Any
     * exception leaves the result empty.
     */
    private String GetChineseText(String htmlText, int count)
    {
        String s = "";
        try {
            byte[] str = htmlText.getBytes("UTF8");
            byte[] retStr = new byte[2048];
            int nLen = 0;
            retStr[0] = 0;
            int nCount = 3;
            if (count>0)
                nCount = count;

            for (int i = 0; i < str.length; i++) {
                // collect only non-ASCII bytes (the Chinese text), skipping line breaks
                if ((str[i] < 32 || str[i] >= 127)
                        && str[i] != 13 && str[i] != 10) {
                    // A non-ASCII byte directly before ']' or '>' drops the run being built back
                    // to the previous comma, or clears everything if there is none. That byte is
                    // not kept and no run is counted.
                    if (((i + 1) < str.length) && ((str[i + 1] == ']') || (str[i + 1] == '>'))) {
                        int k;
                        for (k = nLen; k >= 0; k--) {
                            if (retStr[k] == ',') {
                                retStr[k] = 0;
                                retStr[k] = ',';
                                retStr[k + 1] = 0;
                                nLen = k;
                                break;
                            }
                        }

                        if (k == -1) {
                            retStr[0] = 0;
                            nLen = 0;
                        }
                        continue;
                    }

                    retStr[nLen] = str[i];
                    retStr[nLen + 1] = 0;

                    nLen++;

                    // A run ends when an ASCII byte follows it. It then counts toward the limit
                    // and, if the limit is not yet reached, gets a trailing comma.
                    if ((i + 1) < str.length
                            && (str[i + 1] >= 32 && str[i + 1] < 127)) {
                        nCount--;
                        if (nCount <= 0)
                            break;

                        retStr[nLen] = ',';
                        retStr[nLen + 1] = 0;
                        nLen++;
                    }
                }
            }


            // This removes a comma left after the last run.
            if (nLen > 0 && retStr[nLen - 1] == ',') {
                retStr[nLen - 1] = 0;
            }


            String str2 = new String(retStr, "UTF-8");
            // The buffer is zero-filled and every write places a 0 after itself, so the first NUL
            // marks the end of the collected text.
            int pos = str2.indexOf((char) 0);
            str2 = str2.substring(0, pos);

            s = str2;

        } catch (Exception e) {
        }

        return s;
    }
}
