/*
 * Prepares an outbound inventory reservation for SAP. setDataOut works on a clone of the
 * structure, checks the sender, and asks checkBusinessRules whether to skip. It then sets the
 * message header and validates the record with validateInvResData unless the action is Delete.
 * setInvResData translates the date and keys, and the SAP namespace is applied last. A skip is
 * signalled by throwing an MXApplicationException with the skip_transaction key, either from
 * setDataOut when the rules return 2 or from validation when the item belongs to another system.
 * Validation reads ORGID in its Maximo form, so setInvResData, which replaces ORGID with its SAP
 * cross-reference, has to run after it.
 */
package psdi.iface.sap2005;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class is used to set the data to be sent out to RFC format.It performs
 * actions needed for outbound integration of Inventory Reservations.
 */
public class RSVOutExt extends ERPOutExt
{
    /**
     * Constructor
     */
    public RSVOutExt()
    {
    }

    /**
     * Sets the outbound data in XML structure.
     */
    public StructureData setDataOut(StructureData structuredata) throws MXException, RemoteException
    {
        integrationLogger.debug("Entering RSVOutExt:setDataOut");
        // Every setter below acts on structuredata1, and it is this clone that is namespaced and
        // returned.
        StructureData structuredata1 = (StructureData)structuredata.clone();
        checkSenderSysID(structuredata1);
        // 2 = skip the transaction
        if(checkBusinessRules(structuredata1) == 2)
        {
            integrationLogger.info("skip transaction");
            // The skip is reported by throwing, so nothing after this point runs for a skipped
            // reservation.
            throw new MXApplicationException("iface", "skip_transaction");
        }
        setHeaderValues(structuredata1, "msg_T_MX6_INVRESERVE");
        // Deletes bypass validateInvResData, so they are not rejected for a missing item or zero
        // quantity, and they get no SAP_AAC, SAP_COSTOBJ or SAP_BUSAREA values from it.
        if(!structuredata1.getAction().equals("Delete"))
            validateInvResData(structuredata1);
        setInvResData(structuredata1);
        integrationLogger.debug("Leaving RSVOutExt:setDataOut");
        return setSAPNamespace(structuredata1);
    }

    /**
     * Validates the reservation data (item, quantity, inventory) and sets the
     * SAP account assignment fields.
     */
    public void validateInvResData(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("RSVOutExt:validateInvResData");
        if(structuredata.isCurrentDataNull("ITEMNUM"))
            throw new MXApplicationException("iface", "sap_noITEMNUM");
        // The comparison is exact: a RESERVEDQTY of 0 is rejected, while any non-zero value,
        // negative included, passes.
        if(structuredata.getCurrentDataAsDouble("RESERVEDQTY") == 0.0D)
        {
            String params[] = {
                "RESERVEDQTY"
            };
            throw new MXApplicationException("iface", "sap_zeroValue", params);
        }
        // When the reservation has no related ITEM, moveFirst gives null and the ownership and
        // active checks are skipped entirely.
        MboRemote item = structuredata.getCurrentMbo().getMboSet("ITEM").moveFirst();
        if(item != null)
        {
            // An item owned by any system other than this external system aborts the reservation
            // as a skip rather than as an error.
            if(!item.getString("OWNERSYSID").equals(getExtSystem()))
            {
                if(infoEnabled)
                    integrationLogger.info("RSVOutExt: No SAP owned item '" + structuredata.getCurrentData("ITEMNUM") + "' - SKIP.");
                throw new MXApplicationException("iface", "skip_transaction");
            }
            if(!item.getBoolean("EXT_ACTIVE"))
            {
                String params[] = {
                    structuredata.getCurrentData("ITEMNUM")
                };
                throw new MXApplicationException("iface", "sap_disabledSAPItem", params);
            }
        }
        MboRemote inventory = structuredata.getCurrentMbo().getMboSet("INVENTORY").moveFirst();
        if(inventory != null)
        {
            // CATEGORY is mapped to its internal value, so a site-specific synonym of NS is still
            // caught.
            String category = MicUtil.getInternalValueList("CATEGORY", inventory.getString("CATEGORY"));
            if("NS".equals(category))
            {
                String params[] = {
                    structuredata.getCurrentData("ITEMNUM")
                };
                throw new MXApplicationException("iface", "sap_nsItem", params);
            }
            if(!checkSAPInvAccounting(inventory))
            {
                String params[] = {
                    structuredata.getCurrentData("ITEMNUM")
                };
                throw new MXApplicationException("iface", "sap_invalidInvAcct", params);
            }
        }
        // With SAPWOOUT off, WONUM is blanked and the account assignment comes from GLACCOUNT.
        // With SAPWOOUT on and a WONUM present, the reservation is sent against the work order
        // with SAP_AAC "F" and no cost object or business area.
        if(!isControlTrue("SAPWOOUT"))
            structuredata.setCurrentDataNull("WONUM");
        if(structuredata.isCurrentDataNull("WONUM") || !isControlTrue("SAPWOOUT"))
        {
            structuredata.setCurrentData("SAP_AAC", getAAC(structuredata, "GLACCOUNT"));
            // getCostObject is given the SAP_AAC value set on the line above, so these two lines
            // must stay in this order.
            structuredata.setCurrentData("SAP_COSTOBJ", getCostObject(structuredata, "GLACCOUNT", structuredata.getCurrentData("SAP_AAC")));
            structuredata.setCurrentData("SAP_BUSAREA", getBusArea(structuredata, "GLACCOUNT"));
        } else
        {
            // The IO type is derived from GLACCOUNT and passed on so that getWONumOut can format
            // the outbound work-order number.
            String ioType = getIOType(structuredata, "GLACCOUNT");
            String orgId = structuredata.getCurrentData("ORGID");
            String siteId = structuredata.getCurrentData("SITEID");
            structuredata.setCurrentData("WONUM", getWONumOut(structuredata.getCurrentData("WONUM"), ioType, false, false, orgId, siteId));
            structuredata.setCurrentData("SAP_AAC", "F");
            structuredata.setCurrentDataNull("SAP_COSTOBJ");
            structuredata.setCurrentDataNull("SAP_BUSAREA");
        }
    }

    /**
     * Performs any necessary translations of value from Maximo to SAP and also 
     * sets the outbound field(s) for the Object Structure.
     */
    public void setInvResData(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("RSVOutExt:setInvResData");
        String orgId = structuredata.getCurrentData("ORGID");
        // The site used here is the storeroom's site (STORELOCSITEID), not SITEID, so the
        // storeroom cross-reference is keyed by the site that owns the storeroom.
        String siteId = structuredata.getCurrentData("STORELOCSITEID");
        structuredata.setCurrentData("REQUIREDDATE", dateToSAP(structuredata.getCurrentData("REQUIREDDATE")));
        // The storeroom lookup uses the Maximo org and site captured above, before the next two
        // lines overwrite those fields with SAP values; reordering these lines would change the
        // lookup keys.
        structuredata.setCurrentData("LOCATION", getXREFControl("SAPSTORERM", orgId, siteId, structuredata.getCurrentData("LOCATION"), true));
        structuredata.setCurrentData("STORELOCSITEID", getXREFControl("SAPSITEID", siteId, true));
        structuredata.setCurrentData("ORGID", getXREFControl("SAPORGID", orgId, true));
    }

    /**
     * Performs any necessary internal business rules.
     * Returns 1 to process the transaction and 2 to skip it.
     */
    public int checkBusinessRules(StructureData structuredata)
        throws MXException, RemoteException
    {
        integrationLogger.debug("RSVOutExt:checkBusinessRules");
        // With SAPRSVOUT off, every reservation is skipped, whatever its owner or action.
        if(!isControlTrue("SAPRSVOUT"))
        {
            if(debugEnabled)
                integrationLogger.debug("RSVOutExt: control SAPRSVOUT unchecked - SKIP.");
            return 2;
        }
        MboRemote owner = structuredata.getCurrentMbo().getOwner();
        // A reservation with no owner, or with an owner other than a work order, falls through and
        // is processed.
        boolean ownerIsWorkOrder = owner == null ? false : owner.getName().equalsIgnoreCase("WORKORDER");
        if(ownerIsWorkOrder)
        {
            // Work-order reservations are filtered only while SAPWOOUT is on. Add is skipped, and
            // Delete is skipped when the work order is in WAPPR, CAN or CLOSE. For example, a
            // Delete on a work order whose status maps to APPR returns 1.
            if(isControlTrue("SAPWOOUT"))
            {
                if(structuredata.getAction().equals("Add"))
                {
                    if(debugEnabled)
                        integrationLogger.debug("RSVOutExt: Action = '" + structuredata.getAction() + "' - SKIP.");
                    return 2;
                }
                if(structuredata.getAction().equals("Delete"))
                {
                    if(debugEnabled)
                        integrationLogger.debug("RSVOutExt: Action = '" + structuredata.getAction() + "'");
                    // The status is mapped to its internal value so that site synonyms compare
                    // against the base values.
                    String woStatus = MicUtil.getInternalValueList("WOSTATUS", owner.getString("STATUS"));
                    if("WAPPR".equalsIgnoreCase(woStatus) || "CAN".equalsIgnoreCase(woStatus) || "CLOSE".equalsIgnoreCase(woStatus))
                    {
                        if(debugEnabled)
                            integrationLogger.debug("RSVOutExt: Workorder STATUS = '" + woStatus + "' - SKIP.");
                        return 2;
                    }
                    if(debugEnabled)
                        integrationLogger.debug("RSVOutExt: Workorder STATUS = '" + woStatus + "' - PROCESS.");
                } else
                if(debugEnabled)
                    integrationLogger.debug("RSVOutExt: Action = '" + structuredata.getAction() + "' - PROCESS.");
            } else
            if(debugEnabled)
                integrationLogger.debug("RSVOutExt: control SAPWOOUT unchecked - PROCESS.");
        } else
        if(debugEnabled)
            integrationLogger.debug("RSVOutExt: Owner is not WORKORDER - PROCESS.");
        // Every path that is not skipped above ends here with 1, meaning process.
        return 1;
    }
}
