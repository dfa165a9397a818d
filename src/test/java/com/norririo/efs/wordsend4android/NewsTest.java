/*
 * Drives the news screens under Robolectric against the local news server that TestSupport starts
 * and points the options at. It covers the tab screen's list with its banner, ad and thumbnail
 * rows and pull-to-refresh, and the channel picker feeding the tab strip. It also covers the
 * detail page with bookmark, font size, translation and word sound, the online dictionary, and the
 * forum web page. Most tests build an activity, then let waitFor pump the main looper until
 * background downloads have posted their results. They check views, toasts, started intents, or
 * rows read back from options.db and userwords.db. closedPort yields a port with nothing
 * listening, so requests to it fail.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Against the news stand-in: news list, channels, detail, dictionary, web page. */
public class NewsTest extends TestSupport {
  /**
   * Binding port 0 lets the system pick a free port, and the socket is closed on return. The
   * number handed back then has no listener, and connecting to it is refused as long as nothing
   * else takes the port meanwhile.
   */
  static int closedPort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /**
   * Reads the news list's backing rows straight from its MyAdapter. Each row is a map with keys
   * such as newsid, title, imagefile, image and imagedownload. The cast throws if the list holds
   * any other adapter.
   */
  private static List<Map<String, Object>> rows(ListView list) {
    return ((MyAdapter) list.getAdapter()).GetData();
  }

  /**
   * Returns the list only once a download has filled its adapter with at least one row. Otherwise
   * waitFor fails the test after its 500 tries of about 20 ms each.
   */
  private static ListView loadedNewsList(MainTabsActivity a) {
    ListView list = a.findViewById(R.id.listView);
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    return list;
  }

  @Test
  public void newsListShowsABannerAndThumbnailsAndRefreshes() {
    // Saved before the activity is built, so the option is already in options.db when the screen
    // starts and loads its list.
    WordsTool.SaveToOptionsDB(ctx(), "gad", "1");
    MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
    ListView list = loadedNewsList(a);
    List<Map<String, Object>> rows = rows(list);
    // The first row must be the banner, and its title may be either of two articles, so the test
    // does not fix which one leads.
    assertEquals("banner", rows.get(0).get("newsid"));
    assertTrue(Arrays.asList("Fast new trains for the city", "Music in the park this summer").contains(rows.get(0).get("title")));
    List<Object> titles = new ArrayList<>();
    for (Map<String, Object> row : rows) {
      titles.add(row.get("title"));
    }
    assertTrue(!titles.contains("A letter to our readers"));
    // An admob row may be present, but there is never more than one.
    assertTrue(rows.stream().filter(r -> r.get("newsid").equals("admob")).count() <= 1);

    // each thumbnail lands on its own row, whatever rows the banner and the ad added
    waitFor(() -> rows(list).stream().allMatch(r -> r.get("imagefile").equals("") || !r.get("imagedownload").equals("")));
    int thumbs = 0;
    // Each row is fetched through rows(list) again because the adapter's data can change while
    // images arrive.
    for (int i = 0; i < rows(list).size(); i++) {
      Map<String, Object> row = rows(list).get(i);
      String file = (String) row.get("imagedownload");
      // An empty imagedownload requires an empty image as well. Otherwise it must name a non-empty
      // file whose name ends with the row's imagefile: for example, imagefile n101.png needs a
      // path ending in /n101.png.
      assertTrue(file.equals("") ? row.get("image").equals("") : file.endsWith("/" + row.get("imagefile")) && new File(file).length() > 0);
      // Banner rows are skipped. Every other row with a download must render its ItemImage as a
      // BitmapDrawable in a fresh view built for position i, and thumbs > 0 proves at least one
      // real thumbnail.
      if (!file.equals("") && !row.get("newsid").equals("banner")) {
        ImageView thumb = list.getAdapter().getView(i, null, list).findViewById(R.id.ItemImage);
        assertTrue(thumb.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        thumbs++;
      }
    }
    assertTrue(thumbs > 0);

    // The refresh listener is taken from SwipeRefreshLayout's private mListener field by
    // reflection and called directly, in place of a swipe gesture. The test then waits for the
    // toast shown when refreshing ends.
    SwipeRefreshLayout swipe = a.findViewById(R.id.refreshLayout);
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    waitFor(() -> "刷新完毕".equals(toast()));
  }

  @Test
  public void unreachableNewsServerShowsTheErrorToast() throws Exception {
    // Pointing newslist_url at a closed local port before start-up makes the first list download
    // fail. The expected error toast text ends with a trailing space.
    WordsTool.SaveToOptionsDB(ctx(), "newslist_url", "http://127.0.0.1:" + closedPort() + "/?newslist=");
    Robolectric.buildActivity(MainTabsActivity.class).setup();
    waitFor(() -> "刷新失败，请检查网络！ ".equals(toast()));
  }

  @Test
  public void channelsChosenBecomeTheTabs() {
    MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
    loadedNewsList(a);
    // The more-columns button starts ChannelActivity for a result. Its request intent is reused
    // below, both to build that activity and to hand the result back.
    a.findViewById(R.id.button_more_columns).performClick();
    Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(ChannelActivity.class.getName(), request.getComponent().getClassName());

    ChannelActivity c = Robolectric.buildActivity(ChannelActivity.class, request).setup().get();
    ListView list = c.findViewById(R.id.listView);
    // Clicking positions 0 and 2 toggles Favorite and Shanghai. After the back key,
    // server_UserChannel holds the other four as path,title pairs joined by |, so those two end up
    // out of the selection.
    assertEquals(Arrays.asList("Favorite", "Business", "Shanghai", "China", "World", "Sport"), titles(list));
    list.performItemClick(null, 0, 0);
    list.performItemClick(null, 2, 2);
    // The back key sent through onKeyDown is what makes the activity set RESULT_OK and store the
    // channels, as the next two checks show.
    c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
    assertEquals("/biz,Business|/news/nation,China|/news/world,World|/sport,Sport",
        WordsTool.GetFromOptionsDB(c, "server_UserChannel"));

    // Handing RESULT_OK back makes the tab screen rebuild its strip, with one TextView per saved
    // channel in saved order, and reload the list until an article from those channels appears.
    shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
    LinearLayout strip = a.findViewById(R.id.mRadioGroup_content);
    List<String> tabs = new ArrayList<>();
    for (int i = 0; i < strip.getChildCount(); i++) {
      tabs.add(((TextView) strip.getChildAt(i)).getText().toString());
    }
    assertEquals(Arrays.asList("Business", "China", "World", "Sport"), tabs);
    ListView news = a.findViewById(R.id.listView);
    waitFor(() -> news.getAdapter() != null && rows(news).stream().anyMatch(r -> r.get("title").equals("Food prices rise at the market")));
  }

  /**
   * The HTML most recently passed to loadDataWithBaseURL on webView1, which is how the detail page
   * renders its article.
   */
  private static String html(Activity a) {
    return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
  }

  /**
   * The resource id the bookmark button's current drawable was created from; it tells the filled
   * star from the empty one.
   */
  private static int star(Activity a) {
    return shadowOf(((ImageView) a.findViewById(R.id.button_bookmark)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void detailShowsTheNewsBookmarksResizesAndTranslates() throws Exception {
    // Article n101's page must carry its title as an h3, its updated time, an image under the
    // server's /images path, body lines ending in <br/>, and a 16px font size.
    MainDetailActivity a = detail("n101");
    assertTrue(html(a).contains("<h3>Fast new trains for the city</h3>"));
    assertTrue(html(a).contains("Updated: 2024-05-20 09:30"));
    assertTrue(html(a).contains("<img src=\"" + server() + "/images/n101.png\""));
    assertTrue(html(a).contains("They are the fastest trains in the country.<br/>"));
    assertTrue(html(a).contains("body{font-size:16px;}"));

    // Bookmarking toggles. The first click adds one [bookmark] row and shows ic_action_star_10;
    // the second removes it and shows ic_action_star_0.
    a.findViewById(R.id.button_bookmark).performClick();
    assertEquals(Arrays.asList("n101"), query("options.db", "select [newsid] from [bookmark]"));
    assertEquals(R.drawable.ic_action_star_10, star(a));
    a.findViewById(R.id.button_bookmark).performClick();
    assertEquals(0, query("options.db", "select [newsid] from [bookmark]").size());
    assertEquals(R.drawable.ic_action_star_0, star(a));

    // Item 0 of the font dialog selects 20px. The page is rendered again with it, and NewsFontSize
    // keeps 20.
    a.findViewById(R.id.button_font).performClick();
    shadowOf(dialog()).clickOnItem(0);
    assertTrue(html(a).contains("body{font-size:20px;}"));
    assertEquals("20", WordsTool.GetFromOptionsDB(a, "NewsFontSize"));

    // Translation runs as a background download, so the test waits for the started activity and
    // reads the translated HTML from its Key_HTML extra. The title gets a fixed prefix.
    a.findViewById(R.id.button_translate).performClick();
    waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    Intent shown = shadowOf(a).getNextStartedActivity();
    String translated = shown.getStringExtra("Key_HTML");
    assertTrue(translated.startsWith("<h3>（未翻译）Fast new trains for the city</h3>"));
    // The cache file is named by the news id followed by its updated time string, inside the app's
    // disk data dir.
    assertTrue(new File(WordsTool.getDiskDataDir(a), "n1012024-05-20 09:30").exists());

    // the second time the translation comes from its cache file, with the server gone
    WordsTool.SaveToOptionsDB(ctx(), "fanyi_url", "http://127.0.0.1:" + closedPort() + "/fanyi");
    // The check follows the click with no wait, so the result must come from the cache file
    // without a download and must equal the first translation.
    a.findViewById(R.id.button_translate).performClick();
    assertEquals(translated, shadowOf(a).getNextStartedActivity().getStringExtra("Key_HTML"));
  }

  @Test
  public void refreshAfterAWordWasPronouncedStillShowsTheNews() {
    MainDetailActivity a = detail("n103");
    // strURL is a static field shared by the detail screen. Keeping it here lets the test prove
    // the word's sound download leaves it unchanged.
    String url = MainDetailActivity.strURL;
    CustomActionWebView web = a.findViewById(R.id.webView1);
    ((CustomActionWebView.ActionSelectInterface) shadowOf(web).getJavascriptInterface("JSInterface")).callback("music", "词意");
    // The JS callback's work is posted to the main looper, so the looper is drained before the
    // sound button is pressed.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    a.findViewById(R.id.button_sound).performClick();
    // the word's sound comes from server_enttsurl (the stand-in) and goes to the player
    waitFor(() -> played.stream().anyMatch(s -> s.endsWith("/music.mp3")));
    // The saved music.mp3 must be as long as the server's source file, so the whole body was
    // written.
    assertEquals(new File("stubs/news/data/tts.mp3").length(), new File(WordsTool.getDiskDataDir(a), "music.mp3").length());
    assertEquals(url, MainDetailActivity.strURL);

    ShadowWebView.LoadDataWithBaseURL before = shadowOf(web).getLastLoadDataWithBaseURL();
    // Menu item -3 reloads the page. The loaded-data object is compared by reference to detect a
    // new loadDataWithBaseURL call, which must still show this article.
    a.onOptionsItemSelected(new RoboMenuItem(-3));
    waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != before);
    assertTrue(html(a).contains("<h3>Music in the park this summer</h3>"));
  }

  @Test
  public void onlineDictionaryTakesWordAndMeaningFromThePageAndAddsThemToABook() {
    // mWord and mType are static fields set before the activity starts. With type 1 the activity
    // loads the online dictionary page for the word.
    MainDictActivity.mWord = "economy";
    MainDictActivity.mType = 1;
    MainDictActivity a = Robolectric.buildActivity(MainDictActivity.class).setup().get();
    WebView web = a.findViewById(R.id.webView);
    assertEquals("http://cn.bing.com/dict/search?q=economy", shadowOf(web).getLastLoadedUrl());
    ((MainDictActivity.InJavaScriptLocalObj) shadowOf(web).getJavascriptInterface("local_obj")).showSource(
        "<head></head><body><h1><strong>economies</strong></h1><li><span class=\"pos\">n.</span>"
            + "<span class=\"def b_regtxt\"><span>经济；节约</span></span></li></body>");
    // showSource hands over the page's HTML. The word comes from the h1 strong text, so economies
    // replaces economy; the meaning comes from the def span.
    assertEquals("economies", MainDictActivity.mWord);
    assertEquals("经济；节约", MainDictActivity.mChinese);

    // Menu item -100 adds the current word to the current book, Mike. A second add shows a
    // different toast and still leaves a single row.
    a.onOptionsItemSelected(new RoboMenuItem(-100));
    assertEquals("单词已加入[Mike]", toast());
    a.onOptionsItemSelected(new RoboMenuItem(-100));
    assertEquals("单词已存在[Mike]", toast());
    assertEquals(Arrays.asList("economies"), query("userwords.db", "select [word] from [wordslist] where [user]='Mike'"));

    // a new word's page without a meaning does not keep the last word's meaning
    MainDictActivity.mWord = "xyzzy";
    // Built again, with a page that has no def span. The stored Chinese must be empty even though
    // mChinese is static and held the previous meaning.
    a = Robolectric.buildActivity(MainDictActivity.class).setup().get();
    ((MainDictActivity.InJavaScriptLocalObj) shadowOf((WebView) a.findViewById(R.id.webView)).getJavascriptInterface("local_obj"))
        .showSource("<head></head><body><h1><strong>xyzzy</strong></h1></body>");
    a.onOptionsItemSelected(new RoboMenuItem(-100));
    assertEquals(Arrays.asList(""), query("userwords.db", "select [chinese] from [wordslist] where [word]='xyzzy'"));
  }

  @Test
  public void webPageStoresTheForumLoginAndClearsItOnLogout() {
    // Opened as a Comments page with an explicit forum URL, which must be loaded exactly as given.
    Intent i = new Intent(ctx(), MainWebviewActivity.class).putExtra("Key_Type", "Comments").putExtra("Key_Title", "News")
        .putExtra("Key_NewsID", "n1").putExtra("Key_URL", "http://bbs.news-site.example:8088/bbs?newsid=n1&comments");
    MainWebviewActivity a = Robolectric.buildActivity(MainWebviewActivity.class, i).setup().get();
    WebView web = a.findViewById(R.id.webView1);
    assertEquals("http://bbs.news-site.example:8088/bbs?newsid=n1&comments", shadowOf(web).getLastLoadedUrl());
    // HTMLOUT is the bridge that receives the page's HTML. The marker text plus the userid,
    // username and sessionid inputs make the activity store all three in options.db.
    MainWebviewActivity.getHtmlListener page = (MainWebviewActivity.getHtmlListener) shadowOf(web).getJavascriptInterface("HTMLOUT");
    page.getHtml("<html><body>登录成功<input name=\"userid\" value=\"42\"><input name=\"username\" value=\"lily\">"
        + "<input name=\"sessionid\" value=\"s+9/=\"></body></html>");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("42", WordsTool.GetFromOptionsDB(a, "bbs_userid"));
    assertEquals("lily", WordsTool.GetFromOptionsDB(a, "bbs_username"));
    assertEquals("s+9/=", WordsTool.GetFromOptionsDB(a, "bbs_sessionid"));
    // It then loads its forum address with the login in the query and the session id URL-encoded:
    // s+9/= becomes s%2B9%2F%3D. The host differs from the URL the page was opened with.
    assertEquals("http://forum.example:8088/bbs?newsid=n1&userid=42&sessionid=s%2B9%2F%3D", shadowOf(web).getLastLoadedUrl());

    // a link followed to an outside page that says 登录成功 leaves the stored login alone
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/");
    page.getHtml("<html><body>登录成功</body></html>");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("42", WordsTool.GetFromOptionsDB(a, "bbs_userid"));

    // Back on a forum address, the logout marker page clears the stored user id and name.
    web.loadUrl("http://forum.example:8088/bbs?logout");
    page.getHtml("<html><body>退出成功</body></html>");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("", WordsTool.GetFromOptionsDB(a, "bbs_userid"));
    assertEquals("", WordsTool.GetFromOptionsDB(a, "bbs_username"));
  }
}
