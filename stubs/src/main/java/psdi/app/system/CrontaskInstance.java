// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.system;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A CRONTASKINSTANCE row, handed to its cron task. */
public class CrontaskInstance extends Mbo implements CrontaskInstanceRemote {
    public CrontaskInstance(MboSet set) {
        super(set);
    }
}
