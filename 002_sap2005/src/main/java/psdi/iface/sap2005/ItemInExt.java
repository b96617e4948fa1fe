package psdi.iface.sap2005;

import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/******************************************************************************
 * Integration Object Extension class for ITEM, SAP-specific customizations
 * applied for inbound integration to Maximo
 *
 */
public class ItemInExt extends ERPInExt
{
    /**
     * Extension of method from site-package for ITEM inbound integration
     * Integration Framework will use return of this method to construct input XML document
     * 
     * @param data - StructureData object, representation of XML document
     * @return - StructureData object, representation of Maximo XML document
     * @throws MXException - all Maximo-specific exceptions
     * @throws RemoteException - all remote exceptions
     */
    public StructureData setDataIn(StructureData data) throws MXException, RemoteException
    {
        integrationLogger.debug("Entering ItemInExt:setDataIn");
    	// set Maximo namespace based on the specified namespace value
    	data = setMaximoNamespace(data);
    	// go through all integration objects
    	do
    	{
    		// Objects whose action is Change are passed through without mapping. The language
    		// objects that validateItemData appends use this action and already hold Maximo
    		// values, so mapping them again is avoided.
    		if (!"Change".equals(data.getAction()))
    		{
    		    setItemData(data);
    		    // setItemData runs first because validateItemData reads the item's ISSUEUNIT and
    		    // ORDERUNIT for the inventory update.
    		    validateItemData(data);
    		}
		}
    	while (data.moveToNextIntObject());
    	
    	// return data
    	integrationLogger.debug("Leaving ItemInExt:setDataIn");
    	return data;
    }
    
    /**
     * Map SAP-specific data to Maximo values
     * 
     * @param data - StructureData object, representation of XML document
     * @throws MXException - all Maximo-specific exceptions
     * @throws RemoteException - all remote exceptions
     */
    private void setItemData(StructureData data) throws MXException, RemoteException
    {
		integrationLogger.debug("ItemInExt:setItemData");
		
        // get ItemSetID from external value and write it to data
		data.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", data.getCurrentData("ITEMSETID"), false));
		
		// remove leading zero
		data.setCurrentData("ITEMNUM", removeLeadingZero(data.getCurrentData("ITEMNUM")));
		
		// map EXT_ACTIVE to a Y/N value
		data.setCurrentData("EXT_ACTIVE", getYorN(data.getCurrentData("EXT_ACTIVE")));
		
		// set SYSID values of the record
		setSysID(data);
		
		// add a CONVERSION child record when order and issue units differ by a factor other than 1
		double dConversion = string2Double(data.getCurrentData("CONVERSION"));
		// CONVERSION is always dropped from the item record. A factor of 1 adds nothing. Any other
		// factor is carried only by the new child, for example "12" gives a child from ORDERUNIT
		// to ISSUEUNIT with CONVERSION 12.
		data.removeFromCurrentData("CONVERSION");
		if (dConversion != 1)
		{
    		// The new child becomes current, so the units are read from the parent item. Returning
    		// to the parent afterwards keeps later steps working on the item.
    		data.createChildrenData("CONVERSION", true);
            data.setCurrentData("FROMMEASUREUNIT", data.getParentData("ORDERUNIT"));
            data.setCurrentData("TOMEASUREUNIT", data.getParentData("ISSUEUNIT"));
            data.setCurrentData("CONVERSION", dConversion);
            data.setParentAsCurrent();
		}
    }
    
    /**
     * Update inventory units and add integration objects for translated descriptions
     * 
     * @param data - StructureData
     * @throws MXException - all Maximo-specific exceptions
     * @throws RemoteException - all remote exceptions
     */
    private void validateItemData(StructureData data) throws MXException, RemoteException
    {
		integrationLogger.debug("ItemInExt:validateItemData");
		
		// declare local variables
		final String sWhere = "itemnum = :1 and itemsetid = :2";
		String sItemNum = removeLeadingZero(data.getCurrentData("ITEMNUM"));
    	String sItemSetID = data.getCurrentData("ITEMSETID");
		
		// retrieve Inventory records if they exist and overwrite their unit values
		final SqlFormat sqlFormatInv = new SqlFormat(getUserInfo(), sWhere);
        sqlFormatInv.setObject(1, "INVENTORY", "ITEMNUM", sItemNum);
        sqlFormatInv.setObject(2, "INVENTORY", "ITEMSETID", sItemSetID);
        MboSetRemote invMboSet = getMboSet("INVENTORY");
        // The inventory changes join the integration transaction and carry the INTEGRATION and
        // SENDER entries set on it.
        invMboSet.setMXTransaction(getMXTransaction());
		getMXTransaction().put("INTEGRATION", true);
		getMXTransaction().put("SENDER", getExtSystem());
        invMboSet.setWhere(sqlFormatInv.format());
        invMboSet.reset();
		// Every inventory record of the item in this item set gets the incoming units. With no
		// records, nothing is updated.
		int iInvMboCount = invMboSet.count();
		for (int m=0; m<iInvMboCount; m++)
		{
	        MboRemote invMbo = invMboSet.moveTo(m);
	        try
	        {
				invMbo.setValue("ISSUEUNIT", data.getCurrentData("ISSUEUNIT"), 6L);
				invMbo.setValue("ORDERUNIT", data.getCurrentData("ORDERUNIT"), 6L);
				if (debugEnabled) integrationLogger.debug("ItemInExt: Updated Inventory UOM for Item " + data.getCurrentData("ITEMNUM") + " in ItemSet " + data.getCurrentData("ITEMSETID"));
	        }
	        catch (MXException mxe)
	        {
			    // A failure on any inventory record ends the whole message. The caught exception
			    // is replaced by one naming the item and item set.
			    String[] params = {data.getCurrentData("ITEMNUM"), data.getCurrentData("ITEMSETID")};
			    throw new MXApplicationException("iface", "sap_updateInventoryFailed", params);
	        }
		}
		
		// custom section for adding language child records
		int iSrcPos = data.getCurrentPosition();
		if (debugEnabled) integrationLogger.debug("ItemInExt: Current Position of Integration Object is " + iSrcPos);

		List list0 = data.getChildrenData("L_DESC");
		if (!list0.isEmpty())
		{
		    // Only the first L_DESC child is read. Each of its item children describes one
		    // language.
		    data.setAsCurrent(list0, 0);

		    List list1 = data.getChildrenData("item");
		    if (!list1.isEmpty())
		    {
		    	int iSize = list1.size();
		    	for (int i=0; i<iSize; i++)
		    	{
		    		data.setAsCurrent(list1, i);

		    		// check for language data existence
		    		if (data.isInCurrentData("TRANS_LANGCODE"))
		    		{
				    	// get values from source
			    		String sLang = data.getCurrentData("TRANS_LANGCODE");
			    		String sDescription = data.getCurrentData("DESCRIPTION");
			    		String sLongDescription = data.getCurrentData("DESCRIPTION_LONGDESCRIPTION");

			    		// set values on new integration object
			            data.addIntObject();
			            data.setPrimaryObject("ITEM");
			            // The Change action makes setDataIn's loop skip mapping when it reaches
			            // this object.
			            data.setAction("Change");
			            data.setCurrentData("ITEMSETID", sItemSetID);
			            data.setCurrentData("ITEMNUM", sItemNum);
			            data.setCurrentData("TRANS_LANGCODE", sLang);
			    		data.setCurrentData("DESCRIPTION", sDescription);
			    		data.setCurrentData("DESCRIPTION_LONGDESCRIPTION", sLongDescription);
			    		setSysID(data); // set SYSID values of the record
			    		if (debugEnabled) integrationLogger.debug("ItemInExt: Added new Integration Object for Item " + sItemNum + " and Language " + sLang + " on Position " + data.getCurrentPosition());
			    	}
		    	}
		    }
		}
		// The source object must be current again before L_DESC is removed from it.
		data.setCurrentPosition(iSrcPos); // Move to source position
		data.breakIntObject();
		if (debugEnabled) integrationLogger.debug("ItemInExt: Go back to source Integration Object on Position " + iSrcPos);
		
		// remove L_DESC element
		data.removeChildren("L_DESC");
    }
}
