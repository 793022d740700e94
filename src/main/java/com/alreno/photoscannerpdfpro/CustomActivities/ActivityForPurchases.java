package com.alreno.photoscannerpdfpro.CustomActivities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the full-screen activities. It keeps the name of the screen that started this one, passed
 * under the "came from" extra ("null" when the extra is missing).
 */
public class ActivityForPurchases extends AppCompatActivity {
    public String came_from;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        came_from = String.valueOf(getIntent().getStringExtra("came from"));
    }
}
