// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.invoice;

import psdi.mbo.MboSetRemote;

public interface InvoiceLineSetRemote extends MboSetRemote {
}
