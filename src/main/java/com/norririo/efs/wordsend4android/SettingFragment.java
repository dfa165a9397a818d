/*
 * Builds the settings tab: two list views, one for word-book and pronunciation options kept in the
 * options.db key/value table and one for sharing and contact actions. Each tap is routed by row
 * position, so the row order built in getData and getData2 must match the branches in PopupMenu
 * and in the second list's click listener. Option choices are written back with an
 * update-or-insert on their key, then the first list is rebuilt so its labels show the stored
 * values. A forum user header, present only when comment_enable is not "0", opens a login or
 * user-info web page and is refreshed on every resume.
 */
package com.norririo.efs.wordsend4android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingFragment extends Fragment
{

	/**
	 * Argument key under which newInstance stores its text parameter.
	 */
	public static final String TYPE = "type";
	private static String bookName = "词典";
	/**
	 * Passed to WordsTool.ProcessDataBase in onCreate, before any view reads from the databases.
	 */
	private static String dbName = "easydict.db";

	private static final String APP_ID = MainTabsActivity.WX_APP_ID;
	/**
	 * Created and registered in onCreate, so wechatShare must not run before onCreate has
	 * completed.
	 */
	private IWXAPI wxApi;

	private View parentView;

	private ListView lv;
	private MyAdapter adapter;
	/**
	 * Rows for the options list; each map has a "title" label and an empty "info", and a row's
	 * index is the position PopupMenu switches on.
	 */
	private List<Map<String, Object>> mData;

	private ListView lv2;
	private MyAdapter adapter2;
	/**
	 * Fixed rows for the share/contact list, indexed the same way by its click listener.
	 */
	private List<Map<String, Object>> mData2;

	private PopupMenu popupMenu;
	private Menu menu;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WordsTool.ProcessDataBase(getActivity(),
				MainTabsActivity.DATABASE_PATH, dbName);

		// The app must be registered with the app id before sendReq is used for sharing.
		wxApi= WXAPIFactory.createWXAPI(getActivity(), APP_ID);
		wxApi.registerApp(APP_ID);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// A stored value of "0" picks the layout without the user header; any other value picks
		// the full layout, whose imageUser and textTitle0 views initVIew then looks up.
		String strEnable = WordsTool.GetFromOptionsDB(getActivity(), "comment_enable");
		if( strEnable.equals("0") ) {
			parentView = inflater.inflate(R.layout.fragment_setting_nocomment, container,
					false);
		}
		else {
			parentView = inflater.inflate(R.layout.fragment_setting, container,
					false);
		}

		// The same flag is passed on so the header lookups run only when the full layout was
		// inflated.
		initVIew(strEnable);
		return parentView;
	}

	private void initVIew(String strEnableComment)
	{
		lv = (ListView) parentView.findViewById(R.id.listView);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// getData yields four rows in a fixed order: default word book, auto-add word book, auto
		// pronunciation, bookmarked news.
		mData = getData("");
		adapter = new MyAdapter(parentView.getContext(), mData);
		adapter.SetType("words_next");
		lv.setAdapter(adapter);

		lv2 = (ListView) parentView.findViewById(R.id.listView2);
		lv2.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mData2 = getData2();
		adapter2 = new MyAdapter(parentView.getContext(), mData2);
		adapter2.SetType("words_next");
		lv2.setAdapter(adapter2);

		if( !strEnableComment.equals("0") ) {
			ImageView imageUser = (ImageView) parentView.findViewById(R.id.imageUser);
			imageUser.setOnClickListener(new View.OnClickListener() {
										 @Override
										 public void onClick(View v) {
											 OnUserClick(v);
										 }
									 }
			);
			TextView txtUser = (TextView) parentView.findViewById(R.id.textTitle0);
			txtUser.setOnClickListener(new View.OnClickListener() {
										 @Override
										 public void onClick(View v) {
											 OnUserClick(v);
										 }
									 }
			);

			WordsTool tool = new WordsTool();
			String username = "";
			// The name is read from the third field of the matching options row; with no row,
			// username stays empty.
			String strSQL = String.format("select * from [options] where [keyname]='bbs_username'");
			if (tool.OpenDB(getActivity(), "options.db", strSQL)) {
				username = tool.GetField(2);
			}
			tool.CloseDB();

			// An empty name leaves the layout's own text in place; onResume sets a prompt instead.
			if(username.length() > 0) {
				txtUser.setText(username);
			}
		}


		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				PopupMenu(position);
			}
		});

		lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions follow getData2: 0 shares to a WeChat chat, 1 opens an email composer,
				// 2 copies the app link, 3 opens the product page in a browser.
				if( position == 0 ) {
					wechatShare(0);
				}
				if( position == 1 ) {
					Intent testintent=new Intent(Intent.ACTION_SEND);
					String[] tos={"feedback@newsapp.example"};
					testintent.putExtra(Intent.EXTRA_EMAIL, tos);
					testintent.putExtra(Intent.EXTRA_TEXT, "我对看新闻学英语有一些建议：");
					testintent.putExtra(Intent.EXTRA_SUBJECT, "看新闻学英语建议");
					// The message/rfc822 type steers the chooser toward email apps.
					testintent.setType("message/rfc822");
					startActivity(Intent.createChooser(testintent, "发送"));
				}
				if( position == 2 ) {
					ClipboardManager cmb = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText("http://www.newsapp.example/ennews.html");
					WordsTool.messageDialog(getActivity(), "应用链接已经复制到剪贴板！");
				}
				if( position == 3 ) {
					Uri uri = Uri.parse("http://www.newsapp.example/wordsend_product.html");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Shows a choice dialog for rows 0 to 2 of the options list and opens the bookmark screen for
	 * row 3; other positions do nothing.
	 */
	private void PopupMenu(int position)
	{
		if( position == 0 ) {
			List<String> list = new ArrayList<String>();
			WordsTool tool = new WordsTool();
			String strSQL = String.format("select * from [users]");
			boolean bret = tool.OpenDB(getActivity(), "options.db", strSQL);
			// The loop relies on OpenDB returning true when a first row is available and MoveNext
			// returning false after the last, collecting the second field of each users row.
			while (bret) {
				String str = tool.GetField(1);
				list.add(str);
				bret = tool.MoveNext();
			}
			tool.CloseDB();
			// With no users stored, no dialog is shown.
			if( list.size()==0 )
				return;

			final String[] areas = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				areas[i] = "默认加入 [" + list.get(i) + "]";
			}
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("选择项").setItems(areas, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The areas array was built in list order, so the tapped index selects the
					// matching user name.
					WordsTool.SaveSelUser(getActivity(), list.get(which));
					refreshList();
					dialog.dismiss();
				}
			}).show();
		}
		if( position == 1 ) {
			List<String> list = new ArrayList<String>();
			WordsTool tool = new WordsTool();
			String strSQL = String.format("select * from [users]");
			boolean bret = tool.OpenDB(getActivity(), "options.db", strSQL);
			while (bret) {
				String str = tool.GetField(1);
				list.add(str);
				bret = tool.MoveNext();
			}
			tool.CloseDB();
			if( list.size()==0 )
				return;

			// One extra slot is kept for the "do not auto-add" entry, so two users give three
			// items.
			final String[] areas = new String[list.size()+1];
			for (int i = 0; i < list.size(); i++) {
				areas[i] = "自动加入 [" + list.get(i) + "]";
			}
			areas[list.size()] = "不自动加入生词库";
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("选择项").setItems(areas, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String strUser = "";
					// The last item has index list.size(), which leaves strUser empty; getData
					// shows an empty autouser as no auto-adding.
					if( which < list.size() ) {
						strUser = list.get(which);
					}
					// escape quotes for the SQL string literal
					if( strUser != null ) {
						// Doubling single quotes keeps the value inside the SQL literal, e.g. a
						// name o'k is stored via 'o''k'.
						strUser = strUser.replace("'", "''");
					}
					WordsTool tool = new WordsTool();
					String strSQL = String.format("select * from [options] where [keyname]='autouser'");
					// A true result is taken to mean an autouser row exists, so it is updated;
					// otherwise a new row is inserted, keeping one row per key.
					if (tool.OpenDB(getActivity(), "options.db", strSQL)) {
						strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='autouser'", strUser);
					} else {
						strSQL = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('autouser','%s')", strUser);
					}
					tool.Exec(strSQL);
					tool.CloseDB();

					// Rebuilds the options list so row 1 shows the newly saved choice.
					refreshList();
					dialog.dismiss();
				}
			}).show();
		}
		if( position == 2 ) {
			List<String> list = new ArrayList<String>();
			// Item 0 stores "0" and item 1 stores "1", matching the equals("0") test in getData.
			String[] areas = {"查词时不自动播放发音", "查词时自动播放发音" };
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("选择项").setItems(areas, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String strVoice = "0";
					if( which == 1 ) {
						strVoice = "1";
					}

					WordsTool tool = new WordsTool();
					String strSQL = String.format("select * from [options] where [keyname]='autovoice'");
					if (tool.OpenDB(getActivity(), "options.db", strSQL)) {
						strSQL = String.format("UPDATE [options] set [keyvalue]='%s' where [keyname]='autovoice'", strVoice);
					} else {
						strSQL = String.format("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('autovoice','%s')", strVoice);
					}
					tool.Exec(strSQL);
					tool.CloseDB();

					refreshList();
					dialog.dismiss();
				}
			}).show();
		}

		if( position == 3 ) {
			Intent i = new Intent(getActivity(), BookmarkActivity.class);
			getActivity().startActivity(i);
		}
	}

	/**
	 * Builds a web-page message with title, description and the app icon as thumbnail; flag 0
	 * targets a chat session and any other value targets the timeline.
	 */
	private void wechatShare(int flag) {//flag=0表示分享到好友，flag=1表示分享到朋友圈
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://www.newsapp.example/ennews.html";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "看新闻学英语";
		msg.description = "每天看新闻，轻松学英文！陌生词自动加入生词库，边走边听，反复记忆，事半功倍！";
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),R.drawable.app);
		msg.setThumbImage(thumb);

		//构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds gives each request a distinct transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		//transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		//调用api接口发送数据到微信
		wxApi.sendReq(req);
	}

	public static SettingFragment newInstance(AppCompatActivity ac, String text)
	{
		SettingFragment fragment = new SettingFragment();
		Bundle bundle = new Bundle();
		bundle.putString(TYPE, text);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Reads curuser, autouser and autovoice, each with its own open/close, then turns them into
	 * the four row labels in the order PopupMenu expects.
	 */
	private List<Map<String, Object>> getData(String strInput)
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		WordsTool tool = new WordsTool();

		String strCuruser = "";
		String strSQL = String.format("select * from [options] where [keyname]='curuser'");
		if( tool.OpenDB(getActivity(), "options.db", strSQL) ) {
			strCuruser = tool.GetField(2);
		}
		tool.CloseDB();

		String strAutouser = "";
		strSQL = String.format("select * from [options] where [keyname]='autouser'");
		if( tool.OpenDB(getActivity(), "options.db", strSQL) ) {
			strAutouser = tool.GetField(2);
		}
		tool.CloseDB();

		// Defaults to "0" so that, with no autovoice row, the label reads as no automatic
		// pronunciation; any stored value other than "0" shows it as enabled.
		String strAutovoice = "0";
		strSQL = String.format("select * from [options] where [keyname]='autovoice'");
		if( tool.OpenDB(getActivity(), "options.db", strSQL) ) {
			strAutovoice = tool.GetField(2);
		}
		tool.CloseDB();

		Map<String, Object> map = new HashMap<String, Object>();
		String str = "默认加入 [" + strCuruser + "]";
		map.put("title", str);
		map.put("info", "");
		list.add(map);

		Map<String, Object> map1 = new HashMap<String, Object>();
		str = strAutouser;
		// An empty autouser (no row, or the last dialog item chosen) shows "不自动加入生词库"; a name such
		// as abc shows "自动加入 [abc]".
		if( str.length()==0 ) {
			str = "不自动加入生词库";
		}
		else {
			str = "自动加入 [" + strAutouser + "]";
		}
		map1.put("title", str);
		map1.put("info", "");
		list.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		str = strAutovoice;
		if( str.equals("0") ) {
			str = "查词时不自动播放发音";
		}
		else {
			str = "查词时自动播放发音";
		}
		map2.put("title", str);
		map2.put("info", "");
		list.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		str = "收藏的新闻";
		map3.put("title", str);
		map3.put("info", "");
		list.add(map3);

		return list;
	}

	/**
	 * Static labels whose order must match the position checks in the second list's click
	 * listener.
	 */
	private List<Map<String, Object>> getData2()
	{
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> map = new HashMap<String, Object>();
		String str = "微信分享";
		map.put("title", str);
		map.put("info", "");
		list.add(map);

		Map<String, Object> map1 = new HashMap<String, Object>();
		str = "意见反馈";
		map1.put("title", str);
		map1.put("info", "");
		list.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		str = "复制链接";
		map2.put("title", str);
		map2.put("info", "");
		list.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		str = "其它应用";
		map3.put("title", str);
		map3.put("info", "");
		list.add(map3);

		return list;
	}

	/**
	 * Replaces the first list's adapter with fresh data from the options table; the second list is
	 * never rebuilt because its rows do not change.
	 */
	private void refreshList() {
		mData = getData("");
		adapter = new MyAdapter(getActivity(), mData);
		adapter.SetType("words_next");
		lv.setAdapter(adapter);
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Opens the forum in MainWebviewActivity, showing the login page unless both a stored user id
	 * and a session id are present.
	 */
	public void OnUserClick(View v)
	{
		WordsTool tool = new WordsTool();
		String userid = "";
		String strSQL = String.format("select * from [options] where [keyname]='bbs_userid'");
		if( tool.OpenDB(getActivity(), "options.db", strSQL) ) {
			userid = tool.GetField(2);
		}
		String sessionid = "";
		strSQL = String.format("select * from [options] where [keyname]='bbs_sessionid'");
		if( tool.OpenDB(getActivity(), "options.db", strSQL) ) {
			sessionid = tool.GetField(2);
		}
		tool.CloseDB();

		// If either value is empty, the user is treated as logged out.
		if( userid.length()==0 || sessionid.length()==0 ) {
			String strURL = String.format("http://forum.example:8088/bbs?login");
			Intent i = new Intent(getActivity(), MainWebviewActivity.class);
			i.putExtra("Key_Type", "Login");
			i.putExtra("Key_Title", "Login");
			i.putExtra("Key_URL", strURL);
			startActivity(i);
		}
		else {
			// Uri.encode keeps characters such as & or = in the stored values from breaking the
			// query string.
			String strURL = String.format("http://forum.example:8088/bbs?userinfo&userid=%s&sessionid=%s", Uri.encode(userid), Uri.encode(sessionid));
			Intent i = new Intent(getActivity(), MainWebviewActivity.class);
			i.putExtra("Key_Type", "Login");
			i.putExtra("Key_Title", "User Info");
			i.putExtra("Key_URL", strURL);
			startActivity(i);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("测试代码","onResume setting");

		// The flag is read again here so textTitle0 is looked up only when the full layout was
		// inflated; the name is reloaded so a login finished in the web view appears on return.
		if( !WordsTool.GetFromOptionsDB(getActivity(),"comment_enable").equals("0") ) {
			TextView txtUser = (TextView) parentView.findViewById(R.id.textTitle0);

			WordsTool tool = new WordsTool();
			String username = "";
			String strSQL = String.format("select * from [options] where [keyname]='bbs_username'");
			if (tool.OpenDB(getActivity(), "options.db", strSQL)) {
				username = tool.GetField(2);
			}
			tool.CloseDB();

			if (username.length() > 0) {
				txtUser.setText(username);
			}
			else {
				// With no stored name, the header shows a tap-to-log-in prompt.
				txtUser.setText("点击登录");
			}
		}
	}
}
