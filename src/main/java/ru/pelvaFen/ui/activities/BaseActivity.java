/*
 * Gives every screen a progress dialog helper and a toolbar set up as the action bar.
 */
package ru.pelvaFen.ui.activities;

import android.support.v7.widget.Toolbar;

import ru.pelvaFen.ui.utils.ProgressDialogHelper;

public class BaseActivity extends ErrorBaseActivity {

    /**
     * Each activity has its own helper, so a dialog shown on one screen is dismissed from that
     * same screen.
     */
    protected ProgressDialogHelper mProgressDialogHelper = new ProgressDialogHelper();

    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
