// Stand-in for the asset-management host, written from this project's callers.
package psdi.iface.mic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Integration helpers: the integration logger, the message date form (ISO-8601 with offset) and
 * the value lists (MAXVALUELIST: a domain's internal MAXVALUE and its external VALUE).
 */
public class MicUtil {
    public static final MXLogger INTEGRATIONLOGGER = MXLoggerFactory.getLogger("maximo.integration");
    private static final String DATE_FORM = "yyyy-MM-dd'T'HH:mm:ssXXX";

    public static String dateToJmigString(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORM).format(date);
    }

    public static Date jmigStringToDateTime(String text) throws MXException {
        try {
            SimpleDateFormat form = new SimpleDateFormat(DATE_FORM);
            form.setLenient(false);
            return form.parse(text.trim());
        } catch (ParseException | RuntimeException e) {
            throw new MXApplicationException("iface", "invaliddate", new Object[] {text});
        }
    }

    /** The external value of an internal one in the domain, the site's or org's row first, then one for all; null if none. */
    public static String getExternalValueList(String domain, String internalValue, String siteId, String orgId)
            throws MXException {
        return first("SELECT VALUE FROM MAXVALUELIST WHERE DOMAINID = ? AND MAXVALUE = ?"
                + " AND (ORGID IS NULL OR ORGID = ?) AND (SITEID IS NULL OR SITEID = ?)"
                + " ORDER BY SITEID NULLS LAST, ORGID NULLS LAST", domain, internalValue, orgId, siteId);
    }

    /** The internal value of an external one in the domain; null if none. */
    public static String getInternalValueList(String domain, String value) throws MXException {
        return first("SELECT MAXVALUE FROM MAXVALUELIST WHERE DOMAINID = ? AND VALUE = ?", domain, value);
    }

    private static String first(String sql, String... params) throws MXException {
        List<String[]> rows = MXServer.getMXServer().query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }
}
