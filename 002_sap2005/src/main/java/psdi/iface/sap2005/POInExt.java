package psdi.iface.sap2005;

import java.rmi.RemoteException;
import java.util.ArrayList;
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
 * This is the extension of POIn class created to work with
 * SAP 2005 inbound purchase orders.
 * 
 * Maximo objects:
 *   
 * 		PO
 * 		|
 * 	------------
 *  |          |
 *  POLINE    POLINE
 *  
 */
public class POInExt extends ERPInExt {

	private MboRemote poLine;
	private List poTypes; //For checking PO type
	private List allPR; //Tracks PRNUM-PRLINE for deleting.
	private List sites;
	private String mx5PO;
	
	public StructureData setDataIn(StructureData sd) throws MXException, RemoteException 
	{
		integrationLogger.debug("Entering POInExt:setDataIn");
		
		sd = setMaximoNamespace(sd); //Set Maximo namespace.

		mx5PO = sd.getCurrentData("MX5PO");
		
		setPOData(sd); //Set all PO fields.
	
		// Per-message state, rebuilt on every call. validateLineData appends to all three lists,
		// and setPOType and splitPO read them afterwards.
		poTypes = new ArrayList();
		allPR = new ArrayList();
		sites = new ArrayList();
		
		String toSiteId = null;
		
		//Validate the PO fields as compared to database.
		validatePOData(sd);

		List poLines = sd.getChildrenData("POLINE");
		
		if (!poLines.isEmpty())
		{
			int poLinesSize = poLines.size(); //Just saving some horse power...

			for (int i = 0; i < poLinesSize; i++)
			{
				/*
				 * Set the child POLINE as the current object in the
				 * StructureData.  This is just to make our life a little easier
				 * when getting the data out, since we don't have to specify 
				 * the table it belongs too (we asum its for the current one.)
				 */
				sd.setAsCurrent(poLines, i);
				
				// Runs before the blocked check, which looks up the line by the converted PONUM
				// and TOSITEID set here.
				setLineData(sd);

				String action = null;
				
				// Must run before the Change test below, because it loads the existing line into
				// poLine as a side effect.
				if (isPOLineBlocked(sd))
				{					
					/*
					 * Line is flagged S or L and nothing has been received, delete it.
					 */
					action = "Delete";
				}
				else if (poLine != null)
				{
					action = "Change";
				}
				else
				{
					/*
					 * Must be a new POLINE.
					 */
					action = "Add";
				}
				
				if(debugEnabled)
					integrationLogger.debug("POInExt: set action=" + action + " for POLINE:" + sd.getCurrentData("POLINENUM") + "!");
				
				//Set the POLINE action
				sd.setCurrentAction(action);
				
				/*
				 * Validate the PO Line fields.
				 */
				validateLineData(sd);
				
				// Only the last line's value is kept. It is used only when all lines share a
				// single site, so any line would give the same value.
				if (getYorN(mx5PO) == 1)
				{
					toSiteId = sd.getCurrentData("TOSITEID");
				}
				
				// Return to the PO header so the next line and setPOType act on the PO, not on a
				// line.
				sd.setParentAsCurrent();
			}
		}

		setPOType(sd);
		
		// With one site, the PO is renumbered for that site. With several sites, splitPO builds
		// one PO per site instead.
		if(getYorN(mx5PO) == 1 && sites.size() == 1)
		{
			sd.setCurrentData("PONUM", getPONumIn(sd.getCurrentData("PONUM"), mx5PO, sd.getCurrentData("ORGID"), toSiteId));
			sd.setCurrentData("SITEID", toSiteId);
		}
		if(getYorN(mx5PO) == 1 && sites.size() > 1)
		{
			splitPO(sd);
		}
		
		integrationLogger.debug("Leaving POInExt:setDataIn");

		return sd;
	}
	
	/**
	 * Set all fields for PO.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void setPOData(StructureData sd) throws MXException, RemoteException
	{
		integrationLogger.debug("POInExt:setPOData");
		
		/*
		 * Set OrgId.
		 */
		String orgId = getXREFControl("SAPORGID", sd.getCurrentData("ORGID"), false);
		
		/*
		 * Set SiteId.
		 */
		String siteId = getXREFControl("SAPPURCHSITEID", orgId, null, sd.getCurrentData("SAP_PURCH_ORG"), false);
		
		sd.setCurrentData("ORGID", orgId);
		sd.setCurrentData("SITEID", siteId);
		
		/*
		 * If MX5PO is false, remove leading zero.
		 * PO must be free format, else, leave the leading zero.
		 */
		if (getYorN(mx5PO) == 0)
		{
			sd.setCurrentData("PONUM", removeLeadingZero(sd.getCurrentData("PONUM")));
		}
		
		/*
		 * Always remove the lead zero on vendor 
		 */
		sd.setCurrentData("VENDOR", removeLeadingZero(sd.getCurrentData("VENDOR")));
		
		/*
		 * Convert Dates to Maximo format.
		 */
		sd.setCurrentData("ORDERDATE", dateToMaximo(sd.getCurrentData("ORDERDATE")));
		
		/*
		 * Set PO status.
		 */
		sd.setCurrentData("STATUS", MicUtil.getExternalValueList("POSTATUS", "APPR", siteId, orgId));
		
		/*
		 * Set the exchange rate.
		 */
		sd.setCurrentData("EXCHANGERATE", numberToMaximo(sd.getCurrentData("EXCHANGERATE")));

		/*
		 * Set BUYAHEAD field.
		 */
		sd.setCurrentData("BUYAHEAD", 1);
		
		// resolve sysid field
		setSysID(sd);
	}

	/**
	 * Validate the PO data.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void validatePOData(StructureData sd) throws MXException, RemoteException
	{
		integrationLogger.debug("POInExt:validatePOData");
		
		String action = null;
		
		// The lookup uses the PONUM and SITEID already converted by setPOData, so this must run
		// after it.
		if (getYorN(mx5PO) == 0)
		{
			/*
			 * If MX5PO is false => PO is free format.
			 */		
			SqlFormat sf = new SqlFormat(getUserInfo(), "ponum = :1 and siteid = :2");
			sf.setObject(1, "PO", "PONUM", sd.getCurrentData("PONUM"));
			sf.setObject(2, "PO", "SITEID", sd.getCurrentData("SITEID"));
	
			MboSetRemote poSet = getMboSet("PO");
			poSet.setWhere(sf.format());
			poSet.reset();
			MboRemote po = poSet.moveFirst();
			// Only whether a PO exists matters here, so the set is closed right after the first
			// fetch.
			poSet.close();
			
			if (po != null)
			{
				action = "Change";	
			}
			else
			{
				action = "Add";
			}
		}
		else
		{
			/*
			 * If MX5PO is true => PO uses Maximo numbering scheme.
			 */		
			action = "Change";	
		}
		
		if(debugEnabled)
			integrationLogger.debug("POInExt: set action=" + action + " for PO!");
		
		sd.setAction(action); //Set the PO action from above.
	
		/*
		 * Resolve the contractrefid only if a contract is referenced
		 * and it exists.
		 */
		if (!sd.isCurrentDataNull("CONTRACTREFNUM"))
		{
			MboSetRemote contractSet = getMboSet("CONTRACT");
			SqlFormat sf = new SqlFormat(getUserInfo(), "contractnum = :1 and revisionnum = :2 and orgid = :3");
			
			sf.setObject(1, "CONTRACT", "CONTRACTNUM", sd.getCurrentData("CONTRACTREFNUM"));
			sf.setObject(2, "CONTRACT", "REVISIONNUM", sd.getCurrentData("CONTRACTREFREV"));
			sf.setObject(3, "CONTRACT", "ORGID", sd.getCurrentData("ORGID"));

			contractSet.setWhere(sf.format());
			contractSet.reset();
			
			MboRemote c = contractSet.moveFirst();
			
			if (c == null)
			{
				/*
				 * Can't find the contract, remove all.
				 */				
				sd.setCurrentDataNull("CONTRACTREFNUM");
				// Clearing both values makes every line see a null parent CONTRACTREFNUM, so each
				// line is typed STD.
				sd.setCurrentDataNull("CONTRACTREFREV");
			}
			else
			{
				sd.setCurrentData("CONTRACTREFID", c.getString("CONTRACTID"));
			}
			
			contractSet.close();
		}
	}
	
	/**
	 * Set all the line fields.
	 */
	public void setLineData(StructureData sd) throws MXException, RemoteException
	{
		integrationLogger.debug("POInExt:setLineData");
		
		String orgId = sd.getParentData("ORGID");
		String parentSiteId = sd.getParentData("SITEID");
		// This is the line's receiving site. SITEID stays on the PO's purchasing site until
		// validateLineData and splitPO change it.
		String toSiteId = getXREFControl("SAPSITEID", sd.getCurrentData("TOSITEID"), false);
		
		/*
		 * Always set PONUM on the POLINE.
		 */
		sd.setCurrentData("PONUM", getPONumIn(sd.getCurrentData("PONUM"), mx5PO, orgId, toSiteId));
		
		/*
		 * Always set PR Number for the line's site.
		 */
		sd.setCurrentData("PRNUM", getPRNumIn(sd.getCurrentData("PRNUM"), orgId, toSiteId));
		
		sd.setCurrentData("ITEMSETID", getXREFControl("SAPITEMSETID", sd.getCurrentData("ITEMSETID"), false));
		
		sd.setCurrentData("ORGID", orgId);
		sd.setCurrentData("SITEID", parentSiteId);
		sd.setCurrentData("TOSITEID", toSiteId);
		
		/*
		 * Date Formatting.
		 */
		sd.setCurrentData("VENDELIVERYDATE", dateToMaximo(sd.getCurrentData("VENDELIVERYDATE")));

		/*
		 * Format the numbers.
		 */
		sd.setCurrentData("ORDERQTY", numberToMaximo(sd.getCurrentData("ORDERQTY")));
		sd.setCurrentData("UNITCOST", numberToMaximo(sd.getCurrentData("UNITCOST")));

		/*
		 * Reset the itemnum and store the 
		 * information read from the conversion table.
		 */
		sd.setCurrentData("ITEMNUM", removeLeadingZero(sd.getCurrentData("ITEMNUM")));
		sd.setCurrentData("STORELOC", getXREFControl("SAPSTORERM", orgId, toSiteId, sd.getCurrentData("STORELOC"), false));
		
		/*
		 * REFWO
		 * 
		 * Get the Maximo work order number.
		 */
		sd.setCurrentData("REFWO", getWONumIn(sd.getCurrentData("REFWO"), orgId, toSiteId));
		
		sd.setCurrentData("RECEIPTREQD", getYorN(sd.getCurrentData("RECEIPTREQD")));
		sd.setCurrentData("SAP_RECV_REQ", getYorN(sd.getCurrentData("SAP_RECV_REQ")));
	}
	
	/**
	 * Validate the PO lines data.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void validateLineData(StructureData sd) throws MXException, RemoteException
	{
		integrationLogger.debug("POInExt:validateLineData");
		
		if (!sd.isCurrentDataNull("PRNUM"))
		{
			/*
			 * Perform simple sanity checks to determine if the Requisition
			 * associated with this PO is OK.
			 */
			String prNum = sd.getCurrentData("PRNUM");
			MboSetRemote prSet = getMboSet("PR");
			SqlFormat sf = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
			sf.setObject(1, "PR", "PRNUM",prNum);
			sf.setObject(2, "PR", "SITEID", sd.getCurrentData("TOSITEID"));
	
			prSet.setWhere(sf.format());
			prSet.reset();

			MboRemote pr = prSet.moveFirst();
			
			if (pr == null)
			{
				prSet.close();
				String[] parameters = {prNum};
				// A PR number that is not found at the line's TOSITEID rejects the whole message.
				throw new MXApplicationException("iface", "sap_noPRinMAX", parameters);
			}
			else
			{
				String prStatus = MicUtil.getInternalValueList("PRSTATUS", pr.getString("STATUS"));
				
				/*
				 * REQ is not approved, drop the PR reference.
				 */
				if (!"APPR".equals(prStatus))
				{
					sd.removeFromCurrentData("PRNUM");
					sd.removeFromCurrentData("PRLINENUM");
				}
				else
				{
					String prLineNum = removeLeadingZero(sd.getCurrentData("PRLINENUM"));
					
					// The key joins PR number and line, for example "1001-1". Only the first PO
					// line that cites a given PR line keeps the reference; later ones lose PRNUM
					// and PRLINENUM.
					if (allPR.contains(prNum + "-" + prLineNum))
					{
						sd.removeFromCurrentData("PRNUM");
						sd.removeFromCurrentData("PRLINENUM");
					}
					else
					{
						allPR.add(prNum + "-" + prLineNum);
					}
				}
				
				if (sd.isCurrentDataNull("ITEMNUM"))
				{
					sd.removeFromCurrentData("ITEMNUM");
					sd.removeFromCurrentData("STORELOC");
				}
				
				if (sd.isCurrentDataNull("REFWO"))
				{
					sd.removeFromCurrentData("REFWO");
				}
			}
			
			prSet.close();
		}
		
		// A line type is derived only for new lines that have no type and no PR. This includes
		// lines whose PR reference was just dropped above.
		if (sd.isCurrentDataNull("LINETYPE") && sd.isCurrentDataNull("PRNUM") && sd.getCurrentAction().equals("Add"))
		{
			if(sd.isCurrentDataNull("ITEMNUM"))
			{
				sd.setCurrentDataNull("STORELOC");
	
				/*
				 * if the xref of SAPLINETYPE exists for the item's G/L account number, use it.
				 */
				if (doesXREFExist("SAPLINETYPE", sd.getCurrentData("ORGID"), sd.getCurrentData("SITEID"), sd.getCurrentData("SAP_GLACCOUNT"), false))
				{
					sd.setCurrentData("LINETYPE", getXREFControl("SAPLINETYPE", sd.getCurrentData("ORGID"), sd.getCurrentData("SITEID"), sd.getCurrentData("SAP_GLACCOUNT"), false));
				}
				/*
				 * else, the item number is blank in the PO Line, look for the SAPLINETYPE DEFAULT xref.
				 */
				else if (doesXREFExist("SAPLINETYPE", sd.getCurrentData("ORGID"), sd.getCurrentData("SITEID"), "DEFAULT", false))
				{
					sd.setCurrentData("LINETYPE", getXREFControl("SAPLINETYPE", sd.getCurrentData("ORGID"), sd.getCurrentData("SITEID"), "DEFAULT", false));
				}
				else
				{
					/*
					 * Default to a service line.
					 */
					sd.setCurrentData("LINETYPE", "SERVICE");
				}
			}
			else
			{
				/*
				 * If an item number is given, consider it a material transaction.
				 */
				sd.setCurrentData("LINETYPE", MicUtil.getExternalValueList("LINETYPE", "ITEM", sd.getCurrentData("SITEID"), sd.getCurrentData("ORGID")));
			}
		}

		String contractRefNum = sd.getParentData("CONTRACTREFNUM");
		String contractRefLine = sd.getCurrentData("CONTREFLINEID");
		
		// A contract line id of zero, such as "0" or "0.00", counts as no contract line.
		if (string2Double(contractRefLine) == 0.0)
		{
			sd.setCurrentDataNull("CONTREFLINEID");
			contractRefLine = null; //Reset the variable!
		}
		
		// Every line adds exactly one entry to poTypes on each path, so its size matches the
		// number of lines processed.
		if (isNull(contractRefNum) || isNull(contractRefLine))
		{
			poTypes.add("STD");
		}
		else
		{
			MboSetRemote contractSet = getMboSet("CONTRACTLINE");
			SqlFormat sf = new SqlFormat(getUserInfo(), "contractnum = :1 and revisionnum = :2 and contractlinenum = :3 and orgid = :4");

			sf.setObject(1, "CONTRACTLINE", "CONTRACTNUM", contractRefNum);
			sf.setObject(2, "CONTRACTLINE", "REVISIONNUM", sd.getParentData("CONTRACTREFREV"));
			sf.setObject(3, "CONTRACTLINE", "CONTRACTLINENUM", contractRefLine);
			sf.setObject(4, "CONTRACTLINE", "ORGID", sd.getCurrentData("ORGID"));
			
			contractSet.setWhere(sf.format());
			
			contractSet.reset();

			MboRemote contract = contractSet.moveFirst();
			
			if(contract == null)
			{
				sd.setCurrentDataNull("CONTRACTREFNUM");
				sd.setCurrentDataNull("CONTREFLINEID");
				poTypes.add("STD");
			}
			else
			{
				// The contract id and revision are copied from the header, which validatePOData
				// resolved earlier.
				sd.setCurrentData("CONTRACTREFID", sd.getParentData("CONTRACTREFID"));
				sd.setCurrentData("CONTRACTREFREV", sd.getParentData("CONTRACTREFREV"));
				sd.setCurrentData("CONTREFLINEID", contract.getString("CONTRACTLINEID"));

				String contractTypeExtValue = contract.getMboSet("CONTRACT").moveFirst().getString("CONTRACTTYPE");
				
				// Only a BLANKET contract makes the line a release. Every other contract type
				// counts as standard.
				if ("BLANKET".equals(MicUtil.getInternalValueList("CONTRACTTYPE", contractTypeExtValue)))
				{
					poTypes.add("REL");
				}
				else
				{
					poTypes.add("STD");
				}
			}
			
			contractSet.close();
		}
		
		// Holds the distinct TOSITEIDs in line order. Its size decides between renaming the PO for
		// one site and splitting it.
		if (!sites.contains(sd.getCurrentData("TOSITEID")))
		{
			sites.add(sd.getCurrentData("TOSITEID"));
		}
		
		// Under Maximo numbering, each line's SITEID follows its own TOSITEID, matching the
		// per-site PO that splitPO will produce.
		if (getYorN(mx5PO) == 1)
		{
			sd.setCurrentData("SITEID", sd.getCurrentData("TOSITEID"));			
		}
	}
	
	public void setPOType(StructureData sd) throws MXException, RemoteException
	{
		String poType;

		boolean mixed = false;
		
		// The result is mixed as soon as any two entries differ. ["REL","STD"] gives STD, and
		// ["REL","REL"] gives REL.
		for (int i = 0; i < poTypes.size(); i ++)
		{
			poType = (String) poTypes.get(i);
			
			for (int k = 0; k < poTypes.size(); k++)
			{
				if (! poType.equals(poTypes.get(k)))
				{
					mixed = true;
					break;
				}
			}
		}

		if (mixed)
		{
			if(debugEnabled)
				integrationLogger.debug("POInExt: Mixed PO Lines. POTYPE=STD");
	 		// A PO whose lines are a mix of release and standard is stored as standard.
	 		sd.setCurrentData("POTYPE", MicUtil.getExternalValueList("POTYPE", "STD", sd.getCurrentData("SITEID"), sd.getCurrentData("ORGID")));
		}
		else
		{
			// Relies on at least one line having been processed, so that poTypes has an entry at
			// index 0.
			poType = (String) poTypes.get(0);

			if(debugEnabled)
				integrationLogger.debug("POInExt: POTYPE=" + poType);			

			sd.setCurrentData("POTYPE", MicUtil.getExternalValueList("POTYPE", poType, sd.getCurrentData("SITEID"), sd.getCurrentData("ORGID")));
		}
	}

	/**
	 * Looks up the existing PO line and determines whether it
	 * should be deleted.
	 * 
	 * @return true if the line is flagged S or L and nothing has been received
	 * @throws MXException
	 * @throws RemoteException
	 */
	public boolean isPOLineBlocked(StructureData sd) throws MXException, RemoteException
	{
		// Any existing line is matched by the converted PONUM, POLINENUM and TOSITEID. A null
		// result leaves poLine null, so the caller treats the line as Add.
		SqlFormat sf = new SqlFormat(this.getUserInfo(), "ponum = :1 and polinenum = :2 and tositeid = :3");
		sf.setObject(1, "POLINE", "PONUM", sd.getCurrentData("PONUM"));
		sf.setObject(2, "POLINE", "POLINENUM", sd.getCurrentData("POLINENUM"));
		sf.setObject(3, "POLINE", "TOSITEID", sd.getCurrentData("TOSITEID"));
		
		MboSetRemote poLineSet = getMboSet("POLINE");
		poLineSet.setWhere(sf.format());
		poLineSet.reset();
		this.poLine = poLineSet.moveFirst();
		poLineSet.close();

		boolean isBlocked = true;
		
		String sapPoLineActive = sd.getCurrentData("SAP_POLINE_ACTIVE");

		/*
		 * Make sure the field isn't blank!
		 */
		if (!isNull(sapPoLineActive))
		{
			// The S and L flags are compared without regard to case. Any other value, or a blank
			// one, never deletes the line.
			if (sapPoLineActive.equalsIgnoreCase("S") || sapPoLineActive.equalsIgnoreCase("L"))
			{	
				/*
				 * POLINES that have already been received are not deleted.
				 */
				if (poLine != null && !poLine.isNull("RECEIVEDQTY") && poLine.getDouble("RECEIVEDQTY") > 0.0)
				{
					isBlocked = false;
				}
			}
			else
			{
				isBlocked = false;
			}
		}
		else
		{
			isBlocked = false;
		}
		
		return isBlocked;
	}
	
	/**
	 * This method splits the PO.  It does
	 * it by simply cloning itself using the
	 * StructureData.addIntObject method
	 * and then changing the current SITEID.
	 * 
	 * It also sets the SITEID fields after a
	 * clone so the right information exists
	 * on the PO Line.
	 * 
	 */
	public void splitPO(StructureData sd) throws MXException, RemoteException
	{
		if(debugEnabled)
			integrationLogger.debug("POInExt: MX5PO and PO contains POLine's in different sites - SPLIT!");

		/*
		 * First store the current position.  This will be
		 * used on moving to the first object.
		 */
		int currentPosition = sd.getCurrentPosition();
		
		/*
		 * The site already exists, so lets
		 * clone the structure data object.
		 */
		for(int i = 1; i < sites.size(); i++)
		{
			sd.addIntObject();		
			sd.setPrimaryObject((org.jdom.Element) ((StructureData) sd.clone()).getData().getRootElement().getChild("Content", Namespace.getNamespace("http://www.mro.com/mx/integration")).getChild("MXPO", Namespace.getNamespace("http://www.mro.com/mx/integration")).getChild("PO", Namespace.getNamespace("http://www.mro.com/mx/integration")).detach());			
		}

		/*
		 * Now move to the first object.
		 */
		sd.setCurrentPosition(currentPosition);
		sd.breakIntObject();

		// This list is shared across all copies. The first line whose TOSITEID is not yet in it
		// decides which site that copy belongs to.
		List seenSites = new ArrayList();
		
		do
		{
			/*
			 * Now we know the object has been cloned
			 * set the site for each clone of
			 * the structure data.
			 * 
			 * Get all PO Lines from the PO
			 */
			List poLines = sd.getChildrenData("POLINE");
			
			if (!poLines.isEmpty())
			{
				String lastSite = null;
				int poLinesSize = poLines.size(); //Just saving some horse power...
	
				for (int j = 0; j < poLinesSize; j++)
				{				
					/*
					 * Set the child POLINE as the current object in the
					 * StructureData.  This is just to make our life a little easier
					 * when getting the data out, since we don't have to specify 
					 * the table it belongs too (we asum its for the current one.)
					 */
					sd.setAsCurrent(poLines, j);				
					
					String poLineSite = sd.getCurrentData("TOSITEID");
					
					String ponum = sd.getCurrentData("PONUM");
					
					/*
					 * Normal situation is to add the site if it hasn't been seen.
					 */
					if ((seenSites.size() != 0) && (seenSites.contains(poLineSite) || (lastSite != null)))
					{	
						/*
						 * We checked for lastSite!  So all other
						 * sites are the same!
						 */
						if (!isNull(lastSite))
						{
							/*
							 * If the site is different from the last
							 * seen site
							 */
							if (! lastSite.equals(poLineSite))
							{
								/*
								 * We only process the current site set if the 
								 * site is different.
								 */								
								sd.removeCurrentData();
							}
						}
						else
						{
							/*
							 * The site has been seen already, the 
							 * current object will be removed 
							 */
							if (seenSites.contains(poLineSite))
							{
								sd.removeCurrentData();
							}
						}
					}
					else
					{	
						/*
						 * save the next seen site as the last seen site!  This will guarantee
						 * the data in here is only added.
						 */
						seenSites.add(poLineSite);
						lastSite = poLineSite;
						/*
						 * Assign the site to the PO.
						 */
						sd.setCurrentData("SITEID", poLineSite);
						
						/*
						 * Set the current data to the parent (PO)
						 */
						sd.setParentAsCurrent();
						
						/*
						 * Set the site and po number of the po 
						 */
						sd.setCurrentData("SITEID", poLineSite);
						// The header takes the PONUM of the claiming line, which setLineData
						// already converted for that line's site.
						sd.setCurrentData("PONUM", ponum);
					}
				}
			}
		} while (sd.moveToNextIntObject());
	}
}
