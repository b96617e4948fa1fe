/*
 * Runs each outbound exit through Site.out on a named message and checks the document it builds.
 * assertDocument checks the root element name, its namespace, and the recipient, sender and
 * interface in the header. Across the exits, site, organization and storeroom leave as 1100, 1000
 * and 0001, dates as yyyyMMdd, and work orders with the PM prefix.
 */
package psdi.iface.sap2005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static psdi.iface.sap2005.Site.child;
import static psdi.iface.sap2005.Site.out;

import java.util.List;

import org.jdom.Namespace;
import org.junit.Before;
import org.junit.Test;

import psdi.iface.mic.StructureData;

/** Each outbound exit on its message in src/test/resources/out, against the shared site. */
public class OutboundExitsTest {
    /**
     * The header children sit in this namespace, and JDOM's getChildText without a namespace would
     * not find them.
     */
    private static final Namespace MX = Namespace.getNamespace(StructureData.MAXIMO_NAMESPACE);

    @Before
    public void site() throws Exception {
        Site.load();
    }

    private static void assertDocument(StructureData d, String name) {
        assertEquals(name, d.getData().getRootElement().getName());
        assertEquals("urn:sap-com:document:sap:rfc:functions", d.getData().getRootElement().getNamespaceURI());
        assertEquals("SAPCLNT800", d.getMessageHeader().getChildText("RecipientID", MX));
        assertEquals("MAXIMO", d.getMessageHeader().getChildText("SenderID", MX));
        assertEquals("X", d.getMessageHeader().getChildText("Interface", MX));
    }

    @Test
    public void glTransactionTakesAccountAssignmentFromTheGLComponents() throws Exception {
        // Both sides of the transaction come from the two GL accounts. The debit gets cost object
        // 4711 and business area B100, and the credit gets 4712 and GL account 200000.
        StructureData d = out(new GLOutExt(), "GLOutExt");
        assertDocument(d, "msg_T_MX6_GLTXN");
        assertEquals("Add", d.getAction());
        assertEquals("20260312", d.getCurrentData("TRANSDATE"));
        assertEquals("50", d.getCurrentData("LINECOST"));
        assertEquals("K", d.getCurrentData("SAP_AAC_DB"));
        assertEquals("4711", d.getCurrentData("SAP_COSTOBJ_DB"));
        assertEquals("4712", d.getCurrentData("SAP_COSTOBJ_CR"));
        assertEquals("B100", d.getCurrentData("SAP_BUSAREA_DB"));
        assertEquals("200000", d.getCurrentData("SAP_GLACCOUNT_CR"));
        assertEquals("0001", d.getCurrentData("TOSTORELOC"));
        assertEquals("1100", d.getCurrentData("SITEID"));
    }

    @Test
    public void invoiceSendsWorkOrderCostsAsFAndOthersFromTheAccount() throws Exception {
        // A cost tied to a work order leaves as F with the prefixed number. Another cost's parts
        // come from its account: K, 4711 and 199999.
        StructureData d = out(new InvoiceOutExt(), "InvoiceOutExt");
        assertDocument(d, "msg_T_MX6_INVOICE");
        assertEquals("MM", d.getCurrentData("SAP_APTYPE"));
        assertEquals("20260310", d.getCurrentData("INVOICEDATE"));
        assertEquals("1000", d.getCurrentData("ORGID"));
        child(d, "INVOICELINE", 0);
        assertEquals("1", d.getCurrentData("INVOICEQTY"));
        child(d, "INVOICECOST", 0);
        assertEquals("PMBD1001", d.getCurrentData("REFWO"));
        assertEquals("F", d.getCurrentData("SAP_AAC"));
        d.setParentAsCurrent();
        d.setParentAsCurrent();
        child(d, "INVOICELINE", 1);
        child(d, "INVOICECOST", 0);
        assertEquals("K", d.getCurrentData("SAP_AAC"));
        assertEquals("4711", d.getCurrentData("SAP_COSTOBJ"));
        assertEquals("199999", d.getCurrentData("SAP_GLACCOUNT"));
    }

    @Test
    public void issueGoesOutPositiveWithThePrefixedWorkOrder() throws Exception {
        StructureData d = out(new IssueOutExt(), "IssueOutExt");
        assertDocument(d, "msg_T_MX6_ISSUE");
        // The quantity leaves as a positive 2, while the inbound issue test shows returns arriving
        // negative.
        assertEquals("2", d.getCurrentData("QUANTITY"));
        assertEquals("PMBD1001", d.getCurrentData("REFWO"));
        assertEquals("F", d.getCurrentData("SAP_AAC"));
        assertEquals("0001", d.getCurrentData("STORELOC"));
        assertEquals("20260312", d.getCurrentData("ACTUALDATE"));
    }

    @Test
    public void labourHoursSendTheChangeInThreeDecimals() throws Exception {
        StructureData d = out(new LabTransOutExt(), "LabTransOutExt");
        assertDocument(d, "msg_T_MX6_LABORHOURS");
        assertEquals("Add", d.getAction());
        // Hours go out with three decimals, as 2.000.
        assertEquals("2.000", d.getCurrentData("REGULARHRS"));
        assertEquals("PMBD1001", d.getCurrentData("REFWO"));
        assertEquals("20260313", d.getCurrentData("ENTERDATE"));
    }

    @Test
    public void purchaseOrderConvertsHeaderAndLines() throws Exception {
        StructureData d = out(new POOutExt(), "POOutExt");
        assertDocument(d, "msg_T_MX6_PURCHASEORDER");
        assertEquals("Add", d.getAction());
        assertEquals("1000", d.getCurrentData("SITEID"));
        assertEquals("NB", d.getCurrentData("SAP_POTYPE"));
        assertEquals("20260301", d.getCurrentData("ORDERDATE"));
        child(d, "POLINE", 0);
        assertEquals("PMBD1001", d.getCurrentData("REFWO"));
        // The first line is a stock line bound for storeroom 0001 at site 1100. The second line
        // has no item and takes cost object 4711 from its account.
        assertEquals("STK", d.getCurrentData("CATEGORY"));
        assertEquals("0001", d.getCurrentData("STORELOC"));
        assertEquals("1100", d.getCurrentData("TOSITEID"));
        d.setParentAsCurrent();
        child(d, "POLINE", 1);
        assertNull(d.getCurrentData("ITEMNUM"));
        assertEquals("4711", d.getCurrentData("SAP_COSTOBJ"));
    }

    @Test
    public void purchaseRequisitionConvertsUnitsAndWorkOrders() throws Exception {
        StructureData d = out(new PROutExt(), "PROutExt");
        assertDocument(d, "msg_T_MX6_PURCHREQ");
        assertEquals("NB", d.getCurrentData("SAP_PRTYPE"));
        child(d, "PRLINE", 0);
        // The first line leaves as 24 at a unit cost of 2 in EA, with business area B100.
        assertEquals("24", d.getCurrentData("ORDERQTY"));
        assertEquals("2", d.getCurrentData("UNITCOST"));
        assertEquals("EA", d.getCurrentData("ORDERUNIT"));
        assertEquals("B100", d.getCurrentData("SAP_BUSAREA"));
        d.setParentAsCurrent();
        child(d, "PRLINE", 1);
        // The second line references the prefixed work order, and the PR number stays 1001.
        assertEquals("PMBD1001", d.getCurrentData("REFWO"));
        assertEquals("1001", d.getCurrentData("PRNUM"));
    }

    @Test
    public void reservationMapsStoreroomAndWorkOrder() throws Exception {
        StructureData d = out(new RSVOutExt(), "RSVOutExt");
        assertDocument(d, "msg_T_MX6_INVRESERVE");
        assertEquals("PMBD1001", d.getCurrentData("WONUM"));
        assertEquals("0001", d.getCurrentData("LOCATION"));
        assertEquals("1100", d.getCurrentData("STORELOCSITEID"));
        assertEquals("20260320", d.getCurrentData("REQUIREDDATE"));
    }

    @Test
    public void receiptTakesTheUnitOfThePOLine() throws Exception {
        StructureData d = out(new ReceiptOutExt(), "ReceiptOutExt");
        assertDocument(d, "msg_T_MX6_RECEIPT");
        // The unit is taken from the PO line, and SAP_CREATEREC is N.
        assertEquals("EA", d.getCurrentData("RECEIVEDUNIT"));
        assertEquals("N", d.getCurrentData("SAP_CREATEREC"));
        assertEquals("0001", d.getCurrentData("TOSTORELOC"));
        assertEquals("20260314", d.getCurrentData("TRANSDATE"));
    }

    @Test
    public void workOrderSendsOnlyReservationsThatDidNotComeFromTheERP() throws Exception {
        StructureData d = out(new WORSVOutExt(), "WORSVOutExt");
        assertDocument(d, "msg_T_MX6_WORKORDER");
        assertEquals("Add", d.getAction());
        assertEquals("PMBD1001", d.getCurrentData("WONUM"));
        assertEquals("PM01", d.getCurrentData("SAP_IOTYPE"));
        assertEquals("REL", d.getCurrentData("STATUS"));
        List reservations = d.getChildrenData("INVRESERVE");
        // Only reservation 1 is left under the work order, and it carries the same prefixed
        // work-order number as its parent.
        assertEquals(1, reservations.size());
        d.setAsCurrent(reservations, 0);
        assertEquals("1", d.getCurrentData("INVRESERVEID"));
        assertEquals("PMBD1001", d.getCurrentData("WONUM"));
    }
}
