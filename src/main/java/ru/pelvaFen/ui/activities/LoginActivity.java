/*
 * Handles sign-in. Email and password are validated as the user types and again on submit, then
 * sent with the app identifier through the login call. The server's reply arrives as a string that
 * is decrypted with EncryptHelper and parsed with Gson into LoginRes. On success the user is saved
 * through User.save, FavoriteService.sync is started and the screen closes. Registration is
 * launched for a result, and a RegisterActivity that reports EXTRA_IS_REGISTERED true makes this
 * screen close as well; forgot-password opens ForgotPassActivity without waiting for a result.
 */
package ru.pelvaFen.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.net.EncryptHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.sync.FavoriteService;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.Validator;

public class LoginActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult in onRegister and matched in onActivityResult.
     */
    private static final int REQUEST_REGISTER_ID=0;

    @BindView(R.id.et_pass)
    EditText mEtPass;
    @BindView(R.id.et_email)
    EditText mEtEmail;
    @BindView(R.id.tl_email)
    TextInputLayout mTLEmail;
    @BindView(R.id.tl_pass)
    TextInputLayout mTLPass;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes only when all three conditions hold: the request is the registration one, the
        // result is RESULT_OK, and the returned Intent carries EXTRA_IS_REGISTERED true. A missing
        // extra reads as false, so any other outcome leaves the login screen open.
        if(requestCode==REQUEST_REGISTER_ID){
            if(resultCode== Activity.RESULT_OK){
                if(data!=null){
                    boolean isRegistered=data.getBooleanExtra(RegisterActivity.EXTRA_IS_REGISTERED, false);
                    if(isRegistered){
                        finish();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        // setup attaches watchers to the fields bound on the line above, so it must run after
        // binding.
        setup();
    }

    private void setup() {
        mEtEmail.addTextChangedListener(new TextWatcheEditText(mEtEmail));
        mEtPass.addTextChangedListener(new TextWatcheEditText(mEtPass));
    }

    public void onForgotPassword(View v){
        startActivity(new Intent(this, ForgotPassActivity.class));
    }

    public void onRegister(View v){
        // Started for a result so that onActivityResult can learn whether registration saved a
        // user.
        startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER_ID);
    }

    public void onLogin(View v){
        if(!NetworkUtils.isInternetConnection(this)){
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if(validate()){
            // Declared final so the anonymous callback can pass it to User.save when the reply
            // arrives.
            final String email = mEtEmail.getEditableText().toString();
            String pass = mEtPass.getEditableText().toString();

            mProgressDialogHelper.show(this, getString(R.string.waiting), false);
            // HttpHelper.AUCH selects the action. The reply is taken as a raw String because it
            // has to be decrypted before it can be parsed.
            HttpHelper.getInstance().getHttpService().login(HttpHelper.AUCH, email, pass, FonApplication.getInstance().getIdentificator(), new Callback<String>() {
                @Override
                public void success(String res, Response response) {
                    mProgressDialogHelper.dismiss();
                    // An empty body is rejected before any decryption is attempted.
                    if(TextUtils.isEmpty(res)){
                        Toast.makeText(LoginActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The decrypted text is the JSON for LoginRes. Parsing and reading the result
                    // happen in the try below, so malformed JSON or a null LoginRes ends in the
                    // generic error toast.
                    String result= EncryptHelper.decrypt(res);

                    try {
                        LoginRes loginRes=new Gson().fromJson(result, LoginRes.class);
                        if(loginRes.isSuccess()){
                            // A success flag alone is not enough: both the name and the getAuch
                            // value must be non-empty, since these are what User.save stores.
                            if(TextUtils.isEmpty(loginRes.getName())
                                    || TextUtils.isEmpty(loginRes.getAuch())){
                                Toast.makeText(LoginActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(LoginActivity.this, getString(R.string.toast_logged), Toast.LENGTH_SHORT).show();
                                // Stores the name, the getAuch value and the entered email, then
                                // starts the favourites sync and closes the screen.
                                User.save(LoginActivity.this, loginRes.getName(), loginRes.getAuch(), email);
                                FavoriteService.sync();
                                finish();
                            }
                        } else {
                            // On failure the server message is toasted if there is one. Field
                            // errors keyed "email" and "pass" are then placed under the matching
                            // inputs.
                            if(!TextUtils.isEmpty(loginRes.getMass())){
                                Toast.makeText(LoginActivity.this, loginRes.getMass(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(LoginActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                            }
                            if(loginRes.getError("email")!=null){
                                showError(mTLEmail, loginRes.getError("email"));
                            }
                            if(loginRes.getError("pass")!=null){
                                showError(mTLPass, loginRes.getError("pass"));
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    // A transport or HTTP failure gives the generic toast and leaves the fields
                    // untouched.
                    mProgressDialogHelper.dismiss();
                    Toast.makeText(LoginActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns true for a non-empty address accepted by Validator.isEmailValid, and always rewrites
     * the error state of mTLEmail as well.
     */
    private boolean validateEmail() {
        boolean res=false;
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
     * Follows the same pattern for the password. An empty field gets one message, a length that
     * Validator.length rejects with bounds 4 and 16 gets another, and otherwise the error is
     * cleared.
     */
    private boolean validatePass() {
        boolean res=false;
        mTLPass.setErrorEnabled(false);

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

    private void showError(TextInputLayout mTextInputLayout, String error) {
        mTextInputLayout.setErrorEnabled(true);
        mTextInputLayout.setError(error);
    }
    /**
     * Disables the error slot and clears the message by passing null.
     */
    private void hideError(TextInputLayout mTextInputLayout) {
        mTextInputLayout.setErrorEnabled(false);
        mTextInputLayout.setError(null);
    }

    private boolean validate() {
        // Short-circuits: a bad email stops here, so the password error is not refreshed on that
        // submit.
        return validateEmail() && validatePass();
    }
    private class TextWatcheEditText implements TextWatcher {
        private EditText editText;
        public TextWatcheEditText(EditText editText){
            this.editText=editText;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on each edit. The view id chooses which field is revalidated, so errors appear
            // while the user types.
            switch (editText.getId()){
                case R.id.et_email:{
                    validateEmail();
                    break;
                }
                case R.id.et_pass:{
                    validatePass();
                    break;
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {}
    }
}
