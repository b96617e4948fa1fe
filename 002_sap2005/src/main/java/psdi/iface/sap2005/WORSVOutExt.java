package psdi.iface.sap2005;

import java.rmi.RemoteException;
import java.util.List;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * WORSVOutExt is an outbound work order object extension. It extends
 * ERPOutExt to allow installation-specific customization of the Work Order
 * Integration Object and its inventory reservations.
 * <P>
 * The following methods are used to manipulate the work order integration
 * object when sending to the external system: <UL>
 * <LI><I>setDataOut</I>, which sets the outbound data
 * <LI><I>checkWOBusinessRules</I>, which determines if the work order should be
 * sent to SAP
 * <LI><I>checkRSVBusinessRules</I>, which determines if a reservation should be
 * sent to SAP
 * <LI><I>validateWoData</I> and <I>validateInvResData</I>, which ensure the
 * completeness and validity of the work order and reservation data
 * <LI><I>setWoData</I> and <I>setInvResData</I>, which convert the values for
 * SAP
 * </UL>
 */

public class WORSVOutExt extends ERPOutExt {

	/**
	 * Allows for the installation-specific customization of the WO service object.
	 * This method is invoked by the Maximo Interface Framework.
	 * <P>
	 * This method calls the checkWOBusinessRules(StructureData) method to
	 * determine whether to send the details to SAP; if not, the transaction is
	 * skipped.
	 * <P>
	 * If so, the setHeaderValues(StructureData, String) method sets the required
	 * transaction header information. Next, the validateWoData(StructureData)
	 * method verifies the work order data.
	 * <P>
	 * If the <I>checkRSVBusinessRules(StructureData, MboRemote)</I> method
	 * indicates the reservation should not be sent, it is removed from the
	 * integration object. Each remaining reservation's details are validated with
	 * validateInvResData(StructureData, MboRemote) before its data is updated with
	 * the appropriate values through the setInvResData(StructureData) method.
	 * <P>
	 * The WO related data is then set using the setWoData(StructureData) method
	 * and the namespace is changed to target SAP using the
	 * setSAPNamespace(StructureData) method.
	 * <P>
	 * The data representing the work order and its reservation information is
	 * returned.
	 * 
	 * @param data Data structure to be evaluated for this transaction
	 * @return Returns the data structure
	 * @exception java.rmi.RemoteException
	 * @exception psdi.util.MXException
	 */
	public StructureData setDataOut(StructureData data) throws MXException,
			RemoteException {
		integrationLogger.debug("Entering WORSVOutExt:setDataOut");
		// All reads and edits below use the clone, and the clone is what is returned.
		StructureData origData = (StructureData) data.clone();

		// Determine whether the work order is sent by SAP.
		checkSenderSysID(origData);

		// Check the WO rules and handle business rule failures (2 = skip)
		if (checkWOBusinessRules(origData) == 2) {
			integrationLogger.info("skip transaction");
			// A skip is signalled by throwing the skip_transaction message, not by returning null.
			throw new MXApplicationException("iface", "skip_transaction");
		}

		// Set the transaction header information
		setHeaderValues(origData, "msg_T_MX6_WORKORDER");

		// Validate the Work Order Data - throws error if error
		validateWoData(origData);

		/*
		 * Up to this point, there is no error in the data.
		 */

		/*
		 * At this level, the data should include only the entries that need to be
		 * processed. Remove the entries that fail the reservation business rules.
		 * 
		 * Check the business rules, each item (RSV) data as appropriate, and then
		 * format the data as required
		 */
		MboSetRemote reservationMboSet = origData.getCurrentMbo().getMboSet(
				"INVRESERVE");
		// The child list and the reservation MBO set are matched by INVRESERVEID, not by position.
		List childData = origData.getChildrenData("INVRESERVE");

		if (!childData.isEmpty()) {
			int rsvCount = childData.size();
			for (int j = 0; j < rsvCount; j++) {

				// This makes reservation j current. Each branch must restore the parent before the
				// next pass, so setAsCurrent and later setWoData work from the work order level.
				origData.setAsCurrent(childData, j);

				long reserve_id = origData.getCurrentDataAsLong("INVRESERVEID");
				MboRemote reservationMbo = reservationMboSet
						.getMboForUniqueId(reserve_id);

				// Check the RSV business rules and handle business rule failures
				if (checkRSVBusinessRules(origData, reservationMbo) == 2) {
					if (debugEnabled) {
						integrationLogger.debug("skip INVRESERVE object '"
								+ Integer.toString(j + 1)
								+ "' from WO integration object");
					}
					origData.setParentAsCurrent();
					// The child is removed from the structure and from childData. Lowering
					// rsvCount and j makes the next pass revisit index j, which now holds the
					// following reservation. Example: removing index 1 of 3 leaves 2 entries, and
					// index 1 is checked next.
					origData.removeChildData("INVRESERVE", j);
					childData.remove(j);
					rsvCount--;
					j--;
				} else {
					// Validate the data for each reservation
					validateInvResData(origData, reservationMbo);

					// Set the data for the reservation
					setInvResData(origData);

					origData.setParentAsCurrent();
				} // else
			} // for j
		} // if (!childData.isEmpty())

		/*
		 * Set the work order integration object
		 */
		setWoData(origData);

		integrationLogger.debug("Leaving WORSVOutExt:setDataOut");
		// The namespace changes last, after every field conversion.
		return setSAPNamespace(origData);
	}

	/**
	 * Converts values in the work order table to fit SAP. Invoked by
	 * <I>setDataOut</I>, this method does the following:
	 * <UL>
	 * <LI>Converts the work order numbers in the following fields:
	 * <UL>
	 * <LI>WONUM
	 * <LI>PARENT
	 * <LI>WOGROUP
	 * </UL>
	 * <LI>Sets the IO Type, AAC (account assignment category), cost object, and
	 * business area derived from the GL account
	 * </UL>
	 * 
	 * @exception java.rmi.RemoteException
	 * @exception psdi.util.MXException
	 */
	public void validateWoData(StructureData data) throws MXException,
			RemoteException {
		integrationLogger.debug("WORSVOutExt:validateWoData");
		// Both values come from GLACCOUNT. ioType is computed once so WONUM, PARENT and WOGROUP
		// are converted with the same type.
		String ioType = getIOType(data, "GLACCOUNT");
		String aacType = getAAC(data, "GLACCOUNT");
		boolean sapUPGrelease = data.getCurrentDataAsBoolean("SAP_UPG");
		String org = data.getCurrentData("ORGID");
		String site = data.getCurrentData("SITEID");

		data.setCurrentData("WONUM", getWONumOut(data.getCurrentData("WONUM"),
				ioType, true, sapUPGrelease, org, site));
		data.setCurrentData("PARENT",
				getWONumOut(data.getCurrentData("PARENT"), ioType, true,
						sapUPGrelease, org, site));
		data.setCurrentData("WOGROUP",
				getWONumOut(data.getCurrentData("WOGROUP"), ioType, true,
						sapUPGrelease, org, site));
		data.setCurrentData("SAP_IOTYPE", ioType);
		data.setCurrentData("SAP_AAC", aacType);
		// The cost object depends on the AAC derived above, so this must follow getAAC.
		data.setCurrentData("SAP_COSTOBJ",
				getCostObject(data, "GLACCOUNT", aacType));
		data.setCurrentData("SAP_BUSAREA", getBusArea(data, "GLACCOUNT"));

	}

	/**
	 * The setWoData(StructureData) method is used to set the WO integration object
	 * values from xref tables when sending the data to SAP.
	 * <P>
	 * This method does the following:
	 * <UL>
	 * <LI>converts siteid, orgid, and status values into SAP values
	 * </UL>
	 * <P>
	 * It uses as input a StructureData object, which is used as a data structure
	 * to represent WO integration object.
	 * 
	 * @exception java.rmi.RemoteException
	 * @exception psdi.util.MXException
	 */
	public void setWoData(StructureData data) throws MXException,
			RemoteException {
		integrationLogger.debug("WORSVOutExt:setWoData");

		/*
		 * Very simple - convert the values using the xref tables and set them for
		 * the data object
		 */
		data.setCurrentData("STATUS", getXREFControl("SAPIOSTATUS",
				data.getCurrentData("STATUS"), true));
		data.setCurrentData("SITEID", getXREFControl("SAPSITEID",
				data.getCurrentData("SITEID"), true));
		data.setCurrentData("ORGID", getXREFControl("SAPORGID",
				data.getCurrentData("ORGID"), true));
	}

	/**
	 * Performs the required edits on the WO integration object's reservation
	 * child.
	 * <P>
	 * The edits are as follows:
	 * <UL>
	 * <LI>there is a value in the ITEMNUM field of the structure data (throw
	 * error if not)
	 * <LI>the value of the RESERVEDQTY field is not zero
	 * <LI>the item number is SAP owned (skip transaction if not)
	 * <LI>the item is active in SAP
	 * <LI>the item is not a non-stock item (i.e. NS category)
	 * <LI>the inventory accounting is valid for SAP
	 * </UL>
	 * 
	 * @exception java.rmi.RemoteException
	 * @exception psdi.util.MXException
	 */
	public void validateInvResData(StructureData data, MboRemote rsvMbo)
			throws MXException, RemoteException {
		integrationLogger.debug("WORSVOutExt:validateInvResData");

		/*
		 * Start procedure by checking the required values and their validity.
		 */

		if (data.isCurrentDataNull("ITEMNUM")) {
			// A missing ITEMNUM is an error, while a non-SAP-owned item below is a skip.
			throw new MXApplicationException("iface", "sap_noITEMNUM");
		}
		// Only an exact zero is rejected; negative quantities pass this check.
		if (data.getCurrentDataAsDouble("RESERVEDQTY") == 0) {
			String val[] = new String[] { "RESERVEDQTY" };
			throw new MXApplicationException("iface", "sap_zeroValue", val);
		}

		/*
		 * Continue the edits by testing the matched item, if there is one.
		 */
		MboSetRemote itemSet = rsvMbo.getMboSet("ITEM");
		// Only the first related item is checked; with no item, the ownership and active checks
		// are skipped.
		MboRemote itemMbo = itemSet.moveFirst();
		if (itemMbo != null) {

			String itemSenderSysID = itemMbo.getString("OWNERSYSID");
			// A foreign-owned item throws skip_transaction, which skips the whole work order, not
			// only this reservation.
			if (!itemSenderSysID.equals(getExtSystem())) {
				if (infoEnabled) {
					integrationLogger.info("WORSVOutExt: No SAP owned item '"
							+ data.getCurrentData("ITEMNUM") + "' - SKIP.");
				}
				throw new MXApplicationException("iface", "skip_transaction");
			}

			if (!itemMbo.getBoolean("EXT_ACTIVE")) {
				String val[] = new String[] { data.getCurrentData("ITEMNUM") };
				throw new MXApplicationException("iface",
						"sap_disabledSAPItem", val);
			}
		}
		/*
		 * Continue the edits by testing the matched inventory record, if there is
		 * one for this piece of the work order.
		 */
		MboSetRemote invSet = rsvMbo.getMboSet("INVENTORY");
		// With no inventory record, the non-stock and accounting checks are skipped.
		MboRemote invMbo = invSet.moveFirst();
		if (invMbo != null) {
			/*
			 * Check if non-stock item.
			 */
			String category = MicUtil.getInternalValueList("CATEGORY",
					invMbo.getString("CATEGORY"));
			// The category is compared as its internal value, so any synonym of NS is rejected as
			// well.
			if ("NS".equals(category)) {
				String val[] = new String[] { data.getCurrentData("ITEMNUM") };
				throw new MXApplicationException("iface", "sap_nsItem", val);
			}

			/*
			 * Call method to see if the accounting is valid.
			 */
			String val[];

			if (!checkSAPInvAccounting(invMbo)) {
				val = new String[] { data.getCurrentData("ITEMNUM") };
				throw new MXApplicationException("iface",
						"sap_invalidInvAcct", val);
			}

		}
	}

	/**
	 * The setInvResData(StructureData) method is used to set the reservation
	 * integration object values from the xref tables when sending the data to SAP.
	 * <P>
	 * This method performs the following conversions:
	 * <UL>
	 * <LI>sets WONUM to the parent WONUM of given record
	 * <LI>sets SAP_AAC to F
	 * <LI>converts REQUIREDDATE to the SAP date format
	 * <LI>converts location, orgid and store location siteid values into SAP
	 * values
	 * </UL>
	 * <P>
	 * It also sets the action to <I>Add</I>.
	 * 
	 * @exception java.rmi.RemoteException
	 * @exception psdi.util.MXException
	 */
	public void setInvResData(StructureData data) throws MXException,
			RemoteException {
		integrationLogger.debug("WORSVOutExt:setInvResData");

		/*
		 * Call the appropriate conversion and xref routines for each data field to
		 * be processed.
		 */

		data.setCurrentAction("Add");
		// site holds the reservation's ORGID. It is the org argument to the SAPSTORERM lookup and
		// the value converted for ORGID.
		String site = data.getCurrentData("ORGID");
		// Read before STORELOCSITEID is overwritten below, so the location lookup gets the Maximo
		// site value.
		String storeLoc = data.getCurrentData("STORELOCSITEID");

		// validateWoData has already converted the parent WONUM, so each reservation carries the
		// SAP-form work order number.
		data.setCurrentData("WONUM", data.getParentData("WONUM"));

		// F is fixed for every reservation, independent of the AAC derived for the work order.
		data.setCurrentData("SAP_AAC", "F"); // Set this to F

		data.setCurrentData("REQUIREDDATE",
				dateToSAP(data.getCurrentData("REQUIREDDATE")));
		// Use from location always
		data.setCurrentData("LOCATION", getXREFControl("SAPSTORERM", site,
				storeLoc, data.getCurrentData("LOCATION"), true));
		// Must follow the LOCATION conversion, which needs the unconverted site value.
		data.setCurrentData("STORELOCSITEID", getXREFControl("SAPSITEID",
				storeLoc, true));
		data.setCurrentData("ORGID", getXREFControl("SAPORGID", site, true));

	}

	/**
	 * Determines whether a work order should be sent to SAP. Invoked by
	 * <I>setDataOut</I>, this method validates the control setting and the
	 * record's status.
	 * <P>
	 * This method does the following:
	 * <UL>
	 * <LI>If the SAPWOOUT control is false, returns 2 (skip)
	 * <LI>If the work order's status is in the WOSEND internal domain value list,
	 * it returns 1 (allow)
	 * <LI>Else, it returns 2 (skip)
	 * </UL>
	 * <P>
	 * The status check is done by the checkStatus(StructureData, String, String,
	 * String) method.
	 * 
	 * @exception java.rmi.RemoteException
	 * @exception psdi.util.MXException
	 */
	public int checkWOBusinessRules(StructureData data) throws MXException,
			RemoteException {
		integrationLogger.debug("WORSVOutExt:checkWOBusinessRules");

		/*
		 * The control setting determines the initial action.
		 */
		if (!isControlTrue("SAPWOOUT")) {
			// With the control off, every work order is skipped whatever its status. The status
			// check below runs before setWoData, so it sees Maximo org, site and status values.
			return 2;
		}

		/*
		 * The WO Status determines the next action
		 */
		if (checkStatus(data, "WOSEND", data.getCurrentData("ORGID"),
				data.getCurrentData("SITEID"))) {
			return 1;
		}

		return 2;
	}

	/**
	 * Determines whether a reservation should be sent to SAP. Invoked by
	 * <I>setDataOut</I>.
	 * <P>
	 * This method does the following:
	 * <UL>
	 * <LI>If the SAPRSVOUT control is false, returns 2 (skip)
	 * <LI>If the action is Add, the method returns 1 (allow)
	 * <LI>If the rsvMbo object exists and its SENDERSYSID field is null, then it
	 * returns 1 (allow)
	 * <LI>Otherwise, it returns 2 (skip)
	 * </UL>
	 * 
	 * @exception java.rmi.RemoteException
	 * @exception psdi.util.MXException
	 */
	public int checkRSVBusinessRules(StructureData data, MboRemote rsvMbo)
			throws MXException, RemoteException {
		integrationLogger.debug("WORSVOutExt:checkRSVBusinessRules");

		/*
		 * The control setting determines the initial action.
		 */
		if (!isControlTrue("SAPRSVOUT")) {
			return 2;
		}

		/*
		 * If the reservation is a new record, then it's an Add - send it to SAP
		 */
		if (data.getCurrentAction().equals("Add")) {
			// Called while the reservation is current: an Add reservation is sent whatever its
			// sender.
			return 1;
		}

		/*
		 * If the sender sys id is null, the reservation did not come from the
		 * external system.
		 */
		if (rsvMbo != null && rsvMbo.isNull("SENDERSYSID")) {
			// A null rsvMbo falls through to skip. Reservations with SENDERSYSID set came from an
			// external system and are not sent.
			return 1;
		}
		return 2;
	}

}
