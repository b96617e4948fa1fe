/*
 * Exercises the inbound exit's value conversions against the shared site, which is loaded again
 * before every test. The fails helper runs a call and passes only when the call throws an
 * MXException with the expected error key. The conversions covered are dates and times,
 * trailing-sign numbers, leading zeros, document-number prefixes, GL component values and the cron
 * task organization list.
 */
package psdi.iface.sap2005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static psdi.iface.sap2005.Site.query;

import org.junit.Before;
import org.junit.Test;

import psdi.iface.mic.StructureData;
import psdi.util.MXException;

/** The conversions the inbound exits rest on, and their errors. */
public class ERPInExtRulesTest {
    private ERPInExt ext;

    /**
     * Lets lambdas that throw checked exceptions be handed to fails.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Static and package-visible so other tests import it. An MXException with a different key
     * fails at assertEquals. Any other exception type propagates and errors the test.
     */
    static void fails(String key, Call call) throws Exception {
        try {
            call.run();
            fail("no " + key);
        } catch (MXException e) {
            assertEquals(key, e.getErrorKey());
        }
    }

    @Before
    public void site() throws Exception {
        // The site is loaded before the exit is obtained, so each test starts from the same data.
        Site.load();
        ext = Site.exit(new ERPInExt());
    }

    @Test
    public void datesAndTimes() throws Exception {
        assertTrue(ext.dateToMaximo("20260301").startsWith("2026-03-01T00:00:00"));
        assertNull(ext.dateToMaximo("00000000"));
        assertNull(ext.dateToMaximo(" "));
        assertTrue(ext.timeToMaximo("20260301", "083015").startsWith("2026-03-01T08:30:15"));
        assertNull(ext.timeToMaximo("20260301", null));
        fails("sap_invalidDate", () -> ext.dateToMaximo("1"));
        fails("sap_invalidDate", () -> ext.timeToMaximo("20260301", "8"));
    }

    @Test
    public void signsAndLeadingZeros() throws Exception {
        assertEquals("-12.5", ext.numberToMaximo("12.5-"));
        assertEquals("7", ext.numberToMaximo("7"));
        assertEquals(-3.0, ext.string2Double("3-"), 0);
        fails("sap_invalidNumber", () -> ext.string2Double("3,5"));
        assertEquals("4500012", ext.removeLeadingZero("0004500012"));
        assertEquals("00AB", ext.removeLeadingZero("00AB"));
    }

    @Test
    public void documentNumberPrefixes() throws Exception {
        // The prefix alone does not decide the result: S1BD2002 loses its S1 while S1BD1001 keeps
        // it, with the same organization and site.
        assertEquals("BD1001", ext.getWONumIn("PMBD1001", null, null));
        assertEquals("BD2002", ext.getWONumIn("S1BD2002", "EAGLENA", "BEDFORD"));
        assertEquals("S1BD1001", ext.getWONumIn("S1BD1001", "EAGLENA", "BEDFORD"));
        assertEquals("1001", ext.getPRNumIn("0000001001", "EAGLENA", "BEDFORD"));
        assertEquals("2001", ext.getPRNumIn("PR2001", "EAGLENA", "BEDFORD"));
        assertEquals("PR1001", ext.getPRNumIn("PR1001", "EAGLENA", "BEDFORD"));
        assertEquals("4500", ext.getPONumIn("0000004500", null, "EAGLENA", "BEDFORD"));
        assertEquals("4500", ext.getPONumIn("MX4500", "X", "EAGLENA", "BEDFORD"));
        // With the extra argument set to X, the zero-padded 0000004502 becomes S14502. Without it,
        // 0000004500 only loses its zeros.
        assertEquals("S14502", ext.getPONumIn("0000004502", "X", "EAGLENA", "BEDFORD"));
    }

    @Test
    public void glComponentValues() throws Exception {
        StructureData data = new StructureData("X", "SAP", 1, false);
        data.setPrimaryObject("GLCOMP");
        data.setCurrentData("KOKRS", "1000");
        // The organization decides the form of the same cost-center value. EAGLENA keeps 4711, and
        // EAGLEUK prefixes the record's KOKRS with a hyphen to give 1000-4711. The SAKNR component
        // is never prefixed, and EAGLEAU raises sap_invalidControlSetup.
        assertEquals("4711", ext.buildGLCompValue("KOSTL", "4711", "EAGLENA", data));
        assertEquals("1000-4711", ext.buildGLCompValue("KOSTL", "4711", "EAGLEUK", data));
        assertEquals("400000", ext.buildGLCompValue("SAKNR", "400000", "EAGLEUK", data));
        fails("sap_invalidControlSetup", () -> ext.buildGLCompValue("KOSTL", "4711", "EAGLEAU", data));
    }

    @Test
    public void cronTaskOrganizationsAreAddedOnceOrAll() throws Exception {
        String organizations = "SELECT VALUE FROM CRONTASKPARAM WHERE INSTANCENAME = ? AND PARAMETER = ?";
        ext.enableSAPCronTask("CRAFT", "EAGLENA");
        ext.enableSAPCronTask("CRAFT", "EAGLEUK");
        ext.enableSAPCronTask("CRAFT", "EAGLENA");
        assertEquals("EAGLENA,EAGLEUK", query(organizations, "CRAFT", "ORGANIZATIONS"));
        assertEquals("1", query(organizations, "CRAFT", "ENABLED"));
        ext.enableSAPCronTask("CRAFT", null);
        assertEquals("*", query(organizations, "CRAFT", "ORGANIZATIONS"));
    }
}
