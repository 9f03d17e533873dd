/*
 * Holds one promoted app entry, its name, link and icon link, parsed from JSON.
 */
package velsalia.tool.app.boomerateloop.promo;

@SuppressWarnings("CanBeFinal")
public final class AppInfo {
    public String applicationName;
    public String applicationLink;
    public String iconLink;
}
