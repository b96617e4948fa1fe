// Stand-in for the asset-management host, written from this project's callers.
package psdi.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The server: one connection to the host's database, whose URL is the system property mxe.db.url
 * (an H2 database in memory when unset). The stand-in's own tables are made from host.sql on the
 * first connection.
 */
public class MXServer {
    private static MXServer server;
    private final UserInfo systemUser = new UserInfo();
    private Connection connection;

    public static synchronized MXServer getMXServer() {
        if (server == null) server = new MXServer();
        return server;
    }

    public UserInfo getSystemUserInfo() {
        return systemUser;
    }

    public MboSetRemote getMboSet(String objectName, UserInfo userInfo) throws MXException {
        return MboSet.open(objectName.toUpperCase(), userInfo, null);
    }

    public synchronized Connection getConnection() throws MXException {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection(System.getProperty("mxe.db.url", "jdbc:h2:mem:mxe;DB_CLOSE_DELAY=-1"));
                try (Statement s = connection.createStatement()) {
                    // VALUE is a column name in the host's tables (CRONTASKPARAM, MAXCONTROL ...).
                    s.execute("SET NON_KEYWORDS VALUE");
                    s.execute("RUNSCRIPT FROM 'classpath:/host.sql'");
                }
            }
            return connection;
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[] {e.getMessage()});
        }
    }

    /** The rows of a query whose ? markers take the values given, each column as text. */
    public List<String[]> query(String sql, String... params) throws MXException {
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[columns];
                    for (int c = 0; c < columns; c++) row[c] = rs.getString(c + 1);
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new MXApplicationException("system", "sql", new Object[] {e.getMessage()});
        }
        return rows;
    }
}
