/*
 * Runs an activation screen on which an intro video plays over the form each time the activity
 * starts. The user can cut the intro short with the skip button, a tap on the overlay, or
 * DPAD_CENTER or BACK. activate() takes the typed code, or the stored one when remember-me is set
 * and the field is empty, stores it, shows the progress bar and sends a request through ApiClient.
 * The reply is copied into AppPrefs: status 100 or 101 opens LiveActivity and finishes, and any
 * other status clears the stored code and shows the server message. When remember-me was saved,
 * onCreate calls activate() at once.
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

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText codeInput;
    private CheckBox rememberCheck;
    private ProgressBar progressBar;
    private ImageButton activateButton;
    private Button skipButton;
    private TextView macText;
    RelativeLayout introLayout;
    VideoView introVideo;

    /**
     * Read once in onCreate. The checkbox listener writes only the preference, so toggling the box
     * later leaves this field, and activate(), on the value from creation.
     */
    private Boolean rememberMe = false;
    /**
     * True while the intro overlay is up. onKeyUp consumes keys only while it is true, and
     * completion, a skip or a key press sets it false.
     */
    private Boolean introPlaying = true;

    /**
     * Cancelable error dialog titled txt_error, used both for the local empty-code check and for
     * server messages.
     */
    private void showError(String msg) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(LoginActivity.this, SweetAlertDialog.ERROR_TYPE);

        sweetAlertDialog.setTitleText(getResources().getString(R.string.txt_error));
        sweetAlertDialog.setCancelable(true);
        sweetAlertDialog.setContentText(msg);
        sweetAlertDialog.show();
    }

    /**
     * getString throws JSONException when a key is absent, so a reply lacking any listed field
     * lands in the catch before the status is checked, and the screen stays as it is.
     */
    private void handleLoginResponse(JSONObject rsp) {
        try {
            int statusCode = rsp.getInt("status");
            String statusMsg = ("" + rsp.getString("message"));

            // Every field is stored before the status is checked, so the fields are saved even
            // when the status is a failure.
            AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_USERNAME", rsp.getString("username")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_PASSWORD", rsp.getString("password")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", rsp.getString("expire")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_CODE_ID", rsp.getString("code_id")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_APP_UPDATE_URL", rsp.getString("update_url")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_APP_APK_URL", rsp.getString("apk_page")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_FORCE_UPDATE_CONTENT", rsp.getString("force_update")).apply();
            AppPrefs.get(this).edit().putString("SP_VAR_VIDEO_HOST", rsp.getString("host")).apply();
            AppPrefs.get(this).edit().putString("SP_USER_AGENT", rsp.getString("user_agent")).apply();


            // For status 100, a message of "Activated" produces "Activated.\n", then the expiry
            // label, then the date just saved. Status 101 goes to the live screen with no dialog.
            if (statusCode == 100) {
                String tillString = getResources().getString(R.string.txt_your_account_expires_on);
                AppPrefs.showDialog(this, getResources().getString(R.string.txt_congratulations), (statusMsg + ".\n" + tillString + AppPrefs.get(this).getString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "")));
                openLiveActivity();
            } else if (statusCode == 101) {
                openLiveActivity();
            } else {
                // Blanking the stored code means a later auto-activation with an empty field finds
                // nothing and asks for a code instead of sending.
                AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_CODE", "").apply();
                showError(statusMsg);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Called from onStart, so the intro restarts whenever the activity becomes visible again, not
     * just on first launch.
     */
    private void playIntro() {
        introPlaying = true;

        introVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Hiding the overlay and clearing the flag hands BACK and DPAD_CENTER back to
                // default handling, as a skip does.
                introLayout.setVisibility(View.GONE);
                introPlaying = false;
            }
        });

        // android.resource URI built from the package name and the raw resource id, which
        // VideoView opens directly.
        String videoPath = "android.resource://" + getPackageName() + "/" + R.raw.intro;
        introVideo.setVideoURI(Uri.parse(videoPath));
        introVideo.start();
    }

    private void activate() {
        String numberInput = codeInput.getText().toString().trim();

        // Falls back to the last stored code only when the field is empty and remember-me is on.
        // If that is empty too, the check below stops with an error.
        if (numberInput.length() == 0 && rememberMe) {
            numberInput = AppPrefs.get(this).getString("SP_VAR_ACTIVATION_CODE", "");
        }

        if (numberInput.length() == 0) {
            showError(getResources().getString(R.string.txt_enter_activation_code_please));
            return;
        }

        // Hiding the button while the progress bar shows keeps a second request from starting.
        // Both callbacks swap them back.
        activateButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Stored before the request so a later launch with remember-me can reuse it.
        AppPrefs.get(this).edit().putString("SP_VAR_ACTIVATION_CODE", numberInput).apply();

        JSONObject data = new JSONObject();
        try {
            data.put("mode", "active");
            // Sends the remember-me preference as the string "true" or "false".
            data.put("remember_me", "" + AppPrefs.get(this).getBoolean("SP_VAR_REMEMBER_ME", false));
        } catch (JSONException ex) {
            ex.printStackTrace();

            progressBar.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
        }

        // Both callbacks restore the button first. A failed call only shows a short toast, while
        // any reply goes to handleLoginResponse.
        ApiClient.getInstance().send(data, new ApiClient.ApiCallback() {
            @Override
            public void onError(Exception e) {
                progressBar.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);

                Toast.makeText(LoginActivity.this, getResources().getString(R.string.txt_activation_failed), Toast.LENGTH_SHORT).show();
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
     * finish() takes the login screen off the back stack, so BACK from the live screen does not
     * return here.
     */
    private void openLiveActivity() {
        Intent i = new Intent(this, LiveActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * The skip button and the overlay itself (registered in onCreate) run the same three steps as
     * onKeyUp.
     */
    @Override
    public void onClick(View view) {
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

        // The views must be found here, since onStart calls playIntro, which uses introVideo and
        // introLayout.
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

        // The stored flag drives both the checkbox state and the auto-activation at the end of
        // onCreate.
        rememberMe = AppPrefs.get(this).getBoolean("SP_VAR_REMEMBER_ME", false);
        rememberCheck.setChecked(rememberMe);

        activateButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        // Attached after setChecked, so restoring the saved state does not write it back again.
        rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppPrefs.get(LoginActivity.this).edit().putBoolean("SP_VAR_REMEMBER_ME", checked).apply();
            }
        });

        macText = findViewById(R.id.txt_mac);
        macText.setText("MAC: " + AppPrefs.getMacAddress());

        // Runs in onCreate, before onStart begins the intro, so the request is already under way
        // while the intro plays.
        if (rememberMe) {
            activate();
        }
    }

    /**
     * Consumes these keys only while the intro plays, so the first BACK dismisses the intro and a
     * later one reaches the default handling.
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
