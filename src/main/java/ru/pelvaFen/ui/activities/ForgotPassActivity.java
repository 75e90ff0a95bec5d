/*
 * Runs the password recovery screen. The user enters an email and the answer to a captcha image,
 * both fields are checked locally, and a valid pair is sent to the server's forgotPassword call.
 * onCreate binds the views, then setup attaches per-field text watchers and asks CaptchaHelper for
 * an image; its listener stores the expected numeric answer in mCaptchaValue. Typing revalidates
 * the edited field at once, and onRestorePassword checks connectivity, runs validate, shows a
 * progress dialog and hands the request to Retrofit. The callback dismisses the dialog, then
 * either confirms with a dialog that closes the screen or maps the server's message and per-field
 * errors back onto the inputs.
 */
package ru.pelvaFen.ui.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.net.CaptchaHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.Validator;

public class ForgotPassActivity extends BaseActivity {

    @BindView(R.id.et_email)
    EditText mEtEmail;
    @BindView(R.id.tl_email)
    TextInputLayout mTLEmail;
    @BindView(R.id.et_captcha)
    EditText mEtCaptcha;
    @BindView(R.id.tl_captcha)
    TextInputLayout mTLCaptcha;
    @BindView(R.id.iv_captcha)
    ImageView mIvCaptcha;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * Created in onCreate before setup is called, because setup registers the listener on it and
     * starts loading.
     */
    CaptchaHelper mCaptchaHelper;
    /**
     * Expected captcha answer delivered by mCaptchaListener. It keeps the int default 0 until a
     * successful load arrives.
     */
    private int mCaptchaValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_pass);
        // Binding must come after setContentView, since the @BindView fields are looked up in the
        // inflated layout. setup below relies on those fields being set.
        ButterKnife.bind(this);

        setupToolbar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.title_forgot_pass));

        mCaptchaHelper = new CaptchaHelper();
        setup();
    }

    private void setup() {
        // Each watcher holds its own EditText, so one watcher class can dispatch by view id to the
        // matching validator.
        mEtEmail.addTextChangedListener(new TextWatcheEditText(mEtEmail));
        mEtCaptcha.addTextChangedListener(new TextWatcheEditText(mEtCaptcha));

        mCaptchaHelper.setListener(mCaptchaListener);
        // The image and expected answer arrive through mCaptchaListener, which is set on the line
        // above so the result has a receiver.
        mCaptchaHelper.loadCaptcha();
    }

    CaptchaHelper.CaptchaListener mCaptchaListener = new CaptchaHelper.CaptchaListener() {

        @Override
        public void success(Bitmap bitmap, int captchaValue) {
            mIvCaptcha.setImageBitmap(bitmap);
            // Replacing the stored answer makes validateCaptcha compare input against the captcha
            // currently shown.
            mCaptchaValue    = captchaValue;
        }

        // A failed load changes nothing: the image view and mCaptchaValue keep their previous
        // state.
        @Override
        public void fail() {
        }
    };

    /**
     * Returns true only for a non-empty string that Validator.isEmailValid accepts. In every case
     * it also updates the error on mTLEmail, which is why the watcher can call it as a live check.
     */
    private boolean validateEmail() {
        boolean res=false;
        // Clears the previous error state first, so each run reflects only the field's current
        // text.
        mTLEmail.setErrorEnabled(false);


        String email = mEtEmail.getEditableText().toString();

        if (TextUtils.isEmpty(email)) {
            showError(mTLEmail, getString(R.string.error_empty_email));
        } else if (!Validator.isEmailValid(email)) {
            showError(mTLEmail, getString(R.string.error_invalid_email));
        } else {
            hideError(mTLEmail);
            res=true;
        }

        return res;
    }

    /**
     * Валидация поля Captcha
     */
    private boolean validateCaptcha() {
        // The check is a string comparison with the decimal form of mCaptchaValue. With a value of
        // 42, "42" passes but "042" or "42 " fail, so accepted input always parses with
        // Integer.parseInt in onRestorePassword.
        boolean res=false;
        mTLCaptcha.setErrorEnabled(false);

        String captcha = mEtCaptcha.getEditableText().toString();

        if (TextUtils.isEmpty(captcha)) {
            showError(mTLCaptcha, getString(R.string.error_empty_captcha));
        } else if (!captcha.equals(String.valueOf(mCaptchaValue))) {
            showError(mTLCaptcha, getString(R.string.error_wrong_captcha));
        } else {
            hideError(mTLCaptcha);
            res=true;
        }

        return res;
    }

    /**
     * Enables the layout's error slot before setting the text. hideError disables the slot and
     * sets an empty message.
     */
    private void showError(TextInputLayout mTextInputLayout, String error) {
        mTextInputLayout.setErrorEnabled(true);
        mTextInputLayout.setError(error);
    }
    private void hideError(TextInputLayout mTextInputLayout) {
        mTextInputLayout.setErrorEnabled(false);
        mTextInputLayout.setError("");
    }

    private boolean validate() {
        // && short-circuits: when the email fails, validateCaptcha is not called, so the captcha
        // field's error is not refreshed on that press.
        return validateEmail() && validateCaptcha();
    }

    private class TextWatcheEditText implements TextWatcher{
        private EditText editText;
        public TextWatcheEditText(EditText editText){
            this.editText=editText;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires on every edit. The view id picks the single field to revalidate, and an id
            // with no case does nothing.
            switch (editText.getId()){
                case R.id.et_email:{
                    validateEmail();
                    break;
                }
                case R.id.et_captcha:{
                    validateCaptcha();
                    break;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Обработчик нажатия на кнопку "Восстановить"
     */
    public void onRestorePassword(View v){
        // Connectivity is checked before validation, so with no network only the toast appears and
        // the form errors are not updated.
        if(!NetworkUtils.isInternetConnection(this)){
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if(validate()){
            String email = mEtEmail.getEditableText().toString();
            // Cannot throw here: validate succeeded, so the text equals String.valueOf of an int.
            int captcha  = Integer.parseInt(mEtCaptcha.getEditableText().toString());
            mProgressDialogHelper.show(this, getString(R.string.waiting), false);
            // Sends the action constant HttpHelper.PASS with the email, the captcha answer, the
            // application's identifier and its language. The callback receives a LoginRes
            // directly.
            HttpHelper.getInstance().getHttpService().forgotPassword(HttpHelper.PASS, email, captcha, FonApplication.getInstance().getIdentificator(), FonApplication.Lang, new Callback<LoginRes>() {
                @Override
                public void success(LoginRes loginRes, Response response) {
                    // The progress dialog is dismissed first, so it never stays up after a reply.
                    mProgressDialogHelper.dismiss();
                    if (loginRes.isSuccess()) {
                        AlertDialog dialog = new AlertDialog.Builder(ForgotPassActivity.this)
                                .setTitle(getString(R.string.info))
                                .setMessage(getString(R.string.dialog_forgot_password_msg_was_sent))
                                .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Pressing the button closes the dialog and also ends this
                                        // activity.
                                        finish();
                                    }
                                })
                                .create();

                        dialog.show();
                    } else {
                        // A non-empty server message takes precedence over the generic error text.
                        if(!TextUtils.isEmpty(loginRes.getMass())){
                            Toast.makeText(ForgotPassActivity.this, loginRes.getMass(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ForgotPassActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                        }
                        // Field errors keyed "email" and "captcha" are shown under the matching
                        // inputs, in addition to the toast.
                        if (loginRes.getError("email") != null) {
                            showError(mTLEmail, loginRes.getError("email"));
                        }
                        if (loginRes.getError("captcha") != null) {
                            showError(mTLCaptcha, loginRes.getError("captcha"));
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A transport or conversion failure produces only the generic toast; the field
                    // errors stay as they were.
                    mProgressDialogHelper.dismiss();
                    Toast.makeText(ForgotPassActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
