/*
 * Runs the parts the host starts on its own: the message interpreter, the URL exit and the
 * master-data cron task, over the shared site. The cron helper attaches the task to the first cron
 * task instance row, then calls start and cronAction in that order. RESET lists crafts with
 * EXT_ACTIVE 0 in CRAFTID order, so each assert fixes both which crafts were reset and their
 * order.
 */
package psdi.iface.sap2005;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static psdi.iface.sap2005.Site.query;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.server.MXServer;

/** The interpreter, the XI URL exit and the master-data cron task, as the host starts them. */
public class HostJobsTest {
    private static final String RESET = "SELECT CRAFT FROM CRAFT WHERE EXT_ACTIVE = 0 ORDER BY CRAFTID";

    @Before
    public void site() throws Exception {
        Site.load();
    }

    /**
     * Wraps the sender id in a minimal message and returns the SENDER entry of the interpreter's
     * result map. Known ids map to a system name, and SAPCLNT999 comes back unchanged.
     */
    private static String sender(String sender) throws Exception {
        String message = "<MXPOInterface><Header><SenderID>" + sender + "</SenderID></Header><Content/></MXPOInterface>";
        return (String) new SAPInterpreter(new HashMap()).interpreteMessage(message.getBytes()).get("SENDER");
    }

    private static Map url(String intrface) {
        Map properties = new HashMap();
        properties.put("INTERFACE", intrface);
        properties.put("destination", "SAP");
        // Passes the interface and destination in, with null as the second argument, and returns
        // the properties the exit builds.
        return new SAPXIHTTPExit().getURLProperties(properties, null, new HashMap());
    }

    private static void cron() throws Exception {
        MXServer server = MXServer.getMXServer();
        SAPMasterDataCronTask task = new SAPMasterDataCronTask();
        task.setCrontaskInstance((CrontaskInstanceRemote) server.getMboSet("CRONTASKINSTANCE", server.getSystemUserInfo()).moveFirst());
        task.start();
        task.cronAction();
    }

    private static void enable(String... organizations) throws Exception {
        ERPInExt ext = Site.exit(new ERPInExt());
        for (String organization : organizations) ext.enableSAPCronTask("CRAFT", organization);
    }

    @Test
    public void interpreterNamesTheExternalSystemOfTheSender() throws Exception {
        assertEquals("SAP", sender("SAPCLNT800"));
        assertEquals("SAPCC", sender("SAPCLNT900"));
        assertEquals("SAPCLNT999", sender("SAPCLNT999"));
    }

    @Test
    public void urlExitSendsInOrderOnlyWhereTheInterfaceHasAQueue() throws Exception {
        Map queued = url("MXPOInterface");
        assertEquals("MAXIMO", queued.get("service"));
        assertEquals("urn:sap-com:document:sap:rfc:functions", queued.get("namespace"));
        assertEquals("MXPOInterface", queued.get("interface"));
        // Only an interface with a queue gets EOIO and a queueid. Others get EO and no queueid key
        // at all.
        assertEquals("EOIO", queued.get("qos"));
        assertEquals("POQUEUE", queued.get("queueid"));
        Map plain = url("MXWOInterface");
        assertEquals("EO", plain.get("qos"));
        assertFalse(plain.containsKey("queueid"));
    }

    @Test
    public void bulkLoadedCraftsAreResetByTheNextCronRun() throws Exception {
        // Loading the craft message first enables the CRAFT task for its organization. The run
        // then resets ELECT and CLEAN, sets SAP_UPDATE to 0 on every row, sets ENABLED to 0 and
        // leaves ORGANIZATIONS null.
        Site.in(new CraftInExt(), "CraftInExt");
        cron();
        assertEquals("ELECT,CLEAN", query(RESET));
        assertEquals("0", query("SELECT MAX(SAP_UPDATE) FROM CRAFT"));
        String param = "SELECT VALUE FROM CRONTASKPARAM WHERE INSTANCENAME = ? AND PARAMETER = ?";
        assertEquals("0", query(param, "CRAFT", "ENABLED"));
        assertEquals("null", query(param, "CRAFT", "ORGANIZATIONS"));
    }

    @Test
    public void cronTaskResetsOnlyTheOrganizationsGivenAndNothingWhenDisabled() throws Exception {
        // With the task not enabled, the run resets nothing and MECH keeps SAP_UPDATE 1.
        cron();
        assertEquals("", query(RESET));
        assertEquals("1", query("SELECT SAP_UPDATE FROM CRAFT WHERE CRAFT = ?", "MECH"));
        enable("EAGLEUK");
        cron();
        assertEquals("PAINT", query(RESET));
        // Reloads so earlier runs' resets do not carry into the next case. Both organizations
        // reset ELECT, PAINT and CLEAN; adding an asterisk also reaches WELD.
        Site.load();
        enable("EAGLENA", "EAGLEUK");
        cron();
        assertEquals("ELECT,PAINT,CLEAN", query(RESET));
        Site.load();
        enable("EAGLENA", "*");
        cron();
        assertEquals("ELECT,PAINT,CLEAN,WELD", query(RESET));
    }
}
