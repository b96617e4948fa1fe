// Stand-in for the asset-management host, written from this project's callers.
package psdi.util.logging;

/**
 * A named logger writing to standard error. Its level is the system property mxe.log.level
 * (DEBUG, INFO or ERROR; INFO when unset).
 */
public class MXLogger {
    private final String name;
    private final int level;

    MXLogger(String name) {
        this.name = name;
        String setting = System.getProperty("mxe.log.level", "INFO").toUpperCase();
        level = setting.equals("DEBUG") ? 0 : setting.equals("ERROR") ? 2 : 1;
    }

    public boolean isDebugEnabled() {
        return level <= 0;
    }

    public boolean isInfoEnabled() {
        return level <= 1;
    }

    public boolean isErrorEnabled() {
        return level <= 2;
    }

    public void debug(Object message) {
        if (isDebugEnabled()) write("DEBUG", message, null);
    }

    public void info(Object message) {
        if (isInfoEnabled()) write("INFO", message, null);
    }

    public void error(Object message) {
        write("ERROR", message, null);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    private void write(String tag, Object message, Throwable t) {
        System.err.println(tag + " [" + name + "] " + message);
        if (t != null) t.printStackTrace();
    }
}
