package com.elvotia.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.elvotia.app.R;

/**
 * What the pro version removes (the ads) and a button to buy it. Buying happens in the app
 * store, so the button only opens the app's store page: nothing here sets PSSettings.isPro and
 * the screen returns no RESULT_OK, so the main screen keeps its ads.
 */
public class ProversionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proversion);
        setSupportActionBar(findViewById(R.id.toolbar));

        findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoveThisAppActivity.openStorePage(ProversionActivity.this);
            }
        });
    }
}
