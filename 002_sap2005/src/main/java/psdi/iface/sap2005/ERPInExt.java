/*
 * Converts values arriving from an external ERP into this system's formats and keys. Dates, times
 * and signed numbers are reformatted; record numbers lose leading zeros and then gain or lose
 * prefixes taken from control values and AUTOKEY records. Several lookups also read the SAP_UPG
 * flag on existing WORKORDER or PR records to decide how a number is mapped. GL component values
 * may get another field's value and a separator put in front of them. The cron task parameters of
 * the instance can also be switched on. The logger, the debug flag, the control lookups and the
 * record sets all come from the parent class.
 */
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

public class ERPInExt extends ERPExt
{

    public ERPInExt()
    {
    }

    /**
     * Writes the one value from getExtSystem into all three system-id fields of the current data,
     * so the sender, owner and source always name the same system.
     */
    public void setSysID(StructureData structuredata)
    {
        structuredata.setCurrentData("SENDERSYSID", getExtSystem());
        structuredata.setCurrentData("OWNERSYSID", getExtSystem());
        structuredata.setCurrentData("SOURCESYSID", getExtSystem());
    }

    /**
     * Returns 1 when the trimmed value starts with Y in any case (for example "yes" or " Y") or is
     * exactly "X" in any case, as in " x ". It returns 0 for everything else, including "XY" and
     * any value that isNull accepts.
     */
    public int getYorN(String value)
    {
        if(isNull(value))
            return 0;
        if(value.trim().toUpperCase().startsWith("Y") || value.trim().equalsIgnoreCase("X"))
            return 1;
        else
            return 0;
    }

    /**
     * The root element of the input is renamed in place before cloning, so the clone starts from
     * the renamed data and the caller's structure stays changed as well. Only the returned clone
     * gets its SenderID header set to the external system.
     */
    public StructureData setMaximoNamespace(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:setMaximoNamespace");
        structuredata.getData().getRootElement().setName(getIfaceName());
        StructureData structuredata1 = cloneData(structuredata, null, "http://www.mro.com/mx/integration", true);
        structuredata1.getMessageHeader().getChild("SenderID", Namespace.getNamespace("http://www.mro.com/mx/integration")).setText(getExtSystem());
        return structuredata1;
    }

    /**
     * Expects an eight-digit yyyyMMdd string, converted through MicUtil into this system's date
     * string. Any failure inside the try, in parsing or in converting, becomes sap_invalidDate.
     */
    public String dateToMaximo(String sapDate)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:dateToMaximo");
        // An empty or all-zero SAP date means no date
        if(!isNull(sapDate) && Double.parseDouble(sapDate) != 0.0D)
        {
            try
            {
                return MicUtil.dateToJmigString(new SimpleDateFormat("yyyyMMdd").parse(sapDate));
            }
            catch(Exception exception)
            {
                throw new MXApplicationException("iface", "sap_invalidDate");
            }
        }
        return null;
    }

    /**
     * Date and time are joined before parsing, so the time must be six digits, HHmmss. If either
     * part is missing the result is null, and unlike dateToMaximo there is no zero check.
     */
    public String timeToMaximo(String sapDate, String sapTime)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:timeToMaximo");
        if(!isNull(sapDate) && !isNull(sapTime))
        {
            try
            {
                return MicUtil.dateToJmigString(new SimpleDateFormat("yyyyMMddHHmmss").parse(sapDate + sapTime));
            }
            catch(Exception exception)
            {
                throw new MXApplicationException("iface", "sap_invalidDate");
            }
        }
        return null;
    }

    /**
     * Only reformats the sign and does not check that the rest is numeric.
     */
    public String numberToMaximo(String value)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:numberToMaximo");
        if(isNull(value))
            return null;
        // Move a trailing minus sign to the front
        if(value.endsWith("-"))
        {
            // lastIndexOf drops just the final minus, so "12.50-" becomes "-12.50".
            value = "-" + value.substring(0, value.lastIndexOf("-"));
        }
        return value;
    }

    /**
     * A missing value yields 0.0. Otherwise the sign moves as in numberToMaximo before parsing, so
     * "3-" gives -3.0 and text that is not a number raises sap_invalidNumber.
     */
    public double string2Double(String value)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPExt:string2Double");
        if(isNull(value))
            return 0.0D;
        if(value.endsWith("-"))
        {
            value = "-" + value.substring(0, value.lastIndexOf("-"));
        }
        try
        {
            return Double.parseDouble(value);
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new MXApplicationException("iface", "sap_invalidNumber");
        }
    }

    /**
     * Strips leading zeros by a round trip through long: "000123" gives "123" and "-0005" gives
     * "-5". Values that are not numeric or that overflow long, such as "00A1", come back
     * unchanged.
     */
    public String removeLeadingZero(String value)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:removeLeadingZero");
        if(isNull(value))
            return null;
        try
        {
            return Long.toString(Long.parseLong(value));
        }
        catch(NumberFormatException numberformatexception)
        {
            return value;
        }
    }

    public String getWONumIn(String woNum, String orgId, String siteId)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:getWONumIn");
        if(isNull(woNum))
            return woNum;
        // Zeros go first so that prefix matching sees the short form, for example "000012345"
        // becomes "12345".
        woNum = removeLeadingZero(woNum);
        // Only the first matching SAPIOTYPEPREF value is removed, so the order of the list decides
        // when more than one would match.
        List list = getXREFControlValues("SAPIOTYPEPREF");
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            String prefix = (String)iterator.next();
            if(woNum.startsWith(prefix))
            {
                woNum = woNum.substring(prefix.length());
                break;
            }
        }

        // The SAP_UPG lookup runs only when both orgId and siteId are given. Otherwise the number is
        // returned after prefix stripping only.
        if(!isNull(orgId) && !isNull(siteId))
        {
            boolean sapUpgrade = false;
            // The SAP_UPG flag is read from the record with the full number at this site, if that
            // record exists.
            MboSetRemote woSet = getMboSet("WORKORDER");
            SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
            sqlformat1.setObject(1, "WORKORDER", "WONUM", woNum);
            sqlformat1.setObject(2, "WORKORDER", "SITEID", siteId);
            woSet.setWhere(sqlformat1.format());
            MboRemote wo = woSet.moveFirst();
            woSet.close();
            if(wo != null)
                sapUpgrade = wo.getBoolean("SAP_UPG");
            else
            if(isControlExists("SAPMX5SITEPREFIX"))
            {
                // With no exact match, the lookup retries with the site prefix cut off. The cut
                // takes as many leading characters as the prefix is long without checking that
                // they match: prefix "S1" turns "S1100" into "100".
                String sitePrefix = getValueControl("SAPMX5SITEPREFIX", orgId, siteId);
                if(!isNull(sitePrefix))
                {
                    MboSetRemote shortWoSet = getMboSet("WORKORDER");
                    SqlFormat sqlformat2 = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
                    sqlformat2.setObject(1, "WORKORDER", "WONUM", woNum.substring(sitePrefix.length()));
                    sqlformat2.setObject(2, "WORKORDER", "SITEID", siteId);
                    shortWoSet.setWhere(sqlformat2.format());
                    MboRemote shortWo = shortWoSet.moveFirst();
                    shortWoSet.close();
                    if(shortWo != null)
                        sapUpgrade = shortWo.getBoolean("SAP_UPG");
                }
            }
            // On a flagged record the site prefix is removed only if the number really starts with
            // it, unlike the blind cut used for the lookup.
            if(sapUpgrade)
            {
                if(debugEnabled)
                    integrationLogger.debug("getWONumIn: SAP_UPG=1. Remove SAPMX5SITEPREFIX from WONUM:" + woNum);
                if(isControlExists("SAPMX5SITEPREFIX"))
                {
                    String sitePrefix = getValueControl("SAPMX5SITEPREFIX", orgId, siteId);
                    if(!isNull(sitePrefix) && woNum.startsWith(sitePrefix))
                        woNum = woNum.substring(sitePrefix.length());
                }
            }
        }
        return woNum;
    }

    public String getPRNumIn(String prNum, String orgId, String siteId)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:getPRNumIn");
        if(isNull(prNum))
            return prNum;
        prNum = removeLeadingZero(prNum);
        // A PR that already exists under the received number at this site keeps that number
        // unchanged.
        if(!isNull(orgId) && !isNull(siteId))
        {
            boolean sapUpgrade = false;
            MboSetRemote prSet = getMboSet("PR");
            SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
            sqlformat1.setObject(1, "PR", "PRNUM", prNum);
            sqlformat1.setObject(2, "PR", "SITEID", siteId);
            prSet.setWhere(sqlformat1.format());
            MboRemote pr = prSet.moveFirst();
            prSet.close();
            if(pr != null)
                return prNum;
            // The PRNUM autokey prefix for this org and site is trimmed. A missing row or an empty
            // prefix skips the short-number lookup.
            String prefix = null;
            MboSetRemote autoKeySet = getMboSet("AUTOKEY");
            SqlFormat sqlformat2 = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
            sqlformat2.setObject(1, "AUTOKEY", "ORGID", orgId);
            sqlformat2.setObject(2, "AUTOKEY", "SITEID", siteId);
            sqlformat2.setObject(3, "AUTOKEY", "AUTOKEYNAME", "PRNUM");
            autoKeySet.setWhere(sqlformat2.format());
            autoKeySet.reset();
            MboRemote autoKey = autoKeySet.moveFirst();
            autoKeySet.close();
            if(autoKey != null)
                prefix = autoKey.getString("PREFIX").trim();
            if(!isNull(prefix))
            {
                // The prefix length is cut off, so prefix "PR" turns "PR1001" into "1001". The
                // short number is returned only if a PR with that number has SAP_UPG set.
                String shortPrNum = prNum.substring(prefix.length());
                MboSetRemote shortPrSet = getMboSet("PR");
                SqlFormat sqlformat3 = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
                sqlformat3.setObject(1, "PR", "PRNUM", shortPrNum);
                sqlformat3.setObject(2, "PR", "SITEID", siteId);
                shortPrSet.setWhere(sqlformat3.format());
                MboRemote shortPr = shortPrSet.moveFirst();
                shortPrSet.close();
                if(shortPr != null)
                    sapUpgrade = shortPr.getBoolean("SAP_UPG");
                if(sapUpgrade)
                {
                    if(debugEnabled)
                        integrationLogger.debug("getPRNumIn: SAP_UPG=1. Remove Autokey prefix from PRNUM:" + prNum);
                    return shortPrNum;
                }
            }
        }
        return prNum;
    }

    public String getPONumIn(String poNum, String mx5po, String orgId, String siteId)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:getPONumIn");
        if(isNull(poNum))
            return poNum;
        // For example, with prefix "PO", "PO2001" loses its prefix and becomes "2001". A number
        // without that prefix, such as "4500001" with site prefix "S1", becomes "S14500001".
        poNum = removeLeadingZero(poNum);
        // Prefix handling applies only when mx5po reads as yes under getYorN. Otherwise only leading
        // zeros are removed.
        if(getYorN(mx5po) == 1)
        {
            if(debugEnabled)
                integrationLogger.debug("ERPInExt:getPONumIn: MX5PO=1");
            String prefix = null;
            MboSetRemote autoKeySet = getMboSet("AUTOKEY");
            SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
            sqlformat1.setObject(1, "AUTOKEY", "ORGID", orgId);
            sqlformat1.setObject(2, "AUTOKEY", "SITEID", siteId);
            sqlformat1.setObject(3, "AUTOKEY", "AUTOKEYNAME", "PONUM");
            autoKeySet.setWhere(sqlformat1.format());
            autoKeySet.reset();
            MboRemote autoKey = autoKeySet.moveFirst();
            autoKeySet.close();
            // An empty or missing PONUM autokey prefix leaves the number with only its zeros
            // stripped, and no site prefix is added either.
            if(autoKey != null)
                prefix = autoKey.getString("PREFIX").trim();
            if(!isNull(prefix))
                if(poNum.startsWith(prefix))
                {
                    if(debugEnabled)
                        integrationLogger.debug("ERPInExt:getPONumIn: Remove Autokey prefix from PONUM! (PO was created in Maximo)");
                    poNum = poNum.substring(prefix.length());
                } else
                {
                    if(debugEnabled)
                        integrationLogger.debug("ERPInExt:getPONumOut: Add SAPMX5SITEPREFIX to PONUM! (PO was created in SAP)");
                    if(isControlExists("SAPMX5SITEPREFIX"))
                    {
                        String sitePrefix = getValueControl("SAPMX5SITEPREFIX", orgId, siteId);
                        if(!isNull(sitePrefix))
                            poNum = sitePrefix + poNum;
                    }
                }
        }
        return poNum;
    }

    public String buildGLCompValue(String compName, String compValue, String orgId, StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:buildGLCompValue");
        // CONCATGL must hold an integer. 1 turns concatenation on, and any other number leaves compValue
        // untouched.
        int concatGL = Integer.parseInt(getXREFControl("SAPGLCOMP", orgId, null, "CONCATGL", false));
        if(concatGL == 1)
        {
            // SAPGLCONCAT maps a component name to the structure field whose value goes in front.
            // The literal "NULL" in any case, an empty entry or a missing entry leaves compValue
            // unchanged without error.
            String concatField = getXREFControl("SAPGLCONCAT", orgId, null, compName, false);
            if(doesXREFExist("SAPGLCONCAT", orgId, null, compName, false))
               if(!"NULL".equalsIgnoreCase(concatField) && !isNull(concatField))
                {
                    String concatChar = getXREFControl("SAPGLCONCAT", orgId, null, "CONCATCHAR", false);
                    // The separator check compares with "NULL" case-sensitively. Once a field is
                    // set up, a missing or empty CONCATCHAR raises sap_invalidControlSetup, where
                    // a missing field mapping stays silent.
                    if(doesXREFExist("SAPGLCONCAT", orgId, null, "CONCATCHAR", false) && !"NULL".equals(concatChar) && !isNull(concatChar))
                    {
                        // The value of the field named in SAPGLCONCAT is prepended with the
                        // separator. Field value "1000", separator "-" and compValue "4711" give
                        // "1000-4711".
                        compValue = structuredata.getCurrentData(concatField) + concatChar + compValue;
                    } else
                    {
                        Object params[] = {
                            "SAPGLCONCAT"
                        };
                        throw new MXApplicationException("iface", "sap_invalidControlSetup", params);
                    }
                }
        }
        return compValue;
    }

    /**
     * Loads the SAPMASTERDATAUPDATE parameters of the named instance. The ORGANIZATIONS value is
     * updated and ENABLED is set to "1", and all rows are saved together at the end.
     */
    public void enableSAPCronTask(String instanceName, String orgId)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPInExt:enableSAPCronTask");
        SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "crontaskname = :1 and instancename = :2");
        sqlformat1.setObject(1, "CRONTASKPARAM", "CRONTASKNAME", "SAPMASTERDATAUPDATE");
        sqlformat1.setObject(2, "CRONTASKPARAM", "INSTANCENAME", instanceName);
        MboSetRemote paramSet = getMboSet("CRONTASKPARAM");
        paramSet.setWhere(sqlformat1.format());
        paramSet.reset();
        int count = paramSet.count();
        for(int j = 0; j < count; j++)
        {
            MboRemote param = paramSet.moveTo(j);
            String parameter = param.getString("PARAMETER");
            try
            {
                if(parameter.equalsIgnoreCase("ORGANIZATIONS"))
                {
                    String orgs;
                    // A missing orgId or "*" replaces the whole list with "*". Otherwise orgId is
                    // appended once: stored "ORG1,ORG2" plus "ORG3" gives "ORG1,ORG2,ORG3", while
                    // "ORG2" leaves it unchanged.
                    if(isNull(orgId) || orgId.equals("*"))
                    {
                        orgs = "*";
                    } else
                    {
                        String storedOrgs = param.getString("VALUE");
                        if(isNull(storedOrgs))
                            orgs = orgId;
                        else
                        if(("," + storedOrgs + ",").indexOf("," + orgId + ",") == -1)
                            orgs = storedOrgs + "," + orgId;
                        else
                            orgs = storedOrgs;
                    }
                    param.setValue("VALUE", orgs, 11L);
                } else
                if(parameter.equalsIgnoreCase("ENABLED"))
                    param.setValue("VALUE", "1", 11L);
            }
            catch(Exception exception)
            {
                // A failure on any row closes the set and throws before save is reached, so
                // earlier edits in this call are not saved by it.
                paramSet.close();
                throw new MXApplicationException("iface", "sap_enableSAPCronTaskFailed");
            }
        }

        // One save after the loop writes the ORGANIZATIONS and ENABLED changes together.
        paramSet.save();
        paramSet.close();
        if(debugEnabled)
            integrationLogger.debug("ERPInExt: Enabled Cron Task SAPMASTERDATAUPDATE." + instanceName + ".");
    }
}
