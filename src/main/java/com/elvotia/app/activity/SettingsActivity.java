package com.elvotia.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvotia.app.PSSettings;
import com.elvotia.app.R;

/**
 * Edits the settings that no other screen sets: the addresses and subject of "send email to
 * myself", the scan resolution and the image quality. The spinners list the levels in the order
 * of their PSGlobal enums, so a position is the ordinal PSSettings stores as a decimal string.
 */
public class SettingsActivity extends AppCompatActivity {

    private EditText emailTo, emailCc, emailBcc, emailSubject;
    private Spinner scanResolution, imageQuality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.toolbar));

        PSSettings settings = PSSettings.sharedInstance();
        emailTo = findViewById(R.id.editEmailTo);
        emailCc = findViewById(R.id.editEmailCc);
        emailBcc = findViewById(R.id.editEmailBcc);
        emailSubject = findViewById(R.id.editEmailSubject);
        scanResolution = findViewById(R.id.spinnerScanResolution);
        imageQuality = findViewById(R.id.spinnerImageQuality);

        emailTo.setText(settings.emailTo);
        emailCc.setText(settings.emailCc);
        emailBcc.setText(settings.emailBcc);
        emailSubject.setText(settings.emailSubject);
        scanResolution.setSelection(settings.getScanResolution().ordinal());
        imageQuality.setSelection(settings.getImageQuality().ordinal());

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        PSSettings settings = PSSettings.sharedInstance();
        settings.emailTo = emailTo.getText().toString().trim();
        settings.emailCc = emailCc.getText().toString().trim();
        settings.emailBcc = emailBcc.getText().toString().trim();
        settings.emailSubject = emailSubject.getText().toString();
        settings.scanResolutionType = String.valueOf(scanResolution.getSelectedItemPosition());
        settings.imageQuality = String.valueOf(imageQuality.getSelectedItemPosition());
        settings.save();
        finish();
    }
}
