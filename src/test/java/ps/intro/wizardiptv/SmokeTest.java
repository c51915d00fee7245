package ps.intro.wizardiptv;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ps.intro.wizardiptv.ui.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("MAC: " + AppPrefs.getMacAddress(), ((TextView) a.findViewById(R.id.txt_mac)).getText().toString());
    }
}
