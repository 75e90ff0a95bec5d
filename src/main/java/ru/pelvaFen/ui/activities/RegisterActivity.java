/*
 * Creates an account from five fields: email, name, password, repeated password and a captcha
 * answer. All are checked locally, then the email, name and both passwords go to the register call
 * with the language and app identifier. setup wires text watchers and loads a captcha, whose
 * listener stores the expected answer in mCaptchaValue. The reply string is decrypted with
 * EncryptHelper and parsed with Gson into LoginRes. On success the user is saved, RESULT_OK with
 * EXTRA_IS_REGISTERED true is set so LoginActivity closes too, the favourites sync starts and this
 * screen finishes; server errors are shown under the field with the same key.
 */
package ru.pelvaFen.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.net.CaptchaHelper;
import ru.pelvaFen.net.EncryptHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.sync.FavoriteService;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.Validator;

public class RegisterActivity extends BaseActivity {

    /**
     * Boolean extra read by LoginActivity.onActivityResult. A value of true tells the caller that
     * a user was saved, so it finishes as well.
     */
    public static final String EXTRA_IS_REGISTERED="extra_is_registered";

    @BindView(R.id.et_email)
    EditText mEtEmail;
    @BindView(R.id.tl_email)
    TextInputLayout mTLEmail;
    @BindView(R.id.et_name)
    EditText mEtName;
    @BindView(R.id.tl_name)
    TextInputLayout mTLName;
    @BindView(R.id.et_pass)
    EditText mEtPass;
    @BindView(R.id.tl_pass)
    TextInputLayout mTLPass;
    @BindView(R.id.et_pass_repeat)
    EditText mEtPassRepeat;
    @BindView(R.id.tl_pass_repeat)
    TextInputLayout mTLPassRepeat;
    @BindView(R.id.et_captcha)
    EditText mEtCaptcha;
    @BindView(R.id.tl_captcha)
    TextInputLayout mTLCaptcha;
    @BindView(R.id.iv_captcha)
    ImageView mIvCaptcha;

    CaptchaHelper mCaptchaHelper;
    /**
     * Answer to the captcha currently shown. It stays at the int default 0 until a success
     * callback arrives.
     */
    private int mCaptchaValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);

        // The action bar may be absent, so the title is set only when one exists.
        if(getSupportActionBar()!=null){
            getSupportActionBar().setTitle(getString(R.string.title_register));
        }

        mCaptchaHelper=new CaptchaHelper();
        // Must follow ButterKnife.bind, because setup attaches watchers to the bound fields.
        setup();
    }

    private void setup() {
        mEtEmail.addTextChangedListener(new TextWatcheEditText(mEtEmail));
        mEtName.addTextChangedListener(new TextWatcheEditText(mEtName));
        mEtPass.addTextChangedListener(new TextWatcheEditText(mEtPass));
        mEtPassRepeat.addTextChangedListener(new TextWatcheEditText(mEtPassRepeat));
        mEtCaptcha.addTextChangedListener(new TextWatcheEditText(mEtCaptcha));

        mCaptchaHelper.setListener(mCaptchaListener);
        // The listener is set before loading so the result has a receiver.
        mCaptchaHelper.loadCaptcha();
    }

    CaptchaHelper.CaptchaListener mCaptchaListener=new CaptchaHelper.CaptchaListener() {

        @Override
        public void success(Bitmap bitmap, int captchaValue) {
            mIvCaptcha.setImageBitmap(bitmap);
            // Updated on each successful load, so validateCaptcha compares against the value of
            // the current image.
            mCaptchaValue=captchaValue;
        }

        @Override
        public void fail() {

        }
    };

    public void onRegister(View v){
        if(!NetworkUtils.isInternetConnection(this)){
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if(validate()){
            // Declared final so the callback can pass it to User.save.
            final String email = mEtEmail.getEditableText().toString();
            String name = mEtName.getEditableText().toString();
            String pass = mEtPass.getEditableText().toString();
            String passRepeat = mEtPassRepeat.getEditableText().toString();
            int captcha=Integer.parseInt(mEtCaptcha.getEditableText().toString());

            mProgressDialogHelper.show(this, getString(R.string.waiting), false);
            // HttpHelper.REG selects the action. The reply is a raw String because it must be
            // decrypted before Gson can read it.
            HttpHelper.getInstance().getHttpService().register(HttpHelper.REG, email, name, pass, passRepeat, FonApplication.Lang, FonApplication.getInstance().getIdentificator(), new Callback<String>() {
                @Override
                public void success(String res, Response response) {
                    mProgressDialogHelper.dismiss();
                    // Parsing and reading the result happen in the try below, so malformed JSON or
                    // a null LoginRes ends in the generic error toast.
                    String result=EncryptHelper.decrypt(res);


                    try {
                        LoginRes loginRes=new Gson().fromJson(result, LoginRes.class);
                        if(loginRes.isSuccess()){
                            // Success also requires a non-empty name and getAuch value, because
                            // those are what User.save stores.
                            if(TextUtils.isEmpty(loginRes.getName())
                                    || TextUtils.isEmpty(loginRes.getAuch())){
                                Toast.makeText(RegisterActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(RegisterActivity.this, getString(R.string.toast_registered), Toast.LENGTH_SHORT).show();
                                User.save(RegisterActivity.this, loginRes.getName(), loginRes.getAuch(), email);
                                // The result must be set before finish, so that LoginActivity
                                // receives it in onActivityResult and closes itself.
                                Intent data=new Intent();
                                data.putExtra(EXTRA_IS_REGISTERED, true);
                                setResult(Activity.RESULT_OK, data);
                                FavoriteService.sync();
                                finish();
                            }
                        } else {
                            // The server message is shown first, with generic text as the
                            // fallback. Each error key ("email", "name", "pass", "pass2",
                            // "captcha") then appears under its own field, so several errors can
                            // show at once.
                            if(!TextUtils.isEmpty(loginRes.getMass())){
                                Toast.makeText(RegisterActivity.this, loginRes.getMass(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(RegisterActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                            }
                            if(loginRes.getError("email")!=null){
                                showError(mTLEmail, loginRes.getError("email"));
                            }
                            if(loginRes.getError("name")!=null){
                                showError(mTLName, loginRes.getError("name"));
                            }
                            if(loginRes.getError("pass")!=null){
                                showError(mTLPass, loginRes.getError("pass"));
                            }
                            if(loginRes.getError("pass2")!=null){
                                showError(mTLPassRepeat, loginRes.getError("pass2"));
                            }
                            if(loginRes.getError("captcha")!=null){
                                showError(mTLCaptcha, loginRes.getError("captcha"));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(RegisterActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    // A transport or HTTP failure shows only the generic toast.
                    mProgressDialogHelper.dismiss();
                    Toast.makeText(RegisterActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private boolean validate() {
        // Fields are checked in form order, and && stops at the first failure. Later fields
        // therefore keep whatever error they showed before this press.
        return validateEmail() && validateName() && validatePass() && validatePassRepeat() && validateCaptcha();
    }

    /**
     * Returns true for a non-empty address accepted by Validator.isEmailValid, setting or clearing
     * the error on mTLEmail as a side effect.
     */
    private boolean validateEmail() {
        boolean res=false;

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
     * The name is checked only for emptiness; any non-empty text passes.
     */
    private boolean validateName() {
        boolean res=false;

        String name = mEtName.getEditableText().toString();

        if (TextUtils.isEmpty(name)) {
            showError(mTLName, getString(R.string.error_empty_name));
        } else {
            hideError(mTLName);
            res=true;
        }

        return res;
    }
    /**
     * Rejects empty input first, then input that Validator.length refuses for the bounds 4 and 16.
     */
    private boolean validatePass() {
        boolean res=false;

        String pass = mEtPass.getEditableText().toString();

        if (TextUtils.isEmpty(pass)) {
            showError(mTLPass, getString(R.string.error_empty_pass));
        } else if (!Validator.length(pass, 4, 16)) {
            showError(mTLPass, getString(R.string.error_pass_length_between));
        } else {
            hideError(mTLPass);
            res=true;
        }

        return res;
    }
    /**
     * Checks the repeated entry on its own (empty, then length) before comparing it with the first
     * field. If it passes those checks, "abcd" typed against "abce" reports error_pass_dont_match.
     */
    private boolean validatePassRepeat() {
        boolean res=false;

        String pass = mEtPassRepeat.getEditableText().toString();
        String passFirst = mEtPass.getEditableText().toString();

        if (TextUtils.isEmpty(pass)) {
            showError(mTLPassRepeat, getString(R.string.error_empty_pass));
        } else if (!Validator.length(pass, 4, 16)) {
            showError(mTLPassRepeat, getString(R.string.error_pass_length_between));
        } else if(!pass.equals(passFirst)) {
            showError(mTLPassRepeat, getString(R.string.error_pass_dont_match));
        } else {
            hideError(mTLPassRepeat);
            res=true;
        }

        return res;
    }
    /**
     * Compares the text with String.valueOf(mCaptchaValue). With 42 shown, "42" passes while "042"
     * fails, which also guarantees the parseInt in onRegister receives decimal int text.
     */
    private boolean validateCaptcha() {
        boolean res=false;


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
     * Only sets or clears the message through setError; hideError passes null to remove it.
     */
    private void showError(TextInputLayout mTextInputLayout, String error) {
        mTextInputLayout.setError(error);
    }
    private void hideError(TextInputLayout mTextInputLayout) {
        mTextInputLayout.setError(null);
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
            // Each edit revalidates its own field by view id. Only email and name have cases, so
            // the password, repeat and captcha fields are checked on submit.
            switch (editText.getId()){
                case R.id.et_email:{
                    validateEmail();
                    break;
                }
                case R.id.et_name:{
                    validateName();
                    break;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
