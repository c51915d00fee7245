/*
 * Runs every test twice, for LoginActivity and LoginActivityTV, by passing each class from
 * screens() to the constructor. Each test builds a fresh screen with open(), drives it through its
 * views or key events, and checks views, AppPrefs, toasts or the dialog text that
 * Panel.dialogMessage returns. Tests that need an answer start ActivationServer on the api_url
 * port and stop it in a finally block, so the port is free for the next test even when an
 * assertion fails.
 */
package ps.intro.wizardiptv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import activation.ActivationServer;
import ps.intro.wizardiptv.AppPrefs;
import ps.intro.wizardiptv.Panel;
import ps.intro.wizardiptv.R;
import ps.intro.wizardiptv.ui.activity.LoginActivity;
import ps.intro.wizardiptv.ui.activity.LoginActivityTV;

/**
 * The phone and the TV activation screens, against the activation stand-in at the api_url setting.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * {0} puts the activity class into each test name, so a failure shows which of the two screens
     * failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{LoginActivity.class}, {LoginActivityTV.class}});
    }

    private final Class<? extends Activity> screen;

    public LoginActivityTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    private SharedPreferences prefs() {
        return AppPrefs.get(RuntimeEnvironment.getApplication());
    }

    private Activity open() {
        // setup() runs create, start, resume and visible, so views are laid out and the screen's
        // startup code has run before a test touches them.
        return Robolectric.buildActivity(screen).setup().get();
    }

    private HttpServer activationServer() throws Exception {
        return ActivationServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
    }

    private static void activate(Activity login, String code) {
        ((EditText) login.findViewById(R.id.txt_code)).setText(code);
        login.findViewById(R.id.btn_activate).performClick();
    }

    /**
     * A BACK press as the window hands it on, tracked since its key went down.
     */
    private static boolean backLeaves(Activity login) {
        // Activity's default onKeyUp acts on BACK only when the event is tracking and not
        // canceled, hence FLAG_TRACKING as the last, flags argument.
        login.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
        return login.isFinishing();
    }

    @Test
    public void theIntroPlaysAndSkipTapBackOrCenterHideItAndBackThenLeaves() {
        Activity login = open();
        VideoView intro = login.findViewById(R.id.vid_intro);
        // The URI names the raw resource by its numeric id, and the next line checks that this id
        // resolves to raw/intro.
        assertEquals("android.resource://ps.intro.wizardiptv/2131492864", shadowOf(intro).getVideoURIString());
        assertEquals("raw/intro", login.getResources().getResourceName(2131492864).split(":")[1]);
        assertEquals(View.VISIBLE, login.findViewById(R.id.intro).getVisibility());
        login.findViewById(R.id.btn_skip).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.intro).getVisibility());
        assertTrue(backLeaves(login));

        login = open();
        login.findViewById(R.id.intro).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.intro).getVisibility());

        // While the intro shows, BACK and DPAD_CENTER are consumed (onKeyUp returns true) and only
        // hide it; the screen finishes only on a second, tracked BACK.
        for (int key : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER}) {
            login = open();
            assertTrue(login.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
            assertEquals(View.GONE, login.findViewById(R.id.intro).getVisibility());
            assertTrue(backLeaves(login));
        }
    }

    @Test
    public void theMacLineShowsTheDevicesMac() throws Exception {
        String shown = ((android.widget.TextView) open().findViewById(R.id.txt_mac)).getText().toString();
        // Six upper-case hex pairs joined by colons, e.g. MAC: 0A:1B:2C:3D:4E:5F.
        assertTrue(shown, shown.matches("MAC: ([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        boolean found = false;
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = nif.getHardwareAddress();
            // Interfaces with no hardware address give null and are skipped; %02X adds 256 to a
            // negative byte, so -86 prints as AA.
            found |= mac != null && shown.equals(String.format("MAC: %02X:%02X:%02X:%02X:%02X:%02X",
                    mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]));
        }
        assertTrue(shown, found);
    }

    @Test
    public void anEmptyCodeAsksForOne() throws Exception {
        // No server is started here, yet the prompt dialog appears rather than the failed toast.
        activate(open(), "");
        assertEquals("Please enter your activation code", Panel.dialogMessage());
    }

    @Test
    public void aRefusedCodeShowsTheServersMessageAndIsCleared() throws Exception {
        HttpServer server = activationServer();
        try {
            Activity login = open();
            activate(login, "4321");
            // Read right after the click, before the answer arrives: the button stays hidden while
            // the request is pending.
            assertEquals(View.GONE, login.findViewById(R.id.btn_activate).getVisibility());
            assertEquals("Activation code 4321 is not active", Panel.dialogMessage());
            // The refused code is overwritten with an empty string, not removed, since the default
            // passed here is null.
            assertEquals("", prefs().getString("SP_VAR_ACTIVATION_CODE", null));
            assertEquals(View.VISIBLE, login.findViewById(R.id.btn_activate).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aServerThatIsDownGivesTheFailedToast() throws Exception {
        // No server is started, so the request fails; the toast appears only after that, hence the
        // wait.
        Activity login = open();
        activate(login, "4321");
        Panel.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Activation failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.pbar_login).getVisibility());
    }

    @Test
    public void rememberMeIsKeptAndActivatesTheNextStart() throws Exception {
        ((CheckBox) open().findViewById(R.id.cbx_remember_me)).setChecked(true);
        // Ticking the box saves the flag at once.
        assertTrue(prefs().getBoolean("SP_VAR_REMEMBER_ME", false));
        prefs().edit().putString("SP_VAR_ACTIVATION_CODE", "777").apply();

        HttpServer server = activationServer();
        try {
            // This second screen reads the saved flag and code at startup and sends 777 without
            // any click.
            Activity login = open();
            assertTrue(((CheckBox) login.findViewById(R.id.cbx_remember_me)).isChecked());
            assertEquals("Activation code 777 is not active", Panel.dialogMessage());
        } finally {
            server.stop(0);
        }
    }
}
