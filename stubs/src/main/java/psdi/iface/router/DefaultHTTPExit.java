// Stand-in for the asset-management host, written from this project's callers.
package psdi.iface.router;

import java.util.HashMap;
import java.util.Map;

/** The HTTP endpoint's URL exit; by default it adds no URL properties. */
public class DefaultHTTPExit {
    public Map getURLProperties(Map properties, byte[] responseData, Map map) {
        return new HashMap();
    }
}
