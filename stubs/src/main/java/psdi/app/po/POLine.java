// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.po;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/** A PO line; it needs inspection when its INSPECTIONREQUIRED flag is set. */
public class POLine extends Mbo implements POLineRemote {
    public POLine(MboSet set) {
        super(set);
    }

    public boolean isInspectionRequired() {
        return getBoolean("INSPECTIONREQUIRED");
    }
}
