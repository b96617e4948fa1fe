// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.invoice;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

public class Invoice extends Mbo implements InvoiceRemote {
    public Invoice(MboSet set) {
        super(set);
    }
}
