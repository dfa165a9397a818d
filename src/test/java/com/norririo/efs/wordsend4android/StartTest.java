/*
 * Checks the start screen and the screens it leads to. It covers the three tab labels and the
 * options menu that adds and deletes books in options.db [users] and opens the about screen. It
 * also covers the unit shown with each learn setting, the buy screen's option-driven texts and its
 * link, and the about screen's lists. Dialogs are driven through TestSupport's dialog and press
 * helpers, and started activities are read from the activity's shadow.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The start screen, the learn settings, the share / buy and about screens. */
public class StartTest extends TestSupport {
  @Test
  public void startShowsThreeTabsAndItsMenuAddsAndDeletesBooksAndOpensAbout() {
    MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
    assertEquals("新闻", ((Button) a.findViewById(R.id.tab_news)).getText().toString());
    assertEquals("生词", ((Button) a.findViewById(R.id.tab_words)).getText().toString());
    assertEquals("设置", ((Button) a.findViewById(R.id.tab_setting)).getText().toString());
    a.findViewById(R.id.tab_setting).performClick();
    assertTrue(a.findViewById(R.id.tab_setting).isSelected());

    // Menu item 1 opens a dialog whose view is the name field. Pressing its positive button adds
    // Travel after the existing Mike.
    shadowOf(a).clickMenuItem(1);
    ((EditText) shadowOf(dialog()).getView()).setText("Travel");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Mike", "Travel"), query("options.db", "select [user] from [users] order by id"));

    // the selected book is the default one, Mike: deleting it makes Travel the default
    shadowOf(a).clickMenuItem(2);
    // Confirming deletes Mike, and curuser moves to the remaining book.
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Travel"), query("options.db", "select [user] from [users]"));
    assertEquals("Travel", WordsTool.GetFromOptionsDB(a, "curuser"));

    // Menu item 3 starts the about screen.
    shadowOf(a).clickMenuItem(3);
    assertEquals(MainAboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void learnSettingsShowEachValueWithItsUnit() {
    LearnSettingsActivity a = Robolectric.buildActivity(LearnSettingsActivity.class).setup().get();
    ListPreference interval = (ListPreference) a.getPreferenceScreen().findPreference("word_interval");
    ListPreference stop = (ListPreference) a.getPreferenceScreen().findPreference("autostop_interval");
    ListPreference repeat = (ListPreference) a.getPreferenceScreen().findPreference("word_repeat");
    // Each summary shows its value with a unit and changes as soon as setValue stores a new value.
    // The autostop default shows a text in place of a number.
    assertEquals("2秒", interval.getSummary().toString());
    assertEquals("无", stop.getSummary().toString());
    interval.setValue("5");
    stop.setValue("30");
    repeat.setValue("3");
    assertEquals("5秒", interval.getSummary().toString());
    assertEquals("30分钟", stop.getSummary().toString());
    assertEquals("3次", repeat.getSummary().toString());
  }

  @Test
  public void buyScreenShowsServerTextsOnlyWhenAllThreeAreSet() {
    // With only two of the three server_buy options set, the screen keeps its share title and
    // button.
    WordsTool.SaveToOptionsDB(ctx(), "server_buy_title", "升级");
    WordsTool.SaveToOptionsDB(ctx(), "server_buy_info", "解锁全部词库");
    MainBuyActivity a = Robolectric.buildActivity(MainBuyActivity.class).setup().get();
    assertEquals("分享", a.getTitle().toString());
    assertEquals("分享", ((Button) a.findViewById(R.id.shareButton)).getText().toString());

    WordsTool.SaveToOptionsDB(ctx(), "server_buy_button", "购买");
    // Once server_buy_button is also set, a new activity takes its title, button and info text
    // from the three options.
    a = Robolectric.buildActivity(MainBuyActivity.class).setup().get();
    assertEquals("升级", a.getTitle().toString());
    assertEquals("购买", ((Button) a.findViewById(R.id.shareButton)).getText().toString());
    assertEquals("解锁全部词库", ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
  }

  @Test
  public void buyLinkOpensAndSavesTheBuyDateAndShareResultShowsSuccess() {
    // With server_buy_url set, the button opens it with ACTION_VIEW and records today's date in
    // buy_date as yyyyMMdd.
    WordsTool.SaveToOptionsDB(ctx(), "server_buy_url", "http://buy.example/wordsend");
    MainBuyActivity a = Robolectric.buildActivity(MainBuyActivity.class).setup().get();
    a.findViewById(R.id.shareButton).performClick();
    Intent opened = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("http://buy.example/wordsend", opened.getDataString());
    assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), WordsTool.GetFromOptionsDB(a, "buy_date"));

    // m_handler is static, so the test can post message 1 to it directly; that makes the screen
    // show the dialog checked below.
    MainBuyActivity.m_handler.sendEmptyMessage(1);
    waitFor(() -> dialog() != null);
    assertEquals("分享成功，请返回查看词库！", dialogMessage());
  }

  @Test
  public void aboutShowsTheInfoRowsAndAnEmptyActionList() {
    MainAboutActivity a = Robolectric.buildActivity(MainAboutActivity.class).setup().get();
    assertEquals("关于", a.getTitle().toString());
    // The action list is empty, and the info list shows three rows in this order.
    assertEquals(0, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
    assertEquals(Arrays.asList("看新闻学英语", "安卓版本 version 4.0", "（C）Li Ming 保留所有权利"),
        titles(a.findViewById(R.id.listView2)));
  }
}
