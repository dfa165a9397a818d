/*
 * Shows one news article in a WebView and lets the reader look up, hear, save and translate words
 * from it. onCreate reads settings from the local options database and starts an AsyncDownloadTask
 * for the article at the static strURL. Each finished download comes back through onTaskCompleted,
 * which picks a handler by its type tag ("detail", "file", "fanyi:<salt>" or "comments").
 * ProcessNewsDetail turns the article JSON into HTML, then looks up the bookmark state and asks
 * for the comment count. Word selections in the WebView go through processSearch, which sets
 * m_curWord and m_selWord; the add, sound and search actions then read those fields.
 */
package com.norririo.efs.wordsend4android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norririo.efs.wordsend4android.baiduFanyi.MD5;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of every AsyncDownloadTask started here, because each task is given this
 * activity as its listener before it runs.
 */
public class MainDetailActivity extends AppCompatActivity implements
		TaskCompleted {
	public static final String TAG = "AD-BannerActivity";
	public static String strStatus = ""; // "" or "created"
	public static String strImageURL = ""; // file to share
	/**
	 * URL of the article to show. It is static and is set before the activity starts; it is read
	 * again in onResume, so changing it while the activity lives makes the page reload.
	 */
	public static String strURL = "";
	/**
	 * Copy of strURL taken each time GetNewsDetail runs. onResume reloads only when the two
	 * differ.
	 */
	public static String strURLBak = "";
	private static String dbName = "easydict.db";
	/**
	 * Static, so at most one pronunciation plays at a time; playDownloadedMp3 stops and releases
	 * the previous player before it uses a new one.
	 */
	private static MediaPlayer mediaPlayer = null;
	private static final String APP_ID = MainTabsActivity.WX_APP_ID;
	private IWXAPI wxApi;
	private AdView imgAdmob;
	private InterstitialAd mInterstitialAd;
	private String m_strReviewtitle;
	private CustomActionWebView webview;
	/**
	 * Format string with a single %s that takes the URL-encoded word. GetOptions can replace it
	 * with the server_enttsurl option.
	 */
	private String strENTTSURL = "http://dict.youdao.com/dictvoice?type=2&audio=%s";
	private MyAdapter adapter;
	/**
	 * Set when a swipe closes the screen, so that onPause can turn off the exit animation.
	 */
	private boolean m_bSlid = false;
	/**
	 * The full article page as last built. changeFont edits this text in place, so it must always
	 * contain the CSS rule for the current m_nFontsize.
	 */
	private String strHTML = "";
	/**
	 * Headword found by processSearch, or empty when no lookup matched. addToDB and playSoundFile
	 * act only when it is non-empty.
	 */
	private String m_curWord = "";
	/**
	 * The trimmed text the user last selected, kept even when the lookup finds nothing.
	 */
	private String m_selWord = "";
	private String m_strCuruser = "";
	private Toast m_toast = null;
	private int m_nFontsize = 16;   // fontsize
	private boolean m_bBookmark = false; // whether this news is marked or not
	private String m_strNewsID = "";
	private String m_strNewstitle = "";
	private String m_strNewsdate = "";
	private String m_strNewsContent = "";
	private String m_strNewsCaption = "";
	private boolean m_bAutoVoice = false;
	private String m_strAutoLib = "";
	/**
	 * Progress dialog for the load or translate request in flight. ProcessNewsDetail and
	 * ProcessFanyi dismiss it, so it must be shown before their result arrives.
	 */
	private ProgressDialog dialog = null;
	/**
	 * When the ReviewInsert option is "1", ProcessNewsDetail puts a rating prompt in place of the
	 * caption.
	 */
	private boolean m_bReview = false;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// A message with what == 3 carries raw article JSON in obj and is rendered the same
			// way as a "detail" download; any other code is ignored.
			switch (msg.what) {
			case 3: {
				String values = msg.obj.toString();
				ProcessNewsDetail(values);
			}
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onTaskCompleted(String values, String type) {
		// The type is the tag given to AsyncDownloadTask.execute. Translation tags have the form
		// "fanyi:<salt>", so they are matched with indexOf, and the salt part is passed on as the
		// cache file name.
		if (type.equals("detail")) {
			ProcessNewsDetail(values);
		} else if (type.equals("file")) {
			if (values == "word") {
				playDownloadedMp3(values);
			} else {
				ProcessImagefile(values);
			}
		} else if (type.indexOf("fanyi:") >= 0) {
			ProcessFanyi(values, type);
		} else if (type.indexOf("comments") >= 0) {
			ProcessComments(values, type);
		}
	}

	private void ProcessNewsDetail(String strValues) {
		// The dialog shown by GetNewsDetail is closed first, so it goes away whether or not the
		// download succeeded.
		try {
			dialog.dismiss();
			// A result that starts with "error" means the download failed. Otherwise the text is
			// parsed as JSON, and any JSONException is swallowed, leaving the page as it was.
			if (strValues.indexOf("error") == 0) {
				Toast.makeText(this, "获取数据失败，请检查网络", Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jsonObject = new JSONObject(strValues);
				String strResult = getJSonString(jsonObject, "result");
				if (!strResult.equals("false")) {
					JSONArray jsonArr = jsonObject.getJSONArray("newslist");
					// Only the first entry of newslist is used; an empty list renders nothing and
					// skips the comment count.
					int i = 0;
					if (i < jsonArr.length()) {
						String newsid = getJSonString(jsonArr.getJSONObject(i),
								"newsId");
						String title = getJSonString(jsonArr.getJSONObject(i),
								"title");
						String date = getJSonString(jsonArr.getJSONObject(i),
								"date");
						String content = getJSonString(jsonArr.getJSONObject(i),
								"content");
						String caption = getJSonString(jsonArr.getJSONObject(i),
								"caption");
						date = DataTools.FormatDate(date);

						// Raw fields are kept for sharing, bookmarking and translation before the
						// content is changed to HTML below.
						m_strNewsID = newsid;
						m_strNewstitle = title;
						m_strNewsdate = date;
                        m_strNewsContent = content;
                        m_strNewsCaption = caption;
                        // Each carriage return and each newline becomes its own <br/>, so a "\r\n"
                        // pair gives two breaks.
                        content = content.replaceAll("\r", "<br/>");
                        content = content.replaceAll("\n", "<br/>");
						String captions = "";
						JSONArray jsonArr1 = jsonArr.getJSONObject(i)
								.getJSONArray("captions");
						if( jsonArr1.length()>0 )
			        	{
							captions = jsonArr1.getString(0);
			        	}	
						String image = "";
						JSONArray jsonArr2 = jsonArr.getJSONObject(i)
								.getJSONArray("images");
						if( jsonArr2.length()>0 )
			        	{
							image = jsonArr2.getString(0);
			        	}	
						if (image.length() > 0) {
							String fileExt = "jpg"; // default
							String[] token = image.split("."); // like cn_abc.jpg
							if (token.length > 1) {
								fileExt = token[1];
							}
							String strImagename = newsid.replace('/', '_')
									+ "_detail."
									+ fileExt;
						}

						String strMeta = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1\">";
						// This rule must match the one changeFont looks for, character for
						// character, or a later font change will leave the page as it is.
						String strFont = String.format("body{font-size:%dpx;}",
								m_nFontsize);
						String strCss = "<style>\n" + "img{\n"
								+ " max-width:99%;\n" + " height:auto;\n" + "}\n"
								+ strFont + "</style>";
                        String strTitle = "<h3>"+title+"</h3>";
                        String strDate = "<font color=\"gray\">Updated: "+date+"</font><br/><br/>";
                        String strCaption = "";
						if( captions.length()>0 )
			        	{
				        	strCaption = "<i><font color=\"gray\">"+captions+"</font></i><br/><br/>";
			        	}	
						if ( m_bReview){
							String strReviewtitle = "Thanks so much for staying here! If you like this app, please <a href=\"local://review\">click here</a> to give us a rating.";
							if( m_strReviewtitle.length()>0 ){
								strReviewtitle = m_strReviewtitle;
							}
				        	strCaption = "<i><font color=\"gray\">"+strReviewtitle+"</font></i><br/><br/>";
			        	}	
                        String strContent = content;
                        String strImage = "";
                        if( image.length()>0 )
                        {
                            strImage = String.format("<img src=\"%s\" /> <br/><br/>",image);
							// Everything after the last dot decides the media type: an "mp4" URL
							// is shown with an embed tag instead of an img tag.
							String suffix = image.substring(image.lastIndexOf(".")+1);
							if( suffix.equals("mp4") ) {
								strImage = String.format("<embed src=\"%s\" allowfullscreen=\"true\"> </embed><br/><br/>",image);
							}
                        }
                        strHTML = String.format("<html>%s<head>%s<title>%s</title></head><body>%s%s%s%s%s<br/><br/><br/><br/></body></html>", strMeta, strCss, title, strTitle, strDate, strImage, strCaption, strContent);

						// A null base URL is passed, so relative links in the page have no base;
						// images and video load from the absolute URLs in the JSON.
						webview.loadDataWithBaseURL(null, strHTML, "text/html",
								"utf-8", null);
						
                        // Bookmark state is read from options.db each time an article loads. It is
                        // true only if a bookmark row with this news id exists. Single quotes in
                        // the id are doubled to keep the SQL literal intact.
                        m_bBookmark=false;
                        WordsTool tool = new WordsTool();
                        String strSQL = String.format("select * from [bookmark] where [newsid]='%s'", m_strNewsID.replace("'", "''"));
                        if (tool.OpenDB(this, "options.db", strSQL))
                        {
                        	m_bBookmark = true;
                        }
                        tool.CloseDB();

            	   		ImageView imgBookmark = (ImageView) findViewById(R.id.button_bookmark);
            	   		if (m_bBookmark )
            	   		{
            	   			imgBookmark.setImageResource(R.drawable.ic_action_star_10);
            	   		}
            	   		else
            	   		{
            	   			imgBookmark.setImageResource(R.drawable.ic_action_star_0);
            	   		}

					}
					// The comment badge is refreshed after every successful parse, even when
					// newslist was empty.
					GetCommentsCount();
				}
			}

		} catch (JSONException e) {

		}
	}

	private void GetCommentsCount() {
		// The news id is URI-encoded, so ids that contain '/' or '&' stay inside the query
		// parameter.
		String strURL = String.format(
				"http://bbs.news-site.example:8088/bbs?newsid=%s&comments",
				Uri.encode(m_strNewsID));

		AsyncDownloadTask task = new AsyncDownloadTask();
		task.SetListener(this);
		task.execute("comments", strURL);
	}

	private void ProcessComments(String strValues, String strType) {
		// The server reply is expected to be a bare integer. Anything else, such as an "error"
		// string, makes parseInt throw, and the badge keeps its old number.
		NumberImageView myIv = (NumberImageView)findViewById(R.id.button_comment);
		try {
			int n = Integer.parseInt(strValues);
			myIv.setNum(n);
		}catch(Exception e){

		}
	}

	/**
	 * Renders the same article JSON into plain TextViews instead of the WebView, and downloads the
	 * lead image into the app data directory. The "file" result then reaches ProcessImagefile.
	 */
	private void ProcessNewsDetail2(String strValues) {
		try {
			if (strValues.indexOf("error") == 0) {
				Toast.makeText(this, "获取数据失败，请检查网络", Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jsonObject = new JSONObject(strValues);
				String strResult = getJSonString(jsonObject, "result");
				if (!strResult.equals("false")) {
					JSONArray jsonArr = jsonObject.getJSONArray("newslist");
					int i = 0;
					if (i < jsonArr.length()) {
						String newsid = getJSonString(jsonArr.getJSONObject(i),
								"newsId");
						String title = getJSonString(jsonArr.getJSONObject(i),
								"title");
						String date = getJSonString(jsonArr.getJSONObject(i),
								"date");
						String content = getJSonString(jsonArr.getJSONObject(i),
								"content");
						String caption = getJSonString(jsonArr.getJSONObject(i),
								"caption");
						date = DataTools.FormatDate(date);

						m_strNewsID = newsid;
						m_strNewstitle = title;
						m_strNewsdate = date;
						m_strNewsContent = content;
						m_strNewsCaption = caption;
						content = content.replaceAll("\r", "<br>");
						content = content.replaceAll("\n", "<br>");
						JSONArray jsonArr1 = jsonArr.getJSONObject(i)
								.getJSONArray("captions");
						if (jsonArr1.length() > 0) {
							String caption1 = jsonArr1.getString(0);
						}
						String image = "";
						JSONArray jsonArr2 = jsonArr.getJSONObject(i)
								.getJSONArray("images");
						if (jsonArr2.length() > 0) {
							image = jsonArr2.getString(0);
						}
						String strImagename = "";
						if (image.length() > 0) {
							String fileExt = "jpg"; // default
							String[] token = image.split("."); // like cn_abc.jpg
							if (token.length > 1) {
								fileExt = token[1];
							}
							// Slashes in the news id become underscores so the name is a single
							// path segment; for example, id "cn/abc" gives "cn_abc_detail."
							// followed by the extension.
							strImagename = newsid.replace('/', '_') + "_detail."
									+ fileExt;
						}
						AsyncDownloadTask task = new AsyncDownloadTask();
						task.SetListener(this);
						task.execute("file", image,
								WordsTool.getDiskDataDir(this), strImagename,
								strImagename);

						TextView tvTitle = (TextView) findViewById(R.id.textTitle);
						tvTitle.setText(m_strNewstitle);
						TextView tvContent = (TextView) findViewById(R.id.textContent);
						tvContent.setText(m_strNewsContent + "\r\n\r\n");

					}
				}
			}

		} catch (JSONException e) {

		}
	}

	/**
	 * The value is a file name relative to the data directory. Decode or view errors are logged,
	 * not thrown, and an empty name does nothing.
	 */
	private void ProcessImagefile(String strValues) {
		try {
			if (strValues.length() > 0) {
				String url = WordsTool.getDiskDataDir(this) + "/" + strValues;
				Bitmap bm = BitmapFactory.decodeFile(url);
				ImageView imgNews = (ImageView) this.findViewById(R.id.imgNews);
				imgNews.setImageBitmap(bm);
			}
		} catch (Exception e) {
			Log.i("ProcessImagefile", strValues);
		}
	}

	//
	// Get JSONObject's String, return "" if not exist
	//
	private String getJSonString(JSONObject jsonObject, String strKey) {
		try {
			if (jsonObject.has(strKey)) {
				return jsonObject.getString(strKey);
			} else {
				return "";
			}
		} catch (JSONException e) {
			return "";
		}
	}

	private String processSearch(String strWord) {
		// First Directly
		String s = strWord.trim();
		m_selWord = s;
		m_curWord = "";
		String strSQL = String.format(
				"select * from [wordslist] where [word] = '%s' COLLATE NOCASE ",
				s.replace("'", "''"));
		String strMeaning = "没有查到词意，请选择“词典”选项查找。";

		WordsTool tool = new WordsTool();
		if (tool.OpenDB(this, dbName, strSQL)) {
			m_curWord = tool.GetField("word");
			String pron = tool.GetField("pron");
			pron = NdkJniUtils.ConvertYinbiao(pron);
			String chinese = tool.GetField("chinese");
			chinese = WordsTool.GetDecodeText(chinese);

			strMeaning = m_curWord + " " + pron + "\n" + chinese;
			tool.CloseDB();
		} else {
			// Only one ending is stripped, in this order: ies/ied to y, ing, est, es/ed, then a
			// final s. For example, "studies" becomes "study", "walking" becomes "walk", "boxes"
			// becomes "box" and "cats" becomes "cat". The prefix search then matches "study...",
			// "walk..." and so on.
			boolean bTrim = false;
			if (s.length() > 3) {
				String strSub = s.substring(s.length() - 3);
				if ((strSub.equals("ies") || strSub.equals("ied"))) {
					s = s.substring(0, s.length() - 3) + "y";
					bTrim = true;
				}
				if (!bTrim && s.substring(s.length() - 3).equals("ing")) {
					s = s.substring(0, s.length() - 3);
					bTrim = true;
				}
				if (!bTrim && s.substring(s.length() - 3).equals("est")) {
					s = s.substring(0, s.length() - 3);
					bTrim = true;
				}
			}
			// The three-letter checks run only on words longer than three characters, and this one
			// only on words longer than two. A word like "is" skips both and reaches the final-s
			// rule, becoming "i".
			if (!bTrim && s.length() > 2) {
				String strSub = s.substring(s.length() - 2);
				if ((strSub.equals("es") || strSub.equals("ed"))) {
					s = s.substring(0, s.length() - 2);
					bTrim = true;
				}
			}
			if (!bTrim) {
				String strSub = s.substring(s.length() - 1);
				if (strSub.equals("s")) {
					s = s.substring(0, s.length() - 1);
				}
			}
			// The %% becomes a literal %, so the query is a LIKE prefix match, and ORDER BY makes
			// the first row the alphabetically smallest match.
			strSQL = String
					.format("select * from [wordslist] where [word] like '%s%%' COLLATE NOCASE order by [word] ",
							s.replace("'", "''"));
			if (tool.OpenDB(this, dbName, strSQL)) {
				m_curWord = tool.GetField("word");
				String pron = tool.GetField("pron");
				pron = NdkJniUtils.ConvertYinbiao(pron);
				String chinese = tool.GetField("chinese");
				chinese = WordsTool.GetDecodeText(chinese);

				strMeaning = m_curWord + " " + pron + "\n" + chinese;
				tool.CloseDB();
			} else {
				tool.CloseDB();
			}

		}
		return strMeaning;
	}

	public static String toURLDecoded(final String strText) {
		// Null or empty input gives "", and a decoding failure also leaves the result as "".
		if (strText == null || strText.equals("")) {
			return "";
		}

		String result = "";
		try {
			result = URLDecoder.decode(
					new String(strText.getBytes(), "UTF-8"), "UTF-8");
		} catch (Exception e) {
		}
		return result;
	}

	private void GetNewsDetail() {
		// The download starts before the dialog is shown; the result is delivered through
		// onTaskCompleted, which dismisses it. strURLBak records which URL this load was for.
		AsyncDownloadTask task = new AsyncDownloadTask();
		task.SetListener(this);
		task.execute("detail", strURL);
		strURLBak = strURL;
		dialog = ProgressDialog.show(this, "", "加载中...", false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Loads reader settings from options.db: the word list for automatic adds, auto-play, the
	 * pronunciation URL, font size and the review prompt. Keys that are missing keep the field
	 * defaults.
	 */
	private void GetOptions() {
		WordsTool tool = new WordsTool();
		String strSQL = String.format("select * from [options] where [keyname]='autouser'");
		if (tool.OpenDB(this, "options.db", strSQL)) {
			// Column 2 of an options row holds the value; the same index is used for every key
			// read here.
			m_strAutoLib = tool.GetField(2);
		}
		tool.CloseDB();
		
		strSQL = String.format("select * from [options] where [keyname]='autovoice'");
		if (tool.OpenDB(this, "options.db", strSQL)) {
			if (tool.GetField(2).equals("1")) {
				m_bAutoVoice = true;
			} else {
				m_bAutoVoice = false;
			}
		}
		tool.CloseDB();

		strSQL = String.format("select * from [options] where [keyname]='server_enttsurl'");
		if (tool.OpenDB(this, "options.db", strSQL)) {
			strENTTSURL = tool.GetField(2);
		}
		tool.CloseDB();
		String strFont = WordsTool.GetFromOptionsDB(this, "NewsFontSize");
		if( strFont.length()>0 ) {
        	// Saved by changeFont as 20, 16 or 14, so ProcessNewsDetail builds the page at the
        	// size last chosen.
        	m_nFontsize = Integer.parseInt(strFont);
		}

        if (WordsTool.GetFromOptionsDB(this, "ReviewInsert").equals("1") ){
            m_bReview = true;
        }else {
            m_bReview = false;
        }
		m_strReviewtitle = "";
		String strReivewtitle = WordsTool.GetFromOptionsDB(this, "ReviewTitle");
		if( strReivewtitle.length()>0 ) {
			m_strReviewtitle = strReivewtitle;
		}

	}
	// Admob
	private void requestNewInterstitial() {
		// The test device id passed here is empty.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("").build();

		mInterstitialAd.loadAd(adRequest);
		Log.d("测试代码", "MainDetailActivity requestNewInterstitial");
	}

	// Admob
	private void InitInterstitialAdmob() {
		String strAd = getString(R.string.interstitial_ad_unit_id);

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(strAd);
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (mInterstitialAd.isLoaded()) {
				}
			}
		});

		WordsTool tool = new WordsTool();
		String admobInterstitial = "";
		String strSQL = String
				.format("select * from [options] where [keyname]='server_admobInterstitial'");
		if (tool.OpenDB(this, "options.db", strSQL)) {
			admobInterstitial = tool.GetField(2);
		}
		String admobInterstitialRandomMax = "";
		strSQL = String
				.format("select * from [options] where [keyname]='server_admobInterstitialRandomMax'");
		if (tool.OpenDB(this, "options.db", strSQL)) {
			admobInterstitialRandomMax = tool.GetField(2);
		}
		tool.CloseDB();

		if (admobInterstitial.equals("1")) {
			int nMax = 1;
			if (admobInterstitialRandomMax.length() > 0) {
				nMax = Integer.parseInt(admobInterstitialRandomMax);
			}
			int nRandom = WordsTool.getRandomInt(nMax);
			
			if (nRandom == 0 ) {
				String strAdType = WordsTool.GetFromOptionsDB(this, "ad_type");
				// only admob is used
				strAdType = "admob";
				if (strAdType.equals("admob")) {
					requestNewInterstitial();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("测试代码", "MainDetailActivity onCreate");
		
    	// A comment_enable value of "0" picks the layout without the comment button; any other
    	// value, including a missing key, keeps comments.
    	String strCommentEnable = WordsTool.GetFromOptionsDB(this, "comment_enable");
    	if ( strCommentEnable.equals("0")) {
    		setContentView(R.layout.activity_main_detail_nocomment);
    	}else {
    		setContentView(R.layout.activity_main_detail);
    	}
		
		
		// 取得ActionBar对象
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// The static status tells other screens that an article view is open; clickBack and
		// onDestroy reset it to "".
		strStatus = "created";

		// Process Database
		WordsTool.ProcessDataBase(this, MainTabsActivity.DATABASE_PATH,
				dbName);
		
		wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
		wxApi.registerApp(APP_ID);

		// Get Options
		GetOptions();

		InitInterstitialAdmob();

		// Get webview from current class
		webview = (CustomActionWebView) findViewById(R.id.webView1);
		WebSettings wSet = webview.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setBlockNetworkImage(false);
		wSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// code add : auto fit the size
		wSet.setLoadWithOverviewMode(true); // 允许webview不以自身大小去寻找内容，二是以屏幕大小来确定渲染的内容

		// code add : auto hide the verticalscrollbar
		webview.setVerticalScrollBarEnabled(false);
		webview.setVerticalScrollbarOverlay(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setHorizontalScrollbarOverlay(false);

		// code add : user capture text, and user search on website
		List<String> list = new ArrayList<String>();
		list.add("复制");
		list.add("词典");
		list.add("加入词库");
		// These titles make up the custom selection menu. The listener below also handles "词意" and
		// "翻译", which come from the WebView itself, not from this list.
		webview.setActionList(list);
		webview.linkJSInterface();
		// set onclick listener
		webview.setActionSelectListener(new ActionSelectListener() {
			@Override
			public void onClick(String title, String txt, int flag) {
				if (title.equals("词意")) {
					// A lookup from this title runs only when flag is not 1. It can add the word
					// to the auto list and speak it, and the previous toast is cancelled so that
					// quick selections don't pile up.
					if (flag != 1) {
						String strMeaning = processSearch(txt);
						if (m_strAutoLib.length() > 0
								&& m_curWord.length() > 0) {
							addToDB(m_strAutoLib);
						}
						if (m_bAutoVoice) {
							playSoundFile("word");
						}
						if (m_toast != null) {
							m_toast.cancel();
						}
						m_toast = Toast.makeText(MainDetailActivity.this, strMeaning,
								Toast.LENGTH_LONG);
						m_toast.show();
					}
				} else if (title.equals("词典")) {
					StartDictActivity(txt);
				} else if (title.equals("复制")) {
					ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(txt);
				} else if (title.equals("翻译")) {
					String strURL = "http://fanyi.baidu.com/#en/zh/" + txt;
					Uri uri = Uri.parse(strURL);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else if (title.equals("加入词库")) {
					PopupMenu("AddMore");
				}
			}
		});


		// The banner loads only when gad_detail is "1"; otherwise the ad view is hidden so it
		// takes no space.
		String strGAd = WordsTool.GetFromOptionsDB(this, "gad_detail");
		String strAdType = WordsTool.GetFromOptionsDB(this, "ad_type");
		// only admob is used
		strAdType = "admob";
		if (strAdType.equals("admob")) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			if (strGAd.equals("1")) {
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdView.loadAd(adRequest);
			} else {
				mAdView.setVisibility(View.GONE);
			}
		} else {
			if (strGAd.equals("1")) {
			}
		}


		GetNewsDetail();
		
       	// Every link navigation is handled here and returns true. The rating link opens the app
       	// market, and any other URL loads in this same WebView.
       	webview.setWebViewClient(new WebViewClient() {
       	      @Override
       	     public boolean shouldOverrideUrlLoading(WebView view, String url) {
       	         Log.e(TAG, "shouldOverrideUrlLoading:" + url);
     	    	String catched = "local://review";
            	if (url.equals(catched)) {
            		gotoAppMarket();
            	}else {
            		view.loadUrl(url);
            	}
       	     return true;
           }
        });       	
   	 
        SildingFinishLayout mSildingFinishLayout = (SildingFinishLayout) findViewById(R.id.sildingFinishLayout);
        mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {

            @Override
            public void onSildingFinish() {
            	m_bSlid = true;
            	clickBack();
            }
        });

        // The swipe-to-close layout watches touches on the WebView, so a horizontal swipe over the
        // article closes the screen through clickBack.
        mSildingFinishLayout.setTouchView(webview);
        
	}

	@Override
	protected void onPause() {
		// When the screen was closed by a swipe, the window transition is turned off because the
		// swipe has already moved the view away.
		if (m_bSlid) {
			overridePendingTransition(0, 0);
		}
		super.onPause();
		Log.d("测试代码", "MainDetailActivity onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is static, so it is released here; otherwise audio could keep playing after
		// the activity is gone.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		strStatus = "";
		Log.d("测试代码", "MainDetailActivity onDestory");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads when another screen has changed the static strURL since the last load, then
		// refreshes the comment count once an article id is known.
		if (!strURLBak.equals(strURL)) {
			GetNewsDetail();
		}
    	if( m_strNewsID.length()>0 ){
    		GetCommentsCount();	
    	}
		Log.d("测试代码", "MainDetailActivity onResume");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Negative ids keep these items apart from layout ids; onOptionsItemSelected maps -1 to
		// share, -2 to translate and -3 to reload.
		menu.add(0, -1, 0, "微信分享");
		menu.add(0, -2, 0, "全文翻译");
		menu.add(0, -3, 0, "刷新页面");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if (id == -1) {
			wechatShare(0);
		}
		if (id == -2) {
			Fanyi();
		}
		if (id == -3) {
			GetNewsDetail();
		}

		// Ids from -100 down choose a word list by its row order in the users table. For id -100,
		// the first row gives i = 1, and -99 - 1 = -100, so the loop stops on the first user. If
		// the id runs past the last row, the last user read is used.
		if (id <= -100) {
			WordsTool tool = new WordsTool();
			String strSQL = String.format("select * from [users]");
			boolean bret = tool.OpenDB(this, "options.db", strSQL);
			int i = 0;
			String strUser = "";
			while (bret) {
				strUser = tool.GetField(1);
				i++;
				if (id == (-99 - i)) { // first user is -100
					break;
				}
				bret = tool.MoveNext();
			}
			tool.CloseDB();
			if (strUser.length() > 0) {
				addToDB(strUser);
			}
			return true;
		}
		if (id == android.R.id.home) {
			clickBack(); // 调用返回结果。
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through clickBack so that the interstitial can show and the dialog and static
		// state are cleaned up.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		clickBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void clickBack() {
    	// The ad is shown only if it finished loading. The open dialog is dismissed before finish
    	// so it does not outlive the activity.
    	if (mInterstitialAd.isLoaded()) {
    		mInterstitialAd.show();
    	}
    	if(dialog!=null){
    		dialog.dismiss();
    	}
    	// Both static fields are shared with other screens and reset here, so the next article
    	// starts with no share image and a cleared status.
    	strImageURL = "";
		strStatus = "";
		finish();
		Log.d("测试代码", "MainDetailActivity clickBack");
	}


	/**
	 * A single click handler serves every toolbar button and dispatches on the view id.
	 */
	public void OnToolbarButton(final View v) {
		if (R.id.button_add == v.getId()) {
			addToDB("");
		}
		if (R.id.button_addmore == v.getId()) {
			PopupMenu("AddMore");
		}
		if (R.id.button_sound == v.getId()) {
			playSoundFile("word");
		}
		if (R.id.button_font == v.getId()) {
			PopupMenu("Font");
		}
		if (R.id.button_bookmark == v.getId()) {
			UpdateBookmark();
		}
		if (R.id.button_search == v.getId()) {
			StartDictActivity(m_selWord);
		}
		if (R.id.button_translate == v.getId()) {
			Fanyi();
		}
		if (R.id.button_comment == v.getId()) {
			Comments();
		}
	}

	private void StartDictActivity(String strWord) {
		// Text with a space goes to the word list screen, and a single word goes to the dictionary
		// screen. Both get their input through static fields set before startActivity.
		String[] wordsArr = strWord.split(" ");
		if (wordsArr.length > 1) {
			// 启动一个Intent帮我们更加方便的跳转。
			Intent i = new Intent(this, MainListActivity.class);
			// 将数据绑定到Intent上。
			MainListActivity.mWords = strWord;
			// 启动Intent跳转。
			startActivity(i);
		} else {
			// 启动一个Intent帮我们更加方便的跳转。
			Intent i = new Intent(this, MainDictActivity.class);
			// 将数据绑定到Intent上。
			MainDictActivity.mWord = strWord;
			MainDictActivity.mType = 1;
			// 启动Intent跳转。
			startActivity(i);
		}
	}

	private void UpdateBookmark(){
    	// Toggles the bookmark: if a row exists it is deleted, otherwise one is inserted with the
    	// encoded title and formatted date. The star icon then shows the new state.
    	WordsTool tool = new WordsTool();
		String strSQL = String.format("select * from [bookmark] where [newsid]='%s'", m_strNewsID.replace("'", "''"));
		if (tool.OpenDB(this, "options.db", strSQL))
		{
			m_bBookmark = false;
			strSQL = String.format("Delete from [bookmark] where [newsid]='%s'", m_strNewsID.replace("'", "''"));
		}
		else
		{
			m_bBookmark = true;
			String strTitle = WordsTool.GetEncodeText(m_strNewstitle);
			strSQL = String.format("INSERT INTO [bookmark] ([newsid], [newstitle], [newsdate], [others]) VALUES ('%s','%s','%s','')", m_strNewsID.replace("'", "''"), strTitle.replace("'", "''"), m_strNewsdate.replace("'", "''"));
		}
		tool.Exec(strSQL);
		tool.CloseDB();
		
		ImageView imgBookmark = (ImageView) findViewById(R.id.button_bookmark);
		if (m_bBookmark )
		{
			imgBookmark.setImageResource(R.drawable.ic_action_star_10);
		}
		else
		{
			imgBookmark.setImageResource(R.drawable.ic_action_star_0);
		}

        Log.d("测试代码", "bookmark: "+strSQL);

    }
    
	/**
	 * Used when the local lookup failed but the selection equals the word last shown by the
	 * dictionary screen. That word and its meaning are saved to the given list, or to the current
	 * user's list when strUser is empty. Return code 1 means the word was removed, 2 added and 3
	 * already present, as the toasts show.
	 */
	private void AddToDBWithDictWord(String strUser) {
		if (MainDictActivity.mWord.length() == 0) {

		} else {
			if (strUser.length() == 0) {
				String strSQL = String
						.format("select * from [options] where [keyname]='curuser'");
				WordsTool tool = new WordsTool();
				if (tool.OpenDB(this, "options.db", strSQL)) {
					m_strCuruser = tool.GetField(2);
				}
				tool.CloseDB();
				strUser = m_strCuruser;
			}
			int nRet = WordsTool.UpdateUserwordsDB(this, MainDictActivity.mWord,
					MainDictActivity.mChinese, strUser);
			if( nRet == 1 ) {
				Toast toast = Toast.makeText(getApplicationContext(),
						String.format("已从[%s]中删除", strUser), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
        	}
        	else if( nRet == 2) {
				Toast toast = Toast.makeText(getApplicationContext(),
						String.format("单词已加入[%s]", strUser), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

        	}else if( nRet == 3) {
				Toast toast = Toast.makeText(getApplicationContext(),
						String.format("单词已存在[%s]", strUser), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
        	}
		}
	}

	private void addToDB(String strUser) {
		// With no local match, the word can still be saved if the dictionary screen shows the same
		// word. Otherwise a hint is shown: select a word first, or open the dictionary when the
		// selection had no match.
		if (m_curWord.length() == 0) {
			if( m_selWord.length()>0 && m_selWord.equals(MainDictActivity.mWord) ) {
				AddToDBWithDictWord(strUser);
				
			}else {
				String str = "请长按需要查询的单词，然后点此按钮加入生词库！";

				if( m_selWord.length()>0 ){
					str = "没有查到词义，请点击词典按钮后加入！";
				}
			if (m_toast != null) {
				m_toast.cancel();
			}
			m_toast = Toast.makeText(MainDetailActivity.this, str,
					Toast.LENGTH_SHORT);
			m_toast.show();

			}

		} else {
			
			boolean bDefaultUser = false;
			// An empty list name means the current default list, read from the curuser option. The
			// flag chooses between the default-list and named-list messages.
			if (strUser.length() == 0) {
				String strSQL = String
						.format("select * from [options] where [keyname]='curuser'");
				WordsTool tool = new WordsTool();
				if (tool.OpenDB(this, "options.db", strSQL)) {
					m_strCuruser = tool.GetField(2);
				}
				tool.CloseDB();
				strUser = m_strCuruser;
				bDefaultUser = true;
			}
			if (canAddtoDB(strUser)) {
				//add to database
				int nRet = WordsTool.AddToUserwordsDB(this, dbName, m_curWord,
						strUser);

				String str = "";
				if (bDefaultUser) {
					// Only code 2 counts as added; any other result is reported as already in the
					// list.
					if (nRet == 2) {
						str = "单词加入默认生词库成功！";
					} else {
						str = "单词已经在默认生词库中！";
					}
				} else {
					if (nRet == 2) {
						str = "单词加入 [" + strUser + "] 成功！";
					} else {
						str = "单词已经在 [" + strUser + "] 中！";
					}
				}

				if (m_toast != null) {
					m_toast.cancel();
				}
				m_toast = Toast.makeText(MainDetailActivity.this, str,
						Toast.LENGTH_SHORT);
				m_toast.show();
			}

		}
	}

	private void playSoundFile(String strType) {
		// Does nothing until a lookup has found a word. A cached mp3 plays at once; otherwise it
		// is downloaded under the same name, and the "file" result starts playback.
		if (m_curWord.length() == 0) {
			
		} else {
			// The encoded word gives the file name, so the same word maps to the same cache file
			// on every call.
			String strFilename = WordsTool.GetEncodeText(m_curWord) + ".mp3";
			if (strType.equals("chinese")) {
				strFilename = WordsTool.GetEncodeText(m_curWord) + "_cn.mp3";
			}
			String url = WordsTool.getDiskDataDir(this) + "/" + strFilename; // 存放路径
			File f = new File(url);
			if (!f.exists()) {
				String strURL = "";
				try {
					if (strType.equals("word")) {
						strURL = String.format(strENTTSURL,
								URLEncoder.encode(m_curWord, "UTF-8"));
					}
					AsyncDownloadTask task = new AsyncDownloadTask();
					task.SetListener(this);
					task.execute("file", strURL,
							WordsTool.getDiskDataDir(this), strFilename,
							strType);
				} catch (UnsupportedEncodingException e) {
				}
			} else {
				playDownloadedMp3(strType);
			}
		}
	}

	/**
	 * The file name is built the same way as in playSoundFile, so a download saved there is found
	 * here.
	 */
	private void playDownloadedMp3(String strType) {
		String strFilename = WordsTool.GetEncodeText(m_curWord) + ".mp3";
		if (strType.equals("chinese")) {
			strFilename = WordsTool.GetEncodeText(m_curWord) + "_cn.mp3";
		}

		boolean bPlayed = true;
		String strPath = WordsTool.getDiskDataDir(this);
		String url = strPath + "/" + strFilename;
		MediaPlayer mp = new MediaPlayer();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = mp;
		try {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});
			// When the data directory is the app's private files path, the file is opened with
			// openFileInput and played through its descriptor. Otherwise the player gets the full
			// path.
			if (strPath.equals(MainTabsActivity.FILE_PATH)) {
				FileInputStream inStream = openFileInput(strFilename);
				mp.setDataSource(inStream.getFD());
				inStream.close();
			} else {
				mp.setDataSource(url);
			}
			mp.prepare();
			mp.start();
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			bPlayed = false;
		}
		// Any failure to play deletes the file, so a broken or partial download is fetched again
		// on the next request instead of failing each time.
		if (bPlayed == false) {
			File file = new File(url);
			file.delete();
		}
	}

	// change font size
	private void changeFont(int nIndex) {
		int nFontsize = 16; // medium
		if (nIndex == 0) {
			nFontsize = 20;
		}
		if (nIndex == 1) {
			nFontsize = 16;
		}
		if (nIndex == 2) {
			nFontsize = 14;
		}
		if (nFontsize != m_nFontsize) {
			String strFont = String.format("body{font-size:%dpx;}",
					m_nFontsize);
			String strNewFont = String.format("body{font-size:%dpx;}",
					nFontsize);
			m_nFontsize = nFontsize;
			strHTML = strHTML.replace(strFont, strNewFont);

			webview.loadDataWithBaseURL(null, strHTML, "text/html", "utf-8",
					null);
    		WordsTool.SaveToOptionsDB(this, "NewsFontSize", Integer.toString(nFontsize));

		}
	}

	private void PopupMenu(String strMenu) {
		// Lists every word list from the users table, in row order. Each item maps back to its
		// name by index. With no lists, no dialog is shown.
		if (strMenu.equals("AddMore")) {
			final List<String> list = new ArrayList<String>();
			WordsTool tool = new WordsTool();
			String strSQL = String.format("select * from [users]");
			boolean bret = tool.OpenDB(this, "options.db", strSQL);
			while (bret) {
				String str = tool.GetField(1);
				list.add(str);
				bret = tool.MoveNext();
			}
			tool.CloseDB();

			if( list.size()==0 )
				return;
			String[] areas = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				areas[i] = "加入 [" + list.get(i) + "]";
			}
			new AlertDialog.Builder(this).setTitle("选择项")
					.setItems(areas, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							addToDB(list.get(which));
							dialog.dismiss();
						}
					}).show();
		}

		if (strMenu.equals("Font")) {
			final List<String> list = new ArrayList<String>();
			list.add("大字体");
			list.add("中字体");
			list.add("小字体");

			String[] areas = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				areas[i] = list.get(i);
			}
			new AlertDialog.Builder(this).setTitle("选择项")
					.setItems(areas, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							changeFont(which);
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Shares a link to the article through the WeChat SDK. The description is the first 100
	 * characters of the content, or of the caption when there is no content. Nothing is sent while
	 * the title is still empty.
	 */
	private void wechatShare(int flag) {
		
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = String.format("http://www.news-site.example/ennews_get.php?news_id=%s", m_strNewsID);
		WXMediaMessage msg = new WXMediaMessage(webpage);
		if (m_strNewstitle.length() == 0) {
			
		} else {
			msg.title = m_strNewstitle;
			if( m_strNewsContent.length()==0 ) {
				if( m_strNewsCaption.length()>100 ){
					msg.description = m_strNewsCaption.substring(0,100);
				}else{
					msg.description = m_strNewsCaption;
				}
			}
			else if( m_strNewsContent.length()>100 ) {
				msg.description = m_strNewsContent.substring(0,100);
			}else{
				msg.description = m_strNewsContent;
			}

			Bitmap thumb = null;
			// strImageURL is a local file path. Images whose name contains "_detail" are scaled to
			// 100 by 100. If there is no path or decoding fails, the app icon is used.
			if ( strImageURL.length()>0 ) {
				thumb = BitmapFactory.decodeFile(strImageURL);
				if (strImageURL.indexOf("_detail")>0) {
					thumb = MyAdapter.zoomBitmap(thumb, 100, 100);
				}
			}
			if (thumb==null) {
				thumb = BitmapFactory.decodeResource(getResources(),
						R.drawable.app);
			}
			msg.setThumbImage(thumb);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as a per-request transaction id. A flag of 0
			// sends to a chat, and any other value posts to the timeline.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = (flag != 0) ? SendMessageToWX.Req.WXSceneTimeline
					: SendMessageToWX.Req.WXSceneSession;
			wxApi.sendReq(req);

		}

	}

	private boolean canAddtoDB(String strUser) {
		return WordsTool.canAddtoDB(this, strUser);
		
	}
	
	//
	// For Comments
	//
	private void Comments() {
		WordsTool tool = new WordsTool();
		String userid = "";
		String strSQL = String
				.format("select * from [options] where [keyname]='bbs_userid'");
		if (tool.OpenDB(this, "options.db", strSQL)) {
			userid = tool.GetField(2);
		}

		String sessionid = "";
		strSQL = String
				.format("select * from [options] where [keyname]='bbs_sessionid'");
		if (tool.OpenDB(this, "options.db", strSQL)) {
			sessionid = tool.GetField(2);
		}
		tool.CloseDB();

		String strURL = String.format(
				"http://bbs.news-site.example:8088/bbs?newsid=%s&userid=%s&sessionid=%s",
				Uri.encode(m_strNewsID), Uri.encode(userid), Uri.encode(sessionid));

		if( userid.length()==0 ) {

		}else if( sessionid.length()==0 ){
		}

		// 启动一个Intent帮我们更加方便的跳转。
		Intent i = new Intent(this, MainWebviewActivity.class);
		// 将数据绑定到Intent上。
		i.putExtra("Key_Type","Comments");
		i.putExtra("Key_Title", m_strNewstitle);
		i.putExtra("Key_URL", strURL);
		i.putExtra("Key_NewsID", m_strNewsID);

		// 启动Intent跳转。
		startActivity(i);
	}

	//
	// For Fanyi
	//
	private void Fanyi() {
        // The fanyi_url option can replace the default endpoint. The two literals below are passed
        // through NdkJniUtils.Decode before use.
        String TRANS_API_HOST = "http://www.news-site.example/fanyi.php";
		String APP_ID = "MPP7PPMPQPQPoOmOn";
		String SECURITY_KEY = "crV0K3P17VYRcXfgkSvu";
		APP_ID = NdkJniUtils.Decode(APP_ID);
		SECURITY_KEY = NdkJniUtils.Decode(SECURITY_KEY);
		String strFanyiUrl = WordsTool.GetFromOptionsDB(this, "fanyi_url");
		if( strFanyiUrl.length()>0 ) {
			TRANS_API_HOST = strFanyiUrl;
		}

		// The title goes first and the body (or caption) second, separated by a line break.
		// ProcessFanyi relies on this order when it renders the first result as a heading.
		String query = m_strNewstitle; // news title
        if( m_strNewsContent.length() > 0 ) {
			query += ("\r\n"+ m_strNewsContent);
		}else{
			query += ("\r\n"+ m_strNewsCaption);
		}
        // The id plus date serves as both the request salt and the cache file name. An earlier
        // translation of the same article is shown from disk without a new request.
        String salt = m_strNewsID + m_strNewsdate;

        String src = APP_ID + query + salt + SECURITY_KEY; // 加密前的原文
        // The sign is the MD5 of app id, query, salt and key concatenated in that order, and it is
        // sent with the salt in the query string.
        String sign = MD5.md5(src);

		String strContent = readFile(WordsTool.getDiskDataDir(this), salt);
		if( strContent.length()>0 ){
			Intent i = new Intent(this, MainWebviewActivity.class);
			i.putExtra("Key_Type", "");
			i.putExtra("Key_Title", "全文翻译(仅供参考)");
			i.putExtra("Key_HTML", strContent);
			startActivity(i);
		}else {
			String strFanyiURL = String.format("%s?appid=%s&q=%s&from=en&to=zh&sign=%s&salt=%s",
					TRANS_API_HOST, APP_ID, WordsTool.GetEncodeText(query), sign, salt);

			AsyncDownloadTask task = new AsyncDownloadTask();
			task.SetListener(this);
			task.execute("fanyi:" + salt, strFanyiURL);
			dialog = ProgressDialog.show(this, "", "正在翻译，请稍等...", false);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
		}
	}

	private void ProcessFanyi(String values, String type) {
		dialog.dismiss();
		try {
			String strSrcs = "";
			String strDsts = "";
			JSONObject jsonObject = new JSONObject(values);
			JSONArray jsonArr = jsonObject.getJSONArray("trans_result");
			// The first translated segment is the title and is wrapped in h3; each later segment
			// is followed by two line breaks.
			for (int i = 0; i < jsonArr.length(); i++) {
				String src = getJSonString(jsonArr.getJSONObject(i), "src");
				String dst = getJSonString(jsonArr.getJSONObject(i), "dst");
				if (i == 0) {
					strSrcs = "<h3>" + src + "</h3><br/>";
					strDsts = "<h3>" + dst + "</h3><br/>";
				} else {
					strSrcs += (src + "<br/><br/>");
					strDsts += (dst + "<br/><br/>");
				}
			}
			// The translation is cached and shown only when at least one segment came back. A
			// reply without trans_result throws JSONException and shows the failure toast.
			if (strDsts.length() > 0) {
				int nPos = type.indexOf("fanyi:");
				if( nPos>=0 ) {
					String strFile = type.substring(nPos + "fanyi:".length());
					writeFile(WordsTool.getDiskDataDir(this), strFile, strDsts);
				}
				Intent i = new Intent(this, MainWebviewActivity.class);
				i.putExtra("Key_Type", "");
				i.putExtra("Key_Title", "全文翻译(仅供参考)");
				i.putExtra("Key_HTML", strDsts);
				startActivity(i);
			}
		} catch (JSONException e) {
			Toast.makeText(this, "翻译失败，请稍后再试！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Writes the text to strPath/strFilename in the platform's default charset. A name that would
	 * resolve outside strPath is refused, and I/O errors are only printed.
	 */
	private void writeFile(String strPath, String strFilename, String strContent)
	{
		OutputStream output = null;
		try {
			File file = new File(strPath, strFilename);
			if (!isInsideDir(strPath, file)) {
				return;
			}
			output = new FileOutputStream(file);

			output.write(strContent.getBytes());
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the whole file into a String through a 1 KB buffer. It returns "" when the file is
	 * missing, unreadable or outside strPath, and Fanyi treats "" as a cache miss.
	 */
	private String readFile(String strPath, String strFilename){
		try {
			File file = new File(strPath, strFilename);
			if (!isInsideDir(strPath, file)) {
				return "";
			}
			FileInputStream inputStream = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			int nRead;
			while((nRead = inputStream.read(bytes)) != -1){
				arrayOutputStream.write(bytes, 0, nRead);
			}
			inputStream.close();
			arrayOutputStream.close();
			return new String(arrayOutputStream.toByteArray());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved before the check. A
	 * separator is added to the base so that a sibling such as "/data/abcd" does not pass as
	 * inside "/data/abc".
	 */
	private static boolean isInsideDir(String strPath, File file) throws IOException {
		String basePath = new File(strPath, ".").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void gotoAppMarket(){
		String strMarketURL = "http://app.mi.com/details?id=com.norririo.efs.ennews4android";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The market: scheme is tried first. The web page is used only if no app handles that, and
		// if neither resolves, nothing happens.
		intent.setData(Uri.parse("market://details?id=" + getPackageName()));
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			intent.setData(Uri.parse(strMarketURL));
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
		}
	}
}
