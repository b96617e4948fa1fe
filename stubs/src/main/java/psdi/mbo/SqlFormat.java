// Stand-in for the asset-management host, written from this project's callers.
package psdi.mbo;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;

/** Fills the :N markers of a where clause with quoted values (quotes doubled). */
public class SqlFormat {
    private static final Pattern MARKER = Pattern.compile(":(\\d+)");
    private final String clause;
    private final Map<Integer, String> values = new HashMap<>();

    public SqlFormat(UserInfo userInfo, String clause) {
        this.clause = clause;
    }

    public SqlFormat(String clause) {
        this.clause = clause;
    }

    /**
     * objectName and attribute are ignored, so every value is quoted as text. The host formats the
     * value by the attribute's type.
     */
    public void setObject(int index, String objectName, String attribute, String value) {
        values.put(index, value);
    }

    public String format() {
        Matcher m = MARKER.matcher(clause);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = values.get(Integer.valueOf(m.group(1)));
            String literal = value == null ? "null" : "'" + value.replace("'", "''") + "'";
            m.appendReplacement(out, Matcher.quoteReplacement(literal));
        }
        m.appendTail(out);
        return out.toString();
    }
}
