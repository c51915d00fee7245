/*
 * Drives the activation screen with the same activity_login layout and the same steps as
 * LoginActivity. An intro video covers the form on every start until it ends or is skipped by
 * button, overlay tap, DPAD_CENTER or BACK. activate() picks the typed or remembered code, saves
 * it, swaps the button for a progress bar and posts a request via ApiClient. handleLoginResponse
 * saves the reply into AppPrefs, then opens LiveActivity for status 100 or 101, or clears the code
 * and shows the message otherwise. A saved remember-me flag triggers activate() from onCreate.
 */
package ps.intro.wizardiptv.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import ps.intro.wizardiptv.ApiClient;
import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.widget.SweetAlertDialog;

public class LoginActivityTV extends AppCompatActivity implements View.OnClickListener {

    private EditText codeInput;
    private CheckBox rememberCheck;
    private ProgressBar progressBar;
    private ImageButton activateButton;
    private Button skipButton;
    private TextView macText;
    RelativeLayout introLayout;
    VideoView introVideo;

    /**
     * Loaded in onCreate only. The checkbox listener updates the preference, not this field.
     */
    private Boolean rememberMe = false;
    /**
     * Gate for onKeyUp: DPAD_CENTER and BACK are consumed only while this is true.
     */
    private Boolean introPlaying = true;

    /**
     * Shows a cancelable error dialog with the given text under the txt_error title.
     */
    private void showError(String msg) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(LoginActivityTV.this, SweetAlertDialog.ERROR_TYPE);

        sweetAlertDialog.setTitleText(getResources().getString(R.string.txt_error));
        sweetAlertDialog.setCancelable(true);
        sweetAlertDialog.setContentText(msg);
        sweetAlertDialog.show();
    }

    /**
     * A missing key makes getString throw, which the catch absorbs before any branch runs, leaving
     * the button visible and nothing opened.
     */
    private void handleLoginResponse(JSONObject rsp) {
        try {
            int statusCode = rsp.getInt("status");
            String statusMsg = ("" + rsp.getString("message"));

            // Saved ahead of the status check, so these values are kept whatever status follows.
            AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", rsp.getString("username")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", rsp.getString("password")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", rsp.getString("expire")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_CODE_ID", rsp.getString("code_id")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_APP_UPDATE_URL", rsp.getString("update_url")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_APP_APK_URL", rsp.getString("apk_page")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_FORCE_UPDATE_CONTENT", rsp.getString("force_update")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_VIDEO_HOST", rsp.getString("host")).apply();
            AppPrefs.get(this).edit().putString("SP_USER_AGENT", rsp.getString("user_agent")).apply();


            // Status 100 appends ".\n", the expiry label and the freshly stored date to the
            // message. For example, "Done" becomes "Done.\n" plus label and date.
            if (statusCode == 100) {
                String tillString = getResources().getString(R.string.txt_your_account_expires_on);
                AppPrefs.showDialog(this, getResources().getString(R.string.txt_congratulations), (statusMsg + ".\n" + tillString + AppPrefs.get(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "")));
                openLiveActivity();
            } else if (statusCode == 101) {
                openLiveActivity();
            } else {
                // Clearing the code stops remember-me from resubmitting a rejected code on the
                // next launch.
                AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_CODE", "").apply();
                showError(statusMsg);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Triggered by onStart, so returning to the activity replays the intro from the raw resource.
     */
    private void playIntro() {
        // Set again on each start, because completion or a skip clears it.
        introPlaying = true;

        introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Completion ends the intro just as a skip does, letting later key presses fall
                // through to default handling.
                introLayout.setVisibility(View.GONE);
                introPlaying = false;
            }
        });

        // The raw resource is addressed through an android.resource URI of package name and
        // resource id.
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.intro;
        introVideo.setVideoURI(Uri.parse(videoPath));
        introVideo.start();
    }

    private void activate() {
        String numberInput = codeInput.getText().toString().trim();

        // An empty field uses the stored code only when remember-me was on at creation. An empty
        // result stops below with an error.
        if (numberInput.length() == 0 && rememberMe) {
            numberInput = AppPrefs.get(this).getString("SP_VAR_ACTIVATION_CODE", "");
        }

        if (numberInput.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_code_please));
            return;
        }

        // Only one request runs at a time, because the button stays hidden until a callback shows
        // it again.
        activateButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Saves the trimmed code before sending, for reuse by a remembered login.
        AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_CODE", numberInput).apply();

        JSONObject data = new JSONObject();
        try {
            data.put("mode", "active");
            // The boolean preference goes out as text, "true" or "false".
            data.put("remember_me", "" + AppPrefs.get(this).getBoolean("SP_VAR_REMEMBER_ME", false));
        } catch (JSONException ex) {
            ex.printStackTrace();

            progressBar.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
        }

        // Failure shows a short toast. Success hands the JSON to handleLoginResponse after
        // restoring the button.
        ApiClient.getInstance().send(data, new ApiClient.ApiCallback() {
            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);

                Toast.makeText(LoginActivityTV.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(JSONObject data) {
                progressBar.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);

                handleLoginResponse(data);
            }
        });
    }

    /**
     * Starting LiveActivity and finishing leaves no login screen behind it on the back stack.
     */
    private void openLiveActivity() {
        Intent i = new Intent(this, LiveActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onClick(View view) {
        // A skip-button click and a tap on the intro layout take the same path and stop the intro.
        switch (view.getId()) {
            case R.id.btn_activate:
                activate();
                break;

            case R.id.btn_skip:
            case R.id.intro:
                introVideo.stopPlayback();
                introLayout.setVisibility(View.GONE);
                introPlaying = false;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All views are bound here, ahead of onStart, whose playIntro needs the intro views.
        setContentView(R.layout.activity_login);

        codeInput = findViewById(R.id.txt_code);
        rememberCheck = findViewById(R.id.cbx_remember_me);
        progressBar = findViewById(R.id.pbar_login);
        activateButton = findViewById(R.id.btn_activate);
        skipButton = findViewById(R.id.btn_skip);
        introLayout = findViewById(R.id.intro);
        introVideo = findViewById(R.id.vid_intro);

        introLayout.setOnClickListener(this);

        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // One saved flag sets the checkbox and decides the auto-activation below.
        rememberMe = AppPrefs.get(this).getBoolean("SP_VAR_REMEMBER_ME", false);
        rememberCheck.setChecked(rememberMe);

        activateButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // Registered after setChecked, so the initial state is not rewritten.
        rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppPrefs.get(LoginActivityTV.this).edit().putBoolean("SP_VAR_REMEMBER_ME", checked).apply();
            }
        });

        macText = findViewById(R.id.txt_mac);
        macText.setText("MAC: " + AppPrefs.getMacAddress());

        // Auto-activation begins before the intro starts in onStart.
        if (rememberMe) {
            activate();
        }
    }

    /**
     * While the intro plays, DPAD_CENTER and BACK only end it. Otherwise they go to the default
     * handling, so BACK closes the screen.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_BACK) && introPlaying) {
            introVideo.stopPlayback();
            introLayout.setVisibility(View.GONE);
            introPlaying = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playIntro();
    }
}
