/*
 * Public fields for one registration: its channel and whether it succeeded.
 */
package analyticsmodel;

public class RegisterEvent {
    public String channel;
    public boolean success;
}
