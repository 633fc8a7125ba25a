/*
 * The same code-and-text callback as core.PluginCallback, under plugincore.
 */
package plugincore;

public interface PluginCallback extends core.PluginCallback {
}
