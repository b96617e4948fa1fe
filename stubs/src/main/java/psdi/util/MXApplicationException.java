// Stand-in for the asset-management host, written from this project's callers.
package psdi.util;

public class MXApplicationException extends MXException {
    public MXApplicationException(String group, String key) {
        super(group, key, null);
    }

    public MXApplicationException(String group, String key, Object[] params) {
        super(group, key, params);
    }
}
