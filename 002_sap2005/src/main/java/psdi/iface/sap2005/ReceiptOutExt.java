/*
 * Builds the outbound SAP message for material and service receipts. setDataOut clones the
 * structure and loads the receipt's PO line into the poLine field. Both checkBusinessRules and
 * validateReceiptData read that field, so the PO line must be loaded before either of them runs.
 * When the rules say to process, validation settles the quantity, unit, accounts and storeroom.
 * setReceiptData then forces the Add action and translates the PO, dates, storeroom, site and org
 * into SAP values, and the SAP namespace is applied last.
 */
package psdi.iface.sap2005;

import java.rmi.RemoteException;

import psdi.app.po.POLineRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class is used to set the data to be sent out to RFC format.It performs
 * actions needed for outbound integration of Receipts.
 */
public class ReceiptOutExt extends ERPOutExt
{
    /**
     * The PO line of the receipt being sent. It is set on each setDataOut call and read by the
     * private methods.
     */
    private POLineRemote poLine;

    /**
     * Constructor
     */
    public ReceiptOutExt()
    {
    }

    /**
     * Sets the outbound data in XML structure.
     */
    public StructureData setDataOut(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("Entering ReceiptOutExt:setDataOut");
        StructureData structuredata1 = (StructureData)structuredata.clone();
        MboSetRemote poSet = structuredata1.getCurrentMbo().getMboSet("POLINE");
        // A receipt whose POLINE relationship is empty fails here, before any business rule runs.
        poLine = (POLineRemote)poSet.moveFirst();
        if(poLine == null)
        {
            String[] parameters = new String[] {
                structuredata1.getCurrentData("PONUM"), structuredata1.getCurrentData("POLINENUM")
            };
            throw new MXApplicationException("iface", "sap_noPOLINEinMAX", parameters);
        }
        // 2 = skip the transaction
        if(checkBusinessRules(structuredata1) == 2)
        {
            integrationLogger.info("skip transaction");
            throw new MXApplicationException("iface", "skip_transaction");
        }
        setHeaderValues(structuredata1, "msg_T_MX6_RECEIPT");
        validateReceiptData(structuredata1);
        setReceiptData(structuredata1);
        integrationLogger.debug("Leaving ReceiptOutExt:setDataOut");
        return setSAPNamespace(structuredata1);
    }

    /**
     * Checks for any missing required value for the Mbo and sets the receipt
     * quantity, unit, accounts and storeroom from the PO line.
     */
    private void validateReceiptData(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ReceiptOutExt:validateReceiptData");
        if(structuredata.isCurrentDataNull("PONUM"))
            throw new MXApplicationException("iface", "sap_noPONUM");
        // The item checks apply only to material receipts. An item owned by another system does
        // not abort the receipt; it is sent with ITEMNUM and TOSTORELOC blanked.
        if("MATRECTRANS".equals(structuredata.getCurrentMbo().getName()))
        {
            MboRemote item = structuredata.getCurrentMbo().getMboSet("ITEM").moveFirst();
            if(item != null)
                if(!item.getString("OWNERSYSID").equals(getExtSystem()))
                {
                    structuredata.setCurrentDataNull("ITEMNUM");
                    structuredata.setCurrentDataNull("TOSTORELOC");
                } else
                if(!item.getBoolean("EXT_ACTIVE"))
                {
                    String params[] = {
                        structuredata.getCurrentData("ITEMNUM")
                    };
                    throw new MXApplicationException("iface", "sap_disabledSAPItem", params);
                }
        }
        // For service lines the accepted quantity is sent as the receipt quantity.
        if("SERVICE".equals(MicUtil.getInternalValueList("LINETYPE", structuredata.getCurrentData("LINETYPE"))))
            structuredata.setCurrentData("RECEIPTQUANTITY", structuredata.getCurrentData("ACCEPTEDQTY"));
        if(structuredata.isCurrentDataNull("RECEIPTQUANTITY") || structuredata.getCurrentDataAsDouble("RECEIPTQUANTITY") == 0.0D)
        {
            String params[] = {
                "QUANTITY"
            };
            throw new MXApplicationException("iface", "sap_zeroValue", params);
        }
        structuredata.setCurrentData("RECEIVEDUNIT", poLine.getString("ORDERUNIT"));
        // For material receipts that require inspection, the PO line's debit and credit accounts
        // are sent crossed over.
        if("MATRECTRANS".equals(structuredata.getCurrentMbo().getName()) && poLine.isInspectionRequired())
        {
            structuredata.setCurrentData("GLCREDITACCT", poLine.getString("GLDEBITACCT"));
            structuredata.setCurrentData("GLDEBITACCT", poLine.getString("GLCREDITACCT"));
        }
        structuredata.setCurrentData("SAP_CREATEREC", "N");
        // A return sends a negative quantity (for example 5 becomes -5, while -5 stays as it is).
        // SAP_CREATEREC is set to Y when the PO line needs inspection.
        if("RETURN".equals(MicUtil.getInternalValueList("ISSUETYP", structuredata.getCurrentData("ISSUETYPE"))))
        {
            if(poLine.isInspectionRequired())
                structuredata.setCurrentData("SAP_CREATEREC", "Y");
            double receiptQty = structuredata.getCurrentDataAsDouble("RECEIPTQUANTITY");
            if(receiptQty > 0.0D)
                structuredata.setCurrentData("RECEIPTQUANTITY", receiptQty * -1D);
            // The storeroom comes from the PO line only when the item was not blanked above.
            if("MATRECTRANS".equals(structuredata.getCurrentMbo().getName()) && !structuredata.isCurrentDataNull("ITEMNUM"))
                structuredata.setCurrentData("TOSTORELOC", poLine.getString("STORELOC"));
        }
    }

    /**
     * Performs any necessary translations of value from Maximo to SAP and also 
     * sets the outbound field(s) for the Object Structure.
     */
    private void setReceiptData(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ReceiptOutExt:setReceiptData");
        String orgId = structuredata.getCurrentData("ORGID");
        String siteId = structuredata.getCurrentData("SITEID");
        // The PO number is translated with the PO's site, not the receiving site.
        String poSiteId = structuredata.getCurrentData("POSITEID");
        // Every outbound receipt is sent with the Add action, whatever action it arrived with.
        structuredata.setAction("Add");
        structuredata.setCurrentData("PONUM", getPONumOut(structuredata.getCurrentData("PONUM"), false, false, orgId, poSiteId));
        structuredata.setCurrentData("TRANSDATE", checkDateToSAP(structuredata.getCurrentData("TRANSDATE")));
        structuredata.setCurrentData("ACTUALDATE", checkDateToSAP(structuredata.getCurrentData("ACTUALDATE")));
        // The Maximo org and site captured above key the storeroom lookup, before the next two
        // lines replace them with SAP values.
        structuredata.setCurrentData("TOSTORELOC", getXREFControl("SAPSTORERM", orgId, siteId, structuredata.getCurrentData("TOSTORELOC"), true));
        structuredata.setCurrentData("SITEID", getXREFControl("SAPSITEID", siteId, true));
        structuredata.setCurrentData("ORGID", getXREFControl("SAPORGID", orgId, true));
    }

    /**
     * Performs any necessary internal business rules.
     * Returns 1 to process the transaction and 2 to skip it.
     */
    private int checkBusinessRules(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ReceiptOutExt:checkBusinessRules");
        boolean receiptInspReq = poLine.isInspectionRequired();
        // Only receipts whose status maps to COMP can be processed. RECEIPT is processed unless it
        // is a material receipt needing inspection, TRANSFER only for material receipts, and
        // RETURN always; anything else is skipped. For example, a service receipt of type TRANSFER
        // returns 2.
        if("COMP".equals(MicUtil.getInternalValueList("RECEIPTSTATUS", structuredata.getCurrentData("STATUS"))))
        {
            if("RECEIPT".equals(MicUtil.getInternalValueList("ISSUETYP", structuredata.getCurrentData("ISSUETYPE"))))
            {
                if("MATRECTRANS".equals(structuredata.getCurrentMbo().getName()))
                    if(receiptInspReq)
                        return 2;
                    else
                        return 1;
                else
                    return 1;
            }
            if("TRANSFER".equals(MicUtil.getInternalValueList("ISSUETYP", structuredata.getCurrentData("ISSUETYPE"))))
            {
                if("MATRECTRANS".equals(structuredata.getCurrentMbo().getName()))
                    return 1;
                else
                    return 2;
            }
            if("RETURN".equals(MicUtil.getInternalValueList("ISSUETYP", structuredata.getCurrentData("ISSUETYPE"))))
                return 1;
        }
        return 2;
    }
}
