/*
 * Shows a share-or-buy screen whose title, info text, button label and target URLs are read from
 * the options table in options.db when the activity is created. The button either shares a web
 * page to WeChat Moments, opens the app store, or opens a configured buy URL and records today's
 * date. Share results arrive as messages on the static handler, which reaches the live screen
 * through the static m_activity. m_activity is set in onCreate and cleared in clickBack, so
 * messages that arrive outside that span are dropped. A message with code 1 saves the current
 * book's database name into the options table.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainBuyActivity extends AppCompatActivity {

    /**
     * Static, so it can be set before this screen opens. saveBookToDB looks it up in its table of
     * book names, and a name that is not in the table saves nothing.
     */
    public static String bookName;

    private IWXAPI wxApi;
    private static final String APP_ID = MainTabsActivity.WX_APP_ID;

    /**
     * Lets the static handler call into the current instance. It is null before onCreate and after
     * clickBack, and in that case handler messages do nothing.
     */
    private static MainBuyActivity m_activity = null;
    /**
     * Empty means the button shares to WeChat. The value "Market" means open the store, and any
     * other value is opened as a URI. It is loaded from server_buy_url.
     */
    private String m_strBuyURL="";
    /**
     * Fallback store page for when no market: handler exists. It is replaced by
     * server_webmarket_url when that key is present.
     */
    private String m_strWebMarketURL="http://app.mi.com/details?id=com.norririo.efs.ennews4android";

    /**
     * Codes 1 to 3 each forward to onShare with the same number. onShare treats only 1 as success,
     * so 2 and 3 both show the failure text. Other codes are ignored.
     */
    public static final Handler m_handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (m_activity != null) {
                        m_activity.onShare(1);
                    }
                    break;
                case 2:
                    if (m_activity != null) {
                        m_activity.onShare(2);
                    }
                    break;
                case 3:
                    if (m_activity != null) {
                        m_activity.onShare(3);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_buy);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);//显示app icon
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);//显示返回箭头

        // Load an ad into the AdMob banner view.
        if(WordsTool.GetFromOptionsDB(this, "gad_buy" ).equals("1")) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

        setTitle("分享");
        // This must be set here so the handler can deliver share results to this instance.
        m_activity = this;

        // The app must be registered with this ID before wechatShare calls sendReq.
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
        wxApi.registerApp(APP_ID);

        String strBuyTitle = "";
        WordsTool tool = new WordsTool();
        String strSQL;
        // Each query takes field 2 of the matching options row. When a key is missing, its
        // variable keeps its default: an empty string, or the built-in store URL.
        strSQL = String.format("select * from [options] where [keyname]='server_buy_title'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            strBuyTitle = tool.GetField(2);
        }
        strSQL = String.format("select * from [options] where [keyname]='server_buy_url'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            m_strBuyURL = tool.GetField(2);
        }
        strSQL = String.format("select * from [options] where [keyname]='server_webmarket_url'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            m_strWebMarketURL = tool.GetField(2);
        }
        String strBuyInfo = "";
        strSQL = String.format("select * from [options] where [keyname]='server_buy_info'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            strBuyInfo = tool.GetField(2);
        }
        String strBuyButton = "";
        strSQL = String.format("select * from [options] where [keyname]='server_buy_button'");
        if (tool.OpenDB(this, "options.db", strSQL)) {
            strBuyButton = tool.GetField(2);
        }
        // One WordsTool is reused for all five queries, so it is closed once at the end.
        tool.CloseDB();

        // The texts are replaced only when all three are non-empty, so a partial setup keeps the
        // layout defaults. The two URLs above apply regardless.
        if (strBuyTitle.length() > 0 && strBuyInfo.length() > 0 && strBuyButton.length() > 0) {
            setTitle(strBuyTitle);
            Button bt=(Button)findViewById(R.id.shareButton);
            bt.setText(strBuyButton);
            TextView tv=(TextView)findViewById(R.id.textTitle);
            tv.setText(strBuyInfo);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            clickBack();
            return true;
        }

        // Up navigation finishes the screen but still falls through to the superclass handler.
        if (id == android.R.id.home) {
            clickBack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    //发送到微信
    //flag:0,分享到对话
    //flag:1,分享到朋友圈
    private void wechatShare(int flag){
        WXWebpageObject webpage=new WXWebpageObject();
        webpage.webpageUrl="http://www.wordsapp.example/ennews.html";

        WXMediaMessage msg=new WXMediaMessage(webpage);
        msg.title="看新闻学英语";
        msg.description="每天看新闻，轻松学英文！陌生词自动加入生词库，边走边听，反复记忆，事半功倍！ ";

        Bitmap thumb= BitmapFactory.decodeResource(getResources(), R.drawable.app);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req=new SendMessageToWX.Req();
        // The current time in milliseconds serves as a per-request transaction tag.
        req.transaction=String.valueOf(System.currentTimeMillis());
        req.message=msg;
        req.scene=(flag==0)?SendMessageToWX.Req.WXSceneSession: SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * Chooses among three outcomes by m_strBuyURL. The buy date is saved only on the store and URL
     * branches. It is saved right after the activity is started, whether or not the user completes
     * anything there.
     */
    public void OnShareClick(View v) {

        if(m_strBuyURL.length()==0) {
            wechatShare(1);
        }else{
            if(m_strBuyURL.equals("Market")) {
                gotoAppMarket();
            }else {
                Uri uri = Uri.parse(m_strBuyURL);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
            saveBuyDate();
        }
    }

    /**
     * Only nType 1 counts as success and saves the book; every other value shows the retry
     * message.
     */
    private void onShare(int nType){
        String strMsg;
        if(nType==1){
            saveBookToDB();
            strMsg = "分享成功，请返回查看词库！";
        }
        else {
            strMsg = "分享失败，请重新分享！";
        }
        WordsTool.messageDialog(this, strMsg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it goes through clickBack and clears m_activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clearing the static reference before finishing makes late handler messages a no-op instead
     * of reaching a finished activity.
     */
    private void clickBack(){
        m_activity = null;
        finish();
    }

    /**
     * Upserts the option book_<bookName> with the database file name for that book. For example,
     * bookName "GRE词汇" maps to gre.db, so the row book_GRE词汇 gets keyvalue gre.db.
     */
    private void saveBookToDB() {
        Map<String, String> mapBooks = new HashMap<>();
        mapBooks.put("高中英语第三册", "gz3.db");
        mapBooks.put("高中英语第三册（选修）", "gz3xx.db");
        mapBooks.put("大学英语四级", "cet4.db");
        mapBooks.put("大学英语六级", "cet6.db");
        mapBooks.put("大学英语四级（新大纲）", "newcet4.db");
        mapBooks.put("大学英语六级（新大纲）", "newcet6.db");
        mapBooks.put("大学英语词组", "cecz.db");
        mapBooks.put("研究生入学考试词汇大纲", "yjs.db");
        mapBooks.put("研究生入学考试词组精选", "yjscz.db");
        mapBooks.put("GRE词汇", "gre.db");
        mapBooks.put("GRE多义词精选", "gredyc.db");
        mapBooks.put("GRE词汇逆序精选", "grenx.db");
        mapBooks.put("最新机考GRE词汇", "grecom.db");
        mapBooks.put("GMAT词汇", "gmat.db");
        mapBooks.put("TOEFL词汇精选", "toefl.db");
        mapBooks.put("最新TOEFL词汇精选", "toeflcom.db");
        mapBooks.put("TOEFL词组精选", "toeflcz.db");
        mapBooks.put("IELTS词汇精选", "ys.db");
        mapBooks.put("新概念英语第三册", "xgn3.db");
        mapBooks.put("新概念英语第四册", "xgn4.db");
        mapBooks.put("许国璋英语第一册", "xgz1.db");
        mapBooks.put("许国璋英语第二册", "xgz2.db");
        mapBooks.put("许国璋英语第三册", "xgz3.db");
        mapBooks.put("许国璋英语第四册", "xgz4.db");
        mapBooks.put("职称考试英语A级", "zca.db");
        mapBooks.put("职称考试英语B级", "zcb.db");
        mapBooks.put("职称考试英语C级", "zcc.db");
        mapBooks.put("高教自考英语", "gj.db");
        mapBooks.put("外贸英语第二册", "wm2.db");
        mapBooks.put("外贸英语第三册", "wm3.db");
        mapBooks.put("外贸英语第四册", "wm4.db");
        mapBooks.put("计算机英语", "jsj.db");
        mapBooks.put("医学英语", "yx.db");
        mapBooks.put("商务英语", "sw.db");
        mapBooks.put("六级词汇", "fj6.db");
        mapBooks.put("七级词汇", "fj7.db");
        mapBooks.put("八级词汇", "fj8.db");
        mapBooks.put("九级词汇", "fj9.db");
        mapBooks.put("十级词汇", "fj10.db");
        mapBooks.put("十一级词汇", "fj11.db");
        mapBooks.put("十二级词汇", "fj12.db");
        mapBooks.put("十三级词汇", "fj13.db");
        mapBooks.put("十四级词汇", "fj14.db");
        mapBooks.put("十五级词汇", "fj15.db");
        mapBooks.put("十六级词汇", "fj16.db");
        mapBooks.put("十七级词汇", "fj17.db");
        mapBooks.put("十八级词汇", "fj18.db");
        mapBooks.put("十九级词汇", "fj19.db");
        mapBooks.put("二十级词汇", "fj20.db");

        // A null or unlisted bookName yields null here, and the method then writes nothing.
        String strKeyValue=mapBooks.get(bookName);

        if(strKeyValue != null && strKeyValue.length()!=0){
            // If the select finds an existing row it is updated; otherwise a new row is inserted.
            // The same tool then runs the chosen statement.
            String sql = String.format("select * from [options] where [keyname]='book_%s'", bookName);
            WordsTool tool = new WordsTool();
            if(tool.OpenDB(this, "options.db", sql)) {
                sql = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='book_%s'", strKeyValue, bookName);
            }else{
                sql = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('book_%s','%s')", bookName, strKeyValue);
            }
            tool.Exec(sql);
            tool.CloseDB();
        }
    }

    /**
     * Stores today's date as eight digits (year, month, day) under the key buy_date, using the
     * same select-then-update-or-insert pattern as saveBookToDB.
     */
    private void saveBuyDate() {
        final String strDateType="date";
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
        Date curDate = new Date(System.currentTimeMillis());
        String strKeyValue= formatter.format(curDate);

        String sql = String.format("select * from [options] where [keyname]='buy_%s'", strDateType);
        WordsTool tool = new WordsTool();
        if(tool.OpenDB(this, "options.db", sql)) {
            sql = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='buy_%s'", strKeyValue, strDateType);
        }else{
            sql = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('buy_%s','%s')", strDateType, strKeyValue);
        }
        tool.Exec(sql);
        tool.CloseDB();
    }

    /**
     * Tries a market: URI for this package first. resolveActivity checks that some app can handle
     * it. If not, it falls back to m_strWebMarketURL, and if neither resolves nothing is started.
     */
    private void gotoAppMarket(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id="+getPackageName()));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        else {
            intent.setData(Uri.parse(m_strWebMarketURL));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }
}
