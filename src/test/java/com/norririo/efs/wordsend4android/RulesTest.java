/*
 * Checks WordsTool and its helpers directly, with no screens involved. It covers the return codes
 * of the word-book add and update calls, the removal list, the free limits on books and words, the
 * database cursor, random answer picking, text formatting and AsyncDownloadTask. Word books are
 * rows of userwords.db [wordslist] keyed by [user]. An empty or null book name reaches the default
 * book, Mike.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/** The rules the screens rest on: word-book return codes, the removal list, the free limits, the cursor, downloads. */
public class RulesTest extends TestSupport {
  /**
   * Resolved once per test instance, from that test's Robolectric application.
   */
  private final Context ctx = ctx();

  /**
   * The words of one book in insertion order; oid is SQLite's rowid.
   */
  private List<String> words(String user) {
    return query("userwords.db", "select [word] from [wordslist] where [user]=? order by oid", user);
  }

  @Test
  public void addOrUpdateByWordAndChinese() {
    // 2 means added and 3 means updated. The same word with new Chinese changes the existing row,
    // whose Chinese is stored URL-encoded, so n. 风筝 becomes n.+%E9%A3%8E%E7%AD%9D.
    assertEquals(2, WordsTool.UpdateUserwordsDB(ctx, "kite", "风筝", ""));
    assertEquals(3, WordsTool.UpdateUserwordsDB(ctx, "kite", "n. 风筝", null));
    assertEquals(Arrays.asList("kite"), words("Mike"));
    assertEquals("n.+%E9%A3%8E%E7%AD%9D", query("userwords.db", "select [chinese] from [wordslist]").get(0));
    // A named book is separate: the same word in Daily is a new row (2), not an update.
    assertEquals(2, WordsTool.UpdateUserwordsDB(ctx, "kite", "风筝", "Daily"));
    assertEquals(1, words("Daily").size());
  }

  @Test
  public void wordByOidTogglesInTheDefaultBookAndAddsOnceToANamedOne() {
    // Working by oid from a book database, the default book toggles: a second call removes the
    // word (1). A named book adds once and then reports 3, and an oid with no row gives 0.
    assertEquals(2, WordsTool.UpdateUserwordsDB(ctx, "cet4_part.db", 1, ""));
    assertEquals(1, WordsTool.isWordInUserwordsDB(ctx, "abandon"));
    // a book database keeps the Chinese as a blob; the word book keeps it URL-encoded
    assertEquals("v. 放弃；抛弃；离弃 n. 放任",
        WordsTool.GetDecodeText(query("userwords.db", "select [chinese] from [wordslist]").get(0)));
    assertEquals(1, WordsTool.UpdateUserwordsDB(ctx, "cet4_part.db", 1, ""));
    assertEquals(0, WordsTool.isWordInUserwordsDB(ctx, "abandon"));

    assertEquals(2, WordsTool.UpdateUserwordsDB(ctx, "cet4_part.db", 2, "Daily"));
    assertEquals(3, WordsTool.UpdateUserwordsDB(ctx, "cet4_part.db", 2, "Daily"));
    assertEquals(0, WordsTool.isWordInUserwordsDB(ctx, "ability"));
    assertEquals(0, WordsTool.UpdateUserwordsDB(ctx, "cet4_part.db", 999, ""));
  }

  @Test
  public void copyByWordMatchesAnyCaseButNotInflections() {
    // The easydict.db lookup ignores case, so Economy finds economy, but the inflected form
    // economies finds nothing (0). The pron column is copied along with the word.
    assertEquals(2, WordsTool.AddToUserwordsDB(ctx, "easydict.db", "Economy", null));
    assertEquals(3, WordsTool.AddToUserwordsDB(ctx, "easydict.db", "economy", "Mike"));
    assertEquals(0, WordsTool.AddToUserwordsDB(ctx, "easydict.db", "economies", "Mike"));
    assertEquals(Arrays.asList("economy"), words("Mike"));
    assertEquals(Arrays.asList("ɪˈkɒnəmi"), query("userwords.db", "select [pron] from [wordslist]"));
  }

  @Test
  public void removalListMarksAndUnmarksAndIsSavedForItsBookOnly() {
    List<String> removed = new ArrayList<>();
    // UpdateRemovedUserwordsList returns 1 when it marks a word and 2 when it unmarks it.
    // isNotInRemovedUserwordsList gives 0 for a marked word and 1 otherwise.
    assertEquals(1, WordsTool.UpdateRemovedUserwordsList("river", removed));
    assertEquals(0, WordsTool.isNotInRemovedUserwordsList("river", removed));
    assertEquals(2, WordsTool.UpdateRemovedUserwordsList("river", removed));
    assertEquals(1, WordsTool.isNotInRemovedUserwordsList("river", removed));

    WordsTool.AddToUserwordsDB(ctx, "easydict.db", "river", "Mike");
    WordsTool.AddToUserwordsDB(ctx, "easydict.db", "city", "Mike");
    WordsTool.AddToUserwordsDB(ctx, "easydict.db", "river", "Daily");
    WordsTool.UpdateRemovedUserwordsList("river", removed);
    // Saving for the default book deletes the marked river from Mike only; the copy in Daily
    // stays.
    WordsTool.SaveRemovedUserwords(ctx, removed, "");
    assertEquals(Arrays.asList("city"), words("Mike"));
    assertEquals(Arrays.asList("river"), words("Daily"));
  }

  @Test
  public void freeLimitsStopAtFiveBooksAndAHundredWords() {
    WordsTool tool = new WordsTool();
    tool.OpenDB(ctx, "options.db");
    // Mike plus B2 to B4 makes four books, so another may still be added. Adding B5 makes five,
    // and canAddNewUser turns false.
    for (int i = 2; i <= 4; i++) {
      tool.Exec("INSERT INTO [users] ([user]) VALUES (?)", "B" + i);
    }
    assertTrue(WordsTool.canAddNewUser(ctx));
    tool.Exec("INSERT INTO [users] ([user]) VALUES ('B5')");
    assertFalse(WordsTool.canAddNewUser(ctx));

    tool.OpenDB(ctx, "userwords.db");
    // With 99 words in Mike one more is allowed. After the hundredth, canAddtoDB refuses Mike but
    // still allows Daily, and the refusal's dialog message names 100.
    for (int i = 0; i < 99; i++) {
      tool.Exec("INSERT INTO [wordslist] ([word], [user]) VALUES (?, 'Mike')", "w" + i);
    }
    assertTrue(WordsTool.canAddtoDB(ctx, ""));
    tool.Exec("INSERT INTO [wordslist] ([word], [user]) VALUES ('w99', 'Mike')");
    tool.CloseDB();
    assertTrue(WordsTool.canAddtoDB(ctx, "Daily"));
    assertFalse(WordsTool.canAddtoDB(ctx, "Mike"));
    assertTrue(dialogMessage().contains("100"));
  }

  @Test
  public void oneToolServesQueriesOnSeveralDatabasesInARow() {
    WordsTool tool = new WordsTool();
    // OpenDB with a query reports whether a first row exists and leaves the cursor on it. GetField
    // takes a column name or index, GetBlobStr reads a blob column as text, and MoveNext turns
    // false past the last row.
    assertTrue(tool.OpenDB(ctx, "cet4_part.db", "select * from [wordslist] where oid<=2 order by oid"));
    assertEquals("abandon", tool.GetField("word"));
    assertEquals("v. 放弃；抛弃；离弃 n. 放任", tool.GetBlobStr("chinese"));
    assertTrue(tool.MoveNext());
    assertEquals("ability", tool.GetField(1));
    assertFalse(tool.MoveNext());

    // On an empty result GetField returns an empty string. The same tool then runs Exec and a new
    // query without being closed in between.
    assertFalse(tool.OpenDB(ctx, "options.db", "select * from [options] where [keyname]='nothing'"));
    assertEquals("", tool.GetField(2));
    tool.Exec("INSERT INTO [options] ([keyname], [keyvalue]) VALUES ('nothing', 'x')");
    tool.Exec("select * from [options]");
    assertTrue(tool.OpenDB(ctx, "options.db", "select * from [options] where [keyname]='nothing'"));
    assertEquals("x", tool.GetField(2));
    tool.CloseDB();
    assertEquals("Mike", WordsTool.GetFromOptionsDB(ctx, "curuser"));
    // A key with no row gives an empty string.
    assertEquals("", WordsTool.GetFromOptionsDB(ctx, "absent"));
  }

  @Test
  public void randomAnswersAreDistinctAndSkipTheRightOne() {
    Set<Integer> seen = new HashSet<>();
    // getRandomInts(3, 4, 2) yields three distinct values in 0..3 with 2 left out, which can only
    // be {0, 1, 3}. With range 2 and 0 excluded, every value returned is 1.
    for (int v : WordsTool.getRandomInts(3, 4, 2)) {
      assertNotEquals(2, v);
      assertTrue(v >= 0 && v < 4);
      seen.add(v);
    }
    assertEquals(3, seen.size());
    for (int v : WordsTool.getRandomInts(3, 2, 0)) {
      assertEquals(1, v);
    }
  }

  @Test
  public void chineseOfAMeaningAndDateFormats() {
    // getChinese drops the part-of-speech prefix and turns the full-width semicolon into a
    // full-width comma. FormatDate2 keeps month to minute, FormatDate keeps year to minute, and
    // non-date text passes through unchanged.
    assertEquals("经济，节约", WordsTool.getChinese("n. 经济；节约"));
    assertEquals("05-20 09:30", DataTools.FormatDate2("2024-05-20 09:30:00"));
    assertEquals("2024-05-20 09:30", DataTools.FormatDate("2024-05-20 09:30:00"));
    assertEquals("yesterday", DataTools.FormatDate("yesterday"));
  }

  private static String[] result = new String[2];

  /**
   * result[0] is cleared first so an earlier answer cannot end the wait. The main looper is then
   * pumped until the listener runs.
   */
  private static void download(String... params) {
    result[0] = null;
    AsyncDownloadTask task = new AsyncDownloadTask();
    task.SetListener((values, type) -> {
      result[0] = values;
      result[1] = type;
    });
    task.execute(params);
    waitFor(() -> result[0] != null);
  }

  @Test
  public void downloadsReportTheFileTagItselfTheBodyOrAnError() throws Exception {
    // new String gives a distinct object, so assertSame proves the listener gets back the very tag
    // passed, not just an equal string.
    String tag = new String("word");
    File dir = ctx().getFilesDir();
    // A file download takes type, URL, directory, file name and tag; on success the listener
    // receives the tag and the type.
    download("file", server() + "/tts?text=hi", dir.getPath(), "hi.mp3", tag);
    assertSame(tag, result[0]);
    assertEquals("file", result[1]);
    assertTrue(new File(dir, "hi.mp3").length() > 0);

    // A detail download hands back the response body itself.
    download("detail", server() + "/?newsdetail=n101");
    assertTrue(result[0].startsWith("{\"result\":\"true\""));

    // A missing file and a closed port both report text starting with error.
    download("file", server() + "/images/none.png", dir.getPath(), "none.png", tag);
    assertTrue(result[0].startsWith("error"));
    int closed;
    try (ServerSocket s = new ServerSocket(0)) {
      closed = s.getLocalPort();
    }
    download("newslist", "http://127.0.0.1:" + closed + "/?newslist=/news");
    assertTrue(result[0].startsWith("error"));
  }
}
