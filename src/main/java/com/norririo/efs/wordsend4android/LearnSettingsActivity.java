/*
 * Shows the learning preferences from learn_options and keeps each list preference's summary
 * showing its current value with a Chinese unit. onResume writes every summary from the default
 * shared preferences and then registers for changes; onPause unregisters. Live updates therefore
 * happen only while the screen is in the foreground, and a change made while paused is picked up
 * by the next onResume. The five keys, their defaults and their unit formats appear both in
 * onResume and in onSharedPreferenceChanged and must be edited together.
 */
package com.norririo.efs.wordsend4android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

public class LearnSettingsActivity extends PreferenceActivity  implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        addPreferencesFromResource(R.xml.learn_options);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Returning false reports the click as unhandled, leaving it to the default handling.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(this);
        ListPreference mListPreference;
        String str;

        mListPreference = (ListPreference) getPreferenceScreen().findPreference("word_interval");
        // The default here only labels the summary when nothing is stored yet; it does not write a
        // value.
        str = shp.getString("word_interval","2");
        mListPreference.setSummary(str + "秒");

        mListPreference = (ListPreference) getPreferenceScreen().findPreference("wordchinese_interval");
        str = shp.getString("wordchinese_interval","2");
        mListPreference.setSummary(str + "秒");

        mListPreference = (ListPreference) getPreferenceScreen().findPreference("chinesedelay_interval");
        str = shp.getString("chinesedelay_interval","2");
        mListPreference.setSummary(str + "秒");

        mListPreference = (ListPreference) getPreferenceScreen().findPreference("autostop_interval");
        // Zero means no auto-stop and is shown as "无"; any other value is minutes, so "30" reads
        // "30分钟".
        str = shp.getString("autostop_interval","0");
        if (str.equals("0")) str = "无";
        else str += "分钟";
        mListPreference.setSummary(str);

        mListPreference = (ListPreference) getPreferenceScreen().findPreference("word_repeat");
        str = shp.getString("word_repeat","1");
        mListPreference.setSummary(str+"次");

        // The registration lasts until onPause removes it.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called with the key that changed; keys other than the five handled here are ignored, and
     * each branch rereads the stored value with the same default as onResume.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String str;
        if (key.equals("word_interval")) {
            ListPreference mListPreference = (ListPreference) getPreferenceScreen().findPreference(key);
            str = sharedPreferences.getString(key,"2");
            mListPreference.setSummary(str + "秒");
        }
        if (key.equals("wordchinese_interval")) {
            ListPreference mListPreference = (ListPreference) getPreferenceScreen().findPreference(key);
            str = sharedPreferences.getString(key,"2");
            mListPreference.setSummary(str + "秒");
        }
        if (key.equals("chinesedelay_interval")) {
            ListPreference mListPreference = (ListPreference) getPreferenceScreen().findPreference(key);
            str = sharedPreferences.getString(key,"2");
            mListPreference.setSummary(str + "秒");
        }
        if (key.equals("autostop_interval")) {
            ListPreference mListPreference = (ListPreference) getPreferenceScreen().findPreference(key);
            str = sharedPreferences.getString(key,"0");
            if (str.equals("0")) str = "无";
            else str += "分钟";
            mListPreference.setSummary(str);
        }
        if (key.equals("word_repeat")) {
            ListPreference mListPreference = (ListPreference) getPreferenceScreen().findPreference(key);
            str = sharedPreferences.getString(key, "1");
            mListPreference.setSummary(str + "次");
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity directly; returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            clickBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void clickBack(){
        finish();
    }
}
