/*
 * Shows error text in a short Snackbar, either from a direct onError or showMessage call or from a
 * local broadcast with action ACTION_ERROR carrying the text under ERROR_MSG. The receiver is
 * registered in onResume and removed in onPause, so broadcasts reach the activity only while it is
 * in the foreground.
 */
package ru.pelvaFen.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import ru.pelvaFen.R;
import ru.pelvaFen.ui.interfaces.IErrorListener;

public class ErrorBaseActivity extends AppCompatActivity implements IErrorListener {

    public static final String ACTION_ERROR = "ru.pelvaFen.ui.activities.action.ERROR";
    public static final String ERROR_MSG = "ru.pelvaFen.ui.activities.ERROR_MSG";


    View errorView;

    /**
     * Last snackbar shown, kept so onError can tell whether one is still on screen.
     */
    Snackbar snackbar;




    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equalsIgnoreCase(ACTION_ERROR)){
                String errorMsg = intent.getStringExtra(ERROR_MSG);
                if (!TextUtils.isEmpty(ERROR_MSG)) {
                    onError(errorMsg);
                }
                else {
                    onError("тестовая ошибка");
                }
            }
        }
    };


    @Override
    public void onError(String msg) {
        // Anchored to the first child of the content view, the root of the layout the subclass
        // sets.
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if(msg == null) msg = getString(R.string.error);
        // While a snackbar is showing, new messages are dropped rather than queued.
        if ((snackbar == null) || (!snackbar.isShown())) {
            snackbar = Snackbar.make(viewGroup, msg, Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter filter = new IntentFilter(ACTION_ERROR);
            // A failure here is only printed, and the activity then runs without the receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showMessage(String msg) {
        onError(msg);
    }
}
