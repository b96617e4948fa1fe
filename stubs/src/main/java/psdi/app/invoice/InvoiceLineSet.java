// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.invoice;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class InvoiceLineSet extends MboSet implements InvoiceLineSetRemote {
    public InvoiceLineSet(String name, Mbo owner) {
        super(name, owner);
    }
}
