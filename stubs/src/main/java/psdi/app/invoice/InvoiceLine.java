// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.invoice;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/** An invoice line; the variances of an approved line are rows of its INVOICETRANS relationship. */
public class InvoiceLine extends Mbo implements InvoiceLineRemote {
    public InvoiceLine(MboSet set) {
        super(set);
    }

    /** True for a line that is a direct issue (its ISSUE flag). */
    public boolean getIssue() {
        return getBoolean("ISSUE");
    }

    /** Adds an EXCHANGEVAR and a PRICEVAR transaction for each variance that is not zero. */
    public void createTransactionsAfterAppr(double exchangeVariance, double priceVariance)
            throws MXException, RemoteException {
        addTransaction("EXCHANGEVAR", exchangeVariance);
        addTransaction("PRICEVAR", priceVariance);
    }

    private void addTransaction(String type, double amount) throws MXException, RemoteException {
        if (amount == 0) return;
        MboRemote trans = getMboSet("INVOICETRANS").add();
        for (String column : new String[] {"INVOICENUM", "INVOICELINENUM", "SITEID", "ORGID", "PONUM", "POLINENUM"})
            trans.setValue(column, getString(column), 11L);
        trans.setValue("TRANSTYPE", type, 11L);
        trans.setValue("LINECOST", amount, 11L);
    }
}
