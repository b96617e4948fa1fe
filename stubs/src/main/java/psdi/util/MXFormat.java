// Stand-in for the asset-management host, written from this project's callers.
package psdi.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import psdi.iface.mic.MicUtil;

/** Text to value conversions; dates are yyyy-MM-dd or the message date form. */
public class MXFormat {
    public static Date stringToDate(String value) throws MXException {
        if (value != null && value.trim().length() == 10) {
            try {
                SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
                day.setLenient(false);
                return day.parse(value.trim());
            } catch (ParseException e) {
                throw new MXApplicationException("system", "invaliddate", new Object[] {value});
            }
        }
        return MicUtil.jmigStringToDateTime(value);
    }

    public static double stringToDouble(String value) throws MXException {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            throw new MXApplicationException("system", "invalidnumber", new Object[] {value});
        }
    }
}
