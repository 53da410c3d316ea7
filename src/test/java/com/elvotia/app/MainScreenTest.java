package com.elvotia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvotia.app.activity.ContactActivity;
import com.elvotia.app.activity.CopyrightsActivity;
import com.elvotia.app.activity.LoveThisAppActivity;
import com.elvotia.app.activity.ProversionActivity;
import com.elvotia.app.activity.SettingsActivity;
import com.elvotia.app.activity.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** A drawer screen started as the drawer starts it: no extras. */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private static String shown(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(android.view.View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void settingsStoreTheEmailFieldsResolutionAndQuality() {
        SettingsActivity screen = open(SettingsActivity.class);
        ((EditText) screen.findViewById(R.id.editEmailTo)).setText("me@example.org ");
        ((EditText) screen.findViewById(R.id.editEmailCc)).setText("cc@example.org");
        ((EditText) screen.findViewById(R.id.editEmailBcc)).setText("bcc@example.org");
        ((EditText) screen.findViewById(R.id.editEmailSubject)).setText("Scans");
        ((Spinner) screen.findViewById(R.id.spinnerScanResolution)).setSelection(0);
        ((Spinner) screen.findViewById(R.id.spinnerImageQuality)).setSelection(0);
        screen.findViewById(R.id.btnSave).performClick();

        assertTrue(screen.isFinishing());
        PSSettings settings = PSSettings.sharedInstance();
        assertEquals(PSGlobal.PSScanResolutionType.kScanResolutionTypeHigh, settings.getScanResolution());
        assertEquals(100, settings.getImageQualityValue());
        android.content.SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences(PSSettings.PS_SETTINGS_PREF_NAME, Context.MODE_PRIVATE);
        assertEquals("me@example.org", stored.getString(PSSettings.KEY_PS_SETTINGS_EMAIL_TO, null));
        assertEquals("cc@example.org", stored.getString(PSSettings.KEY_PS_SETTINGS_EMAIL_CC, null));
        assertEquals("bcc@example.org", stored.getString(PSSettings.KEY_PS_SETTINGS_EMAIL_BCC, null));
        assertEquals("Scans", stored.getString(PSSettings.KEY_PS_SETTINGS_EMAIL_SUBJECT, null));
        assertEquals("0", stored.getString(PSSettings.KEY_PS_SETTINGS_SCAN_RESOLUTION, null));
        assertEquals("0", stored.getString(PSSettings.KEY_PS_SETTINGS_IMAGE_QUALITY, null));

        // the next visit shows what is stored
        assertEquals("me@example.org", ((EditText) open(SettingsActivity.class).findViewById(R.id.editEmailTo)).getText().toString());
    }

    @Test
    public void tutorialAndCopyrightsShowTheirText() {
        assertTrue(shown(open(TutorialActivity.class)).contains("Share sends it as PDF"));
        String notices = shown(open(CopyrightsActivity.class));
        assertTrue(notices.contains("Fresco: MIT License"));
        assertTrue(notices.contains("Tess4J, Tesseract OCR: Apache License 2.0"));
    }

    @Test
    public void loveThisAppOpensTheStorePage() {
        LoveThisAppActivity screen = open(LoveThisAppActivity.class);
        screen.findViewById(R.id.btnRate).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.elvotia.app", store.getDataString());
    }

    @Test
    public void contactWritesToSupportWithTheVersion() {
        ContactActivity screen = open(ContactActivity.class);
        screen.findViewById(R.id.btnWriteEmail).performClick();
        Intent email = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@elvotia.com", email.getDataString());
        assertEquals("Elvotia Scanner Version 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void proScreenOpensTheStoreAndGrantsNothing() {
        ProversionActivity screen = open(ProversionActivity.class);
        assertTrue(shown(screen).contains("removes the ads"));
        screen.findViewById(R.id.btnBuy).performClick();
        assertEquals("market://details?id=com.elvotia.app", shadowOf(screen).getNextStartedActivity().getDataString());
        screen.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(PSSettings.sharedInstance().isProVersion());
    }
}
