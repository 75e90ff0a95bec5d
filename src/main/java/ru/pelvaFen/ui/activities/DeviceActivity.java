/*
 * Lets the user confirm the device's screen resolution before going on to MainActivity. onCreate
 * saves the measured display size to SettingsPref and shows the device name and resolution.
 * Tapping the resolution label opens a dialog whose list is fetched by getDevicesResolution,
 * sorted, and shown through ResolutionAdapter and ResolutionHolder. Picking a row writes that
 * width and height to SettingsPref and updates the label, and getActivePosition later reads that
 * label to highlight the current row. The skip and next buttons both open MainActivity and finish
 * this screen; next also resets the stored resolution choice to 0.
 */
package ru.pelvaFen.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.responses.SectionRes;
import ru.pelvaFen.ui.utils.DisplayUtils;

public class DeviceActivity extends BaseActivity {

    /**
     * Intent extra key carrying a message for MainActivity; only the skip path sets it.
     */
    public static final String EXTRA_SNACKBAR = "extra_snackbar";

    @BindView(R.id.tv_device)
    TextView mTvDevice;
    @BindView(R.id.tv_resolution)
    TextView mTvResolution;
    @BindView(R.id.container)
    RelativeLayout mRoot;
    ViewGroup viewGroup;
    @BindView(R.id.tv_size)
    TextView mTvSize;

    /**
     * Display size measured in onCreate; its x and y are the width and height first stored in
     * SettingsPref.
     */
    Point size;
    @BindView(R.id.btnNext)
    Button btnNext;
    @BindView(R.id.btnSkip)
    Button btnSkip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        ButterKnife.bind(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The last of the three calls decides, so where isTablet is false the screen is locked to
        // portrait; tablets keep the default orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } //  тут только мобильные
        viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // Stores the real display size as the default width and height; choosing a row in the
        // dialog overwrites both values.
        size = DisplayUtils.getDisplaySize(this);
        SettingsPref.setScreenWidth(this,size.x);
        SettingsPref.setScreenHeigth(this,size.y);

        setup();
        // Skipping keeps the measured size and asks MainActivity, through EXTRA_SNACKBAR, to show
        // a note; finish removes this screen from the back stack.
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i  = new Intent(DeviceActivity.this, MainActivity.class);
                i.putExtra(DeviceActivity.EXTRA_SNACKBAR, getString(R.string.displays_all_sizes_of_wallpaper));
                startActivity(i);
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TAG", "DeviceActivity.this " + DeviceActivity.this + " " + size);
                startActivity();
            }
        });

    }

    /**
     * Finds the list row matching the resolution shown in mTvSize, ignoring case so "1080X1920"
     * matches "1080x1920"; when nothing matches it returns 0, which highlights the first row.
     */
    private int getActivePosition(List<String> resolutions) {
        String resolution = mTvSize.getText().toString();
        for (int i = 0; i < resolutions.size(); i++) {
            if (resolution.equalsIgnoreCase(resolutions.get(i))) {
                return i;
            }
        }
        return 0; // не найдено разрешение

    }



    public void setNewResolution(final String resolution){

    }


    /**
     * Converts dp to pixels with the system display density and truncates: at density 2.0, 250 dp
     * gives 500 px, and at 1.5, 25 dp gives 37 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @OnClick(R.id.tv_resolution)
    public void openDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        // Inflated against mRoot with attachToRoot false, so layout params are resolved but the
        // view is placed only inside the dialog.
        final View root = getLayoutInflater().inflate(R.layout.dialog_device_resolution_layout, mRoot, false );
        builder.setView(root);

        final AlertDialog dialog = builder.show();
        dialog.getWindow().setLayout(dpToPx(250), dpToPx(400));
        dialog.setCanceledOnTouchOutside(true);

        // The dialog is already on screen with its progress bar visible; only the load callback
        // swaps the bar for the list.
        getDevicesResolution(new DeviceResolutionLoaderCallback() {
            @Override
            public void onLoad(final List<String> resolutions) {
                ProgressBar pb = root.findViewById(R.id.pb_dialog_device_resolution);
                pb.setVisibility(View.GONE);
                RecyclerView rv = root.findViewById(R.id.rv_dialog_device_resolution);
                rv.setVisibility(View.VISIBLE);
                LinearLayoutManager layoutManager = new LinearLayoutManager(DeviceActivity.this);
                rv.setLayoutManager(layoutManager);
                // Each dialog gets a new adapter, so the highlighted row is worked out again from
                // mTvSize every time the dialog opens.
                ResolutionAdapter adapter = new ResolutionAdapter(resolutions, dialog);
                rv.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Loads the resolution list from the sections request, sorts it, and hands it to the callback.
     * On failure a toast tells of the error; the callback is never called, so an open dialog keeps
     * its progress bar until it is dismissed.
     */
    public  void getDevicesResolution(final DeviceResolutionLoaderCallback callback) {
        Map<String, String> options = RequestHelper.getSectionData(FonApplication.Lang, FonApplication.mLangDef);
        HttpHelper.getInstance().getHttpService().getSections(options, new Callback<SectionRes>() {
                    @Override
                    public void success(SectionRes sectionRes, Response response) {
                        List<String> res = sectionRes.getRes();
                        // shorter resolutions first, equal lengths in lexical order
                        Collections.sort(res,  new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                // Shorter strings sort first: "720x1280" (8 characters) comes
                                // before "1080x1920" (9), although plain compareTo would put
                                // "1080x1920" first because '1' sorts before '7'.
                                return o1.length() == o2.length() ? o1.compareTo(o2) : o1.length()-o2.length();
                            }
                        });
                        callback.onLoad(res);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Toast.makeText(DeviceActivity.this, getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }
    /**
     * Receives the sorted resolution list; getDevicesResolution calls it only on a successful
     * response.
     */
    interface DeviceResolutionLoaderCallback {
        public void onLoad(List<String> resolutions);
    }


    /**
     * Lists the resolutions in the dialog, highlighting the one matching mTvSize; mAlertDialog is
     * closed when a row is chosen.
     */
    class ResolutionAdapter extends RecyclerView.Adapter<ResolutionHolder> {
        List<String> resolutions;
        AlertDialog mAlertDialog;
        /**
         * Index of the highlighted row, fixed when the adapter is built; choosing a row dismisses
         * the dialog instead of moving the highlight.
         */
        int currentResolutionPos = 0;

        public ResolutionAdapter(List<String> resolutions, AlertDialog dialog) {
            this.resolutions = resolutions;
            this.mAlertDialog = dialog;
            currentResolutionPos = getActivePosition(resolutions);
        }

        @Override
        public ResolutionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section2, parent, false);
            return new ResolutionHolder(root);
        }

        @Override
        public void onBindViewHolder(final ResolutionHolder holder, int position) {
            holder.setText(resolutions.get(position));
            // The listener is set on every bind, replacing the previous one, so a recycled row
            // reads the text it shows now rather than the text of its first position.
            holder.setSelectListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String resolution = holder.getText();
                    // Expects text of the form WIDTHxHEIGHT: "1080x1920" gives width 1080 at index
                    // 0 and height 1920 at index 1, which replace the sizes stored in onCreate.
                    final String[] resolutionArrays = resolution.split("x");

                    mTvSize.setText(resolution);
                    SettingsPref.setScreenWidth(DeviceActivity.this,Integer.valueOf(resolutionArrays[0]));
                    SettingsPref.setScreenHeigth(DeviceActivity.this,Integer.valueOf(resolutionArrays[1]));
                    mAlertDialog.dismiss();
                }
            });

            // Both branches set the background and the divider, so a recycled holder never keeps
            // the highlight of another row.
            if (position == currentResolutionPos) {
                holder.setPressedState();
            } else {
                holder.setIdleState();
            }

            // The last row hides its divider so no line sits under the end of the list; the
            // highlighted row also hides it through setPressedState.
            if (position == (resolutions.size() - 1)) {
                holder.hideDivider();
            }
        }

        @Override
        public int getItemCount() {
            return resolutions.size();
        }
    }




    /**
     * Row view for one resolution; the constructor applies white text on the dark pane colour, and
     * the two state methods change background and divider together.
     */
    class ResolutionHolder extends RecyclerView.ViewHolder {
        TextView mTextView;
        View root, divider;

        public ResolutionHolder(View itemView) {
            super(itemView);
            mTextView = itemView.findViewById(R.id.title);
            mTextView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.bg_pane_dark));
            root = itemView;
            divider = itemView.findViewById(R.id.divider);
        }

        private void setText(String text) {
            mTextView.setText(text);
        }

        private String getText() {
            return mTextView.getText().toString();
        }

        private void hideDivider() {
            divider.setVisibility(View.GONE);
        }

        private void showDivider() {
            divider.setVisibility(View.VISIBLE);
        }

        private void setPressedState() {
            root.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.bg_menu_dark_pressed));
            hideDivider();
        }

        private void setIdleState() {
            root.setBackgroundColor(ContextCompat.getColor(root.getContext(), R.color.bg_pane_dark));
            showDivider();
        }

        public void setSelectListener(final View.OnClickListener listener) {
            // A null listener leaves the old click listener in place instead of clearing it.
            if (listener != null) root.setOnClickListener(listener);
        }
    }



    /**
     * A call with no arguments reaches this overload, which sets the app's resolution id and the
     * "resolutions" value in the "main" preferences to 0 before opening MainActivity; the call
     * with an Intent below is the framework's startActivity.
     */
    private void startActivity() {
        FonApplication.getInstance().setResolutionId(0);
        PrefHelper mPrefHelper = new PrefHelper(this, "main");
        mPrefHelper.saveInt("resolutions", 0);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Fills the device label from Build.BRAND and Build.MODEL and the size label from
     * DisplayUtils.getResolutionOfScreen; getActivePosition matches against that size text.
     */
    private void setup(){
        String deviceName = android.os.Build.DEVICE;
        String model = android.os.Build.MODEL ;
        String manufacture = Build.MANUFACTURER;
        String serial = Build.SERIAL;
        String brand = Build.BRAND;

        Log.d("DeviceActivity", "deviceName: " + deviceName + " manufacture: " + manufacture + " serial: " + serial + "model: " + model);
        // Removes the checked word and its trailing space from the model, so when the brand is
        // that same word the label built next does not repeat it; a model holding the word without
        // a following space is left unchanged.
        if(model.contains("Lenovo"))
        model = model.replace("Lenovo ", "");
        mTvDevice.setText(brand +" "+model);
        mTvSize.setText(DisplayUtils.getResolutionOfScreen(this));


    }
}
