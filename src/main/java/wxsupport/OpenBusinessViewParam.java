/*
 * Public fields for openBusinessView: the businessType and its query string.
 */
package wxsupport;

public class OpenBusinessViewParam {
    public String businessType;
    public String query;
}
