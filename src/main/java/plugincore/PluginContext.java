/*
 * core.PluginContext under plugincore; HostActivity creates one in onCreate.
 */
package plugincore;

import android.app.Activity;

public class PluginContext extends core.PluginContext {

    public PluginContext(Activity activity) {
        super(activity);
    }
}
