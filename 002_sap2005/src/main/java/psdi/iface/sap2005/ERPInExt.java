package psdi.iface.sap2005;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Helpers that turn inbound SAP values (dates, signed numbers, zero-padded keys, document numbers)
 * into the form Maximo stores.
 */
public class ERPInExt extends ERPExt
{

    public ERPInExt()
    {
    }

    public void setSysID(StructureData structuredata)
    {
        // Sender, owner and source system all get the same external system name.
        structuredata.setCurrentData("SENDERSYSID", getExtSystem());
        structuredata.setCurrentData("OWNERSYSID", getExtSystem());
        structuredata.setCurrentData("SOURCESYSID", getExtSystem());
    }

    public int getYorN(String s)
    {
        if(isNull(s))
            return 0;
        // Any value that starts with Y (any case, after trimming), or is exactly X, counts as 1.
        // Everything else, including null or empty, gives 0.
        if(s.trim().toUpperCase().startsWith("Y") || s.trim().equalsIgnoreCase("X"))
            return 1;
        else
            return 0;
    }

    public StructureData setMaximoNamespace(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:setMaximoNamespace");
        // The root is renamed before cloning, so the clone in the integration namespace carries
        // the interface name.
        structuredata.getData().getRootElement().setName(getIfaceName());
        StructureData structuredata1 = cloneData(structuredata, null, "http://www.mro.com/mx/integration", true);
        structuredata1.getMessageHeader().getChild("SenderID", Namespace.getNamespace("http://www.mro.com/mx/integration")).setText(getExtSystem());
        return structuredata1;
    }

    public String dateToMaximo(String s)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:dateToMaximo");
        // An empty or all-zero SAP date means no date
        if(!isNull(s) && Double.parseDouble(s) != 0.0D)
        {
            Object obj = null;
            try
            {
                return MicUtil.dateToJmigString(new SimpleDateFormat("yyyyMMdd").parse(s));
            }
            catch(Exception exception)
            {
                throw new MXApplicationException("iface", "sap_invalidDate");
            }
        }
        return null;
    }

    public String timeToMaximo(String s, String s1)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:timeToMaximo");
        if(!isNull(s) && !isNull(s1))
        {
            Object obj = null;
            try
            {
                // Date and time are joined into one string, so the time must be exactly HHmmss.
                // Both parts must be present, otherwise null is returned.
                return MicUtil.dateToJmigString(new SimpleDateFormat("yyyyMMddHHmmss").parse(s + s1));
            }
            catch(Exception exception)
            {
                throw new MXApplicationException("iface", "sap_invalidDate");
            }
        }
        return null;
    }

    public String numberToMaximo(String s)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:numberToMaximo");
        if(isNull(s))
            return null;
        // Move a trailing minus sign to the front
        if(s.endsWith("-"))
        {
            // Only the last minus is moved, so "12.5-" becomes "-12.5". The value is not checked
            // to be numeric.
            String s1 = s.substring(0, s.lastIndexOf("-"));
            s = "-" + s1;
        }
        return s;
    }

    public double string2Double(String s)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPExt:string2Double");
        if(isNull(s))
            return 0.0D;
        // Empty or null input gives 0. A trailing sign is handled as in numberToMaximo, and
        // anything unparseable raises sap_invalidNumber.
        if(s.endsWith("-"))
        {
            String s1 = s.substring(0, s.lastIndexOf("-"));
            s = "-" + s1;
        }
        try
        {
            return Double.parseDouble(s);
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new MXApplicationException("iface", "sap_invalidNumber");
        }
    }

    public String removeLeadingZero(String s)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:removeLeadingZero");
        if(isNull(s))
            return null;
        try
        {
            // A round trip through long strips the padding: "0004500012" becomes "4500012".
            // Non-numeric values, or values too large for a long, come back unchanged.
            long l = Long.parseLong(s);
            return Long.toString(l);
        }
        catch(NumberFormatException numberformatexception)
        {
            return s;
        }
    }

    public String getWONumIn(String s, String s1, String s2)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:getWONumIn");
        if(isNull(s))
            return s;
        // Zeros are stripped first so the prefixes below are matched against the bare number.
        s = removeLeadingZero(s);
        List list = getXREFControlValues("SAPIOTYPEPREF");
        // Only the first matching SAPIOTYPEPREF prefix is removed, so list order decides when
        // several match.
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            String s3 = (String)iterator.next();
            if(s.startsWith(s3))
            {
                s = s.substring(s3.length());
                break;
            }
        }

        // The SAP_UPG lookup runs only when both s1 and s2 are given. Otherwise the number is
        // returned after prefix stripping only.
        if(!isNull(s1) && !isNull(s2))
        {
            Object obj = null;
            boolean flag = false;
            MboSetRemote mboSetRemote1 = getMboSet("WORKORDER");
            SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
            sqlformat1.setObject(1, "WORKORDER", "WONUM", s);
            sqlformat1.setObject(2, "WORKORDER", "SITEID", s2);
            mboSetRemote1.setWhere(sqlformat1.format());
            MboRemote mboremote = mboSetRemote1.moveFirst();
            mboSetRemote1.close();
            // If no work order has the number as given, the lookup is retried with the
            // SAPMX5SITEPREFIX length cut from the front. SAP_UPG on whichever record is found
            // decides the result.
            if(mboremote != null)
                flag = mboremote.getBoolean("SAP_UPG");
            else
            if(isControlExists("SAPMX5SITEPREFIX"))
            {
                String s4 = getValueControl("SAPMX5SITEPREFIX", s1, s2);
                if(!isNull(s4))
                {
                    MboSetRemote mboSetRemote2 = getMboSet("WORKORDER");
                    SqlFormat sqlformat2 = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
                    sqlformat2.setObject(1, "WORKORDER", "WONUM", s.substring(s4.length()));
                    sqlformat2.setObject(2, "WORKORDER", "SITEID", s2);
                    mboSetRemote2.setWhere(sqlformat2.format());
                    MboRemote mboremote1 = mboSetRemote2.moveFirst();
                    mboSetRemote2.close();
                    if(mboremote1 != null)
                        flag = mboremote1.getBoolean("SAP_UPG");
                }
            }
            // The site prefix is removed only when SAP_UPG is set and the number really starts
            // with that prefix.
            if(flag)
            {
                if(debugEnabled)
                    integrationLogger.debug("getWONumIn: SAP_UPG=1. Remove SAPMX5SITEPREFIX from WONUM:" + s);
                if(isControlExists("SAPMX5SITEPREFIX"))
                {
                    String s5 = getValueControl("SAPMX5SITEPREFIX", s1, s2);
                    if(!isNull(s5) && s.startsWith(s5))
                        s = s.substring(s5.length());
                }
            }
        }
        return s;
    }

    public String getPRNumIn(String s, String s1, String s2)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:getPRNumIn");
        if(isNull(s))
            return s;
        s = removeLeadingZero(s);
        if(!isNull(s1) && !isNull(s2))
        {
            boolean flag = false;
            MboSetRemote mboSetRemote1 = getMboSet("PR");
            SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
            sqlformat1.setObject(1, "PR", "PRNUM", s);
            sqlformat1.setObject(2, "PR", "SITEID", s2);
            mboSetRemote1.setWhere(sqlformat1.format());
            MboRemote mboremote = mboSetRemote1.moveFirst();
            mboSetRemote1.close();
            // A PR already stored under this number is kept as is, and the autokey check is
            // skipped.
            if(mboremote != null)
                return s;
            String s3 = null;
            MboSetRemote mboSetRemote2 = getMboSet("AUTOKEY");
            SqlFormat sqlformat2 = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
            sqlformat2.setObject(1, "AUTOKEY", "ORGID", s1);
            sqlformat2.setObject(2, "AUTOKEY", "SITEID", s2);
            sqlformat2.setObject(3, "AUTOKEY", "AUTOKEYNAME", "PRNUM");
            mboSetRemote2.setWhere(sqlformat2.format());
            mboSetRemote2.reset();
            MboRemote mboremote1 = mboSetRemote2.moveFirst();
            mboSetRemote2.close();
            if(mboremote1 != null)
                s3 = mboremote1.getString("PREFIX").trim();
            if(!isNull(s3))
            {
                // The PRNUM autokey prefix length is cut off. The shortened number is returned
                // only if that PR has SAP_UPG set.
                String s4 = s.substring(s3.length());
                MboSetRemote mboSetRemote3 = getMboSet("PR");
                SqlFormat sqlformat3 = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
                sqlformat3.setObject(1, "PR", "PRNUM", s4);
                sqlformat3.setObject(2, "PR", "SITEID", s2);
                mboSetRemote3.setWhere(sqlformat3.format());
                MboRemote mboremote2 = mboSetRemote3.moveFirst();
                mboSetRemote3.close();
                if(mboremote2 != null)
                    flag = mboremote2.getBoolean("SAP_UPG");
                if(flag)
                {
                    if(debugEnabled)
                        integrationLogger.debug("getPRNumIn: SAP_UPG=1. Remove Autokey prefix from PRNUM:" + s);
                    return s4;
                }
            }
        }
        return s;
    }

    public String getPONumIn(String s, String s1, String s2, String s3)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:getPONumIn");
        if(isNull(s))
            return s;
        s = removeLeadingZero(s);
        // Prefix handling applies only when s1 reads as yes under getYorN. Otherwise only leading
        // zeros are removed.
        int i = getYorN(s1);
        if(i == 1)
        {
            if(debugEnabled)
                integrationLogger.debug("ERPInExt:getPONumIn: MX5PO=1");
            String s4 = null;
            MboSetRemote mboSetRemote1 = getMboSet("AUTOKEY");
            SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
            sqlformat1.setObject(1, "AUTOKEY", "ORGID", s2);
            sqlformat1.setObject(2, "AUTOKEY", "SITEID", s3);
            sqlformat1.setObject(3, "AUTOKEY", "AUTOKEYNAME", "PONUM");
            mboSetRemote1.setWhere(sqlformat1.format());
            mboSetRemote1.reset();
            MboRemote mboremote = mboSetRemote1.moveFirst();
            mboSetRemote1.close();
            if(mboremote != null)
                s4 = mboremote.getString("PREFIX").trim();
            // With the PONUM autokey prefix present, the PO came from Maximo and the prefix is
            // dropped. Without it, SAPMX5SITEPREFIX is prepended. If there is no autokey prefix,
            // the number stays unchanged.
            if(!isNull(s4))
                if(s.startsWith(s4))
                {
                    if(debugEnabled)
                        integrationLogger.debug("ERPInExt:getPONumIn: Remove Autokey prefix from PONUM! (PO was created in Maximo)");
                    s = s.substring(s4.length());
                } else
                {
                    if(debugEnabled)
                        integrationLogger.debug("ERPInExt:getPONumOut: Add SAPMX5SITEPREFIX to PONUM! (PO was created in SAP)");
                    if(isControlExists("SAPMX5SITEPREFIX"))
                    {
                        String s5 = getValueControl("SAPMX5SITEPREFIX", s2, s3);
                        if(!isNull(s5))
                            s = s5 + s;
                    }
                }
        }
        return s;
    }

    public String buildGLCompValue(String s, String s1, String s2, StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:buildGLCompValue");
        // CONCATGL must hold an integer. 1 turns concatenation on, and any other number leaves s1
        // untouched.
        int i = Integer.parseInt(getXREFControl("SAPGLCOMP", s2, null, "CONCATGL", false));
        if(i == 1)
        {
            String s3 = getXREFControl("SAPGLCONCAT", s2, null, s, false);
            // A missing cross-reference, or the literal "NULL", means this component gets no
            // prefix.
            if(doesXREFExist("SAPGLCONCAT", s2, null, s, false))
               if(!"NULL".equalsIgnoreCase(s3) && !isNull(s3))
                {
                    String s4 = getXREFControl("SAPGLCONCAT", s2, null, "CONCATCHAR", false);
                    if(doesXREFExist("SAPGLCONCAT", s2, null, "CONCATCHAR", false) && !"NULL".equals(s4) && !isNull(s4))
                    {
                        // The value of the field named in SAPGLCONCAT is prepended with the
                        // separator. Field value "1000", separator "-" and s1 "4711" give
                        // "1000-4711".
                        s1 = structuredata.getCurrentData(s3) + s4 + s1;
                    } else
                    {
                        Object aobj[] = {
                            "SAPGLCONCAT"
                        };
                        // Concatenation is configured but has no separator, so the setup is
                        // rejected rather than joining without one.
                        throw new MXApplicationException("iface", "sap_invalidControlSetup", aobj);
                    }
                }
        }
        return s1;
    }

    public void enableSAPCronTask(String s, String s1)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:enableSAPCronTask");
        SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "crontaskname = :1 and instancename = :2");
        sqlformat1.setObject(1, "CRONTASKPARAM", "CRONTASKNAME", "SAPMASTERDATAUPDATE");
        sqlformat1.setObject(2, "CRONTASKPARAM", "INSTANCENAME", s);
        MboSetRemote mboSetRemote1 = getMboSet("CRONTASKPARAM");
        mboSetRemote1.setWhere(sqlformat1.format());
        mboSetRemote1.reset();
        int i = mboSetRemote1.count();
        for(int j = 0; j < i; j++)
        {
            MboRemote mboremote = null;
            mboremote = mboSetRemote1.moveTo(j);
            String s2 = mboremote.getString("PARAMETER");
            try
            {
                if(s2.equalsIgnoreCase("ORGANIZATIONS"))
                {
                    String obj = null;
                    // Null or "*" selects all organizations and replaces any list already stored.
                    if(isNull(s1) || s1.equals("*"))
                    {
                        obj = "*";
                    } else
                    {
                        String s3 = mboremote.getString("VALUE");
                        if(isNull(s3))
                            obj = s1;
                        else
                        if(("," + s3 + ",").indexOf("," + s1 + ",") == -1)
                            obj = s3 + "," + s1;
                        else
                            obj = s3;
                    }
                    mboremote.setValue("VALUE", obj, 11L);
                } else
                if(s2.equalsIgnoreCase("ENABLED"))
                    mboremote.setValue("VALUE", Integer.toString(1), 11L);
            }
            catch(Exception exception)
            {
                // Any failure while setting a parameter stops before save, so none of the changes
                // are saved.
                mboSetRemote1.close();
                throw new MXApplicationException("iface", "sap_enableSAPCronTaskFailed");
            }
        }

        // All parameter changes for this instance are saved together in one call.
        mboSetRemote1.save();
        mboSetRemote1.close();
        if(debugEnabled)
            integrationLogger.debug("ERPInExt: Enabled Cron Task SAPMASTERDATAUPDATE." + s + ".");
    }
}
