/*
 * Stand-in for the Flutter host's activity, which no registry serves here. It keeps the channels
 * made on it by name and gives the app a place to register them when it is created and to
 * release them when it is destroyed.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity {
    /** The channels made on this activity, by name; the Dart side finds them here. */
    public final Map<String, ChannelEndpoint> channels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerChannels();
    }

    @Override
    protected void onDestroy() {
        releaseChannels();
        super.onDestroy();
    }

    /** The place where the app makes its channels and sets their handlers. */
    protected void registerChannels() {
    }

    /** The place where the app lets go of what it registered. */
    protected void releaseChannels() {
    }
}
