/*
 * Shows either a web page or inline HTML in a WebView, chosen by the intent extras, and watches
 * each loaded forum page for a login or logout result. onCreate sets up the WebView, the banner ad
 * and the swipe-to-close layout, and may preload an interstitial ad that clickBack shows before
 * finishing. After every page finishes loading, the WebViewClient injects script that passes the
 * whole document HTML to getHtmlListener. On the UI thread, the listener scrapes hidden form
 * fields from that HTML into the options table and, for a comments view, reloads the page with the
 * new credentials. The fields m_strNewID and m_bSlid carry state from onCreate to the listener and
 * to onPause.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainWebviewActivity extends AppCompatActivity {

    /**
     * Set to true only by the swipe-to-close listener, just before finish(). onPause reads it to
     * tell a swipe close apart from other exits.
     */
    private boolean m_bSlid = false;

    private CustomActionWebView webview;
    /**
     * Filled only for the "Comments" type. When it is non-null, a successful login reloads the
     * comment page for this news id.
     */
    private String m_strNewID;

    private AdView imgAdmob;
    /**
     * Created in InitInterstitialAdmob, which onCreate always calls, so clickBack can dereference
     * it. It only reports loaded if requestNewInterstitial ran and the ad finished loading.
     */
    private InterstitialAd mInterstitialAd;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_webview);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // This must run in onCreate because clickBack calls mInterstitialAd.isLoaded() with no
        // null check.
        InitInterstitialAdmob();

        // 设置主体WebView.
        webview = (CustomActionWebView) findViewById(R.id.webView1);
        WebSettings wSet = webview.getSettings();
        // JavaScript serves two purposes here: the page's own scripts, and the javascript: URL
        // injected in onPageFinished that calls window.HTMLOUT.
        wSet.setJavaScriptEnabled(true);
        // 允许加载网络图片
        wSet.setBlockNetworkImage(false);
        // 设置仅适合屏幕宽度
        wSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wSet.setLoadWithOverviewMode(true);

        // The name "HTMLOUT" must match window.HTMLOUT in the script injected in onPageFinished,
        // or the page HTML never reaches getHtml.
        webview.addJavascriptInterface(new getHtmlListener(), "HTMLOUT");

        // 广告条
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The banner loads only when the option gad_web is exactly "1". Any other value hides it
        // with GONE, so it takes up no layout space.
        if( WordsTool.GetFromOptionsDB(this, "gad_web").equals("1") ) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else{
            mAdView.setVisibility(View.GONE);
        }

        Intent mintent = getIntent();
        if (mintent != null) {
            // There are three routes. "Comments" loads Key_URL and remembers Key_NewsID, "Login"
            // loads Key_URL only, and any other type renders Key_HTML directly.
            String strType = getIntent().getExtras().getString("Key_Type");
            String strTitle = getIntent().getExtras().getString("Key_Title");
            String strHTML = getIntent().getExtras().getString("Key_HTML");

            if( strType.equals("Comments")) {
                setTitle(strTitle);
                String strURL = getIntent().getExtras().getString("Key_URL");
                m_strNewID = getIntent().getExtras().getString("Key_NewsID");
                webview.loadUrl(strURL);
            }
            else if( strType.equals("Login")) {
                setTitle(strTitle);
                String strURL = getIntent().getExtras().getString("Key_URL");
                webview.loadUrl(strURL);
            }
            else {
                setTitle(strTitle);
                // With a null base URL, relative links in the inline HTML have nothing to resolve
                // against. The string is rendered as UTF-8 HTML.
                webview.loadDataWithBaseURL(null, strHTML, "text/html", "utf-8", null);
            }
        }

        // 重载webview的网页监听
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading every link in this same WebView and returning true keeps navigation
                // inside the activity. It also means each new page passes through onPageFinished
                // and the login check.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // 将页面HTML传给 HTMLOUT 接口
                android.util.Log.d("测试代码", "onPageFinished "+url);
                // The script wraps the html element's innerHTML back in html tags and hands it to
                // getHtmlListener.getHtml. This runs on every page finish, including the reload
                // that follows a login.
                view.loadUrl("javascript:window.HTMLOUT.getHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                super.onPageFinished(view, url);
                android.util.Log.d("测试代码", "onPageFinished2 ");
            }
        });

        // 滑动关闭
        SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        // The flag is set before finish() so that onPause, which runs during finishing, already
        // sees it.
        mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
            public void onSildingFinish() {
                m_bSlid = true;
                finish();
            }
        });
        // 设置滑屏的监听View，可以是一个View，也可以是ViewGroup。
        mSildingFinishLayout.setTouchView(webview);
    }

    /**
     * This only starts loading the ad. It is shown later in clickBack, and only if loading has
     * finished by then.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("")  // 添加仿真测试
                .build();
        mInterstitialAd.loadAd(adRequest);
        android.util.Log.d("测试代码", "MainWebviewActivity requestNewInterstitial");
    }

    private void InitInterstitialAdmob() {
        String strAd = this.getString( R.string.interstitial_ad_unit_id );
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(strAd);

        // Create ad listener
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                if (mInterstitialAd.isLoaded()) {
                }
            }
        });

        // One WordsTool is reused for both option lookups. Column index 2 of each matched row is
        // read, and the tool is closed once afterwards.
        WordsTool tool = new WordsTool();
        String strSQL = "";
        // 随机显示入口广告
        String admobInterstitial = "";
        strSQL = String.format("select * from [options] where [keyname]='server_admobInterstitial_webview'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            admobInterstitial = tool.GetField(2);
        }
        String admobInterstitialRandomMax = "";
        strSQL = String.format("select * from [options] where [keyname]='server_admobInterstitialRandomMax'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            admobInterstitialRandomMax = tool.GetField(2);
        }
        tool.CloseDB();
        // Example: with the flag "1" and the max "4", nMax is 4 and an ad is requested only when
        // getRandomInt(4) returns 0. An empty max leaves nMax at 1, and a non-numeric max makes
        // parseInt throw.
        if( admobInterstitial.equals("1")){
            int nMax = 1;
            if( admobInterstitialRandomMax.length()>0 ){
                nMax =Integer.parseInt(admobInterstitialRandomMax);
            }
            int nRandom = WordsTool.getRandomInt(nMax);
            if( nRandom==0 )
            {
                requestNewInterstitial();
            }
        }
    }

    @Override
    protected void onPause() {
        // Passing 0,0 turns off the default exit animation, but only for closes triggered by the
        // swipe.
        if( m_bSlid ) {
            overridePendingTransition(0, 0);
        }
        super.onPause();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through clickBack and still passes the item on to super.
        if (item.getItemId()==android.R.id.home) {
            clickBack();
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret=false;
        // Returning true consumes the back key, so the default back handling does not run;
        // clickBack finishes the activity itself.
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
        //  返回按钮其实会调用onDestroy。
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        finish();
        android.util.Log.d("测试代码", "webviewActivity clickBack");
    }

    /**
     * Its method is reached from page JavaScript through the "HTMLOUT" bridge, which calls it off
     * the UI thread. That is why the work is posted with runOnUiThread, where webview.getUrl and
     * loadUrl are called.
     */
    class getHtmlListener {
        private String html;

        @JavascriptInterface
        public void getHtml(String htm) {
            // The HTML is kept in this field so the posted Runnable can read it once it runs.
            this.html=htm;
            MainWebviewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the forum's own pages may store or clear the login; a page reached
                    // through an outside link is ignored.
                    String host = Uri.parse(String.valueOf(webview.getUrl())).getHost();
                    if (!"forum.example".equals(host) && !"bbs.news-site.example".equals(host)) {
                        return;
                    }
                    String strSQL = "";
                    // Scraping only starts when the login-success text appears somewhere in the
                    // page HTML.
                    int nPos = getHtmlListener.this.html.indexOf("登录成功");

                    if( nPos>=0 )
                    {
                        // Example: for `name="userid" value="42">`, the code takes the text after
                        // the prefix, `42">…`, then cuts it at the first `">`, leaving "42". If
                        // the field is missing, userid stays empty.
                        String strName = "name=\"userid\" value=\"";
                        String userid = "";
                        nPos = getHtmlListener.this.html.indexOf(strName);
                        if( nPos>=0 ) {
                            userid = getHtmlListener.this.html.substring(nPos + strName.length());
                            nPos = userid.indexOf("\">");
                            userid = userid.substring(0, nPos);
                        }

                        strName = "name=\"username\" value=\"";
                        String username = "";
                        nPos = getHtmlListener.this.html.indexOf(strName);
                        if( nPos>=0 ) {
                            username = getHtmlListener.this.html.substring(nPos + strName.length());
                            nPos = username.indexOf("\">");
                            username = username.substring(0, nPos);
                        }

                        strName = "name=\"sessionid\" value=\"";
                        String sessionid = "";
                        nPos = getHtmlListener.this.html.indexOf(strName);
                        if( nPos>=0 ) {
                            sessionid = getHtmlListener.this.html.substring(nPos + strName.length());
                            nPos = sessionid.indexOf("\">");
                            sessionid = sessionid.substring(0, nPos);
                        }

                        // The same pattern runs for each of the three keys. It selects the row,
                        // then updates if OpenDB returns true or inserts if not. Single quotes are
                        // doubled so the value stays inside the SQL string literal.
                        strSQL = String.format("select * from [options] where [keyname]='bbs_userid'");
                        WordsTool tool = new WordsTool();
                        if (tool.OpenDB(MainWebviewActivity.this, "options.db", strSQL)) {
                            strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='bbs_userid'", userid.replace("'", "''"));
                        }else{
                            strSQL = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('bbs_userid','%s')", userid.replace("'", "''"));
                        }
                        tool.Exec(strSQL);
                        strSQL = String.format("select * from [options] where [keyname]='bbs_username'");
                        if (tool.OpenDB(MainWebviewActivity.this, "options.db", strSQL)) {
                            strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='bbs_username'", username.replace("'", "''"));
                        }else{
                            strSQL = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('bbs_username','%s')", username.replace("'", "''"));
                        }
                        tool.Exec(strSQL);
                        strSQL = String.format("select * from [options] where [keyname]='bbs_sessionid'");
                        if (tool.OpenDB(MainWebviewActivity.this, "options.db", strSQL)) {
                            strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='bbs_sessionid'", sessionid.replace("'", "''"));
                        }else{
                            strSQL = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('bbs_sessionid','%s')", sessionid.replace("'", "''"));
                        }
                        tool.Exec(strSQL);
                        tool.CloseDB();

                        // Only comment views have a news id. The reload carries the news id,
                        // userid and sessionid, each passed through Uri.encode, and the reloaded
                        // page runs through onPageFinished again.
                        if( m_strNewID != null ){
                            String strURL = String.format("http://forum.example:8088/bbs?newsid=%s&userid=%s&sessionid=%s", Uri.encode(m_strNewID), Uri.encode(userid), Uri.encode(sessionid));
                            android.util.Log.d("测试代码", "URL newsid: " + m_strNewID);
                            webview.loadUrl(strURL);
                        }
                        android.util.Log.d("测试代码", "end ");
                    }
                    // Logout is checked separately from login, even on the same page. It blanks
                    // bbs_userid and bbs_username, while bbs_sessionid is not touched here.
                    nPos = getHtmlListener.this.html.indexOf("退出成功");
                    if( nPos>=0 ) {
                        strSQL = String.format("select * from [options] where [keyname]='bbs_userid'");
                        WordsTool tool = new WordsTool();
                        if (tool.OpenDB(MainWebviewActivity.this, "options.db", strSQL)) {
                            strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='bbs_userid'", "");
                        }
                        tool.Exec(strSQL);
                        strSQL = String.format("select * from [options] where [keyname]='bbs_username'");
                        if (tool.OpenDB(MainWebviewActivity.this, "options.db", strSQL)) {
                            strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='bbs_username'", "");
                        }
                        tool.Exec(strSQL);
                        tool.CloseDB();
                    }
                }
            });
        }
    }

}
