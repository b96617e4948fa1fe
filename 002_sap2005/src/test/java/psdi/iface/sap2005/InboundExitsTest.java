/*
 * Runs each inbound exit through Site.in on a named message and checks the structure returned, the
 * rows written and which records are marked skipped. Site.load before each test restores the
 * shared site, so rows written by one test do not reach the next. Exits that store their own rows
 * end by throwing an MXException with key skip_transaction, and those tests then read the rows
 * back with query.
 */
package psdi.iface.sap2005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static psdi.iface.sap2005.Site.child;
import static psdi.iface.sap2005.Site.in;
import static psdi.iface.sap2005.Site.query;
import static psdi.iface.sap2005.Site.skipped;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import psdi.iface.mic.StructureData;
import psdi.iface.migexits.ExternalExit;
import psdi.util.MXException;

/** Each inbound exit on its message in src/test/resources/in, against the shared site. */
public class InboundExitsTest {
    @Before
    public void site() throws Exception {
        Site.load();
    }

    /**
     * Passes only if in throws with key skip_transaction. A normal return fails, and another key
     * fails at assertEquals.
     */
    private static void skipsTransaction(ExternalExit exit, String name) throws Exception {
        try {
            in(exit, name);
            fail("no skip_transaction");
        } catch (MXException e) {
            assertEquals("skip_transaction", e.getErrorKey());
        }
    }

    @Test
    public void coaJoinsComponentsPerAccountAndDropsUncombined() throws Exception {
        // The first record joins both components under EAGLENA, with the two texts joined by a
        // plus sign. The second record carries the organization-prefixed 1000-4711 and ACTIVE 0,
        // and there is no third record.
        StructureData d = in(new COAInExt(), "COAInExt");
        assertEquals("EAGLENA", d.getCurrentData("ORGID"));
        assertEquals("4711", d.getCurrentData("GLCOMP01"));
        assertEquals("400000", d.getCurrentData("GLCOMP02"));
        assertEquals("Plant+Cost", d.getCurrentData("ACCOUNTNAME"));
        assertTrue(d.moveToNextIntObject());
        assertEquals("1000-4711", d.getCurrentData("GLCOMP01"));
        assertEquals("0", d.getCurrentData("ACTIVE"));
        assertFalse(d.moveToNextIntObject());
    }

    @Test
    public void contractMapsHeaderLinesAndAuthsAndSkipsMixedPlants() throws Exception {
        // The header takes AddChange, a null end date and a negative two-decimal MAXVOL. The lines
        // keep their order, ITEM then MATERIAL, and the authorization gets site and organization.
        // The next record is skipped.
        StructureData d = in(new ContractInExt(), "ContractInExt");
        assertEquals("AddChange", d.getCurrentAction());
        assertEquals("100001", d.getCurrentData("VENDOR"));
        assertTrue(d.getCurrentData("STARTDATE").startsWith("2026-03-01T00:00:00"));
        assertNull(d.getCurrentData("ENDDATE"));
        assertEquals("BLANKET", d.getCurrentData("CONTRACTTYPE"));
        assertEquals("-5000.00", d.getCurrentData("MAXVOL"));
        assertEquals("1", d.getCurrentData("CREATEREL"));
        child(d, "CONTRACTLINE", 0);
        assertEquals("ITEM", d.getCurrentData("LINETYPE"));
        assertEquals("10.0", d.getCurrentData("LINECOST"));
        d.setParentAsCurrent();
        child(d, "CONTRACTLINE", 1);
        assertEquals("MATERIAL", d.getCurrentData("LINETYPE"));
        d.setParentAsCurrent();
        child(d, "CONTRACTAUTH", 0);
        assertEquals("BEDFORD", d.getCurrentData("AUTHSITEID"));
        assertEquals("EAGLENA", d.getCurrentData("AUTHORGID"));
        d.moveToNextIntObject();
        assertTrue(skipped(d));
    }

    @Test
    public void craftConvertsFlagsAndRatesAndBulkLoadEnablesCronTask() throws Exception {
        // The flag becomes 1 and the rate a negative two-decimal value. The second record is
        // skipped. The three CRAFT parameter values, read in descending parameter order, are
        // EAGLENA, EXT_ACTIVE and 1.
        StructureData d = in(new CraftInExt(), "CraftInExt");
        assertEquals("EAGLENA", d.getCurrentData("ORGID"));
        assertEquals("1", d.getCurrentData("EXT_ACTIVE"));
        assertEquals("SAP", d.getCurrentData("SENDERSYSID"));
        child(d, "CRAFTSKILL", 0);
        assertEquals("-42.50", d.getCurrentData("STANDARDRATE"));
        d.moveToNextIntObject();
        assertTrue(skipped(d));
        assertEquals("EAGLENA,EXT_ACTIVE,1", query("SELECT VALUE FROM CRONTASKPARAM WHERE INSTANCENAME = ? ORDER BY PARAMETER DESC", "CRAFT"));
    }

    @Test
    public void domainReplacesTheOrgsValuesAndAddsNewDomains() throws Exception {
        // An existing domain arrives as Change, and the table then holds only the value 009. A new
        // domain arrives as Add with its site.
        StructureData d = in(new DomainInExt(), "DomainInExt");
        assertEquals("Change", d.getAction());
        child(d, "ALNDOMAIN", 0);
        assertEquals("EAGLENA", d.getCurrentData("ORGID"));
        assertEquals("009", query("SELECT VALUE FROM ALNDOMAIN"));
        d.moveToNextIntObject();
        assertEquals("Add", d.getAction());
        child(d, "ALNDOMAIN", 0);
        assertEquals("BEDFORD", d.getCurrentData("SITEID"));
    }

    @Test
    public void glComponentsMergeDuplicatesAndJoinPerOrg() throws Exception {
        // Duplicate EAGLENA entries end up as one record. EAGLEUK gets the prefixed 1000-4711, and
        // exactly two records remain.
        StructureData d = in(new GLCompInExt(), "GLCompInExt");
        assertEquals("4711", d.getCurrentData("COMPVALUE"));
        assertEquals("Plant", d.getCurrentData("COMPTEXT"));
        assertEquals("1", d.getCurrentData("ACTIVE"));
        d.moveToNextIntObject();
        assertEquals("EAGLEUK", d.getCurrentData("ORGID"));
        assertEquals("1000-4711", d.getCurrentData("COMPVALUE"));
        assertFalse(d.moveToNextIntObject());
    }

    @Test
    public void invBalMapsStoreroomAndBalances() throws Exception {
        StructureData d = in(new InvBalInExt(), "InvBalInExt");
        assertEquals("CENTRAL", d.getCurrentData("LOCATION"));
        assertEquals("100", d.getCurrentData("ITEMNUM"));
        // The balance carries three decimals and a leading minus, and a physical count date is
        // always filled.
        assertEquals("-12.000", d.getCurrentData("CURBAL"));
        assertFalse(d.isCurrentDataNull("PHYSCNTDATE"));
        d.moveToNextIntObject();
        assertEquals("SET1", d.getCurrentData("ITEMSETID"));
    }

    @Test
    public void invVendorConvertsAndBulkLoadIsSkipped() throws Exception {
        StructureData d = in(new InvVendorInExt(), "InvVendorInExt");
        assertEquals("100001", d.getCurrentData("VENDOR"));
        assertEquals("-9.90", d.getCurrentData("LASTCOST"));
        assertEquals("1", d.getCurrentData("ISDEFAULT"));
        d.moveToNextIntObject();
        // The second record of the message is marked skipped.
        assertTrue(skipped(d));
    }

    @Test
    public void inventoryUpdatesExistingRowsAndInsertsNonStockInTheStoreroom() throws Exception {
        // The first record is skipped after the exit updates the existing inventory row directly,
        // with unit BOX, quantity 1.00 and ABCTYPE cleared, and sets the average cost to -11.00.
        // The second record is kept with storeroom NSTK.
        StructureData d = in(new InventoryInExt(), "InventoryInExt");
        assertTrue(skipped(d));
        assertEquals("BOX 1.00 TRUE", query("SELECT ISSUEUNIT || ' ' || ORDERQTY || ' ' || (ABCTYPE IS NULL) FROM INVENTORY"));
        assertEquals("-11.00", query("SELECT AVGCOST FROM INVCOST"));
        d.moveToNextIntObject();
        assertFalse(skipped(d));
        assertEquals("NSTK", d.getCurrentData("LOCATION"));
    }

    @Test
    public void inventoryWithoutCostChildrenKeepsTheCostRows() throws Exception {
        // Without cost children, only the inventory row changes: ORDERQTY becomes 3.00 while
        // AVGCOST keeps 10.00.
        in(new InventoryInExt(), "InventoryInExtNoCost");
        assertEquals("3.00", query("SELECT ORDERQTY FROM INVENTORY"));
        assertEquals("10.00", query("SELECT AVGCOST FROM INVCOST"));
    }

    @Test
    public void invoiceFITakesTheSiteFromTheWorkOrderPrefix() throws Exception {
        // The site comes from the work order number, and the cost row's REFWO is BD1001 without
        // its prefix. The line cost is negative with two decimals.
        StructureData d = in(new InvoiceFIInExt(), "InvoiceFIInExt");
        assertEquals("BEDFORD", d.getCurrentData("SITEID"));
        assertEquals("PAID", d.getCurrentData("STATUS"));
        child(d, "INVOICELINE", 0);
        assertEquals("1", d.getCurrentData("INVOICEQTY"));
        assertEquals("-150.00", d.getCurrentData("LINECOST"));
        child(d, "INVOICECOST", 0);
        assertEquals("BD1001", d.getCurrentData("REFWO"));
        assertEquals("1", d.getCurrentData("QUANTITY"));
    }

    @Test
    public void invoiceMMIsSplitPerSite() throws Exception {
        // The first split record is for BEDFORD with PO 4500 and two lines. The second is for
        // NASHUA with PO 4501 and one line.
        StructureData d = in(new InvoiceMMInExt(), "InvoiceMMInExt");
        assertEquals("BEDFORD", d.getCurrentData("SITEID"));
        assertEquals("4500", d.getCurrentData("PONUM"));
        List lines = d.getChildrenData("INVOICELINE");
        assertEquals(2, lines.size());
        d.setAsCurrent(lines, 0);
        assertEquals("-50", d.getCurrentData("LINECOST"));
        assertTrue(d.moveToNextIntObject());
        assertEquals("NASHUA", d.getCurrentData("SITEID"));
        assertEquals("4501", d.getCurrentData("PONUM"));
        assertEquals(1, d.getChildrenData("INVOICELINE").size());
    }

    @Test
    public void invoiceMMIsSplitPerPOSiteWhenTheShipToSiteIsShared() throws Exception {
        // Adds a line to PO 4501 whose TOSITEID is BEDFORD. The split still follows the PO site,
        // giving one line each for BEDFORD and NASHUA.
        Site.update("INSERT INTO POLINE (POLINEID, PONUM, POLINENUM, SITEID, TOSITEID) VALUES (4, '4501', 2, 'NASHUA', 'BEDFORD')");
        StructureData d = in(new InvoiceMMInExt(), "InvoiceMMInExtShipTo");
        assertEquals("BEDFORD", d.getCurrentData("SITEID"));
        assertEquals(1, d.getChildrenData("INVOICELINE").size());
        assertTrue(d.moveToNextIntObject());
        assertEquals("NASHUA", d.getCurrentData("SITEID"));
        assertEquals("4501", d.getCurrentData("PONUM"));
        assertEquals(1, d.getChildrenData("INVOICELINE").size());
    }

    @Test
    public void invoiceReceiptMakesReceiptsForLinesThatNeedThem() throws Exception {
        // The first line is a RECEIPT to CENTRAL with cost 150 and unit cost 37.5. The second is a
        // RETURN against a NASHUA PO, and no third record exists.
        StructureData d = in(new InvoiceReceiptInExt(), "InvoiceReceiptInExt");
        assertEquals("CENTRAL", d.getCurrentData("LOCATION"));
        assertEquals("150", d.getCurrentData("LINECOST"));
        assertEquals("37.5", d.getCurrentData("UNITCOST"));
        assertEquals("RECEIPT", d.getCurrentData("ISSUETYPE"));
        assertTrue(d.moveToNextIntObject());
        assertEquals("RETURN", d.getCurrentData("ISSUETYPE"));
        assertEquals("NASHUA", d.getCurrentData("POSITEID"));
        assertFalse(d.moveToNextIntObject());
    }

    @Test
    public void invoiceVarianceIsSavedAndTheTransactionSkipped() throws Exception {
        skipsTransaction(new InvoiceVarInExt(), "InvoiceVarInExt");
        assertEquals("2 PRICEVAR -20.00", query("SELECT INVOICELINENUM || ' ' || TRANSTYPE || ' ' || LINECOST FROM INVOICETRANS"));
        Site.load();
        Site.update("DELETE FROM INVOICELINE WHERE INVOICELINENUM = 2");
        skipsTransaction(new InvoiceVarInExt(), "InvoiceVarInExt");
        assertEquals("", query("SELECT LINECOST FROM INVOICETRANS"));
    }

    @Test
    public void issueReturnsAreNegativeAndRepeatsSkipped() throws Exception {
        // A return comes in with negative quantity and unit cost against BD1001 from CENTRAL. The
        // repeated record is skipped.
        StructureData d = in(new IssueInExt(), "IssueInExt");
        assertEquals("BD1001", d.getCurrentData("WONUM"));
        assertEquals("CENTRAL", d.getCurrentData("STORELOC"));
        assertEquals("-2", d.getCurrentData("QUANTITY"));
        assertEquals("-12.5", d.getCurrentData("UNITCOST"));
        d.moveToNextIntObject();
        assertTrue(skipped(d));
    }

    @Test
    public void itemAddsConversionLanguagesAndInventoryUnits() throws Exception {
        // The item takes ITEMSETID and has no L_DESC field. Its BOX conversion is 12, and the
        // inventory units are updated in place to EA and BOX. setCurrentPosition then jumps to
        // absolute record positions: 2 is a Change carrying the description, and 3 carries FR as
        // its language code.
        StructureData d = in(new ItemInExt(), "ItemInExt");
        assertEquals("SET1", d.getCurrentData("ITEMSETID"));
        assertFalse(d.isInCurrentData("L_DESC"));
        child(d, "CONVERSION", 0);
        assertEquals("BOX", d.getCurrentData("FROMMEASUREUNIT"));
        assertEquals("12", d.getCurrentData("CONVERSION"));
        assertEquals("EA BOX", query("SELECT ISSUEUNIT || ' ' || ORDERUNIT FROM INVENTORY"));
        d.setCurrentPosition(2);
        assertEquals("Change", d.getAction());
        assertEquals("SET1", d.getCurrentData("ITEMSETID"));
        assertEquals("Pumpe", d.getCurrentData("DESCRIPTION"));
        d.setCurrentPosition(3);
        assertEquals("FR", d.getCurrentData("TRANS_LANGCODE"));
    }

    @Test
    public void labTransactionsAreSavedAndTheTransactionSkipped() throws Exception {
        skipsTransaction(new LabTransInExt(), "LabTransInExt");
        // Rows after LABTRANSID 2 hold 300.00 and -80.00, and the row starting at 08:00 is tied to
        // BD1001.
        assertEquals("300.00,-80.00", query("SELECT LINECOST FROM LABTRANS WHERE LABTRANSID > 2 ORDER BY LABTRANSID"));
        assertEquals("BD1001", query("SELECT REFWO FROM LABTRANS WHERE STARTTIME = TIMESTAMP '2026-03-12 08:00:00'"));
    }

    @Test
    public void laborTakesCraftRatesAndDropsCraftsWithout() throws Exception {
        // The first labor is ACTIVE with two craft rates, the second rate at SECONDCLASS under
        // contract C100. The next record is INACTIVE.
        StructureData d = in(new LaborInExt(), "LaborInExt");
        assertEquals("ACTIVE", d.getCurrentData("STATUS"));
        List rates = d.getChildrenData("LABORCRAFTRATE");
        assertEquals(2, rates.size());
        d.setAsCurrent(rates, 1);
        assertEquals("SECONDCLASS", d.getCurrentData("SKILLLEVEL"));
        assertEquals("C100", d.getCurrentData("CONTRACTNUM"));
        d.moveToNextIntObject();
        assertEquals("INACTIVE", d.getCurrentData("STATUS"));
    }

    @Test
    public void poIsSplitPerSiteWithSitePrefixedNumbers() throws Exception {
        // Each site gets its own record. BEDFORD's PO number gains S1 and arrives as Change with
        // an Add line of type ITEM, while NASHUA's line is MATERIAL.
        StructureData d = in(new POInExt(), "POInExt");
        assertEquals("Change", d.getAction());
        assertEquals("S14502", d.getCurrentData("PONUM"));
        assertEquals("BEDFORD", d.getCurrentData("SITEID"));
        assertEquals("STD", d.getCurrentData("POTYPE"));
        child(d, "POLINE", 0);
        assertEquals("Add", d.getCurrentAction());
        assertEquals("ITEM", d.getCurrentData("LINETYPE"));
        assertTrue(d.moveToNextIntObject());
        assertEquals("NASHUA", d.getCurrentData("SITEID"));
        child(d, "POLINE", 0);
        assertEquals("MATERIAL", d.getCurrentData("LINETYPE"));
    }

    @Test
    public void prStatusGoesOnWithTheConvertedNumberAndClosedPRsAreSkipped() throws Exception {
        // The first record keeps the zero-stripped 1001 and goes on as Change. The next record is
        // skipped.
        StructureData d = in(new PRInExt(), "PRInExt");
        assertEquals("Change", d.getAction());
        assertEquals("1001", d.getCurrentData("PRNUM"));
        assertFalse(skipped(d));
        d.moveToNextIntObject();
        assertTrue(skipped(d));
    }

    @Test
    public void receiptCostsUseThePOExchangeRateAndRepeatsAreSkipped() throws Exception {
        // Currency costs come out as 100 and 25 for PO 4500 at BEDFORD. The repeated record is
        // skipped.
        StructureData d = in(new ReceiptInExt(), "ReceiptInExt");
        assertEquals("4500", d.getCurrentData("PONUM"));
        assertEquals("BEDFORD", d.getCurrentData("POSITEID"));
        assertEquals("100", d.getCurrentData("CURRENCYLINECOST"));
        assertEquals("25", d.getCurrentData("CURRENCYUNITCOST"));
        d.moveToNextIntObject();
        assertTrue(skipped(d));
    }

    @Test
    public void vendorConvertsAndBulkLoadAddsItsOrgToTheCronTask() throws Exception {
        // EAGLENA is appended after the EAGLEUK already in the COMPANIES list.
        StructureData d = in(new VendorInExt(), "VendorInExt");
        assertEquals("COMPSET1", d.getCurrentData("COMPANYSETID"));
        assertEquals("100001", d.getCurrentData("COMPANY"));
        d.moveToNextIntObject();
        assertTrue(skipped(d));
        assertEquals("EAGLEUK,EAGLENA", query("SELECT VALUE FROM CRONTASKPARAM WHERE INSTANCENAME = ? AND PARAMETER = ?", "COMPANIES", "ORGANIZATIONS"));
    }
}
