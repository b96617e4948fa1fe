// Stand-in for the asset-management host, written from this project's callers.
package psdi.mbo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import psdi.iface.mic.MicUtil;
import psdi.util.MXException;
import psdi.util.MXFormat;

/** A table row: its values by upper-case column name, and what was changed since it was read. */
public class Mbo implements MboRemote {
    final MboSet set;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> changed = new LinkedHashSet<>();
    final Map<String, MboSet> related = new HashMap<>();
    boolean added;
    boolean deleted;

    public Mbo(MboSet set) {
        this.set = set;
    }

    public String getString(String attribute) {
        Object value = values.get(attribute.toUpperCase());
        if (value == null) return "";
        if (value instanceof Date) return MicUtil.dateToJmigString((Date) value);
        if (value instanceof Boolean) return ((Boolean) value) ? "1" : "0";
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal)
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        return value.toString();
    }

    public boolean getBoolean(String attribute) {
        Object value = values.get(attribute.toUpperCase());
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = getString(attribute).trim();
        return text.equals("1") || text.equalsIgnoreCase("Y") || text.equalsIgnoreCase("true");
    }

    public double getDouble(String attribute) throws MXException {
        Object value = values.get(attribute.toUpperCase());
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).doubleValue();
        return MXFormat.stringToDouble(value.toString());
    }

    public boolean isNull(String attribute) {
        return getString(attribute).isEmpty();
    }

    public MboSetRemote getMboSet(String relationship) throws MXException {
        String name = relationship.toUpperCase();
        MboSet child = related.get(name);
        if (child == null) {
            child = MboSet.related(this, name);
            related.put(name, child);
        }
        return child;
    }

    public String getName() {
        return set.name;
    }

    public MboRemote getOwner() {
        return set.owner;
    }

    public MboSetRemote getThisMboSet() {
        return set;
    }

    /**
     * The access modifier is ignored by every setter in this stub, so no validation, access check
     * or action runs. The host uses the modifier's flags to decide which of those to skip.
     */
    public void setValue(String attribute, String value, long accessModifier) {
        put(attribute, value);
    }

    public void setValue(String attribute, boolean value, long accessModifier) {
        put(attribute, value ? 1 : 0);
    }

    public void setValue(String attribute, int value, long accessModifier) {
        put(attribute, value);
    }

    public void setValue(String attribute, double value, long accessModifier) {
        put(attribute, value);
    }

    public void setValue(String attribute, Date value, long accessModifier) {
        put(attribute, value == null ? null : new Timestamp(value.getTime()));
    }

    public void setValueNull(String attribute, long accessModifier) {
        put(attribute, null);
    }

    public void delete(long accessModifier) {
        deleted = true;
    }

    private void put(String attribute, Object value) {
        values.put(attribute.toUpperCase(), value);
        changed.add(attribute.toUpperCase());
    }
}
