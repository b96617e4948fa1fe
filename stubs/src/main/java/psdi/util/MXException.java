// Stand-in for the asset-management host, written from this project's callers.
package psdi.util;

import java.util.Arrays;

/** A host error, named by a message group and key, with optional parameters. */
public abstract class MXException extends Exception {
    private final String group;
    private final String key;
    private final Object[] params;

    protected MXException(String group, String key, Object[] params) {
        super(group + " " + key + (params == null ? "" : " " + Arrays.toString(params)));
        this.group = group;
        this.key = key;
        this.params = params;
    }

    public String getErrorGroup() {
        return group;
    }

    public String getErrorKey() {
        return key;
    }

    public Object[] getParameters() {
        return params;
    }
}
