/*
 * success answers code 0 with a null text; fail answers code 1 with the message.
 */
package plugincore;

import core.ResponseUtils;

public class PluginBase {

    protected void success(PluginCallback callback) {
        ResponseUtils.respond(0, null, callback);
    }

    protected void fail(String message, PluginCallback callback) {
        ResponseUtils.respond(1, message, callback);
    }
}
