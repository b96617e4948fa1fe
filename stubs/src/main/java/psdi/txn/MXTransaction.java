// Stand-in for the asset-management host, written from this project's callers.
package psdi.txn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A unit of work: the Mbo sets joined to it (and the sets reached from their records) are saved
 * together when any of them is saved.
 */
public class MXTransaction {
    private final Map<String, Object> properties = new HashMap<>();
    private final List<MboSet> sets = new ArrayList<>();

    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public void add(MboSet set) {
        if (!sets.contains(set)) sets.add(set);
    }

    public void save() throws MXException {
        for (MboSet set : new ArrayList<>(sets)) set.saveRows();
    }
}
