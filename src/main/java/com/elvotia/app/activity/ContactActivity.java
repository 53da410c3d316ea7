/*
 * Shows the support email address and, on a button tap, opens a mail app. The mailto intent is
 * addressed to that support address, and its subject is built from the app name, a version label
 * and the installed versionName.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.elvotia.app.R;

/** An email to the app's support address; its subject carries the app's name and version. */
public class ContactActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        setSupportActionBar(findViewById(R.id.toolbar));

        final String address = getString(R.string.CONTACT_EMAIL);
        // Built once in onCreate. If the package lookup fails, the subject ends with a trailing
        // space and no version number.
        final String subject = getString(R.string.app_name) + " " + getString(R.string.VERSION_INFO) + " " + versionName();
        ((TextView) findViewById(R.id.textViewAddress)).setText(address);

        findViewById(R.id.btnWriteEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI is matched only by apps that handle mail
                // addresses.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                startActivity(intent);
            }
        });
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // The app's own package is installed while it runs, so this branch exists only to
            // satisfy the checked exception.
            return "";
        }
    }
}
