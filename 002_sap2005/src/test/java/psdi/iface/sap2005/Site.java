/*
 * Sets up and runs the integration tests. load rebuilds the database through the server's
 * connection, and exit gives an exit fixed names. in and out read an XML message from the
 * classpath, pass it through the exit's inbound or outbound path and return the result. update and
 * query change or read rows directly. After load, the database holds only what the two scripts
 * create.
 */
package psdi.iface.sap2005;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.jdom.input.SAXBuilder;

import psdi.iface.mic.StructureData;
import psdi.iface.migexits.ExternalExit;
import psdi.server.MXServer;

/** Plays the host for the tests: a fresh site database and the exits called as the host calls them. */
public class Site {
    public static void load() throws Exception {
        Connection connection = MXServer.getMXServer().getConnection();
        try (Statement s = connection.createStatement()) {
            // DROP ALL OBJECTS empties the H2 database, so no rows from an earlier load remain;
            // host.sql then runs before site.sql.
            s.execute("DROP ALL OBJECTS");
            s.execute("RUNSCRIPT FROM 'classpath:/host.sql'");
            s.execute("RUNSCRIPT FROM 'classpath:/site.sql'");
        }
    }

    public static <T extends ExternalExit> T exit(T exit) {
        // The external system is SAP, and the interface and integration point are both X; the same
        // exit is returned so that in and out can chain calls on it.
        exit.setup("SAP", "X", "X");
        return exit;
    }

    public static StructureData message(String resource) throws Exception {
        return new StructureData(new SAXBuilder().build(Site.class.getResourceAsStream(resource)));
    }

    public static StructureData in(ExternalExit exit, String name) throws Exception {
        StructureData result = exit(exit).setDataIn(message("/in/" + name + ".xml"));
        // Only the inbound path saves the exit's transaction, so its changes are written before a
        // test queries them.
        exit.getMXTransaction().save();
        result.setCurrentPosition(0);
        return result;
    }

    public static StructureData out(ExternalExit exit, String name) throws Exception {
        StructureData result = exit(exit).setDataOut(message("/out/" + name + ".xml"));
        result.setCurrentPosition(0);
        return result;
    }

    /** Changes the site's rows with one statement. */
    public static void update(String sql) throws Exception {
        try (Statement s = MXServer.getMXServer().getConnection().createStatement()) {
            s.execute(sql);
        }
    }

    /** The first column of the query's rows, joined by commas. */
    public static String query(String sql, String... params) throws Exception {
        StringBuilder out = new StringBuilder();
        try (PreparedStatement ps = MXServer.getMXServer().getConnection().prepareStatement(sql)) {
            // Each parameter is bound as a string, in order; JDBC parameter indexes start at 1.
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) out.append(out.length() == 0 ? "" : ",").append(rs.getString(1));
            }
        }
        return out.toString();
    }

    /** Makes the index-th child object of that name current. */
    public static void child(StructureData data, String name, int index) {
        data.setAsCurrent(data.getChildrenData(name), index);
    }

    public static boolean skipped(StructureData data) {
        // Only the exact attribute text true counts; a missing attribute gives false.
        return "true".equals(((org.jdom.Element) data.getCurrentData().getParentElement()).getAttributeValue("skipped"));
    }
}
