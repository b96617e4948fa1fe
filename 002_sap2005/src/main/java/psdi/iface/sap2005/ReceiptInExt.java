/*
 * Converts inbound SAP receipt messages into Maximo receipt data. setDataIn applies the Maximo
 * namespace and then loops over each integration object in the message. Each object is first
 * translated by setReceiptData. It is then either skipped, when its EXTERNALREFID already appears
 * on a material or service receipt, or completed by validateReceiptData. Translation has to come
 * first because validation reads PONUM and POSITEID in their Maximo form. getSiteID supports the
 * translation by finding the PO's site through the matching PO line.
 */
package psdi.iface.sap2005;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class is used to process the incoming data received from SAP in 
 * XML format and convert Maximo Object Structure format. It performs actions 
 * needed for inbound integration of Receipts.
 */
public class ReceiptInExt extends ERPInExt
{
    /**
     * Constructor
     */
    public ReceiptInExt()
    {
    }

    /**
     * Sets the inbound data in proper Maximo Object Structure format.
     */
    public StructureData setDataIn(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("Entering ReceiptInExt:setDataIn");
        StructureData structuredata1 = setMaximoNamespace(structuredata);
        // The do/while handles the current object before advancing and stops when
        // moveToNextIntObject returns false.
        do
        {
            setReceiptData(structuredata1);
            if(externalRefIDExist(structuredata1))
            {
                if(infoEnabled)
                    integrationLogger.info("ReceiptInExt: Transaction already performed for this receipt because EXTERNALREFID is matched - SKIP Integration Object.");
                // Only this object is skipped; the remaining objects in the same message are still
                // translated and validated.
                skipIntegrationObject(structuredata1);
            } else
            {
                validateReceiptData(structuredata1);
            }
        } while(structuredata1.moveToNextIntObject());
        integrationLogger.debug("Leaving ReceiptInExt:setDataIn");
        return structuredata1;
    }

    /**
     * Performs any necessary translations of value from SAP to Maximo and also 
     * sets the inbound field(s) for the Object Structure.
     */
    public void setReceiptData(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ReceiptInExt:setReceiptData");
        // orgId and siteId hold the Maximo values, read before ORGID and SITEID are overwritten.
        // The storeroom, PO, issue type and work-order lookups below are keyed by these values.
        String orgId = getXREFControl("SAPORGID", structuredata.getCurrentData("ORGID"), false);
        String siteId = getXREFControl("SAPSITEID", structuredata.getCurrentData("SITEID"), false);
        structuredata.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", structuredata.getCurrentData("ITEMSETID"), false));
        structuredata.setCurrentData("ORGID", orgId);
        structuredata.setCurrentData("SITEID", siteId);
        structuredata.setCurrentData("TOSTORELOC", getXREFControl("SAPSTORERM", orgId, siteId, structuredata.getCurrentData("TOSTORELOC"), false));
        structuredata.setCurrentData("TRANSDATE", dateToMaximo(structuredata.getCurrentData("TRANSDATE")));
        // PONUM is translated here because getSiteID, called a few lines below, reads PONUM
        // together with the already translated SITEID.
        structuredata.setCurrentData("PONUM", getPONumIn(structuredata.getCurrentData("PONUM"), structuredata.getCurrentData("MX5PO"), orgId, siteId));
        structuredata.setCurrentData("ITEMNUM", removeLeadingZero(structuredata.getCurrentData("ITEMNUM")));
        structuredata.setCurrentData("EXCHANGERATE", numberToMaximo(structuredata.getCurrentData("EXCHANGERATE")));
        structuredata.setCurrentData("ISSUETYPE", MicUtil.getExternalValueList("ISSUETYP", structuredata.getCurrentData("ISSUETYPE"), siteId, orgId));
        // POSITEID must be set before REFWO on the next line, since the work-order lookup is keyed
        // by the PO's site rather than the receiving site.
        structuredata.setCurrentData("POSITEID", getSiteID(structuredata));
        structuredata.setCurrentData("REFWO", getWONumIn(structuredata.getCurrentData("REFWO"), orgId, structuredata.getCurrentData("POSITEID")));
        structuredata.setCurrentData("EXT_RCV_COST", getYorN(structuredata.getCurrentData("EXT_RCV_COST")));
        setSysID(structuredata);
    }

    /**
     * Checks if EXTERNALREFID already exists in MATRECTRANS or SERVRECTRANS.
     * True will be returned if a match is found, else false.
     */
    public boolean externalRefIDExist(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ReceiptInExt:externalRefIDExist");
        boolean found = false;
        // Without an EXTERNALREFID the method returns false, so such receipts are never treated as
        // duplicates.
        if(!structuredata.isCurrentDataNull("EXTERNALREFID"))
        {
            MboSetRemote matRecTransSet = getMboSet("MATRECTRANS");
            MboSetRemote servRecTransSet = getMboSet("SERVRECTRANS");
            // Two SqlFormat objects are built because each binds its parameter to a different
            // object and attribute.
            SqlFormat sqlformat = new SqlFormat(getUserInfo(), "externalrefid = :1");
            SqlFormat sqlformat1 = new SqlFormat(getUserInfo(), "externalrefid = :1");
            sqlformat.setObject(1, "MATRECTRANS", "EXTERNALREFID", structuredata.getCurrentData("EXTERNALREFID"));
            sqlformat1.setObject(1, "SERVRECTRANS", "EXTERNALREFID", structuredata.getCurrentData("EXTERNALREFID"));
            matRecTransSet.setWhere(sqlformat.format());
            servRecTransSet.setWhere(sqlformat1.format());
            // reset applies the new where clauses before isEmpty is checked.
            matRecTransSet.reset();
            servRecTransSet.reset();
            if(!matRecTransSet.isEmpty() || !servRecTransSet.isEmpty())
                found = true;
            matRecTransSet.close();
            servRecTransSet.close();
        }
        return found;
    }

    /**
     * Checks for any missing required value for the Mbo.  QUANTITY value of one will
     * be assigned for a ZERO inbound value of QUANTITY RECEIPTQUANTITY QTYTORECEIVE
     * and ACCEPTEDQTY.  REFWO is removed for a NULL inbound value.
     */
    public void validateReceiptData(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ReceiptInExt:validateReceiptData");
        if(structuredata.isCurrentDataNull("PONUM"))
            throw new MXApplicationException("iface", "sap_noPONUM");
        // A null or zero quantity becomes 1. For example, an inbound QUANTITY of "0" is sent on as
        // 1, and the same rule applies to the three quantities after it.
        if(structuredata.isCurrentDataNull("QUANTITY") || string2Double(structuredata.getCurrentData("QUANTITY")) == 0.0D)
            structuredata.setCurrentData("QUANTITY", 1);
        if(structuredata.isCurrentDataNull("RECEIPTQUANTITY") || string2Double(structuredata.getCurrentData("RECEIPTQUANTITY")) == 0.0D)
            structuredata.setCurrentData("RECEIPTQUANTITY", 1);
        if(structuredata.isCurrentDataNull("QTYTORECEIVE") || string2Double(structuredata.getCurrentData("QTYTORECEIVE")) == 0.0D)
            structuredata.setCurrentData("QTYTORECEIVE", 1);
        if(structuredata.isCurrentDataNull("ACCEPTEDQTY") || string2Double(structuredata.getCurrentData("ACCEPTEDQTY")) == 0.0D)
            structuredata.setCurrentData("ACCEPTEDQTY", 1);
        // With no ITEMNUM, both ITEMNUM and TOSTORELOC are removed from the structure rather than
        // passed on as empty values.
        if(structuredata.isCurrentDataNull("ITEMNUM"))
        {
            structuredata.removeFromCurrentData("ITEMNUM");
            structuredata.removeFromCurrentData("TOSTORELOC");
        }
        if(structuredata.isCurrentDataNull("REFWO"))
            structuredata.removeFromCurrentData("REFWO");
        // When EXT_RCV_COST is true, the SAP cost is divided by the PO's exchange rate. For
        // example, CURRENCYLINECOST 200 with EXCHANGERATE 2 and QUANTITY 4 gives a line cost of
        // 100 and a unit cost of 25.
        if(structuredata.getCurrentDataAsBoolean("EXT_RCV_COST"))
        {
            MboSetRemote poSet = getMboSet("PO");
            SqlFormat sqlformat = new SqlFormat(getUserInfo(), "ponum = :1 and siteid = :2");
            sqlformat.setObject(1, "PO", "PONUM", structuredata.getCurrentData("PONUM"));
            sqlformat.setObject(2, "PO", "SITEID", structuredata.getCurrentData("POSITEID"));
            poSet.setWhere(sqlformat.format());
            MboRemote po = poSet.moveFirst();
            double exchangeRate = po.getDouble("EXCHANGERATE");
            poSet.close();
            // The quantity used here comes after the defaulting above, so a missing or zero
            // QUANTITY divides by 1.
            double quantity = string2Double(structuredata.getCurrentData("QUANTITY"));
            double lineCost = string2Double(structuredata.getCurrentData("CURRENCYLINECOST"));
            structuredata.setCurrentData("CURRENCYLINECOST", lineCost / exchangeRate);
            structuredata.setCurrentData("CURRENCYUNITCOST", lineCost / exchangeRate / quantity);
        }
    }

    /**
     * Determines the PO site by looking up the matching PO line.
     */
    public String getSiteID(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ReceiptInExt:getSiteID");
        String poNum = structuredata.getCurrentData("PONUM");
        String poLineNum = structuredata.getCurrentData("POLINENUM");
        // POLINENUM is passed through removeLeadingZero before the lookup.
        poLineNum = removeLeadingZero(poLineNum);
        MboSetRemote poLineSet = getMboSet("POLINE");
        // The line is matched on its receiving site (tositeid = SITEID), but the PO's own SITEID
        // is returned, which can differ from the site that receives the goods.
        SqlFormat sqlformat = new SqlFormat(getUserInfo(), "ponum = :1 and polinenum = :2 and tositeid = :3");
        sqlformat.setObject(1, "POLINE", "PONUM", poNum);
        sqlformat.setObject(2, "POLINE", "POLINENUM", poLineNum);
        sqlformat.setObject(3, "POLINE", "TOSITEID", structuredata.getCurrentData("SITEID"));
        poLineSet.setWhere(sqlformat.format());
        // If no PO line matches, the error carries the PO number and the stripped line number.
        if(poLineSet.isEmpty())
        {
            poLineSet.close();
            String params[] = {
                poNum, poLineNum
            };
            throw new MXApplicationException("iface", "sap_noPOLINEinMAX", params);
        }
        MboRemote poLine = poLineSet.moveFirst();
        String poSiteId = poLine.getString("SITEID");
        poLineSet.close();
        if(debugEnabled)
            integrationLogger.debug("ReceiptInExt: POSITEID=" + poSiteId);
        return poSiteId;
    }
}
