package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Printing before Android 4.4, which has no print framework: the PDF in the intent's data (type
 * application/pdf, extra "title") is passed on to an app that can show and print it, then this
 * screen closes.
 */
public class PrintDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(getIntent().getData(), getIntent().getType());
        viewIntent.putExtra(Intent.EXTRA_TITLE, title);
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser tells the user when no installed app can take the PDF.
        startActivity(Intent.createChooser(viewIntent, title));
        finish();
    }
}
