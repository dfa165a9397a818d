/*
 * Builds the about screen from two lists and hands the first list's taps to sharing and contact
 * actions. onCreate creates and registers the WeChat API object first, because wechatShare sends
 * through that same object. The first list's positions 0 to 3 map to a WeChat chat share, a
 * feedback email, copying the app link to the clipboard and opening the product page. The second
 * list shows three fixed text rows and has no click handler.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainAboutActivity extends AppCompatActivity {
    private MyAdapter adapter;
    private List<Map<String, Object>> mData;
    private MyAdapter adapter2;
    private List<Map<String, Object>> mData2;
    /**
     * Taken from MainTabsActivity's constant rather than repeated here.
     */
    private static final String APP_ID = MainTabsActivity.WX_APP_ID;
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_about);

        setTitle("关于");

        // The API object is created and registered once here and kept in wxApi for wechatShare.
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
        wxApi.registerApp(APP_ID);

        ListView list = (ListView)findViewById(R.id.listView);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mData = getData();
        adapter = new MyAdapter(this,mData);
        adapter.SetType("words_next");
        list.setAdapter(adapter);

        ListView list2 = (ListView)findViewById(R.id.listView2);
        list2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mData2 = getData2();
        adapter2 = new MyAdapter(this,mData2);
        adapter2.SetType("single");
        list2.setAdapter(adapter2);


        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();
                // Flag 0 selects the chat-session scene in wechatShare.
                if (position == 0){
                    wechatShare(0);
                }
                if (position == 1){
                    // The message/rfc822 type makes the chooser offer email apps, with recipient,
                    // subject and body already filled in.
                    Intent testintent=new Intent(Intent.ACTION_SEND);
                    String[] tos={"feedback@mail.example"};
                    testintent.putExtra(Intent.EXTRA_EMAIL, tos);
                    testintent.putExtra(Intent.EXTRA_TEXT, "我对看新闻学英语有一些建议：");
                    testintent.putExtra(Intent.EXTRA_SUBJECT, "看新闻学英语建议");
                    testintent.setType("message/rfc822");
                    startActivity(Intent.createChooser(testintent, "发送"));
                }
                if (position == 2){
                    ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    String strURL = "http://www.publisher.example/ennews.html";
                    // Replaces the clipboard text with the link, then confirms with a dialog.
                    cmb.setText(strURL);
                    WordsTool.messageDialog(MainAboutActivity.this, "应用链接已经复制到剪贴板！");
                }
                if (position == 3){
                    // ACTION_VIEW on an http URI hands the page to whichever app handles web
                    // links.
                    Uri uri = Uri.parse("http://www.publisher.example/wordsend_product.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                    startActivity(intent);
                }
            }
        });



    }

    /**
     * Shares a web page card to WeChat: flag 0 targets a chat session, any other value the
     * timeline.
     */
    private void wechatShare(int flag)
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://www.publisher.example/wordsend_d2.html";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "看新闻学英语";
        msg.description = "英文单词最怕查过以后就遗忘，查了好几次还是记不住。有了生词随身听，查过的生词将自动加入生词库，你可以利用闲暇时光反复地听单词英文发音，中文解释发音，字母拼写发音，就像听音乐一样，不知不觉得记住生词。辅以多样的生词测试练习，更是事半功倍！";

        // The app icon drawable is decoded and attached as the card's thumbnail.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app);
        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction string that tags this
        // request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = flag==0?SendMessageToWX.Req.WXSceneSession:SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_exit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.getItemId() == R.id.action_exit) {
            // The exit item closes the screen; every other item goes to the default handling.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns an empty list, so the first list view is created with no rows.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        return list;
    }

    private List<Map<String, Object>> getData2() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        String str;

        str = "看新闻学英语";
        map.put("title", str);
        map.put("info", "");
        list.add(map);

        map = new HashMap<String, Object>();
        str = "安卓版本 version 4.0";
        map.put("title", str);
        map.put("info", "");
        list.add(map);

        map = new HashMap<String, Object>();
        str = "（C）Li Ming 保留所有权利";
        map.put("title", str);
        map.put("info", "");
        list.add(map);

        return list;
    }

}
