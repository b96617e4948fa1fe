// Stand-in for the asset-management host, written from this project's callers.
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.app.invoice.Invoice;
import psdi.app.invoice.InvoiceLine;
import psdi.app.invoice.InvoiceLineSet;
import psdi.app.po.POLine;
import psdi.app.system.CrontaskInstance;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The rows of the table named like the object, selected by the where clause given to setWhere and,
 * for a set reached through a relationship (a MAXRELATIONSHIP row), by the relationship's where
 * clause with each :COLUMN bound to the owner's value. A row's unique id is the column <OBJECT>ID.
 */
public class MboSet implements MboSetRemote {
    private static final Pattern BIND = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");
    final String name;
    final Mbo owner;
    private String relationWhere;
    private final List<Object> relationValues = new ArrayList<>();
    private String where = "";
    private List<Mbo> rows;
    /** Rows of a set in a transaction, read before a reset or close and saved with the transaction. */
    private final List<Mbo> pending = new ArrayList<>();
    private MXTransaction transaction;
    private long lastId;

    public MboSet(String name, Mbo owner) {
        this.name = name;
        this.owner = owner;
    }

    /**
     * userInfo is ignored. The set and row classes are chosen here by object name, whereas the
     * host takes them from its object definitions.
     */
    public static MboSet open(String name, UserInfo userInfo, Mbo owner) {
        return name.equals("INVOICELINE") ? new InvoiceLineSet(name, owner) : new MboSet(name, owner);
    }

    static MboSet related(Mbo owner, String relationship) throws MXException {
        List<String[]> rows = MXServer.getMXServer().query(
                "SELECT CHILD, WHERECLAUSE FROM MAXRELATIONSHIP WHERE PARENT = ? AND NAME = ?", owner.getName(), relationship);
        if (rows.isEmpty())
            throw new MXApplicationException("system", "norelationship", new Object[] {owner.getName(), relationship});
        String child = rows.get(0)[0].toUpperCase();
        String clause = rows.get(0)[1];
        MboSet set = open(child, null, owner);
        Matcher m = BIND.matcher(clause);
        StringBuilder sql = new StringBuilder();
        while (m.find()) {
            set.relationValues.add(owner.values.get(m.group(1).toUpperCase()));
            m.appendReplacement(sql, "?");
        }
        m.appendTail(sql);
        set.relationWhere = sql.toString();
        if (owner.set.transaction != null) set.setMXTransaction(owner.set.transaction);
        return set;
    }

    protected Mbo newMbo() {
        switch (name) {
            case "POLINE": return new POLine(this);
            case "INVOICE": return new Invoice(this);
            case "INVOICELINE": return new InvoiceLine(this);
            case "CRONTASKINSTANCE": return new CrontaskInstance(this);
            default: return new Mbo(this);
        }
    }

    public void setWhere(String where) {
        this.where = where == null ? "" : where;
        reset();
    }

    public void reset() {
        if (transaction != null && rows != null) pending.addAll(rows);
        rows = null;
    }

    public int count() throws MXException {
        return rows().size();
    }

    public boolean isEmpty() throws MXException {
        return rows().isEmpty();
    }

    public MboRemote moveFirst() throws MXException {
        return getMbo(0);
    }

    public MboRemote moveTo(int index) throws MXException {
        return getMbo(index);
    }

    public MboRemote getMbo(int index) throws MXException {
        List<Mbo> all = rows();
        return index >= 0 && index < all.size() ? all.get(index) : null;
    }

    public MboRemote getMboForUniqueId(long id) throws MXException {
        for (Mbo mbo : rows())
            if (mbo.getString(name + "ID").equals(Long.toString(id))) return mbo;
        return null;
    }

    /**
     * In this stub a unique id is one above the table's largest, read once per set and then
     * counted up. The host instead draws unique ids from its own sequences.
     */
    public MboRemote add() throws MXException {
        if (lastId == 0) {
            try (PreparedStatement ps = connection().prepareStatement("SELECT COALESCE(MAX(" + name + "ID), 0) FROM " + name);
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                lastId = rs.getLong(1);
            } catch (SQLException e) {
                throw sqlError(e);
            }
        }
        Mbo mbo = newMbo();
        mbo.added = true;
        mbo.setValue(name + "ID", Long.toString(++lastId), 0L);
        rows().add(mbo);
        return mbo;
    }

    public void save() throws MXException {
        if (transaction != null) transaction.save();
        else saveRows();
    }

    /** Writes this set's added, changed and deleted rows, then the sets reached from them. */
    public void saveRows() throws MXException {
        List<Mbo> all = new ArrayList<>(pending);
        if (rows != null) all.addAll(rows);
        pending.clear();
        try {
            for (Mbo mbo : all) {
                if (mbo.deleted) {
                    if (!mbo.added) update("DELETE FROM " + name + " WHERE " + name + "ID = ?", List.of(mbo.values.get(name + "ID")));
                    if (rows != null) rows.remove(mbo);
                } else if (mbo.added) {
                    List<String> columns = new ArrayList<>(mbo.values.keySet());
                    update("INSERT INTO " + name + " (" + String.join(", ", columns) + ") VALUES ("
                            + String.join(", ", java.util.Collections.nCopies(columns.size(), "?")) + ")",
                            new ArrayList<>(mbo.values.values()));
                } else if (!mbo.changed.isEmpty()) {
                    List<Object> params = new ArrayList<>();
                    List<String> sets = new ArrayList<>();
                    for (String column : mbo.changed) {
                        sets.add(column + " = ?");
                        params.add(mbo.values.get(column));
                    }
                    params.add(mbo.values.get(name + "ID"));
                    update("UPDATE " + name + " SET " + String.join(", ", sets) + " WHERE " + name + "ID = ?", params);
                }
                mbo.added = false;
                mbo.changed.clear();
                for (MboSet child : mbo.related.values()) child.saveRows();
            }
        } catch (SQLException e) {
            throw sqlError(e);
        }
    }

    public void close() {
        reset();
    }

    public void setMXTransaction(MXTransaction transaction) {
        this.transaction = transaction;
        transaction.add(this);
    }

    private List<Mbo> rows() throws MXException {
        if (rows != null) return rows;
        String sql = "SELECT * FROM " + name;
        List<String> conditions = new ArrayList<>();
        if (relationWhere != null) conditions.add("(" + relationWhere + ")");
        if (!where.trim().isEmpty()) conditions.add("(" + where + ")");
        if (!conditions.isEmpty()) sql += " WHERE " + String.join(" AND ", conditions);
        sql += " ORDER BY " + name + "ID";
        List<Mbo> loaded = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < relationValues.size(); i++) ps.setObject(i + 1, relationValues.get(i));
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Mbo mbo = newMbo();
                    for (int c = 1; c <= meta.getColumnCount(); c++)
                        mbo.values.put(meta.getColumnLabel(c).toUpperCase(), rs.getObject(c));
                    loaded.add(mbo);
                }
            }
        } catch (SQLException e) {
            throw sqlError(e);
        }
        rows = loaded;
        return rows;
    }

    private static void update(String sql, List<Object> params) throws SQLException, MXException {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
            ps.executeUpdate();
        }
    }

    private static Connection connection() throws MXException {
        return MXServer.getMXServer().getConnection();
    }

    private static MXApplicationException sqlError(SQLException e) {
        return new MXApplicationException("system", "sql", new Object[] {e.getMessage()});
    }
}
