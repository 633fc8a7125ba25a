package core;

/**
 * Marks a plug-in that the host loads; the host calls its JSON methods by name.
 */
public interface BadgePlugin {
}
