/*
 * Shows the quiz options from the quiz_options XML resource and keeps at least one question type
 * switched on. While the screen is resumed it listens for shared-preference changes, and whenever
 * all five question checkboxes are off it checks question_word again. The back key closes the
 * screen through clickBack.
 */
package com.norririo.efs.wordsend4android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

public class QuizSettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.quiz_options);
    }

    /**
     * Called when a preference in the tree is clicked.
     *
     * @return Returns false always.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // Returning false leaves the click to the framework's default handling.
        return(false);
    }

    @Override
    protected void onResume() {
        // Registering here and unregistering in onPause keeps the listener active only while the
        // screen is in front, with each registration matched by one unregistration.
        super.onResume();

        // Set up a listener for preference changes
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listener
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /*********************************************************************************************
     * Make sure at least one question checkbox is checked.
     ********************************************************************************************/
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // All five flags are read again on any change, whichever key changed, and a missing flag
        // counts as off.
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bQuesWord = shp.getBoolean("question_word", false);
        boolean bQuesChinese = shp.getBoolean("question_chinese", false);
        boolean bQuesEnglish = shp.getBoolean("question_english", false);
        boolean bQuesSound = shp.getBoolean("question_sound", false);
        boolean bQuesSample = shp.getBoolean("question_sample", false);
        // Example: if the user unchecks the last of the five boxes, question_word is checked
        // again; setChecked stores the value, which calls this listener once more, and with one
        // box on it stops there.
        if (!bQuesWord && !bQuesChinese && !bQuesEnglish && !bQuesSound && !bQuesSample) {
            ((CheckBoxPreference) getPreferenceScreen().findPreference("question_word")).setChecked(true);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bUsed = false;
        // Back is consumed and reported as handled by returning true; other keys keep the default
        // behavior.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//返回键
            clickBack();
            bUsed = true;
        } else {
            bUsed = super.onKeyDown(keyCode, event);
        }
        return bUsed;
    }
    private void clickBack(){
        finish();
    }
}
