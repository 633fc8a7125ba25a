/*
 * Public fields naming the mini program, its path and miniProgramType.
 */
package wxsupport;

public class LaunchMiniProgramParam {
    public String userName;
    public String path;
    public int miniProgramType;
}
