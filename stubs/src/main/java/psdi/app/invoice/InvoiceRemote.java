// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.invoice;

import psdi.mbo.MboRemote;

public interface InvoiceRemote extends MboRemote {
}
