/*
 * Shows the tutorial layout under the app's toolbar.
 */
package com.elvotia.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elvotia.app.R;

/** How to scan, process and share, as text. */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // This must follow setContentView, because the toolbar is looked up in the inflated
        // layout.
        setSupportActionBar(findViewById(R.id.toolbar));
    }
}
