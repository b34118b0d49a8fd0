package com.telvator.bfglib;

import android.app.Activity;
import android.os.Bundle;

/**
 * A library screen; bfgManager keeps track of it while it lives.
 */
public class bfgActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bfgManager.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        bfgManager.removeActivity(this);
        super.onDestroy();
    }
}
