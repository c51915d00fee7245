package ps.intro.wizardiptv;

import android.app.Application;

import ps.intro.wizardiptv.data.ChannelRepository;

/**
 * Hands the application Context to the singletons that the screens reach by getInstance().
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ChannelRepository.init(this);
        ApiClient.init(this);
    }
}
