/*
 * Collects a feedback message, an optional name and email, and optionally the app's log file, and
 * sends them with device details to the server. onCreate binds the views; setup then wires the
 * send button and the log-tracking switch, setupUI recolours the inputs for theme 0, and
 * fillFields prefills name and email from the current user. sendFeedback checks the connection and
 * the message, builds a field map, creates its own Retrofit adapter and posts; an "ok" answer
 * closes the activity.
 */
package ru.pelvaFen.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.net.responses.BaseResponse;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.ui.utils.ResourceUtils;
import ru.pelvaFen.utils.DeviceInfo;
import ru.pelvaFen.utils.Logger;

public class FeedbackActivity extends BaseActivity{
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.et_msg)
    EditText mEtMsg;
    @BindView(R.id.et_name)
    EditText mEtName;
    @BindView(R.id.et_email)
    EditText mEtEmail;
    @BindView(R.id.btn_send)
    Button mBtnSend;
    @BindView(R.id.is_track_log)
    SwitchCompat mIsTrackLog;
    @BindView(R.id.tl_send_log)
    LinearLayout mBoxSendLog;
    @BindView(R.id.chb_is_send_log)
    CheckBox mChBxIsSendLog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);
        setupToolbar(mToolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(getString(R.string.feedback));
        }
        setup();
        setupUI();
        fillFields();
    }

    private void setupUI() {
        // Only theme id 0 gets the feedback background on the three inputs; other themes keep the
        // layout's colours.
        if(FonApplication.getInstance().getCurrentThemeId() == 0){
            mEtMsg.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
            mEtName.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
            mEtEmail.setBackgroundColor(ResourceUtils.getColorById(this, R.color.bg_et_feedback));
        }
    }

    private void fillFields() {
        // Fields are filled only with non-empty values, so otherwise the layout hints stay
        // visible.
        if(FonApplication.getInstance() != null && FonApplication.getInstance().getCurrentUser() != null){
            User user = FonApplication.getInstance().getCurrentUser();
            if(!TextUtils.isEmpty(user.getEmail())) mEtEmail.setText(user.getEmail());
            if(!TextUtils.isEmpty(user.getName())) mEtName.setText(user.getName());
        }
    }

    private void setup() {
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
         // The switch is set before its listener is attached, so loading the stored value does not
         // write it back; every later toggle is saved at once.
         mIsTrackLog.setChecked(SettingsPref.isTrackLog(this));
        mIsTrackLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsPref.setTrackLog(FeedbackActivity.this, isChecked);
            }
        });

        // With no log file, or an empty one, the send-log option is hidden, since there is nothing
        // to attach.
        if(!Logger.getFile(this).exists() || Logger.getFile(this).length() == 0)
            mBoxSendLog.setVisibility(View.GONE);

    }

    private void sendFeedback() {
        // The connection is checked first; without one the message stays in the field and nothing
        // is sent.
        if (!NetworkUtils.isInternetConnection(this)){
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        String msg = mEtMsg.getEditableText().toString();
        // Name and email are optional, but an empty message stops here with a toast.
        if(TextUtils.isEmpty(msg)) {
            Toast.makeText(this, getString(R.string.error_input_message), Toast.LENGTH_SHORT).show();
            return;
        }
        String name = mEtName.getEditableText().toString();
        String email = mEtEmail.getEditableText().toString();
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String version = pInfo.versionName;

        Map<String, String> map = new HashMap<>();
        // Optional values are put only when non-empty, so blank fields send no "from" or "name"
        // key rather than empty strings.
        if(!TextUtils.isEmpty(email)){
            map.put("from", email);
        }
        if(!TextUtils.isEmpty(name)){
            map.put("name", name);
        }
        if(!TextUtils.isEmpty(msg)){
            map.put("text", msg);
        }
        if(pInfo != null&&  !TextUtils.isEmpty(version)){
            map.put("vers", version);
        } // версия приложения
        // Device details always go along: OS release, device name, version code and screen
        // resolution, each as a string.
        map.put("os", String.valueOf(Build.VERSION.RELEASE));
        map.put("md",String.valueOf(DeviceInfo.getDeviceName()));
        map.put("vr", String.valueOf(pInfo.versionCode));
        map.put("res", String.valueOf(DisplayUtils.getResolutionOfScreen(this)));
        // The "pro" key is added only when SUBSCRIBED_STATUS is exactly 1.
        if(FonApplication.SUBSCRIBED_STATUS == 1){map.put("pro", "1");}

        RequestHelper.putAuthData(map);

        // A separate adapter is built for this call: Gson skips final, transient and static
        // fields, writes null fields as null, and request logging is off.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(new GsonBuilder()
                                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                .serializeNulls()
                                .create())
                )
                .setEndpoint(HttpHelper.BASE_URL)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        TypedFile typedFile = null;
        // typedFile stays null unless the checkbox is ticked; the log is then sent as text/plain.
        if(mChBxIsSendLog.isChecked())
            typedFile = new TypedFile("text/plain", Logger.getFile(this));


        HttpService.FeedbackService feedbackService = restAdapter.create(HttpService.FeedbackService.class);

        // The message goes both in the map under "text" and as its own argument.
        feedbackService.sendFeedback(map, typedFile, msg, new Callback<BaseResponse>() {
            @Override
            public void success(BaseResponse baseResponse, Response response) {
                // Only a non-null answer whose mass field equals "ok", ignoring case, counts as
                // sent; the message field is then cleared and the screen closed.
                if(baseResponse!= null && baseResponse.getMass()!= null && baseResponse.getMass().equalsIgnoreCase("ok")) {
                    Toast.makeText(FeedbackActivity.this, getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
                    mEtMsg.setText("");
                    finish();
                }else{
                    Toast.makeText(FeedbackActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                // Runs after any successful HTTP answer, even one that is not "ok", so a ticked
                // log is reset in both branches.
                if(mChBxIsSendLog.isChecked()) Logger.resetLog(FeedbackActivity.this);
            }

            @Override
            public void failure(RetrofitError error) {

                // A failed request only shows a toast; the form and the log stay as they were.
                Toast.makeText(FeedbackActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        });

    }

}
