package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import newsstub.NewsStub;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Shared set-up for the app's tests: the news stand-in, the options pointing at it, small waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
  private static NewsStub stub;

  /** The stand-in's address, "http://127.0.0.1:PORT"; it is started once for the whole run. */
  static synchronized String server() {
    if (stub == null) {
      stub = NewsStub.start(0);
    }
    return "http://127.0.0.1:" + stub.port();
  }

  /** Writes the options that point the app at the stand-in, as the start command does. */
  static void pointOptionsAt(String base) {
    Context ctx = ctx();
    WordsTool.SaveToOptionsDB(ctx, "newslist_url", base + "/?newslist=");
    WordsTool.SaveToOptionsDB(ctx, "newsdetail_url", base + "/?newsdetail=");
    WordsTool.SaveToOptionsDB(ctx, "fanyi_url", base + "/fanyi");
    WordsTool.SaveToOptionsDB(ctx, "server_enttsurl", base + "/tts?lan=en&text=%s");
    WordsTool.SaveToOptionsDB(ctx, "server_dyncnttsurl", base + "/tts?lan=zh&text=%s&tok=none&vol=9");
    WordsTool.SaveToOptionsDB(ctx, "server_baidutokenurl", base + "/token");
  }

  /** What the media player was given to play, in order (the player itself is Robolectric's). */
  static final List<String> played = new ArrayList<>();

  @Before
  public void resetStatics() {
    MainTabsActivity.DATABASE_PATH = null;
    MainTabsActivity.FILE_PATH = null;
    pointOptionsAt(server());
    played.clear();
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played.add(ReflectionHelpers.getField(source, "dataSource"));
      return new ShadowMediaPlayer.MediaInfo(200, 0);
    });
  }

  /** Opens a news article of the stand-in and waits until the page shows it. */
  static MainDetailActivity detail(String newsId) {
    MainDetailActivity.strURL = server() + "/?newsdetail=" + newsId;
    MainDetailActivity a = Robolectric.buildActivity(MainDetailActivity.class).setup().get();
    waitFor(() -> shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL() != null);
    return a;
  }

  static Context ctx() {
    return RuntimeEnvironment.getApplication();
  }

  /** Runs the main looper until cond holds (background downloads post their results there). */
  static void waitFor(BooleanSupplier cond) {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (cond.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    fail("condition not reached");
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /**
   * Lets the downloads that a test started end inside it: AsyncTask runs them one after another, so
   * a task queued now runs once they are done. A late one would otherwise play into the next test
   * through the shared player.
   */
  @After
  public void waitForDownloads() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    assertTrue("downloads still running", done.await(60, TimeUnit.SECONDS));
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Presses a button of the latest dialog (its click arrives through the main looper). */
  static void press(int which) {
    dialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String dialogMessage() {
    return shadowOf(dialog()).getMessage().toString();
  }

  /** A context-menu item as a long press on row position of a list gives it. */
  static MenuItem contextItem(int itemId, int position) {
    ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
    return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
        (p, m, args) -> m.getName().equals("getItemId") ? (Object) itemId
            : m.getName().equals("getMenuInfo") ? info : null);
  }

  /** Adds a book (a row of options.db [users]). */
  static void addBook(String name) {
    WordsTool tool = new WordsTool();
    tool.OpenDB(ctx(), "options.db");
    tool.Exec("INSERT INTO [users] ([user]) VALUES (?)", name);
    tool.CloseDB();
  }

  /** The first column of each row of a query on one of the app's databases. */
  static List<String> query(String db, String sql, String... args) {
    List<String> rows = new ArrayList<>();
    SQLiteDatabase d = SQLiteDatabase.openDatabase(ctx().getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    try (Cursor c = d.rawQuery(sql, args)) {
      while (c.moveToNext()) {
        rows.add(c.getString(0));
      }
    }
    d.close();
    return rows;
  }

  /** The texts of a list's rows (the ItemTitle view of each adapter row). */
  static List<String> titles(ListView list) {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.ItemTitle);
      titles.add(title.getText().toString());
    }
    return titles;
  }
}
