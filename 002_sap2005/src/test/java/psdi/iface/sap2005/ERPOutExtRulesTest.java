/*
 * Exercises the outbound exit's number and date conversions, its document-number forms, how it
 * splits a GL account into account-assignment parts, and the rule checks that decide what is sent.
 * Each test reloads the site and takes a fresh exit. The record helper builds a structure as the
 * host does, with a primary object, an action and name/value fields. The rule checks return 1 or
 * 2, and the asserts fix which inputs give which. A call to setup changes the exit for the rest of
 * its test, so each test puts that call after the cases it must not affect.
 */
package psdi.iface.sap2005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static psdi.iface.sap2005.ERPInExtRulesTest.fails;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;

/** The conversions the outbound exits rest on, their errors, and the rules that skip. */
public class ERPOutExtRulesTest {
    private ERPOutExt ext;

    @Before
    public void site() throws Exception {
        Site.load();
        ext = Site.exit(new ERPOutExt());
    }

    /** A record of the object with the fields given as name, value pairs, as the host builds it. */
    private static StructureData record(String object, String action, String... fields) {
        StructureData data = new StructureData("X", "MAXIMO", 1, false);
        data.setPrimaryObject(object);
        data.setAction(action);
        for (int i = 0; i < fields.length; i += 2) data.setCurrentData(fields[i], fields[i + 1]);
        return data;
    }

    @Test
    public void numbersAndDates() throws Exception {
        assertEquals("2.500", ext.numberToSAP("2.5"));
        // Numbers go out with three decimals and a trailing minus, so -12.3456 becomes 12.346-. An
        // empty string gives null.
        assertEquals("12.346-", ext.numberToSAP("-12.3456"));
        assertNull(ext.numberToSAP(""));
        assertEquals("20260312", ext.dateToSAP("2026-03-12T12:00:00+00:00"));
        assertNull(ext.dateToSAP(null));
        fails("sap_invalidDate", () -> ext.dateToSAP("12.03.2026"));
        assertEquals("20260312", ext.checkDateToSAP("2026-03-12T12:00:00+00:00"));
        // Unlike dateToSAP, an empty date here yields today's date in yyyyMMdd form. A date of
        // 1999-12-31 raises sap_beforeSAPStartDate.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), ext.checkDateToSAP(""));
        fails("sap_invalidDate", () -> ext.checkDateToSAP("12.03.2026"));
        fails("sap_beforeSAPStartDate", () -> ext.checkDateToSAP("1999-12-31T12:00:00+00:00"));
    }

    @Test
    public void documentNumbersInAndOutOfUpgradeMode() throws Exception {
        // The two flags choose the form. The first flag alone adds PM to BD1001, and both flags
        // also insert S1. With both flags false and a null type, BD2002 gets only S1.
        assertEquals("PMBD1001", ext.getWONumOut("BD1001", "PM01", true, false, "EAGLENA", "BEDFORD"));
        assertEquals("PMS1BD1001", ext.getWONumOut("BD1001", "PM01", true, true, "EAGLENA", "BEDFORD"));
        assertEquals("S1BD2002", ext.getWONumOut("BD2002", null, false, false, "EAGLENA", "BEDFORD"));
        assertEquals("1001", ext.getPRNumOut("1001", true, false, "EAGLENA", "BEDFORD"));
        assertEquals("PR1001", ext.getPRNumOut("1001", true, true, "EAGLENA", "BEDFORD"));
        assertEquals("PR2001", ext.getPRNumOut("2001", false, false, "EAGLENA", "BEDFORD"));
        assertEquals("4500", ext.getPONumOut("4500", true, false, "EAGLENA", "BEDFORD"));
        // With both flags set, 4500 gains MX, but S14500 loses its S1 and gains nothing.
        assertEquals("MX4500", ext.getPONumOut("4500", true, true, "EAGLENA", "BEDFORD"));
        assertEquals("4500", ext.getPONumOut("S14500", true, true, "EAGLENA", "BEDFORD"));
    }

    @Test
    public void accountAssignmentFromSeparateGLComponents() throws Exception {
        // For EAGLENA the account is four hyphen-separated parts: cost object, GL account, type
        // and business area. The assignment code K does not appear in the string.
        StructureData data = record("WORKORDER", "Add", "ORGID", "EAGLENA", "GLACCOUNT", "4711-400000-PM01-B100");
        assertEquals("PM01", ext.getIOType(data, "GLACCOUNT"));
        assertEquals("K", ext.getAAC(data, "GLACCOUNT"));
        assertEquals("4711", ext.getCostObject(data, "GLACCOUNT", "K"));
        assertEquals("B100", ext.getBusArea(data, "GLACCOUNT"));
        assertEquals("400000", ext.getGLAccount(data, "GLACCOUNT"));
    }

    @Test
    public void accountAssignmentFromJoinedGLComponents() throws Exception {
        // After setup, the EAGLEUK account uses dot-separated parts, each a tag and a value joined
        // by a hyphen. The assignment code KK comes from the tag of the cost-object part.
        ext.setup("SAPCC", "X", "X");
        StructureData data = record("WORKORDER", "Add", "ORGID", "EAGLEUK", "GLACCOUNT", "KK-4711.SA-400000.PM01-X.BA-B100");
        assertEquals("PM01", ext.getIOType(data, "GLACCOUNT"));
        assertEquals("KK", ext.getAAC(data, "GLACCOUNT"));
        assertEquals("4711", ext.getCostObject(data, "GLACCOUNT", "KK"));
        assertEquals("B100", ext.getBusArea(data, "GLACCOUNT"));
        assertEquals("400000", ext.getGLAccount(data, "GLACCOUNT"));
    }

    @Test
    public void recordsWithoutSenderGoOutAsAdd() throws Exception {
        StructureData mine = record("WORKORDER", "Change", "WORKORDERID", "1");
        // Both records carry the action Change; only the WORKORDERID decides the outcome. Record 1
        // is turned into Add, while record 3 keeps Change.
        ext.checkSenderSysID(mine);
        assertEquals("Add", mine.getAction());
        StructureData fromERP = record("WORKORDER", "Change", "WORKORDERID", "3");
        ext.checkSenderSysID(fromERP);
        assertEquals("Change", fromERP.getAction());
    }

    @Test
    public void reservationRulesUnderAWorkOrder() throws Exception {
        RSVOutExt rsv = Site.exit(new RSVOutExt());
        StructureData data = record("WORKORDER", "Add", "WORKORDERID", "1");
        data.createChildrenData("INVRESERVE", true);
        data.setCurrentData("INVRESERVEID", "1");
        // A work order Add with reservation 1 gives 2, and the same record as Delete gives 1. A
        // Delete of work order 3 with reservation 3 gives 2 again, so the stored rows take part as
        // well as the action.
        assertEquals(2, rsv.checkBusinessRules(data));
        data.setAction("Delete");
        assertEquals(1, rsv.checkBusinessRules(data));
        StructureData cancelled = record("WORKORDER", "Delete", "WORKORDERID", "3");
        cancelled.createChildrenData("INVRESERVE", true);
        cancelled.setCurrentData("INVRESERVEID", "3");
        assertEquals(2, rsv.checkBusinessRules(cancelled));
        assertEquals(1, rsv.checkBusinessRules(record("INVRESERVE", "Add", "INVRESERVEID", "1")));
        rsv.setup("SAPCC", "X", "X");
        // After setup, a standalone reservation Change gives 2, while a standalone Add before
        // setup gave 1.
        assertEquals(2, rsv.checkBusinessRules(record("INVRESERVE", "Change", "INVRESERVEID", "1")));
    }

    @Test
    public void workOrderAndItsReservationRules() throws Exception {
        WORSVOutExt wo = Site.exit(new WORSVOutExt());
        assertEquals(1, wo.checkWOBusinessRules(record("WORKORDER", "Add", "STATUS", "APPR")));
        assertEquals(2, wo.checkWOBusinessRules(record("WORKORDER", "Add", "STATUS", "CAN")));
        StructureData data = record("WORKORDER", "Add", "WORKORDERID", "1");
        // Reservations 2 and 1 are fetched from the work order's set before the child data is
        // created, and are passed in as the reservation to judge.
        MboRemote fromERP = data.getCurrentMbo().getMboSet("INVRESERVE").getMboForUniqueId(2);
        MboRemote mine = data.getCurrentMbo().getMboSet("INVRESERVE").getMboForUniqueId(1);
        data.createChildrenData("INVRESERVE", true);
        data.setCurrentAction("Change");
        // On Change, reservation 2 gives 2 and reservation 1 gives 1. On Add, reservation 2 gives
        // 1. After setup, both an approved work order and reservation 1 give 2.
        assertEquals(2, wo.checkRSVBusinessRules(data, fromERP));
        assertEquals(1, wo.checkRSVBusinessRules(data, mine));
        data.setCurrentAction("Add");
        assertEquals(1, wo.checkRSVBusinessRules(data, fromERP));
        wo.setup("SAPCC", "X", "X");
        assertEquals(2, wo.checkWOBusinessRules(record("WORKORDER", "Add", "STATUS", "APPR")));
        assertEquals(2, wo.checkRSVBusinessRules(data, mine));
    }
}
