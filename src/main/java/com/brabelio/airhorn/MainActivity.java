/*
 * Runs the screen that the launch screen hands over to. Creating it has the application preload an
 * app-open ad. Coming back to it after it was stopped sends the user through LaunchScreenActivity,
 * flagged as a switch-back, and ends this instance.
 */
package com.brabelio.airhorn;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preloads the application's ad, so a fresh one waits for the next open.
        ((MyCustomApplication) getApplication()).loadAd();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Switching back to the app goes through the launch screen, which may show an ad.
        Intent intent = new Intent(MainActivity.this, LaunchScreenActivity.class);
        intent.putExtra("WANTING_TO_SHOW_A_SWITCH_BACK_APP_OPEN_AD", true);
        startActivity(intent);
        finish();
    }
}
