package ps.intro.wizardiptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import panel.PanelServer;

/**
 * Test support, as a rule: the panel replacement on a free port with the shipped data, the account
 * that activation would have stored, and waiting for the worker threads' answers.
 */
public class Panel extends ExternalResource {

    public static final File DATA = new File("stubs/server/panel/panel.json");

    private final String posterUrl;
    public HttpServer server;
    public String host;

    public Panel() {
        this(null);
    }

    /**
     * The shipped data, the first movie's poster and the first series' cover set to posterUrl if
     * given.
     */
    public Panel(String posterUrl) {
        this.posterUrl = posterUrl;
    }

    @Override
    protected void before() throws Exception {
        File data = DATA;
        if (posterUrl != null) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(DATA.toPath()), "UTF-8"));
            json.getJSONArray("vod_streams").getJSONObject(0).getJSONObject("info").put("movie_image", posterUrl);
            json.getJSONArray("series").getJSONObject(0).put("cover", posterUrl);
            data = File.createTempFile("panel", ".json");
            data.deleteOnExit();
            FileOutputStream out = new FileOutputStream(data);
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
        }
        // The device creates the manifest's providers when the process starts: Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = PanelServer.start(0, data);
        host = "http://localhost:" + server.getAddress().getPort();
        storeAccount(host, "demo");
    }

    public static void storeAccount(String host, String password) {
        AppPrefs.get(RuntimeEnvironment.getApplication()).edit()
                .putString("SP_VAR_VIDEO_HOST", host)
                .putString("SP_VAR_ACTIVATION_USERNAME", "demo")
                .putString("SP_VAR_ACTIVATION_PASSWORD", password)
                .apply();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /**
     * Runs the main looper and the clock until the condition holds, for up to 10 s.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * The message of the latest dialog, once one shows.
     */
    public static String dialogMessage() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.content_text);
        if (content == null) content = dialog.findViewById(android.R.id.message);
        return content.getText().toString();
    }

    /**
     * The text of a view in row i of the list, after laying the list out.
     */
    public static String rowText(RecyclerView list, int i, int textId) {
        return ((TextView) row(list, i).findViewById(textId)).getText().toString();
    }

    public static android.view.View row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 1920, 10000);
        list.scrollToPosition(i);
        list.measure(0, 0);
        list.layout(0, 0, 1920, 10000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }
}
