/*
 * The launcher screen. It opens the login, feedback and device screens, and shows a message passed
 * in the intent extra EXTRA_SNACKBAR.
 */
package ru.pelvaFen.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.pelvaFen.R;

/**
 * The launcher: opens the other screens and shows the message that another screen hands it.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The extra is present only when a screen hands it on, as DeviceActivity's Skip does in
        // DeviceTest. Otherwise nothing is shown.
        String msg = getIntent().getStringExtra(DeviceActivity.EXTRA_SNACKBAR);
        if (msg != null) showMessage(msg);
    }

    public void onLogin(View v) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onFeedback(View v) {
        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void onDevice(View v) {
        startActivity(new Intent(this, DeviceActivity.class));
    }
}
