/*
 * Shows the mail settings screen built from the mail_settings XML; its values are saved to the
 * default shared preferences.
 */
package cn.com.galbero.obookpusher;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MailSettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.mail_settings);
    }
}
