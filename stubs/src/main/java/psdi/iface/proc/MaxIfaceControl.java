// Stand-in for the asset-management host, written from this project's callers.
package psdi.iface.proc;

import java.util.ArrayList;
import java.util.List;

import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The integration controls of each external system: value and list controls (MAXCONTROL rows) and
 * cross-references (MAXXREF rows, a host MAXVALUE against an EXTVALUE). A row with an ORGID or
 * SITEID holds for that org or site only, and wins over a row without; a lookup without org or
 * site sees only the rows without. A cross-reference with the flag true is given the host's value and returns
 * the external one, with false the other way; a value without one maps to null.
 */
public class MaxIfaceControl {
    private static final MaxIfaceControl CONTROL = new MaxIfaceControl();
    private static final String SCOPE = " AND (ORGID IS NULL OR ORGID = ?) AND (SITEID IS NULL OR SITEID = ?)"
            + " ORDER BY SITEID NULLS LAST, ORGID NULLS LAST, _ROWID_";

    public static MaxIfaceControl getIfaceControl() {
        return CONTROL;
    }

    public String getValueControl(String extSystem, String control) throws MXException {
        return getValueControl(extSystem, control, null, null);
    }

    public String getValueControl(String extSystem, String control, String orgId, String siteId) throws MXException {
        List<String> values = getListControl(extSystem, control, orgId, siteId);
        return values.isEmpty() ? null : values.get(0);
    }

    public boolean isControlTrue(String extSystem, String control) throws MXException {
        return isControlTrue(extSystem, control, null, null);
    }

    public boolean isControlTrue(String extSystem, String control, String orgId, String siteId) throws MXException {
        String value = getValueControl(extSystem, control, orgId, siteId);
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("Y") || value.trim().equalsIgnoreCase("true"));
    }

    public List getListControl(String extSystem, String control) throws MXException {
        return getListControl(extSystem, control, null, null);
    }

    /** The values of the most specific rows of the control. */
    public List<String> getListControl(String extSystem, String control, String orgId, String siteId) throws MXException {
        List<String[]> rows = query("SELECT VALUE, ORGID, SITEID FROM MAXCONTROL WHERE EXTSYSNAME = ? AND CONTROL = ?" + SCOPE,
                extSystem, control, orgId, siteId);
        List<String> values = new ArrayList<>();
        for (String[] row : rows)
            if (String.valueOf(row[1]).equals(String.valueOf(rows.get(0)[1])) && String.valueOf(row[2]).equals(String.valueOf(rows.get(0)[2])))
                values.add(row[0]);
        return values;
    }

    public boolean isControlExists(String extSystem, String control) throws MXException {
        return !query("SELECT CONTROL FROM MAXCONTROL WHERE EXTSYSNAME = ? AND CONTROL = ?", extSystem, control).isEmpty();
    }

    public String getXREFControlValue(String extSystem, String control, String orgId, String siteId, String value,
            boolean toExternal) throws MXException {
        List<String[]> rows = xref(extSystem, control, orgId, siteId, value, toExternal);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public boolean doesXREFExist(String extSystem, String control, String orgId, String siteId, String value,
            boolean toExternal) throws MXException {
        return !xref(extSystem, control, orgId, siteId, value, toExternal).isEmpty();
    }

    /** Every value the cross-reference maps the given one to. */
    public List getXREFControl(String extSystem, String control, String value, boolean toExternal) throws MXException {
        List<String> values = new ArrayList<>();
        for (String[] row : xref(extSystem, control, null, null, value, toExternal)) values.add(row[0]);
        return values;
    }

    /** The external values of the cross-reference. */
    public List getXREFControlValues(String extSystem, String control) throws MXException {
        List<String> values = new ArrayList<>();
        for (String[] row : query("SELECT EXTVALUE FROM MAXXREF WHERE EXTSYSNAME = ? AND CONTROL = ? ORDER BY _ROWID_", extSystem, control))
            if (!values.contains(row[0])) values.add(row[0]);
        return values;
    }

    private List<String[]> xref(String extSystem, String control, String orgId, String siteId, String value,
            boolean toExternal) throws MXException {
        String given = toExternal ? "MAXVALUE" : "EXTVALUE";
        String wanted = toExternal ? "EXTVALUE" : "MAXVALUE";
        return query("SELECT " + wanted + " FROM MAXXREF WHERE EXTSYSNAME = ? AND CONTROL = ? AND " + given + " = ?" + SCOPE,
                extSystem, control, value, orgId, siteId);
    }

    private List<String[]> query(String sql, String... params) throws MXException {
        return MXServer.getMXServer().query(sql, params);
    }
}
