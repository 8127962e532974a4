// Stand-in for the NeroLand core library's LinkAlert (za.co.weldedor.nerolandcore.link): one alert in a player's
// NeroLink alert log. Written from the project's calls.
package za.co.weldedor.nerolandcore.link;

public record LinkAlert(String id, String module, Severity severity, String text) {

    public enum Severity {
        INFO, WARN
    }

    public static LinkAlert raise(String id, String module, Severity severity, String text) {
        return new LinkAlert(id, module, severity, text == null ? "" : text);
    }
}
