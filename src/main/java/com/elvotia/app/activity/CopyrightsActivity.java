package com.elvotia.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.elvotia.app.R;

/** The notices of the libraries the app uses: names and licences. */
public class CopyrightsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copyrights);
        setSupportActionBar(findViewById(R.id.toolbar));
    }
}
