package com.norririo.efs.wordsend4android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses the news channels: the built-in ones as a check list, checked = shown now. Leaving
 * saves the checked ones as "id,name|id,name" under server_UserChannel and returns RESULT_OK.
 */
public class ChannelActivity extends AppCompatActivity {
    private static final String[] CHANNELS = {"/news,Favorite", "/biz,Business", "/news/metro,Shanghai",
            "/news/nation,China", "/news/world,World", "/sport,Sport"};
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("频道");

        // without a saved choice NewsFragment shows every built-in channel
        WordsTool tool = new WordsTool();
        String strShown = null;
        if (tool.OpenDB(this, "options.db", "select * from [options] where [keyname]='server_UserChannel'")) {
            strShown = "|" + tool.GetField(2) + "|";
        }
        tool.CloseDB();

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        List<String> checkData = new ArrayList<String>();
        for (String channel : CHANNELS) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("title", channel.split(",")[1]);
            map.put("info", "");
            data.add(map);
            checkData.add(strShown == null || strShown.contains("|" + channel + "|") ? "check" : "uncheck");
        }
        adapter = new MyAdapter(this, data);
        adapter.SetType("words_check");
        adapter.SetCheckData(checkData);

        ListView list = (ListView) findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectItem(position);
                adapter.notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            clickBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickBack() {
        String strChannels = "";
        List<String> checkData = adapter.GetCheckData();
        for (int i = 0; i < CHANNELS.length; i++) {
            if (checkData.get(i).equals("check")) {
                strChannels += (strChannels.length() > 0 ? "|" : "") + CHANNELS[i];
            }
        }
        WordsTool.SaveToOptionsDB(this, "server_UserChannel", strChannels);
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
