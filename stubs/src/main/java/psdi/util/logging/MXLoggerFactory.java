// Stand-in for the asset-management host, written from this project's callers.
package psdi.util.logging;

public class MXLoggerFactory {
    public static MXLogger getLogger(String name) {
        return new MXLogger(name);
    }
}
