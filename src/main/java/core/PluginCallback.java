package core;

/**
 * What the host hands in to receive a plug-in's answer: a code (0 success, other failure) and a
 * text.
 */
public interface PluginCallback extends plugincore.ResultCallback<Integer, String> {
}
