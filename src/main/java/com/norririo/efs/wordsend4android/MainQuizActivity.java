/*
 * Runs a four-choice vocabulary quiz over one page of a word book, or over one user's saved word
 * list when dbName is userwords.db. onCreate reads the options and word counts, then builds
 * parallel question, score and wrong-mark arrays that initQuestionArray and messQuestionArray fill
 * and shuffle together. setQuestion picks the next unmastered word, chooses a question type from
 * those enabled, and places the right answer and up to three distractors on the buttons.
 * OnAnswerButton scores the tap and posts a delayed runnable that calls setQuestion again. Leaving
 * through clickBack or exitQuiz writes scores, the page-passed mark and pending user-word removals
 * to options.db and userwords.db.
 */
package com.norririo.efs.wordsend4android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the listener for AsyncDownloadTask, so a finished audio download calls back into
 * onTaskCompleted on this activity.
 */
public class MainQuizActivity extends AppCompatActivity implements TaskCompleted {

    public static final String TAG = "AD-BannerActivity";

    /**
     * Holds "created" from onCreate until clickBack clears it, so other code can tell whether a
     * quiz is open.
     */
    public static String strStatus = "";

	/**
	 * nBookPage, bookName and dbName are static and are read in onCreate, so they must hold the
	 * chosen book and page before the activity is created; exitQuiz copies them on to
	 * MainWrongsActivity.
	 */
	public static int nBookPage = 1;
	public static String bookName = "";
	public static String dbName = "cet4_part.db";

    private boolean m_bWordSound;
    private boolean m_bEffectSound;
    /**
     * Both values are copied from MainTabsActivity when the instance is built; nCountPerPage sets
     * the oid range of a page.
     */
    private String DATABASE_PATH = MainTabsActivity.DATABASE_PATH;
    private int nCountPerPage = MainTabsActivity.COUNT_PER_PAGE;

    /**
     * Static and shared by word audio and effect sounds, so starting any sound first stops and
     * releases the previous player; onDestroy releases the last one.
     */
    private static MediaPlayer mediaPlayer = null;

    /**
     * oid of the word on screen; playSoundFile, OnAddClick and the distractor queries all read it
     * or m_word.
     */
    private int m_oid = 0;
    private String m_word = "";
    private String m_chinese = "";
    private int m_spellIndex = 0;
    /**
     * Number of questions in this quiz: the page's row count in book mode, or the user's word
     * count in user-word mode; every per-question array has this length.
     */
    private int m_nCount = MainTabsActivity.COUNT_PER_PAGE;
    /**
     * In book mode each m_questionArray entry is an offset from this oid, so the word queried is
     * m_nFirstoid plus the offset.
     */
    private int m_nFirstoid = 0;
    /**
     * Book mode stores offsets 0..m_nCount-1 here; user-word mode stores real oids. The score and
     * wrong arrays stay index-aligned with it through every shuffle and sort.
     */
    private int m_questionArray[];
    /**
     * +2 for each right answer and -2 for each wrong one; a value of 4 or more counts as mastered
     * and is skipped.
     */
    private int m_scoreArray[];
    /**
     * Set to 1 the first time a question is answered wrongly and never cleared during the quiz.
     */
    private int m_wrongArray[];
    /**
     * Index of the next question slot; setQuestion increments it right after reading the slot, so
     * the slot on screen is m_nQuestionID - 1.
     */
    private int m_nQuestionID = 0;
    /**
     * Row count of the whole book in book mode, used as the range for random distractor indices.
     */
    private int m_nTotalCount = 0;
    /**
     * Button slot 0..3 that holds the right answer for the current question.
     */
    private int m_nCorrectAnswer = -1;
    private String m_strCuruser;

    private boolean m_bUserwords = false;
    /**
     * Words the user toggled off during a user-word quiz; they are only written back by
     * WordsTool.SaveRemovedUserwords in clickBack.
     */
    private List<String> m_removeList = null;

    /**
     * Enabled question types, packed from index 0 by readOptions; m_questionTypeCount says how
     * many entries are valid.
     */
    private int[] m_questionType;
    private int m_questionTypeCount;

    /**
     * The handler and runnable are created once on the first answer and reused; the runnable reads
     * m_bCorrect at run time, which is why the result is kept in a field.
     */
    private Handler m_handler = null;
    private boolean m_bCorrect;
    /**
     * True from a tap until the delayed runnable loads the next question, so extra taps in that
     * delay are dropped.
     */
    private boolean m_bAnswered = false;
    private Runnable m_runnable = null;

    /**
     * Format string whose %s gets the URL-encoded word in playSoundFile; onCreate replaces it with
     * the server_enttsurl option when that row exists.
     */
    private String strENTTSURL = "http://dict.youdao.com/dictvoice?type=2&audio=%s";

    @Override
	public void onTaskCompleted(String values,String type) {
        // Only results of type "file", the kind playSoundFile starts, are acted on here.
        if (type.equals("file")) {
            if (values != "word") {
                TextView textQuestion = (TextView) findViewById(R.id.textQuestion);
                textQuestion.setText(" " + m_word);
            } else {
                playDownloadedMp3();
            }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_quiz);

        // The up arrow shown here is routed to clickBack in onOptionsItemSelected, so it saves
        // state like the back key.
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        strStatus = "created";
        setTitle(bookName);

        m_removeList = new ArrayList<String>();

        // cet4_part.db is also prepared because user-word quizzes draw their distractors from it.
        WordsTool.ProcessDataBase(this,DATABASE_PATH,dbName);
        WordsTool.ProcessDataBase(this,DATABASE_PATH,"cet4_part.db");

        // 广告
        WordsTool.GetFromOptionsDB(this,"ad_type");
        // The ad type read on the line above is not used; with strAd fixed to "admob", the banner
        // loads only when the gad option equals "1".
        String strAd = "admob";
        if (strAd.equals("admob"))
        {
            String strAdon = WordsTool.GetFromOptionsDB(this,"gad");
            if (strAdon.equals("1"))
            {
                AdView mAdView = (AdView) findViewById(R.id.adViewQuiz);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        }
        else {
            String strAdon = WordsTool.GetFromOptionsDB(this, "gad");
            if (strAdon.equals("1")) {
            }
        }

        // The type array must exist before readOptions fills it; its size of 5 matches the five
        // possible question types.
        m_questionType = new int[5];
        m_questionTypeCount = 5;
        readOptions();

        String strSQL;
        WordsTool wordsTool = new WordsTool();

        // Starts from a default user name that the curuser row of options.db replaces when
        // present.
        m_strCuruser = "Mike";
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(wordsTool.OpenDB(this,"options.db",strSQL)){
            m_strCuruser = wordsTool.GetField(2);
        }

        strSQL = String.format("select * from [options] where [keyname]='server_enttsurl'");
        if(wordsTool.OpenDB(this,"options.db",strSQL)){
            strENTTSURL = wordsTool.GetField(2);
        }
        wordsTool.CloseDB();

        // In user-word mode the book name is used as the user key for wordslist, and all of that
        // user's words form one quiz with no paging.
        if (this.dbName.equals("userwords.db")){
            m_bUserwords = true;
            m_strCuruser = bookName;

            WordsTool wordsTool1 = new WordsTool();
            strSQL = String.format("select count(*) from [wordslist] where [user]=%s order by oid",DatabaseUtils.sqlEscapeString(m_strCuruser));
            if(wordsTool1.OpenDB(this,dbName,strSQL)){
                // m_nCount sizes the arrays built in initQuestionArray, so it has to be set before
                // that call.
                m_nCount = Integer.parseInt(wordsTool1.GetField(0));
                m_nTotalCount = m_nCount;
            }

            strSQL = String.format("select * from [wordslist] where [user]=%s order by oid",DatabaseUtils.sqlEscapeString(m_strCuruser));
            if(wordsTool1.OpenDB(this,dbName,strSQL)){
                // The first row's oid is kept, but user-word questions query by the stored oids
                // rather than by this offset base.
                m_oid = Integer.parseInt(wordsTool1.GetField("oid"));
                m_nFirstoid = m_oid;
            }
            wordsTool1.CloseDB();

        }else {

            WordsTool wordsTool1 = new WordsTool();
            String strSQL1 = String.format("select count(*) from [wordslist]");
            if(wordsTool1.OpenDB(this,dbName,strSQL1)){
                m_nTotalCount = Integer.parseInt(wordsTool1.GetField(0));
            }

            // A page spans oid values above (page-1)*N up to page*N; with N=20 and page 3 that is
            // oids 41 to 60, and a short last page gives a smaller m_nCount.
            strSQL1 = String.format("select count(*) from [wordslist] where oid>%d and oid<=%d order by oid",(nBookPage-1)*nCountPerPage,nBookPage*nCountPerPage);
            if(wordsTool1.OpenDB(this,dbName,strSQL1)){
                m_nCount = Integer.parseInt(wordsTool1.GetField(0));
            }

            strSQL1 = String.format("select * from [wordslist] where oid>%d and oid<=%d order by oid",(nBookPage-1)*nCountPerPage,nBookPage*nCountPerPage);
            if(wordsTool1.OpenDB(this,dbName,strSQL1)){
                // The first oid of the page becomes the base that question offsets are added to.
                m_nFirstoid = Integer.parseInt(wordsTool1.GetField("oid"));
            }
            wordsTool1.CloseDB();

        }


        // Arrays must be built and shuffled before setQuestion reads the first slot.
        initQuestionArray();

        setQuestion();


	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_quiz, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent i = new Intent(this,QuizSettingsActivity.class);
            startActivity(i);
            return true;
        }
        else if (id == R.id.action_exit) {
            // Exit and up arrow both go through clickBack so scores and removals are saved before
            // finishing; the up arrow then also falls through to the superclass.
            clickBack();
            return true;
        } else if (id == android.R.id.home){
            clickBack();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed here so leaving the quiz always saves state through clickBack.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void clickBack(){
        // Pending removals are saved in both modes; page scores are saved only in book mode,
        // because user-word quizzes have no page record.
        WordsTool.SaveRemovedUserwords(this,m_removeList,m_strCuruser);
        if(!m_bUserwords) {
            saveScores();
        }
        strStatus = "";
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads sound and question-type settings after returning from QuizSettingsActivity, so
        // changes take effect on the next question.
        readOptions();
    }

    private void setQuestion(){

        if (m_bUserwords){
            setQuestionForUserwords();
            return;
        }


        // After the last slot the order is reshuffled and questioning restarts from slot 0, so
        // unmastered words come round again in a new order.
        if (m_nQuestionID >= m_nCount) {
            m_nQuestionID = 0;
            messQuestionArray();
        }

        // isAllQuestionsCorrect may move m_nQuestionID forward past mastered slots, so the query
        // below reads the slot it stops on.
        if (isAllQuestionsCorrect()) {
            exitQuiz();
        }
        else
        {
            String strSQL;
            WordsTool wordsTool1 = new WordsTool();

            // Reads the slot and advances m_nQuestionID in one step; for example base oid 41 and
            // offset 5 query oid 46.
            strSQL = String.format("select * from [wordslist] where oid=%d",m_nFirstoid + m_questionArray[m_nQuestionID++]);
            if(wordsTool1.OpenDB(this,dbName,strSQL)){
                m_oid = Integer.parseInt(wordsTool1.GetField("oid"));
                m_word = wordsTool1.GetField("word");
                String strWord = "  " + wordsTool1.GetField("word");
                String strChinese = "  " + wordsTool1.GetBlobStr("chinese");

                String strEnglish = "";
                // Columns 4 and 5 hold locators for the English definition and the sample text; a
                // value of 10 characters or fewer is treated as absent and leaves the text empty.
                String strPos = wordsTool1.GetField(4);
                if (strPos.length() > 10){
                    strEnglish = wordsTool1.GetEnglishText(this,strPos);
                }
                String strSample = "";
                strPos = wordsTool1.GetField(5);
                if (strPos.length() > 10){
                    strSample = wordsTool1.GetSampleText(this,strPos);
                }

                //设置题目
                String strQuestion = "";
                String strAnswer = "";

                // Draws uniformly from the enabled types; with word and Chinese only enabled,
                // index 0 gives type 0 and index 1 gives type 2.
                int nQuestionType = WordsTool.getRandomInt(m_questionTypeCount);
                nQuestionType = m_questionType[nQuestionType];

                // Definition and sample questions fall back to type 0 when the length check above
                // left their text unset.
                if (nQuestionType == 3 && strEnglish == "") {
                    nQuestionType = 0;
                }
                else if (nQuestionType == 4 && strSample == "") {
                    nQuestionType = 0;
                }

                // Types 0 and 1 ask for the Chinese meaning; types 2 to 4 ask for the English
                // word.
                if (nQuestionType == 0){
                    strQuestion = strWord;
                    strAnswer = strChinese;
                    if (m_bWordSound){
                        playSoundFile();
                    }
                }

                if (nQuestionType == 1){
                    strQuestion = "根据发音选择答案";
                    strAnswer = strChinese;
                    // A listening question always plays the audio, regardless of the word_sound
                    // setting.
                    playSoundFile();
                }

                if (nQuestionType == 2){
                    strQuestion = strChinese;
                    strAnswer = strWord;
                }

                if (nQuestionType == 3){
                    strQuestion = strEnglish;
                    strAnswer = strWord;
                }

                if (nQuestionType == 4){
                    strQuestion = strSample;
                    strAnswer = strWord;
                }

                ImageButton imageBtn = (ImageButton) findViewById(R.id.imageSound);
                // The replay button is shown only for types 0 and 1, where the word's audio
                // belongs to the question.
                if (nQuestionType < 2) {
                    imageBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    imageBtn.setVisibility(View.INVISIBLE);
                }

                //显示添加按钮
                ImageButton imageBtn1 = (ImageButton) findViewById(R.id.imageAdd);
                // Sets the add/remove icon from the word's state in userwords.db; any return other
                // than 0 or 1 leaves the icon as it was.
                int nRet = WordsTool.isWordInUserwordsDB(this,m_word);
                if (nRet == 0) {
                    imageBtn1.setBackgroundResource(R.drawable.plus1);
                }
                else if(nRet == 1){
                    imageBtn1.setBackgroundResource(R.drawable.minus1);
                }

                //显示第几关
                TextView textIndex = (TextView) findViewById(R.id.textViewIndex);
                // Shows the page number and the getProgress percentage.
                String strIndex = String.format("第%d关\n%d%%",nBookPage,getProgress());
                textIndex.setText(strIndex);

                //显示题目及答案
                TextView textQuestion = (TextView) findViewById(R.id.textQuestion);
                TextView textQuestion2 = (TextView) findViewById(R.id.textQuestion2);
                textQuestion2.setMovementMethod(ScrollingMovementMethod.getInstance());
                textQuestion2.scrollTo(0, 0);
                textQuestion2.setText("");
                textQuestion.setText(strQuestion);

                // Definition and sample questions can be long, so they go to the scrolling view,
                // which was reset to its top above.
                if (nQuestionType > 2){
                    textQuestion.setText("");
                    textQuestion2.setText(strQuestion);
                }


                //显示答案
                TextView textAnswer1 = (TextView) findViewById(R.id.buttonAnswer1);
                TextView textAnswer2 = (TextView) findViewById(R.id.buttonAnswer2);
                TextView textAnswer3 = (TextView) findViewById(R.id.buttonAnswer3);
                TextView textAnswer4 = (TextView) findViewById(R.id.buttonAnswer4);

                // Resets all four buttons to the base colour, since OnAnswerButton painted some
                // green or red for the last question.
                textAnswer1.setBackgroundColor(Color.parseColor("#ffcc3131"));
                textAnswer2.setBackgroundColor(Color.parseColor("#ffcc3131"));
                textAnswer3.setBackgroundColor(Color.parseColor("#ffcc3131"));
                textAnswer4.setBackgroundColor(Color.parseColor("#ffcc3131"));

                // Picks the slot for the right answer; the distractor loop below skips that slot.
                m_nCorrectAnswer = WordsTool.getRandomInt(4);
                if (m_nCorrectAnswer == 0) {
                    textAnswer1.setText(strAnswer);
                }
                if (m_nCorrectAnswer == 1) {
                    textAnswer2.setText(strAnswer);
                }
                if (m_nCorrectAnswer == 2) {
                    textAnswer3.setText(strAnswer);
                }
                if (m_nCorrectAnswer == 3) {
                    textAnswer4.setText(strAnswer);
                }

                int answerArray[];
                // The third argument is the current word's zero-based index, oid minus one; each
                // returned index is turned back into an oid by adding one in the query.
                answerArray = WordsTool.getRandomInts(3,m_nTotalCount,m_oid - 1);
                int nAnswer = 0;
                for (int i = 0; i < 3; i++) {
                    strSQL = String.format("select * from [wordslist] where oid=%d",answerArray[i] + 1);
                    if(wordsTool1.OpenDB(this,dbName,strSQL)){
                        int nID1 = Integer.parseInt(wordsTool1.GetField("oid"));
                        String strWord1 = "  " + wordsTool1.GetField("word");
                        String strChinese1 = "  " + wordsTool1.GetBlobStr("chinese");
                        String strAnswer1;

                        // Distractors use the same kind of text as the right answer: Chinese for
                        // types 0 and 1, English word otherwise.
                        if (nQuestionType <= 1){
                            strAnswer1 = strChinese1;
                        }
                        else{
                            strAnswer1 = strWord1;
                        }

                        // Skips the right answer's slot. With the right answer in slot 1, the
                        // three distractors land in slots 0, 2 and 3; if a lookup fails, nAnswer
                        // does not advance and that slot keeps its old text.
                        if (nAnswer == m_nCorrectAnswer) {
                            nAnswer++;
                        }
                        if (nAnswer == 0) {
                            textAnswer1.setText(strAnswer1);
                        }
                        if (nAnswer == 1) {
                            textAnswer2.setText(strAnswer1);
                        }
                        if (nAnswer == 2) {
                            textAnswer3.setText(strAnswer1);
                        }
                        if (nAnswer == 3) {
                            textAnswer4.setText(strAnswer1);
                        }
                        nAnswer++;
                    }

                }
            }

            // Each OpenDB call above reuses this one helper, so a single CloseDB here is enough.
            wordsTool1.CloseDB();

        }
    }


    /**
     * Same flow as setQuestion, but it looks words up by user and real oid in userwords.db and
     * takes distractors from another database.
     */
    private void setQuestionForUserwords(){
        if (m_nQuestionID >= m_nCount) {
            m_nQuestionID = 0;
            messQuestionArray();
        }

        if (isAllQuestionsCorrect()) {
            exitQuiz();
        }
        else
        {
            String strSQL;
            WordsTool wordsTool1 = new WordsTool();

            // User-word slots hold real oids, so no base offset is added here.
            strSQL = String.format("select * from [wordslist] where [user]=%s and oid=%d",DatabaseUtils.sqlEscapeString(m_strCuruser),m_questionArray[m_nQuestionID++]);
            if(wordsTool1.OpenDB(this,dbName,strSQL)){
                m_oid = Integer.parseInt(wordsTool1.GetField("oid"));
                m_word = wordsTool1.GetField("word");
                String strWord = "  " + wordsTool1.GetField("word");
                // The chinese field here is passed through GetDecodeText, while setQuestion reads
                // it with GetBlobStr.
                String strChinese = "  " + WordsTool.GetDecodeText(wordsTool1.GetField("chinese"));

                String strEnglish = "";
                String strPos = wordsTool1.GetField(4);
                if (strPos.length() > 10){
                    strEnglish = wordsTool1.GetEnglishText(this,strPos);
                }
                String strSample = "";
                strPos = wordsTool1.GetField(5);
                if (strPos.length() > 10){
                    strSample = wordsTool1.GetSampleText(this,strPos);
                }


                //设置题目
                String strQuestion = "";
                String strAnswer = "";

                int nQuestionType = WordsTool.getRandomInt(m_questionTypeCount);
                nQuestionType = m_questionType[nQuestionType];

                if (nQuestionType == 3 && strEnglish == "") {
                    nQuestionType = 0;
                }
                else if (nQuestionType == 4 && strSample == "") {
                    nQuestionType = 0;
                }

                if (nQuestionType == 0){
                    strQuestion = strWord;
                    strAnswer = strChinese;
                    if (m_bWordSound){
                        playSoundFile();
                    }
                }

                if (nQuestionType == 1){
                    strQuestion = "根据发音选择答案";
                    strAnswer = strChinese;
                    playSoundFile();
                }

                if (nQuestionType == 2){
                    strQuestion = strChinese;
                    strAnswer = strWord;
                }

                if (nQuestionType == 3){
                    strQuestion = strEnglish;
                    strAnswer = strWord;
                }

                if (nQuestionType == 4){
                    strQuestion = strSample;
                    strAnswer = strWord;
                }

                ImageButton imageBtn = (ImageButton) findViewById(R.id.imageSound);
                if (nQuestionType < 2) {
                    imageBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    imageBtn.setVisibility(View.INVISIBLE);
                }

                //显示添加按钮
                ImageButton imageBtn1 = (ImageButton) findViewById(R.id.imageAdd);
                // The icon reflects the pending removal list, not the database, because user-word
                // removals are only written on exit.
                int nRet = WordsTool.isNotInRemovedUserwordsList(m_word,m_removeList);
                if (nRet == 0) {
                        imageBtn1.setBackgroundResource(R.drawable.plus1);
                }
                else if(nRet == 1){
                    imageBtn1.setBackgroundResource(R.drawable.minus1);
                }

                //显示第几关
                TextView textIndex = (TextView) findViewById(R.id.textViewIndex);
                // There are no pages in this mode, so only the progress percentage is shown.
                String strIndex = String.format("\n%d%%",getProgress());
                textIndex.setText(strIndex);

                //显示题目及答案
                TextView textQuestion = (TextView) findViewById(R.id.textQuestion);
                TextView textQuestion2 = (TextView) findViewById(R.id.textQuestion2);
                textQuestion2.setMovementMethod(ScrollingMovementMethod.getInstance());
                textQuestion2.scrollTo(0, 0);
                textQuestion2.setText("");
                textQuestion.setText(strQuestion);

                if (nQuestionType > 2){
                    textQuestion.setText("");
                    textQuestion2.setText(strQuestion);
                }

                //显示答案
                TextView textAnswer1 = (TextView) findViewById(R.id.buttonAnswer1);
                TextView textAnswer2 = (TextView) findViewById(R.id.buttonAnswer2);
                TextView textAnswer3 = (TextView) findViewById(R.id.buttonAnswer3);
                TextView textAnswer4 = (TextView) findViewById(R.id.buttonAnswer4);

                textAnswer1.setBackgroundColor(Color.parseColor("#ffcc3131"));
                textAnswer2.setBackgroundColor(Color.parseColor("#ffcc3131"));
                textAnswer3.setBackgroundColor(Color.parseColor("#ffcc3131"));
                textAnswer4.setBackgroundColor(Color.parseColor("#ffcc3131"));

                m_nCorrectAnswer = WordsTool.getRandomInt(4);
                if (m_nCorrectAnswer == 0) {
                    textAnswer1.setText(strAnswer);
                }
                if (m_nCorrectAnswer == 1) {
                    textAnswer2.setText(strAnswer);
                }
                if (m_nCorrectAnswer == 2) {
                    textAnswer3.setText(strAnswer);
                }
                if (m_nCorrectAnswer == 3) {
                    textAnswer4.setText(strAnswer);
                }

                int answerArray[];
                // Starts at -1 so the duplicate check below never matches an unfilled entry.
                answerArray = new int[3];
                for (int i = 0; i < 3; i++) {
                    answerArray[i] = -1;
                }

                // Wrong answers are drawn at random from cet4_part.db
                int nAnswer = 0;
                for (int i = 0; i < 3; i++) {
                    boolean bRandom = false;
                    String strWord1 = "";
                    String strChinese1 = "";

                    // Up to 1000 tries per distractor: each draws an oid from 0 to 999, rejects
                    // repeats of earlier picks, and needs a row whose word differs from the
                    // current one; if every try fails, bRandom stays false and the slot keeps its
                    // old text.
                    for(int j = 0; j < 1000; j++) {
                        answerArray[i] = WordsTool.getRandomInt(1000);
                        boolean bExisting = false;
                        for (int k = 0; k < i; k++) {
                            if (answerArray[i] == answerArray[k]) {
                                bExisting = true;
                                break;
                            }
                        }

                        if (!bExisting) {
                            strSQL = String.format("select * from [wordslist] where oid=%d", answerArray[i]);
                            if (wordsTool1.OpenDB(this, "cet4_part.db", strSQL)) {
                                if (!wordsTool1.GetField("word").equals(m_word)) {
                                    strWord1 = "  " + wordsTool1.GetField("word");
                                    strChinese1 = "  " + wordsTool1.GetBlobStr("chinese");
                                    bRandom = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (bRandom){
                        String strAnswer1;
                        if (nQuestionType <= 1){
                            strAnswer1 = strChinese1;
                        }
                        else{
                            strAnswer1 = strWord1;
                        }

                        // Same slot-skipping rule as in setQuestion, so the right answer's button
                        // is never overwritten.
                        if (nAnswer == m_nCorrectAnswer) {
                            nAnswer++;
                        }
                        if (nAnswer == 0) {
                            textAnswer1.setText(strAnswer1);
                        }
                        if (nAnswer == 1) {
                            textAnswer2.setText(strAnswer1);
                        }
                        if (nAnswer == 2) {
                            textAnswer3.setText(strAnswer1);
                        }
                        if (nAnswer == 3) {
                            textAnswer4.setText(strAnswer1);
                        }
                        nAnswer++;
                    }

                }
            }

            wordsTool1.CloseDB();

        }

    }


    public void OnAnswerButton(View v) {
        // One answer per question: taps before the next question appears are ignored.
        if (m_bAnswered) {
            return;
        }
        m_bAnswered = true;
        boolean bCorrect = false;

        // Only the button whose position matches m_nCorrectAnswer counts as right; any other
        // tapped button leaves bCorrect false.
        if (R.id.buttonAnswer1 == v.getId() && m_nCorrectAnswer == 0)
        {
            bCorrect = true;
        }
        if (R.id.buttonAnswer2 == v.getId() && m_nCorrectAnswer == 1)
        {
            bCorrect = true;
        }
        if (R.id.buttonAnswer3 == v.getId() && m_nCorrectAnswer == 2)
        {
            bCorrect = true;
        }
        if (R.id.buttonAnswer4 == v.getId() && m_nCorrectAnswer == 3)
        {
            bCorrect = true;
        }

        m_bCorrect = bCorrect;
        if (m_handler == null) {
            m_handler = new Handler();
            m_runnable = new Runnable() {
                public void run() {
                    if (m_bCorrect) {
                        // Scoring waits until the delay ends, and m_nQuestionID - 1 is the slot
                        // the shown question came from, because setQuestion advanced the index
                        // after reading it.
                        m_scoreArray[m_nQuestionID - 1] = m_scoreArray[m_nQuestionID - 1] + 2;
                    } else {
                        m_scoreArray[m_nQuestionID - 1] = m_scoreArray[m_nQuestionID - 1] - 2;
                        m_wrongArray[m_nQuestionID - 1] = 1;
                    }
                    m_bAnswered = false;
                    setQuestion();
                }
            };
        }

        TextView textAnswer = (TextView)findViewById(v.getId());
        if (bCorrect) {
            this.playEffectSound(0);
            textAnswer.setBackgroundColor(Color.GREEN);
            // A right answer moves on after one second; a wrong one waits two seconds so the right
            // button can be seen in green.
            m_handler.postDelayed(m_runnable, 1000);
        }
        else{
            this.playEffectSound(1);
            textAnswer.setBackgroundColor(Color.RED);

            // On a wrong answer the right button is also painted green, next to the red one that
            // was tapped.
            if (m_nCorrectAnswer == 0) {
                TextView textCorrectAnswer = (TextView)findViewById(R.id.buttonAnswer1);
                textCorrectAnswer.setBackgroundColor(Color.GREEN);
            }
            if (m_nCorrectAnswer == 1) {
                TextView textCorrectAnswer = (TextView)findViewById(R.id.buttonAnswer2);
                textCorrectAnswer.setBackgroundColor(Color.GREEN);
            }
            if (m_nCorrectAnswer == 2) {
                TextView textCorrectAnswer = (TextView)findViewById(R.id.buttonAnswer3);
                textCorrectAnswer.setBackgroundColor(Color.GREEN);
            }
            if (m_nCorrectAnswer == 3) {
                TextView textCorrectAnswer = (TextView)findViewById(R.id.buttonAnswer4);
                textCorrectAnswer.setBackgroundColor(Color.GREEN);
            }
            m_handler.postDelayed(m_runnable, 2000);
        }

    }

    public void OnSoundClick(View v) {
        playSoundFile();
    }


    public void OnAddClick(View v) {
        int nRet = 0;

        if (m_bUserwords) {
            // Return value 1 means the word was taken out of the list (plus icon) and 2 means it
            // was added (minus icon); the user-word path only changes the pending removal list.
            nRet = WordsTool.UpdateRemovedUserwordsList(m_word,m_removeList);
        }
        else {
            // In book mode the change goes straight to userwords.db using the current oid.
            nRet = WordsTool.UpdateUserwordsDB(this, dbName, m_oid, "");
        }

        if (nRet == 1) {
            ImageButton imageBtn = (ImageButton) findViewById(R.id.imageAdd);
            imageBtn.setBackgroundResource(R.drawable.plus1);
            Toast toast = Toast.makeText(getApplicationContext(), "已从生词库中删除.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        else if(nRet == 2){
            ImageButton imageBtn = (ImageButton) findViewById(R.id.imageAdd);
            imageBtn.setBackgroundResource(R.drawable.minus1);
            Toast toast = Toast.makeText(getApplicationContext(), "单词已加入生词库.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

    }


    /**
     * nType 0 plays the right-answer sound and 1 the wrong-answer sound; nothing plays when effect
     * sounds are off.
     */
    private void playEffectSound(int nType){

        if (m_bEffectSound){

            MediaPlayer mp = null;
            if (nType == 0){
                mp = MediaPlayer.create(this, R.raw.right);
            }
            else if (nType == 1)
            {
                mp = MediaPlayer.create(this, R.raw.wrong);
            }

            // Stops and releases whatever the shared player held, word audio included, before the
            // new effect takes its place.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            mediaPlayer = mp;

            // Errors from starting playback are ignored, so a failed sound does not interrupt the
            // quiz.
            try {
                mp.start();
            }catch (java.lang.IllegalArgumentException e){
            }
            catch (java.lang.IllegalStateException e){
            }

        }
    }


    /**
     * Plays the current word's audio, downloading it first if it is not cached on disk.
     */
    private void playSoundFile() {
        // The cache file name comes from GetEncodeText of the word, and playDownloadedMp3 rebuilds
        // the same name, so the two must stay in step.
        String strFilename = WordsTool.GetEncodeText(m_word) + ".mp3";
        String url = WordsTool.getDiskDataDir(this) + "/" + strFilename;
        File f = new File(url);
        if(!f.exists())
        {
            try{
                String strUrl = String.format(strENTTSURL,URLEncoder.encode(m_word, "UTF-8"));
                AsyncDownloadTask asyncDownloadTask = new AsyncDownloadTask();
                asyncDownloadTask.SetListener(this);
                // The download runs in the background; on completion onTaskCompleted calls
                // playDownloadedMp3, so m_word must still be the same word by then.
                asyncDownloadTask.execute("file",strUrl,WordsTool.getDiskDataDir(this),strFilename,"word");
            }catch (UnsupportedEncodingException e){
            }
        }
        else {
            playDownloadedMp3();
        }

    }


    /**
     * Plays the cached file for m_word through a new player that replaces and releases the shared
     * one.
     */
    private void playDownloadedMp3() {
        String strFilename = WordsTool.GetEncodeText(m_word) + ".mp3";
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

            // Files in the app's private FILE_PATH are opened through openFileInput and passed by
            // descriptor; any other directory is given to the player as a path.
            if (strPath.equals(MainTabsActivity.FILE_PATH)){
                FileInputStream inStream = openFileInput(strFilename);
                mp.setDataSource(inStream.getFD());
                inStream.close();
            }
            else{
                mp.setDataSource(url);
            }

            // prepare() is synchronous, so start() follows straight away; errors from missing or
            // bad files are ignored.
            mp.prepare();
            mp.start();
        }catch (java.lang.IllegalArgumentException e){
        }
        catch (java.lang.IllegalStateException e){
        }
        catch (IOException e){
        }
    }


    private void initQuestionArray(){
        if (m_bUserwords) {
            // With no words for the user, no arrays are allocated.
            if (m_nCount >= 1) {
                m_questionArray = new int[m_nCount];
                int i = 0;
                String strSQL;

                WordsTool wordsTool1 = new WordsTool();
                strSQL = String.format("select * from [wordslist] where [user]=%s order by oid", DatabaseUtils.sqlEscapeString(m_strCuruser));
                if (wordsTool1.OpenDB(this, "userwords.db", strSQL)) {
                    boolean bret = true;
                    // Fills slots with real oids in oid order; the earlier count query sized the
                    // array to this user's row count.
                    while (bret) {
                        m_questionArray[i++] = Integer.parseInt(wordsTool1.GetField("oid"));
                        bret = wordsTool1.MoveNext();
                    }
                }
                wordsTool1.CloseDB();

                // 200 random swaps of the oids; scores are all zero here, so their arrays need no
                // swapping.
                for (i = 0; i < 200; i++) {
                    int nID1 = WordsTool.getRandomInt(m_nCount);
                    int nID2 = WordsTool.getRandomInt(m_nCount);
                    int nTemp = m_questionArray[nID1];

                    m_questionArray[nID1] = m_questionArray[nID2];
                    m_questionArray[nID2] = nTemp;
                }

                this.m_scoreArray = new int[m_nCount];
                this.m_wrongArray = new int[m_nCount];
                for (i = 0; i < m_nCount; i++) {
                    this.m_scoreArray[i] = 0;
                    this.m_wrongArray[i] = 0;
                }
            }
        }
        else {
            // Book mode starts with slot i holding offset i, which is what lets readScores load
            // stored values by position before the shuffle.
            this.m_questionArray = new int[m_nCount];
            this.m_scoreArray = new int[m_nCount];
            this.m_wrongArray = new int[m_nCount];
            for (int i = 0; i < m_nCount; i++) {
                this.m_questionArray[i] = i;
                this.m_scoreArray[i] = 0;
                this.m_wrongArray[i] = 0;
            }

            // readScores must run before messQuestionArray, since stored scores are listed in
            // offset order and only line up with the unshuffled arrays.
            readScores();
            messQuestionArray();
        }

    }


    /**
     * Each of the 200 swaps exchanges the same two indices in all three arrays, so every score and
     * wrong mark stays with its word.
     */
    private void messQuestionArray(){
        for (int i = 0; i < 200; i++) {
            int nID1 = WordsTool.getRandomInt(m_nCount);
            int nID2 = WordsTool.getRandomInt(m_nCount);
            int nTemp = m_questionArray[nID1];

            m_questionArray[nID1] = m_questionArray[nID2];
            m_questionArray[nID2] = nTemp;


            nTemp = m_scoreArray[nID1];
            m_scoreArray[nID1] = m_scoreArray[nID2];
            m_scoreArray[nID2] = nTemp;


            nTemp = m_wrongArray[nID1];
            m_wrongArray[nID1] = m_wrongArray[nID2];
            m_wrongArray[nID2] = nTemp;
        }
    }


    // Skips questions with a score of 4 or more; true once every question has reached it.
    private boolean isAllQuestionsCorrect(){
        boolean bRet = false;
        int nCount = 0;
        // Each step moves to the next slot, wrapping at m_nCount; for example with 3 slots all at
        // 4, nCount reaches 4, passes 3, and the method returns true.
        while(m_scoreArray[m_nQuestionID] >= 4){
            m_nQuestionID ++;
            if(m_nQuestionID >= m_nCount) {
                m_nQuestionID = 0;
            }
            nCount++;
            if (nCount > m_nCount) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }


    /**
     * Only scores of exactly 2 or 4 count, as half and full credit; any other score, negative, 0
     * or above 4, adds nothing.
     */
    private int getProgress(){

        int nPro = 0;
        for (int i = 0; i < m_nCount; i++) {
            if (m_scoreArray[i] == 2) {
                nPro = nPro + 2;
            }
            if (m_scoreArray[i] == 4) {
                nPro = nPro + 4;
            }
        }

        double dPro = nPro;
        double dCount = m_nCount;
        // For example 10 questions with three at 4 and two at 2 give 16 of 40 points, so 40
        // percent.
        return (int) (dPro/(4.0*dCount)*100);
    }

    /**
     * Rebuilds the enabled-type list from preferences in the fixed order 0 word, 1 sound, 2
     * Chinese, 3 definition, 4 sample; word, Chinese and sound default to on.
     */
    private void readOptions(){
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
        m_bWordSound = shp.getBoolean("word_sound", true);
        m_bEffectSound = shp.getBoolean("effect_sound",true);

        boolean bQuesWord = shp.getBoolean("question_word",true);
        boolean bQuesChinese = shp.getBoolean("question_chinese",true);
        boolean bQuesSound = shp.getBoolean("question_sound",true);
        boolean bQuesEnglish = shp.getBoolean("question_english",false);
        boolean bQuesSample = shp.getBoolean("question_sample",false);

        m_questionTypeCount = 0;

        if (bQuesWord){
            m_questionType[m_questionTypeCount++] = 0;
        }
        if (bQuesSound){
            m_questionType[m_questionTypeCount++] = 1;
        }
        if (bQuesChinese){
            m_questionType[m_questionTypeCount++] = 2;
        }
        if (bQuesEnglish){
            m_questionType[m_questionTypeCount++] = 3;
        }
        if (bQuesSample){
            m_questionType[m_questionTypeCount++] = 4;
        }

        // If every type is turned off, word-to-Chinese is used, so m_questionTypeCount is never
        // zero when setQuestion draws from it.
        if (m_questionTypeCount == 0){
            m_questionType[m_questionTypeCount++] = 0;
        }

    }

    private void exitQuiz(){


        // The page is marked passed before clickBack; since that userbook row now exists,
        // saveScores returns without writing scores.
        saveOKPage();
        clickBack();

	    int nWrong = 0;
        for (int i = 0; i < m_wrongArray.length; i++)
        {
            if (m_wrongArray[i] == 1) {
                nWrong++;
            }
        }

        // Book mode shows the success message only with no wrong marks; user-word mode shows it
        // only when every entry is marked wrong; in all other cases the wrong-answer screen opens.
        if ((nWrong == 0 && !m_bUserwords) || (nWrong == m_wrongArray.length && m_bUserwords)) {
            WordsTool.messageDialog(this,"恭喜！你已成功通过此关。");

        }
        else{

            // MainWrongsActivity gets its data through static fields, which must be set before it
            // starts; the arrays are handed over as references.
            MainWrongsActivity.bookName = MainQuizActivity.bookName;
            MainWrongsActivity.dbName = MainQuizActivity.dbName;
            MainWrongsActivity.nBookPage = MainQuizActivity.nBookPage;
            MainWrongsActivity.m_wrongArray = MainQuizActivity.this.m_wrongArray;
            MainWrongsActivity.m_questionArray = MainQuizActivity.this.m_questionArray;
            MainWrongsActivity.m_scoreArray = MainQuizActivity.this.m_scoreArray;

            Intent i = new Intent(MainQuizActivity.this,MainWrongsActivity.class);
            startActivity(i);
        }

    }

    /**
     * Inserts a userbook row for this user, book and page unless one is already there; that row is
     * what marks the page as passed.
     */
    private void saveOKPage(){
        WordsTool wordsTool = new WordsTool();
        String strSQL;

        String strCuruser;
        strCuruser ="Mike";
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(wordsTool.OpenDB(this,"options.db",strSQL)){
            strCuruser = wordsTool.GetField(2);
        }
        wordsTool.CloseDB();

        // The user written is always m_strCuruser, whatever the curuser lookup above returned.
        strCuruser = m_strCuruser;
        strSQL = String.format("select * from [userbook] where [user]=%s and [book]=%s and [bookpage]=%d ",DatabaseUtils.sqlEscapeString(strCuruser),DatabaseUtils.sqlEscapeString(this.dbName),this.nBookPage);
        if(!wordsTool.OpenDB(this,"options.db",strSQL)) {

            strSQL = String.format("INSERT INTO [userbook] ([user],[book],[bookpage]) VALUES (%s,%s,'%d')",DatabaseUtils.sqlEscapeString(strCuruser),DatabaseUtils.sqlEscapeString(this.dbName),this.nBookPage);
            wordsTool.Exec(strSQL);
        }
        wordsTool.CloseDB();

    }

    private void saveScores(){
        WordsTool wordsTool = new WordsTool();
        String strSQL;

        String strCuruser;
        strCuruser ="Mike";
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(wordsTool.OpenDB(this,"options.db",strSQL)){
            strCuruser = wordsTool.GetField(2);
        }
        wordsTool.CloseDB();

        strCuruser = m_strCuruser;
        strSQL = String.format("select * from [userbook] where [user]=%s and [book]=%s and [bookpage]=%d ",DatabaseUtils.sqlEscapeString(strCuruser),DatabaseUtils.sqlEscapeString(this.dbName),this.nBookPage);
        // A page that already has a userbook row is passed, and its scores are not saved.
        if(!wordsTool.OpenDB(this,"options.db",strSQL)) {
            wordsTool.CloseDB();
        }
        else{
            wordsTool.CloseDB();
            return;
        }

        // Exchange sort on the question offsets, swapping the score and wrong arrays in step, so
        // the saved list is in page order whatever the shuffle did.
        for (int i = 0; i < this.m_nCount; i++) {
            for (int j = i + 1; j < this.m_nCount; j++) {
                if (m_questionArray[j] < m_questionArray[i]) {
                    int nTemp = m_questionArray[j];
                    m_questionArray[j] = m_questionArray[i];
                    m_questionArray[i] = nTemp;

                    nTemp = m_scoreArray[j];
                    m_scoreArray[j] = m_scoreArray[i];
                    m_scoreArray[i] = nTemp;

                    nTemp = m_wrongArray[j];
                    m_wrongArray[j] = m_wrongArray[i];
                    m_wrongArray[i] = nTemp;
                }
            }

        }

        // Scores are stored as "score|wrong" pairs separated by commas
        String strScores;
        strScores = "";
        for (int i = 0; i < this.m_nCount; i++){
            if (strScores.length() == 0){
                // For example scores 4 and -2 with wrong marks 0 and 1 give "4|0,-2|1".
                strScores = String.format("%d|%d",m_scoreArray[i],m_wrongArray[i]);
            }
            else
            {
                strScores = String.format("%s,%d|%d",strScores,m_scoreArray[i],m_wrongArray[i]);
            }
        }

        strSQL = String.format("select * from [scores] where [user]=%s and [book]=%s and [bookpage]=%d ",DatabaseUtils.sqlEscapeString(strCuruser),DatabaseUtils.sqlEscapeString(this.dbName),this.nBookPage);
        // Inserts a scores row the first time this page is saved and updates it after that.
        if(!wordsTool.OpenDB(this,"options.db",strSQL)) {
            strSQL = String.format("INSERT INTO [scores] ([user],[book],[bookpage],[scores]) VALUES (%s,%s,%d,%s)",DatabaseUtils.sqlEscapeString(strCuruser),DatabaseUtils.sqlEscapeString(this.dbName),this.nBookPage,DatabaseUtils.sqlEscapeString(strScores));
        }
        else {
            strSQL = String.format("UPDATE [scores] set [scores]=%s where [user]=%s and [book]=%s and [bookpage]=%d",DatabaseUtils.sqlEscapeString(strScores),DatabaseUtils.sqlEscapeString(strCuruser), DatabaseUtils.sqlEscapeString(this.dbName), this.nBookPage);

        }

        wordsTool.Exec(strSQL);

        wordsTool.CloseDB();

    }


    private void readScores(){
        WordsTool wordsTool = new WordsTool();
        String strSQL;

        String strCuruser;
        strCuruser ="Mike";
        strSQL = String.format("select * from [options] where [keyname]='curuser'");
        if(wordsTool.OpenDB(this,"options.db",strSQL)){
            strCuruser = wordsTool.GetField(2);
        }
        wordsTool.CloseDB();

        strCuruser = m_strCuruser;
        strSQL = String.format("select * from [userbook] where [user]=%s and [book]=%s and [bookpage]=%d ",DatabaseUtils.sqlEscapeString(strCuruser),DatabaseUtils.sqlEscapeString(this.dbName),this.nBookPage);
        // A passed page loads no stored scores, so its quiz starts again from zero.
        if(!wordsTool.OpenDB(this,"options.db",strSQL)) {
            wordsTool.CloseDB();
        }
        else{
            wordsTool.CloseDB();
            return;
        }

        String strScores="";
        strSQL = String.format("select * from [scores] where [user]=%s and [book]=%s and [bookpage]=%d ",DatabaseUtils.sqlEscapeString(strCuruser),DatabaseUtils.sqlEscapeString(this.dbName),this.nBookPage);
        if(wordsTool.OpenDB(this,"options.db",strSQL)) {
            // Column 6 of the scores row holds the packed "score|wrong" string that saveScores
            // writes.
            strScores = wordsTool.GetField(6);
        }

        if (strScores.length() > 0)
        {
            // Entry i goes to slot i, which at this point still holds offset i; a field missing
            // after the bar leaves that wrong mark at 0.
            String[] strArray = strScores.split(",");
            for (int i = 0; i < strArray.length; i++)
            {
                String[] strArray2 = strArray[i].split("\\|");
                for (int j = 0; j < strArray2.length; j++)
                {
                    if (j == 0) {
                        m_scoreArray[i] = Integer.parseInt(strArray2[j]);
                    }
                    if (j == 1) {
                        m_wrongArray[i] = Integer.parseInt(strArray2[j]);
                    }
                }
            }

        }

        wordsTool.CloseDB();

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is static, so it is released and cleared here, or it would outlive the
        // activity.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
