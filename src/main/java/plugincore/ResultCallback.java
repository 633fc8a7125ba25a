/*
 * Two-value callback; PluginCallback fixes it to an Integer code and String text.
 */
package plugincore;

public interface ResultCallback<A, B> {
    void onResult(A code, B text);
}
