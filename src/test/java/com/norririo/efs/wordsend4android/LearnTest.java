/*
 * Robolectric tests cover word lookup from a news page, the several-words list, the learn screen
 * with its timed auto-play, the lock screen that mirrors learning, and the quiz with its scoring
 * and settings. Timed behaviour is stepped by idling the main looper for set durations instead of
 * waiting in real time. Results are read from views, toasts, dialogs, started activities, the
 * recorded sound paths in played, and the SQLite tables. Learn and quiz inputs are static fields
 * set by the learn and quiz helpers before each activity is built.
 */
package com.norririo.efs.wordsend4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** Word lookup, several words, learn, lock screen, quiz and its settings. */
public class LearnTest extends TestSupport {
  private static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Idling the main looper for a duration runs every delayed Handler message that falls due. This
   * drives the meaning-reveal delay, the gaps between sounds and the quiz's move to the next
   * question.
   */
  private static void advance(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void wordLookupInANewsPage() {
    // With autouser set to Mike, a meaning lookup adds the word to Mike by itself. Daily gives the
    // add-to-book dialog a second choice.
    WordsTool.SaveToOptionsDB(ctx(), "autouser", "Mike");
    addBook("Daily");
    MainDetailActivity a = detail("n101");
    CustomActionWebView web = a.findViewById(R.id.webView1);
    // The page's selection menu calls this JavaScript interface with the selected text and the
    // menu label. Work it posts runs only once the looper is idled.
    CustomActionWebView.ActionSelectInterface page =
        (CustomActionWebView.ActionSelectInterface) shadowOf(web).getJavascriptInterface("JSInterface");

    // a blank selection is no word: nothing is looked up
    String before = toast();
    page.callback(" \n ", "词意");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(before, toast());
    // The inflected form announced is looked up as announce. Both the toast and the auto-added
    // word use the base form.
    page.callback("announced", "词意");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("announce [əˈnaʊns]\nv. 宣布；宣告；通知", toast());
    assertEquals(Arrays.asList("announce"), query("userwords.db", "select [word] from [wordslist] where [user]='Mike'"));

    page.callback("trains", "复制");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("trains", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

    // A single word opens MainDictActivity through mWord. Text containing a space opens
    // MainListActivity through mWords instead.
    page.callback("trains", "词典");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(MainDictActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals("trains", MainDictActivity.mWord);
    page.callback("new trains", "词典");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(MainListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals("new trains", MainListActivity.mWords);

    // The dialog lists the books, and item 1 adds city to Daily. The earlier meaning lookup
    // already auto-added city to Mike, so the add button then reports it as present.
    page.callback("city", "词意");
    page.callback("city", "加入词库");
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(dialog()).clickOnItem(1);
    assertEquals("单词加入 [Daily] 成功！", toast());
    a.findViewById(R.id.button_add).performClick();
    assertEquals("单词已经在默认生词库中！", toast());
  }

  @Test
  public void severalWordsListTheirMeaningsAndALongPressAddsOne() {
    // The words are split on spaces into rows, in the given order.
    MainListActivity.mWords = "city trains river";
    MainListActivity a = Robolectric.buildActivity(MainListActivity.class).setup().get();
    ListView list = a.findViewById(R.id.listView);
    assertEquals(Arrays.asList("city", "trains", "river"), titles(list));
    assertEquals("[ˈsɪti] n. 城市；都市；全市居民",
        ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.ItemText)).getText().toString());

    // Menu id -100 on row 1 adds that row's word, and trains is saved under its base form, train.
    a.onContextItemSelected(contextItem(-100, 1));
    assertEquals("单词加入 [Mike] 成功！", toast());
    assertEquals(Arrays.asList("train"), query("userwords.db", "select [word] from [wordslist]"));

    list.performItemClick(null, 2, 2);
    assertEquals(MainDictActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals("river", MainDictActivity.mWord);
  }

  /**
   * The static fields keep their values across tests in the same JVM, so nUserwordsNo is reset to
   * 0 here along with the book settings.
   */
  private static MainLearnActivity learn(String db, int page, String book) {
    MainLearnActivity.dbName = db;
    MainLearnActivity.nBookPage = page;
    MainLearnActivity.bookName = book;
    MainLearnActivity.nUserwordsNo = 0;
    return Robolectric.buildActivity(MainLearnActivity.class).setup().get();
  }

  /**
   * Keeps only the .mp3 entries of played and strips their directories, so checks compare file
   * names such as abandon_cn.mp3.
   */
  private static List<String> playedWords() {
    return played.stream().filter(s -> s.endsWith(".mp3")).map(s -> s.substring(s.lastIndexOf('/') + 1))
        .collect(Collectors.toList());
  }

  @Test
  public void learnShowsTheWordThenItsMeaningStepsAndPlaysOnByItself() {
    addBook("Daily");
    // Page 1 has 20 words. The meaning stays invisible until 2000 ms of looper time pass.
    MainLearnActivity a = learn("cet4_part.db", 1, "CET4");
    assertEquals("abandon", text(a, R.id.textWord));
    assertEquals("[əˈbændən]", text(a, R.id.textPron));
    assertEquals("第1关\n 1/20", text(a, R.id.textViewIndex));
    assertEquals(View.INVISIBLE, a.findViewById(R.id.textChinese).getVisibility());
    advance(2000);
    assertEquals(View.VISIBLE, a.findViewById(R.id.textChinese).getVisibility());
    assertEquals("v. 放弃；抛弃；离弃 n. 放任", text(a, R.id.textChinese));
    assertTrue(text(a, R.id.textDetail).startsWith("[英义]："));

    // the pronunciation comes from server_enttsurl and is kept for next time; the chain of
    // sounds ends after the Chinese one while not playing; the clock moves so that the word and
    // the gap after it end, however late the word's sound arrives
    waitFor(() -> {
      advance(100);
      return playedWords().contains("abandon_cn.mp3");
    });
    // The cached pronunciation is compared with the served stub by file length.
    advance(1000);
    assertEquals(new File("stubs/news/data/tts.mp3").length(), new File(WordsTool.getDiskDataDir(a), "abandon.mp3").length());

    // Play toggles the button label between pause and play.
    a.OnPlayClick(null);
    assertEquals("暂停", text(a, R.id.playButton));
    // Each step advances looper time by 100 ms and sleeps 10 ms of real time. The loop stops once
    // able is shown, capped at 400 steps (40 s of looper time).
    for (int i = 0; i < 400 && !text(a, R.id.textWord).equals("able"); i++) {
      advance(100);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    assertEquals("able", text(a, R.id.textWord));
    waitFor(() -> playedWords().contains("able.mp3"));
    // word, gap, Chinese, gap; then once more (word_repeat 1) before moving on
    List<String> words = playedWords();
    // The sublist runs from the first ability.mp3 to the first able.mp3 inclusive, so sounds
    // played earlier for abandon do not affect the check.
    assertEquals(Arrays.asList("ability.mp3", "ability_cn.mp3", "ability.mp3", "ability_cn.mp3", "able.mp3"),
        words.subList(words.indexOf("ability.mp3"), words.indexOf("able.mp3") + 1));
    a.OnPlayClick(null);
    assertEquals("播放", text(a, R.id.playButton));

    a.OnPrevClick(null);
    assertEquals("ability", text(a, R.id.textWord));
    a.OnNextClick(null);
    assertEquals("able", text(a, R.id.textWord));

    // Menu id -200 adds the current word to Daily, and id -98 opens the learn settings.
    a.onOptionsItemSelected(new RoboMenuItem(-200));
    assertEquals("单词已加入[Daily]", toast());
    a.onOptionsItemSelected(new RoboMenuItem(-98));
    assertEquals(LearnSettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void learnPageThreeOfABookShowsItsOwnWords() {
    // Page 3 has 8 words. prevButton is hidden on the first word and nextButton on the last, so
    // seven Next clicks move from 1/8 to 8/8.
    MainLearnActivity a = learn("cet4_part.db", 3, "CET4");
    assertEquals("activity", text(a, R.id.textWord));
    assertEquals("第3关\n 1/8", text(a, R.id.textViewIndex));
    assertEquals(View.INVISIBLE, a.findViewById(R.id.prevButton).getVisibility());
    for (int i = 0; i < 7; i++) {
      a.OnNextClick(null);
    }
    assertEquals("address", text(a, R.id.textWord));
    assertEquals("第3关\n 8/8", text(a, R.id.textViewIndex));
    assertEquals(View.INVISIBLE, a.findViewById(R.id.nextButton).getVisibility());
  }

  @Test
  public void learnMarksWordsToLeaveTheBookAndSavesThemOnExit() {
    // A user book's index label has no page prefix. OnAddClick toggles a mark: economy is marked
    // for removal, and river is marked then unmarked. The table keeps both rows until the back key
    // saves, which leaves only river.
    WordsTool.AddToUserwordsDB(ctx(), "easydict.db", "economy", "Mike");
    WordsTool.AddToUserwordsDB(ctx(), "easydict.db", "river", "Mike");
    MainLearnActivity a = learn("userwords.db", 1, "Mike");
    assertEquals("economy", text(a, R.id.textWord));
    assertEquals("\n 1/2", text(a, R.id.textViewIndex));
    a.OnAddClick(a.findViewById(R.id.imageAdd));
    assertEquals("已从生词库中删除.", toast());
    a.OnNextClick(null);
    a.OnAddClick(a.findViewById(R.id.imageAdd));
    a.OnAddClick(a.findViewById(R.id.imageAdd));
    assertEquals("单词已加入生词库.", toast());
    assertEquals(2, query("userwords.db", "select [word] from [wordslist]").size());
    a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(Arrays.asList("river"), query("userwords.db", "select [word] from [wordslist]"));
  }

  @Test
  public void screenOffOpensTheLockScreenWhichFollowsAndDrivesLearning() {
    // A screen-off broadcast while learning starts MainLockerActivity. Built with that intent, it
    // shows the current word with its meaning already visible.
    MainLearnActivity a = learn("cet4_part.db", 1, "CET4");
    ctx().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    Intent lock = shadowOf(a).getNextStartedActivity();
    assertEquals(MainLockerActivity.class.getName(), lock.getComponent().getClassName());

    MainLockerActivity l = Robolectric.buildActivity(MainLockerActivity.class, lock).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("abandon", text(l, R.id.textWord));
    assertEquals("[əˈbændən]", text(l, R.id.textPron));
    assertEquals("v. 放弃；抛弃；离弃 n. 放任", text(l, R.id.textChinese));

    // Next on the lock screen also moves the learning screen, so both show ability. Play on the
    // lock screen switches its label to pause.
    l.findViewById(R.id.nextButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ability", text(a, R.id.textWord));
    assertEquals("ability", text(l, R.id.textWord));
    l.findViewById(R.id.playButton).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("暂停", text(l, R.id.playButton));
  }

  private static MainQuizActivity quiz(int page) {
    MainQuizActivity.dbName = "cet4_part.db";
    MainQuizActivity.nBookPage = page;
    MainQuizActivity.bookName = "CET4";
    return Robolectric.buildActivity(MainQuizActivity.class).setup().get();
  }

  private static TextView answer(MainQuizActivity a, int n) {
    int[] ids = {R.id.buttonAnswer1, R.id.buttonAnswer2, R.id.buttonAnswer3, R.id.buttonAnswer4};
    return a.findViewById(ids[n]);
  }

  /**
   * Reads the private index (0 to 3) of the answer button that holds the correct choice.
   */
  private static int right(MainQuizActivity a) {
    return ReflectionHelpers.getField(a, "m_nCorrectAnswer");
  }

  private static int color(TextView v) {
    return ((ColorDrawable) v.getBackground()).getColor();
  }

  /**
   * The scores string has one comma-separated entry per word of the page, in the form the quiz
   * itself saves.
   */
  private static void saveScores(int page, String scores) {
    WordsTool tool = new WordsTool();
    tool.OpenDB(ctx(), "options.db");
    tool.Exec("INSERT INTO [scores] ([user],[book],[bookpage],[scores]) VALUES ('Mike','cet4_part.db',?,?)", page, scores);
    tool.CloseDB();
  }

  @Test
  public void quizCountsRightAndWrongAnswersAndSavesTheScores() {
    MainQuizActivity a = quiz(1);
    assertEquals("第1关\n0%", text(a, R.id.textViewIndex));
    int right = right(a);
    // A right answer turns green. Clicking it again and waiting 1000 ms moves on, and the page
    // percentage reads 2%.
    answer(a, right).performClick();
    assertEquals(Color.GREEN, color(answer(a, right)));
    answer(a, right).performClick();
    advance(1000);
    assertEquals("第1关\n2%", text(a, R.id.textViewIndex));

    right = right(a);
    // A wrong pick turns red and the right answer green. After 2000 ms the percentage is still 2%.
    answer(a, (right + 1) % 4).performClick();
    assertEquals(Color.RED, color(answer(a, (right + 1) % 4)));
    assertEquals(Color.GREEN, color(answer(a, right)));
    advance(2000);
    assertEquals("第1关\n2%", text(a, R.id.textViewIndex));

    // OnAddClick toggles the asked word in the book: the first click adds it, the second removes
    // it.
    a.OnAddClick(null);
    assertEquals("单词已加入生词库.", toast());
    a.OnAddClick(null);
    assertEquals("已从生词库中删除.", toast());

    // The back key saves 20 entries for page 1, including 2|0 for the right answer and -2|1 for
    // the wrong one.
    a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    List<String> scores = Arrays.asList(query("options.db", "select [scores] from [scores] where [bookpage]=1").get(0).split(","));
    assertEquals(20, scores.size());
    assertTrue(scores.contains("2|0") && scores.contains("-2|1"));
  }

  @Test
  public void quizEndsWithACongratulationOrTheWrongWords() {
    // With seven 4|0 entries and a final 2|0, the page shows 93% and asks about address, the
    // eighth word of page 3. Answering it shows the congratulation and records page 3 in Mike's
    // userbook row.
    saveScores(3, "4|0,4|0,4|0,4|0,4|0,4|0,4|0,2|0");
    MainQuizActivity a = quiz(3);
    assertEquals("第3关\n93%", text(a, R.id.textViewIndex));
    String asked = text(a, R.id.textQuestion) + answer(a, right(a)).getText();
    assertTrue(asked.contains("address") || asked.contains("地址"));
    answer(a, right(a)).performClick();
    advance(1000);
    assertEquals("恭喜！你已成功通过此关。", dialogMessage());
    assertEquals(Arrays.asList("3"), query("options.db", "select [bookpage] from [userbook] where [user]='Mike'"));

    // The only entry on page 2 that is not 4|0 is 2|1, at position 20. Answering the asked word
    // ends the page and opens the wrong-words list, which holds active.
    saveScores(2, "4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0,2|1");
    a = quiz(2);
    answer(a, right(a)).performClick();
    advance(1000);
    assertEquals(MainWrongsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    MainWrongsActivity w = Robolectric.buildActivity(MainWrongsActivity.class).setup().get();
    assertEquals(Arrays.asList("active"), titles(w.findViewById(R.id.listView)));
  }

  @Test
  public void questionTypesWithoutTheirTextFallBackToTheWord() {
    // Only the English-meaning question type stays on. commit writes the preferences at once,
    // before the quiz is built.
    PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("question_word", false)
        .putBoolean("question_sound", false).putBoolean("question_chinese", false)
        .putBoolean("question_english", true).commit();
    // page 3: only "activity" (no English meaning) is left, then only "address" (has one)
    saveScores(3, "2|0,4|0,4|0,4|0,4|0,4|0,4|0,4|0");
    // activity has no English meaning, so the question falls back to the word in textQuestion and
    // textQuestion2 stays empty.
    MainQuizActivity a = quiz(3);
    assertEquals("  activity", text(a, R.id.textQuestion));
    assertEquals("", text(a, R.id.textQuestion2));

    // Rescoring makes address the word asked. Its English text fills textQuestion2, textQuestion
    // is empty, and the right answer shows the word.
    query("options.db", "update [scores] set [scores]='4|0,4|0,4|0,4|0,4|0,4|0,4|0,2|0'");
    a = quiz(3);
    assertEquals("", text(a, R.id.textQuestion));
    assertTrue(text(a, R.id.textQuestion2).length() > 10);
    assertEquals("  address", answer(a, right(a)).getText().toString());
  }

  @Test
  public void quizSettingsKeepOneQuestionTypeOn() {
    // Unchecking the last question type still on is undone: question_word stays checked both in
    // the preference and in SharedPreferences.
    QuizSettingsActivity a = Robolectric.buildActivity(QuizSettingsActivity.class).setup().get();
    CheckBoxPreference word = (CheckBoxPreference) a.getPreferenceScreen().findPreference("question_word");
    ((CheckBoxPreference) a.getPreferenceScreen().findPreference("question_sound")).setChecked(false);
    ((CheckBoxPreference) a.getPreferenceScreen().findPreference("question_chinese")).setChecked(false);
    word.setChecked(false);
    assertTrue(word.isChecked());
    assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("question_word", false));
  }
}
