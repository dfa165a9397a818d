/*
 * Robolectric tests drive the book list tab, a book's word list, the add and edit word screen, the
 * quiz results screen, the bookmark list and the settings tab. They check each action's effect on
 * the SQLite files options.db and userwords.db, and on the activity it starts. Data is seeded with
 * WordsTool calls or raw SQL before an activity is built, because the screens read the databases
 * during setup. Several screens take their input from static fields such as bookName, strWord,
 * dbName and the result arrays, so those fields must be assigned before
 * buildActivity(...).setup().
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Books, a book's words, adding words, results, bookmarks, settings. */
public class BooksTest extends TestSupport {
  /**
   * Returns the first attached fragment of the requested type from the tab activity. If none is
   * attached it fails with the class name, so a missing tab gives a clear test failure instead of
   * a NullPointerException.
   */
  private static <T extends Fragment> T fragment(MainTabsActivity a, Class<T> type) {
    for (Fragment f : a.getSupportFragmentManager().getFragments()) {
      if (type.isInstance(f)) {
        return type.cast(f);
      }
    }
    throw new AssertionError(type.getName());
  }

  /**
   * getNextStartedActivity consumes the queued start intent, so each call checks the next activity
   * started after the previous check. If nothing was started, the null result makes getComponent
   * throw.
   */
  private static String startedClass(android.app.Activity a) {
    return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
  }

  @Test
  public void booksListOpenDeleteRenameAndTheFreeLimit() {
    // The word and the autouser option are saved before the activity is built, because the book
    // list is read at setup.
    WordsTool.UpdateUserwordsDB(ctx(), "river", "河流", "Mike");
    WordsTool.SaveToOptionsDB(ctx(), "autouser", "Mike");
    MainTabsActivity a = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
    WordsFragment books = fragment(a, WordsFragment.class);
    ListView list = books.getView().findViewById(R.id.listView);
    assertEquals("Mike", titles(list).get(0));

    // The chosen book is passed through the static MainWordsActivity.bookName, not through the
    // intent.
    list.performItemClick(list.getChildAt(0), 0, 0);
    assertEquals(MainWordsActivity.class.getName(), startedClass(a));
    assertEquals("Mike", MainWordsActivity.bookName);

    // With only one book, both delete routes (context item 0 and a direct delUser call) show the
    // keep-at-least-one-book message, so the last book is never removed.
    books.onContextItemSelected(contextItem(0, 0));
    assertEquals("请至少保留一个词库。", dialogMessage());
    books.delUser();
    assertEquals("请至少保留一个词库。", dialogMessage());

    // Rows in scores and userbook under Mike show that a rename reaches every place the book name
    // is stored: users, scores, userbook, the wordslist rows, and the curuser and autouser
    // options.
    query("options.db", "insert into [scores] ([user],[book],[bookpage],[scores]) values ('Mike','cet4_part.db',1,'4|0')");
    query("options.db", "insert into [userbook] ([user],[book],[bookpage]) values ('Mike','cet4_part.db',1)");
    // contextItem(1, 0) renames row 0. The dialog's view is the EditText for the new name, and the
    // positive button applies it.
    books.onContextItemSelected(contextItem(1, 0));
    ((EditText) shadowOf(dialog()).getView()).setText("Daily");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(Arrays.asList("Daily"), query("options.db", "select [user] from [users]"));
    assertEquals(Arrays.asList("Daily"), query("options.db", "select [user] from [scores]"));
    assertEquals(Arrays.asList("Daily"), query("options.db", "select [user] from [userbook]"));
    assertEquals(Arrays.asList("Daily"), query("userwords.db", "select [user] from [wordslist] where [word]='river'"));
    assertEquals("Daily", WordsTool.GetFromOptionsDB(a, "curuser"));
    assertEquals("Daily", WordsTool.GetFromOptionsDB(a, "autouser"));
    assertEquals("Daily", titles(list).get(0));

    // Daily plus B2 to B5 makes five books. Adding B6 leaves the table at five and opens
    // MainBuyActivity instead, so five is the free limit.
    for (String name : new String[] {"B2", "B3", "B4", "B5", "B6"}) {
      books.addUser();
      ((EditText) shadowOf(dialog()).getView()).setText(name);
      press(AlertDialog.BUTTON_POSITIVE);
    }
    assertEquals(5, query("options.db", "select [user] from [users]").size());
    assertEquals(MainBuyActivity.class.getName(), startedClass(a));

    // Renaming row 1 (B2) to the existing name Daily shows the already-exists message and leaves
    // B2 in place, so duplicate names are refused rather than merged.
    books.onContextItemSelected(contextItem(1, 1));
    ((EditText) shadowOf(dialog()).getView()).setText("Daily");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("该词库已经存在！", dialogMessage());
    assertEquals(Arrays.asList("B2"), query("options.db", "select [user] from [users] where [user]='B2'"));
  }

  @Test
  public void bookWordsListDeleteEditAndMenu() {
    // AddToUserwordsDB copies each entry from easydict.db into Mike's book. Each row's text is the
    // pronunciation followed by the meaning.
    WordsTool.AddToUserwordsDB(ctx(), "easydict.db", "economy", "Mike");
    WordsTool.AddToUserwordsDB(ctx(), "easydict.db", "river", "Mike");
    MainWordsActivity.bookName = "Mike";
    MainWordsActivity a = Robolectric.buildActivity(MainWordsActivity.class).setup().get();
    ListView list = a.findViewById(R.id.listView);
    assertEquals(Arrays.asList("economy", "river"), titles(list));
    View row = list.getAdapter().getView(0, null, list);
    assertEquals("[ɪˈkɒnəmi] n. 经济；节约；经济体", ((android.widget.TextView) row.findViewById(R.id.ItemText)).getText().toString());

    // Context item 1 on row 1 opens the add screen in edit mode for river, passed through the
    // static strWord. Item 0 on row 0 then deletes economy from both the list and userwords.db.
    a.onContextItemSelected(contextItem(1, 1));
    assertEquals(MainAddwordActivity.class.getName(), startedClass(a));
    assertEquals("river", MainAddwordActivity.strWord);

    a.onContextItemSelected(contextItem(0, 0));
    assertEquals(Arrays.asList("river"), titles(list));
    assertEquals(Arrays.asList("river"), query("userwords.db", "select [word] from [wordslist]"));

    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_tip));
    assertEquals("长按单词可删除或编辑！", dialogMessage());
    // The add menu clears strWord to the empty string, which is the value the add screen treats as
    // a new word.
    a.onOptionsItemSelected(new RoboMenuItem(R.id.action_addword));
    assertEquals(MainAddwordActivity.class.getName(), startedClass(a));
    assertEquals("", MainAddwordActivity.strWord);

    // Learning a word book sets MainLearnActivity.dbName to userwords.db, so the book is studied
    // from the user's own words table.
    a.findViewById(R.id.LearnButton).performClick();
    assertEquals(MainLearnActivity.class.getName(), startedClass(a));
    assertEquals("userwords.db", MainLearnActivity.dbName);
    a.findViewById(R.id.QuizButton).performClick();
    assertEquals(MainQuizActivity.class.getName(), startedClass(a));
  }

  @Test
  public void emptyBookRefusesLearnAndQuiz() {
    MainWordsActivity.bookName = "Mike";
    MainWordsActivity a = Robolectric.buildActivity(MainWordsActivity.class).setup().get();
    a.findViewById(R.id.LearnButton).performClick();
    assertEquals("没有可学习的生词！", dialogMessage());
    a.findViewById(R.id.QuizButton).performClick();
    assertEquals("没有可测试的生词！", dialogMessage());
  }

  @Test
  public void addWordEditWordAndRefuseAnEmptyOne() {
    // strUser names the target book, and an empty strWord selects add mode. OnSaveClick does not
    // need its View argument, so null is passed.
    MainAddwordActivity.strUser = "Mike";
    MainAddwordActivity.strWord = "";
    MainAddwordActivity a = Robolectric.buildActivity(MainAddwordActivity.class).setup().get();
    ((EditText) a.findViewById(R.id.editWord)).setText("kite");
    ((EditText) a.findViewById(R.id.editChinese)).setText("风筝");
    a.OnSaveClick(null);
    assertEquals("单词已加入[Mike]", toast());

    // Rebuilding with an existing word switches to edit mode, which sets the title and loads the
    // stored meaning. Saving then updates the row instead of inserting a second one.
    MainAddwordActivity.strWord = "kite";
    a = Robolectric.buildActivity(MainAddwordActivity.class).setup().get();
    assertEquals("编辑单词", a.getTitle().toString());
    assertEquals("风筝", ((EditText) a.findViewById(R.id.editChinese)).getText().toString());
    ((EditText) a.findViewById(R.id.editChinese)).setText("n. 风筝");
    a.OnSaveClick(null);
    assertEquals("单词已在[Mike]中更新", toast());
    // The chinese column is stored encoded, so it is decoded with GetDecodeText before comparing.
    assertEquals(Arrays.asList("n. 风筝"), Collections.singletonList(
        WordsTool.GetDecodeText(query("userwords.db", "select [chinese] from [wordslist] where [word]='kite'").get(0))));

    ((EditText) a.findViewById(R.id.editWord)).setText("");
    // Saving with a blank word shows the enter-a-word dialog, and the table still holds one row.
    a.OnSaveClick(null);
    assertEquals("请输入单词！", dialogMessage());
    assertEquals(1, query("userwords.db", "select [word] from [wordslist]").size());
  }

  @Test
  public void resultsOfAVocabularyBookAreAddedToTheDefaultBook() {
    // The two arrays are parallel: each position whose wrong flag is nonzero is listed. Positions
    // 0 and 2 map to word indices 2 and 1 of page 1, which are able and ability.
    MainWrongsActivity.dbName = "cet4_part.db";
    MainWrongsActivity.nBookPage = 1;
    MainWrongsActivity.m_questionArray = new int[] {2, 0, 1};
    MainWrongsActivity.m_wrongArray = new int[] {1, 0, 1};
    MainWrongsActivity a = Robolectric.buildActivity(MainWrongsActivity.class).setup().get();
    ListView list = a.findViewById(R.id.listView);
    assertEquals(Arrays.asList("able", "ability"), titles(list));

    // After two clicks every row is selected again, as the label shows. Clicking row 1 then
    // unchecks ability, so Remove adds only able to Mike and the screen finishes.
    Button all = a.findViewById(R.id.SelectAllButton);
    all.performClick();
    assertEquals("全部选择", all.getText().toString());
    all.performClick();
    assertEquals("取消全选", all.getText().toString());
    list.performItemClick(null, 1, 1);
    a.findViewById(R.id.RemoveButton).performClick();
    assertEquals(Arrays.asList("able"), query("userwords.db", "select [word] from [wordslist] where [user]='Mike'"));
    assertTrue(a.isFinishing());
  }

  @Test
  public void resultsOfAWordBookAreRemovedFromIt() {
    WordsTool.AddToUserwordsDB(ctx(), "easydict.db", "economy", "Mike");
    WordsTool.AddToUserwordsDB(ctx(), "easydict.db", "river", "Mike");
    // With dbName set to userwords.db, the button becomes remove-from-book. Only position 1 is
    // wrong, which is word index 1 (river), so removing it leaves economy.
    MainWrongsActivity.dbName = "userwords.db";
    MainWrongsActivity.bookName = "Mike";
    MainWrongsActivity.m_questionArray = new int[] {2, 1};
    MainWrongsActivity.m_wrongArray = new int[] {0, 1};
    MainWrongsActivity a = Robolectric.buildActivity(MainWrongsActivity.class).setup().get();
    assertEquals("移出生词库", ((Button) a.findViewById(R.id.RemoveButton)).getText().toString());
    assertEquals(Arrays.asList("river"), titles(a.findViewById(R.id.listView)));
    a.findViewById(R.id.RemoveButton).performClick();
    assertEquals(Arrays.asList("economy"), query("userwords.db", "select [word] from [wordslist]"));
  }

  @Test
  public void bookmarksNewestFirstOpenAndDelete() {
    MainTabsActivity tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
    ListView settings = fragment(tabs, SettingFragment.class).getView().findViewById(R.id.listView);
    // Settings row 3 is the bookmarks entry.
    settings.performItemClick(null, 3, 3);
    assertEquals(BookmarkActivity.class.getName(), startedClass(tabs));

    WordsTool tool = new WordsTool();
    tool.OpenDB(ctx(), "options.db");
    // Titles are stored with + for spaces and shown with spaces. n102, with the later date, is
    // listed first.
    tool.Exec("INSERT INTO [bookmark] ([newsid], [newstitle], [newsdate]) VALUES ('n101', 'Old+news', '05-01')");
    tool.Exec("INSERT INTO [bookmark] ([newsid], [newstitle], [newsdate]) VALUES ('n102', 'New+news', '05-02')");
    tool.CloseDB();
    BookmarkActivity a = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
    ListView list = a.findViewById(R.id.listView);
    assertEquals(Arrays.asList("New news", "Old news"), titles(list));

    // The detail URL is built from the server address and the tapped row's news id.
    list.performItemClick(null, 1, 1);
    assertEquals(MainDetailActivity.class.getName(), startedClass(a));
    assertEquals(server() + "/?newsdetail=n101", MainDetailActivity.strURL);

    // Deleting row 0 removes n102 from both the list and the bookmark table. The list view is
    // looked up again before checking.
    a.onContextItemSelected(contextItem(0, 0));
    assertEquals(Arrays.asList("Old news"), titles(list = a.findViewById(R.id.listView)));
    assertEquals(Arrays.asList("n101"), query("options.db", "select [newsid] from [bookmark]"));
  }

  @Test
  public void settingsChooseDefaultBookAutoAddBookAndAutoVoice() {
    // Daily gives the default-book and auto-add dialogs a second choice. The settings rows are
    // default book, auto-add book, auto voice and bookmarks.
    addBook("Daily");
    MainTabsActivity tabs = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
    ListView list = fragment(tabs, SettingFragment.class).getView().findViewById(R.id.listView);
    assertEquals(Arrays.asList("默认加入 [Mike]", "不自动加入生词库", "查词时不自动播放发音", "收藏的新闻"), titles(list));

    // Row 0, item 1 makes Daily the default book (curuser). Row 1, item 0 makes Mike the auto-add
    // book. Row 2, item 1 turns auto voice on, stored as "1". The list is looked up again to read
    // the new titles.
    list.performItemClick(null, 0, 0);
    shadowOf(dialog()).clickOnItem(1);
    list.performItemClick(null, 1, 1);
    shadowOf(dialog()).clickOnItem(0);
    list.performItemClick(null, 2, 2);
    shadowOf(dialog()).clickOnItem(1);
    list = fragment(tabs, SettingFragment.class).getView().findViewById(R.id.listView);
    assertEquals(Arrays.asList("默认加入 [Daily]", "自动加入 [Mike]", "查词时自动播放发音", "收藏的新闻"), titles(list));
    assertEquals("Daily", WordsTool.GetFromOptionsDB(tabs, "curuser"));
    assertEquals("1", WordsTool.GetFromOptionsDB(tabs, "autovoice"));

    // Item 2 in the auto-add dialog, after the two books, stores autouser as empty.
    list.performItemClick(null, 1, 1);
    shadowOf(dialog()).clickOnItem(2);
    assertEquals("", WordsTool.GetFromOptionsDB(tabs, "autouser"));
  }
}
