/*
 * Runs as a JUnit test under Robolectric so that the app's entry screen can be started and
 * inspected off-device. The launcher activity is found through the package manager from the
 * manifest's intent filters, not named in code. The screen is then printed as an indented tree of
 * visible text and described views. With a code property the same printer walks the dialog that
 * activation opens. The HTTP server is stopped in the finally block even when launching or waiting
 * throws.
 */
package ps.intro.wizardiptv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import activation.ActivationServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host, Robolectric: the activation stand-in runs at the api_url setting,
 * and the activity that the manifest marks as LAUNCHER (-Dlauncher=tv: LEANBACK_LAUNCHER) is
 * launched and what its screen shows is printed. -Dcode=N types N and presses activate.
 * Not part of the test suite: README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Any launcher value other than tv, including none, selects the plain launcher category.
        String category = "tv".equals(System.getProperty("launcher"))
                ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // The first matching activity is used. If the manifest declares none for the category,
        // get(0) throws before anything is launched.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);

        // The port is taken from the api_url resource so the server listens where the app sends
        // its request. Uri.getPort gives -1 for a URL without an explicit port.
        HttpServer activation = ActivationServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
        try {
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            System.out.println("== " + launcher.getName());
            print(activity.getWindow().getDecorView(), "");

            String code = System.getProperty("code");
            if (code != null) {
                ((EditText) activity.findViewById(R.id.txt_code)).setText(code);
                activity.findViewById(R.id.btn_activate).performClick();
                // Polls up to 100 times at 50 ms, about 5 s in all. Each round idles the main
                // looper so work posted back to the main thread can run and open the dialog.
                for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println("== dialog");
                // If no dialog appeared in time, only the heading is printed.
                if (dialog != null) print(dialog.getWindow().getDecorView(), "");
            }
        } finally {
            activation.stop(0);
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text takes precedence over hint. An empty field with the hint Enter code prints
            // (Enter code), and a field with neither prints an empty value.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
