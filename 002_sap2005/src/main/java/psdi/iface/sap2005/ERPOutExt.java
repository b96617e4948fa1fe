package psdi.iface.sap2005;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Outbound helpers for SAP documents: header and namespace setup, date and number formats, GL
 * component lookups and document-number prefixes.
 */
public class ERPOutExt extends ERPExt
{

    public ERPOutExt ()
    {
        super();
    }


    /**
     * If SENDERSYSID is blank, set action to 'Add'
     * @param mdo
     * @throws MXException
     * @throws RemoteException
     */
    public void checkSenderSysID(StructureData mdo)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:checkSenderSysID");

        if (debugEnabled) integrationLogger.debug("Current Action is '" + mdo.getAction() + "'");

        // A record with a blank SENDERSYSID goes out as an Add whatever its current action; an
        // action already equal to Add is left alone.
        if ( !mdo.getAction().equals("Add") &&
                isNull(mdo.getCurrentMbo().getString("SENDERSYSID")))
        {
            mdo.setAction("Add");
            integrationLogger.info("Set new Action 'Add'");
        }

    } // checkSenderSysID


    /**
     * These will be standard header tasks necessary when sending to ERP.
     * @param mdo
     * @param documentName BAPI used when sending to SAP
     * @throws MXException
     * @throws RemoteException
     */
    public void setHeaderValues(StructureData mdo, String documentName)
            throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:setHeaderValues");

        // The root element is renamed to the document name before the header is touched; its
        // children stay as they are.
        mdo.getData().getRootElement().setName(documentName);

        String myota = "http://www.mro.com/mx/integration";
        // SenderID and RecipientID must already be in the header under the integration namespace;
        // only their text is replaced here.
        mdo.getMessageHeader().getChild("SenderID", Namespace.getNamespace(myota)).setText(getValueControl("SAPMAXBSNAME"));
        mdo.getMessageHeader().getChild("RecipientID", Namespace.getNamespace(myota)).setText(getValueControl("SAPBSNAME"));
        // Each call appends one more Interface element, so calling this twice on the same mdo
        // leaves two of them.
        Element interfaceElem = new Element("Interface", Namespace.getNamespace(myota));
        interfaceElem.setText(getIfaceName());
        mdo.getMessageHeader().addContent(interfaceElem);

    } // setHeaderValues


    /**
     * All outbound SAP documents will have namespace prefix and/or URI.
     * These are defined in 2 controls.
     * @param mdo
     * @return StructureData with the SAP namespace set on the root element
     * @throws MXException
     * @throws RemoteException
     */
    public StructureData setSAPNamespace(StructureData mdo)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:setSAPNamespace");

        String elemPrefix = getValueControl("SAPNAMESPACEPREFIX");
        // With a blank URI the mdo passed in is returned unchanged; a prefix without a URI has no
        // effect.
        String elemURI = getValueControl("SAPNAMESPACEURI");

        // Do nothing if SAPNAMESPACEURI is null
        if (isNull(elemURI)) return mdo;

        // Update MIC structure, since this will be copied to QUEUE
        StructureData dct_mdo = cloneData(mdo,null,null,false);

        // Set SAP Namespace
        Namespace sapNS = null;
        if (isNull(elemPrefix))
        {
            // Without a prefix the URI becomes the default namespace of the root element.
            sapNS = Namespace.getNamespace(elemURI);
        } else
        {
            sapNS = Namespace.getNamespace(elemPrefix, elemURI);
        }

        // The namespace is set on the result of cloneData, not on mdo, so callers must use the
        // returned object.
        dct_mdo.getData().getRootElement().setNamespace(sapNS);
        return dct_mdo;

    } // setSAPNamespace


    /**
     * Specific task to ensure date is not before SAP
     * start date, and in SAP format.
     * @param sDate ERP date text
     * @return SAP date formatted yyyyMMdd
     * @throws MXException
     * @throws RemoteException
     */
    public String checkDateToSAP (String sDate)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:checkDateToSAP");

        Date myDate = null;

        // Check for invalid date
        try
        {
            // Check for NULL date
            if (isNull(sDate))
            {
                // A blank date is sent as the current date, not as null as in dateToSAP.
                myDate = new Date();
            } else
            {
                myDate = MicUtil.jmigStringToDateTime(sDate);
            }
        } catch (Exception e)
        {
            // A date that does not parse reaches the caller as sap_invalidDate.
            throw new MXApplicationException("iface", "sap_invalidDate");
        }

        // SAPCALSTART must parse as a date. The result is four year digits, two month digits and
        // two day digits with no separators.
        if (myDate.before(MXFormat.stringToDate(getValueControl("SAPCALSTART"))))
            throw new MXApplicationException("iface", "sap_beforeSAPStartDate");

        // SAP calendar start date begins on or before
        // trans date, and date is after SAP start date
        return new SimpleDateFormat("yyyyMMdd").format(myDate);

    }  // checkDateToSAP;


    /**
     * Specific task to ensure date is in SAP format.
     * @param sDate ERP date text
     * @return SAP date formatted yyyyMMdd
     * @throws MXException
     * @throws RemoteException
     */
    public String dateToSAP (String sDate)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:dateToSAP");

        // Check for NULL date
        if (isNull(sDate)) return null;

        Date myDate = null;

        // Check for invalid date
        try
        {
            myDate = MicUtil.jmigStringToDateTime(sDate);
        } catch (Exception e)
        {
            throw new MXApplicationException("iface", "sap_invalidDate");
        }

        // Only the calendar date in the default time zone remains, and no SAPCALSTART check
        // applies here.
        return new SimpleDateFormat("yyyyMMdd").format(myDate);

    }  // dateToSAP;


    public String numberToSAP(String fgNumber)
            throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:numberToSAP");

        if (isNull(fgNumber)) return null;

        // Input must be plain decimal text; a NumberFormatException is not caught here.
        double dblNumber = Double.parseDouble(fgNumber);

        // SAP needs 3 decimal points
        fgNumber = BigDecimal.valueOf(dblNumber).setScale(3,BigDecimal.ROUND_HALF_UP).toString();

        // Move a leading minus sign to the end
        if (fgNumber.startsWith("-")) fgNumber = fgNumber.substring(1)+"-";

        // The value is rounded half up to three decimals and a minus sign moves to the end, e.g.
        // "2.5" gives "2.500" and "-12.3456" gives "12.346-".
        return fgNumber;

    } // numberToSAP


    /**
     * This will determine SAP IO Type from SAPGLCOMP or,
     * if not defined there, from SAPIOTYPEPREF.
     *
     * @param glCompName SAP GLCOMP used by Common Map
     * @param mdo
     * @return  SAP IO type
     * @throws MXException
     * @throws RemoteException
     */
    public String getIOType(StructureData mdo, String glCompName)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:getIOType");

        String ioType = null;

        // CONCATGL must hold an integer; zero means GL components are not concatenated.
        int concatGL = Integer.parseInt(getXREFControl("SAPGLCOMP", "CONCATGL", false));
        String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);

        // Get column for IO type value
        String myIOCol = getXREFControl("SAPGLCOMP", "WORKTYPE", false);

        // If WORKTYPE is defined in SAPGLCOMP, look into SAPGLCOMP
        if (doesXREFExist("SAPGLCOMP", mdo.getCurrentData("ORGID"), null, "WORKTYPE", false) &&
                !myIOCol.equalsIgnoreCase("NULL") && !isNull(myIOCol))
        {
            // Get column for IO concat value
            String myIOColConcat = getXREFControl("SAPGLCONCAT", "WORKTYPE", false);

            // If SAPGLCONCAT is defined, use that
            if (concatGL != 0 &&
                    doesXREFExist("SAPGLCONCAT", mdo.getCurrentData("ORGID"), null, "WORKTYPE", false) &&
                    !myIOColConcat.equals("NULL") && !isNull(myIOColConcat))
            {
                ioType = mdo.getGLComponent(glCompName, Integer.parseInt(myIOCol), mdo.getCurrentData("ORGID"));
                // With concatenation the IO type is the text before the first concatChar, e.g.
                // "PM01-1000" with "-" gives "PM01"; the component must contain concatChar.
                ioType = ioType.substring(0, ioType.indexOf(concatChar));

            } else
            {
                ioType = mdo.getGLComponent(glCompName, Integer.parseInt(myIOCol), mdo.getCurrentData("ORGID"));
            }


        }  // if SAPGLCOMP
        else
        {  // Get value from SAPIOTYPEPREF
            // Only the first value returned for SAPIOTYPEPREF is used.
            String maximoIOType = (String)getXREFControlValues("SAPIOTYPEPREF").iterator().next();
            ioType = getXREFControl("SAPIOTYPEPREF",maximoIOType,true);

            // Missing for the org, blank, or the text NULL in any case all count as no IO type and
            // stop the transaction with sap_invalidControlSetup.
            if (!doesXREFExist("SAPIOTYPEPREF",mdo.getCurrentData("ORGID"),null,maximoIOType,true) ||
                ioType.equalsIgnoreCase("NULL") || isNull(ioType))
            {
                String[] params = {"SAPGLCOMP and/or SAPIOTYPEPREF"};
                throw new MXApplicationException("iface", "sap_invalidControlSetup", params);
            }

        } // else SAPGLCOMP

        return ioType;

    } // getIOType


    /**
     * This will obtain SAP ACC ASSIGNCAT from SAPGLCOMP or,
     * if not defined there, from SAPAAC.
     *
     * @param glCompName SAP GLCOMP used by Common Map
     * @param mdo
     * @return  SAP AssignCat
     * @throws MXException
     * @throws RemoteException
     */
    public String getAAC(StructureData mdo, String glCompName)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:getAAC");

        String aac = null;

        // Same column rules as getIOType: CONCATGL must be an integer and the text NULL marks an
        // unused column, compared case-sensitively here.
        int concatGL = Integer.parseInt(getXREFControl("SAPGLCOMP", "CONCATGL", false));
        String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);

        // Get column for AAC value
        String myAACCol = getXREFControl("SAPGLCOMP", "AACFLAG", false);

        // Look into SAPGLCOMP
        if (doesXREFExist("SAPGLCOMP", mdo.getCurrentData("ORGID"), null, "AACFLAG", false) &&
                !myAACCol.equals("NULL") && !isNull(myAACCol))
        {
            // Get column for AAC concat value
            String myAACColConcat = getXREFControl("SAPGLCONCAT", "AACFLAG", false);

            // If SAPGLCONCAT is defined, use that
            if (concatGL != 0 &&
                    doesXREFExist("SAPGLCONCAT", mdo.getCurrentData("ORGID"), null, "AACFLAG", false) &&
                    !myAACColConcat.equals("NULL") && !isNull(myAACColConcat))
            {
                aac = mdo.getGLComponent(glCompName, Integer.parseInt(myAACCol), mdo.getCurrentData("ORGID"));
                // As in getIOType, the category is the part before the first concatChar, which
                // must be present.
                aac = aac.substring(0, aac.indexOf(concatChar));

            } else
            {
                aac = mdo.getGLComponent(glCompName, Integer.parseInt(myAACCol), mdo.getCurrentData("ORGID"));
            }

        }  // if SAPGLCOMP
        else
        {  // Get value from SAPAAC
            String crossrefIndex = (String)getXREFControlValues("SAPAAC").iterator().next();
            // Unlike getIOType, this fallback is not checked; a blank or NULL setting is returned
            // as it is.
            aac = getXREFControl("SAPAAC",crossrefIndex,false);
        } // else SAPGLCOMP

        return aac;

    } // getAAC


    /**
     * This will determine SAP cost object from the SAPGLCOMP
     * column mapped to the given aac.
     * @param glCompName SAP GLCOMP used by Common Map
     * @param aac SAP Account Assignment Category
     * @param mdo
     * @return  SAP Cost Object
     * @throws MXException
     * @throws RemoteException
     */
    public String getCostObject(StructureData mdo, String glCompName, String aac)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:getCostObject");

        // Stays null if no SAPGLCOMP column is found
        String costObject = null;

        // Get check to see if GL concat is being used
        int concatGL = Integer.parseInt(getXREFControl("SAPGLCOMP", "CONCATGL", false));
        String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);

        // Determine which column in SAPGLCOMP will be used
        String myCol = getXREFControl("SAPAAC",aac,true);
        // The AAC picks a SAPAAC key whose value names the SAPGLCOMP entry; that entry holds the
        // GL component position to read.
        String accCol = getXREFControl("SAPGLCOMP", myCol, false);

        if (doesXREFExist("SAPGLCOMP", mdo.getCurrentData("ORGID"), null, myCol, false) &&
                !accCol.equals("NULL") && !isNull(accCol))
        {
            // GL concat is not being used
            if (concatGL == 0)
            {
                costObject = mdo.getGLComponent(glCompName, Integer.parseInt(accCol), mdo.getCurrentData("ORGID"));
            } else
            {
                costObject = mdo.getGLComponent(glCompName, Integer.parseInt(accCol), mdo.getCurrentData("ORGID"));
                // Cost object, business area and GL account take the text after the first
                // concatChar, e.g. "PM01-1000" gives "1000"; without concatChar indexOf gives -1
                // and the whole value is kept.
                costObject = costObject.substring(costObject.indexOf(concatChar)+1);
            }
        }

        return costObject;

    } // getCostObject


    /**
     * This will determine SAP Business Area from SAPGLCOMP.
     * @param glCompName SAP GLCOMP used by Common Map
     * @param mdo
     * @return  SAP Business Area
     * @throws MXException
     * @throws RemoteException
     */
    public String getBusArea(StructureData mdo, String glCompName)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:getBusArea");

        // Stays null if no BUSAREA column is found
        String busArea = null;

        // Get check to see if GL concat is being used
        int concatGL = Integer.parseInt(getXREFControl("SAPGLCOMP", "CONCATGL", false));
        String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);

        // If BUSAREA column is not populated, skip and pass as null
        String busAreaCol = getXREFControl("SAPGLCOMP", "BUSAREA", false);

        if (doesXREFExist("SAPGLCOMP", mdo.getCurrentData("ORGID"), null, "BUSAREA", false) &&
                !busAreaCol.equals("NULL") && !isNull(busAreaCol))
        {
            // GL concat is not being used
            if (concatGL == 0)
            {
                busArea = mdo.getGLComponent(glCompName, Integer.parseInt(busAreaCol), mdo.getCurrentData("ORGID"));
            } else
            {
                busArea = mdo.getGLComponent(glCompName, Integer.parseInt(busAreaCol), mdo.getCurrentData("ORGID"));
                // Same split as getCostObject: text after the first concatChar, or the whole value
                // if it is absent.
                busArea = busArea.substring(busArea.indexOf(concatChar)+1);
            }
        }

        return busArea;

    } // getBusArea


    /**
     * This will determine SAP G/L Account from SAPGLCOMP.
     * @param glCompName SAP GLCOMP used by Common Map
     * @param mdo
     * @return  SAP G/L Account
     * @throws MXException
     * @throws RemoteException
     */
    public String getGLAccount(StructureData mdo, String glCompName)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:getGLAccount");

        // Stays null if no GLACCOUNT column is found
        String glAccount = null;

        // Get check to see if GL concat is being used
        int concatGL = Integer.parseInt(getXREFControl("SAPGLCOMP", "CONCATGL", false));
        String concatChar = getXREFControl("SAPGLCONCAT", "CONCATCHAR", false);

        // If GLACCOUNT column is not populated, skip and pass as null
        String glAccountColumn = getXREFControl("SAPGLCOMP", "GLACCOUNT", false);

        if (doesXREFExist("SAPGLCOMP", mdo.getCurrentData("ORGID"), null, "GLACCOUNT", false) &&
                !glAccountColumn.equals("NULL") && !isNull(glAccountColumn))
        {
            if (concatGL == 0)
            {
                glAccount = mdo.getGLComponent(glCompName, Integer.parseInt(glAccountColumn), mdo.getCurrentData("ORGID"));
            } else
            {
                glAccount = mdo.getGLComponent(glCompName, Integer.parseInt(glAccountColumn), mdo.getCurrentData("ORGID"));
                glAccount = glAccount.substring(glAccount.indexOf(concatChar)+1);
            }
        }

        return glAccount;

    } // getGLAccount


    /**
     * Builds the outbound work order number: site prefix first when SAP_UPG applies, then the IO
     * type prefix in front of that.
     */
    public String getWONumOut (String workorder, String ioType, boolean setControl,
            boolean isUpgraded, String orgid, String siteid)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:getWONumOut");
        // Null or blank numbers come back unchanged.
        if (isNull(workorder)) return workorder;

        // Look up SAP_UPG unless setControl is set
        if(!setControl)
        {
            // SAP_UPG is read from the work order with this number at siteid; when no row is found
            // the isUpgraded argument stands.
            MboSetRemote woSet = getMboSet("WORKORDER");
            SqlFormat wherePrep = new SqlFormat(getUserInfo(), "wonum = :1 and siteid = :2");
            wherePrep.setObject(1,"WORKORDER","WONUM",workorder);
            wherePrep.setObject(2,"WORKORDER","SITEID",siteid);
            woSet.setWhere(wherePrep.format());
            MboRemote mbo = woSet.moveFirst();
            woSet.close();

            if (mbo != null)
                isUpgraded = mbo.getBoolean("SAP_UPG");
        } // if !setControl

        // Check if upg mode enabled; and if yes, add prefix
        if (isUpgraded)
        {
            if (debugEnabled) integrationLogger.debug("getWONumOut: SAP_UPG=1. Add SAPMX5SITEPREFIX to WONUM!");

            // Without the SAPMX5SITEPREFIX control, or with a blank value, no site prefix is
            // added.
            if (isControlExists("SAPMX5SITEPREFIX"))
            {
                String mx5prefix = getValueControl("SAPMX5SITEPREFIX",orgid, siteid);
                if (!isNull(mx5prefix)) workorder = mx5prefix.trim() + workorder;
            }
        }  // if SAP_UPG

        // Add prefix for SAP IO type; if NULL, then keep as is
        if (!isNull(ioType) && doesXREFExist("SAPIOTYPEPREF",null,null,ioType,true))
        {
            // ioType is a SAPIOTYPEPREF key here and is replaced by its mapped prefix. With site
            // prefix "S1", IO prefix "PM" and number "1001" the result is "PMS11001".
            ioType = getXREFControl("SAPIOTYPEPREF", ioType, true);
            if (!isNull(ioType)) workorder = ioType.trim() + workorder;
        }

        return workorder;

    } // getWONumOut


    /**
     * Determine whether PRNUM should be prefixed in upg mode
     * @param purchreq String
     * @return String
     */
    public String getPRNumOut(String purchreq, boolean setControl,
            boolean isUpgraded, String orgid, String siteid)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:getPRNumOut");
        if (isNull(purchreq)) return purchreq;

        // Look up SAP_UPG unless setControl is set
        if(!setControl)
        {
            // Query based on PRNUM and SITEID
            MboSetRemote prSet = getMboSet("PR");
            // Same SAP_UPG lookup as getWONumOut, against PR by number and site.
            SqlFormat wherePrep = new SqlFormat(getUserInfo(), "prnum = :1 and siteid = :2");
            wherePrep.setObject(1,"PR","PRNUM",purchreq);
            wherePrep.setObject(2,"PR","SITEID",siteid);
            prSet.setWhere(wherePrep.format());
            MboRemote mbo = prSet.moveFirst();
            prSet.close();

            if (mbo != null)    // keep passed-in value if no PR is found
                isUpgraded = mbo.getBoolean("SAP_UPG");

        } // if !setControl

        // Check if upg mode enabled; and if yes, add prefix
        if (isUpgraded)
        {
            if (debugEnabled) integrationLogger.debug("getPRNumOut: SAP_UPG=1. Add Autokey prefix to PRNUM!");

            // In upgrade mode the PRNUM autokey prefix for this org and site goes in front; the
            // site prefix control plays no part.
            MboSetRemote auSet = getMboSet("AUTOKEY");
            SqlFormat auSetWhere = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
            auSetWhere.setObject(1,"AUTOKEY","ORGID",orgid);
            auSetWhere.setObject(2,"AUTOKEY","SITEID",siteid);
            auSetWhere.setObject(3,"AUTOKEY","AUTOKEYNAME","PRNUM");
            auSet.setWhere(auSetWhere.format());
            auSet.reset();
            MboRemote auMbo = auSet.moveFirst();
            auSet.close();

            if (auMbo != null)
            {
                // A PREFIX of only spaces trims to blank and adds nothing.
                String autokeyprefix = auMbo.getString("PREFIX").trim();
                if (!isNull(autokeyprefix)) purchreq = autokeyprefix + purchreq;
            }
        }

        return purchreq;

    } // getPRNumOut


    /**
     * Determine whether PONUM should be prefixed in upg mode
     * @param purchord String
     * @return String
     */
    public String getPONumOut(String purchord, boolean setControl,
            boolean isUpgraded, String orgid, String siteid)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:getPONumOut");
        if (isNull(purchord)) return purchord;

        // Look up SAP_UPG unless setControl is set
        if(!setControl)
        {
            // Query based on PONUM and SITEID
            MboSetRemote poSet = getMboSet("PO");
            SqlFormat wherePrep = new SqlFormat(getUserInfo(), "ponum = :1 and siteid = :2");
            wherePrep.setObject(1,"PO","PONUM",purchord);
            wherePrep.setObject(2,"PO","SITEID",siteid);
            poSet.setWhere(wherePrep.format());
            MboRemote mbo = poSet.moveFirst();
            poSet.close();

            if (mbo != null)    // keep passed-in value if no PO is found
                isUpgraded = mbo.getBoolean("SAP_UPG");

        } // if !setControl

        // Check if upg mode enabled; and if yes, add prefix
        if (isUpgraded)
        {
            if (debugEnabled) integrationLogger.debug("ERPOutExt:getPONumOut: SAP_UPG=1");

            // Two scenarios:
            // a.) If PONUM begins with prefix, remove prefix and keep PONUM intact
            // b.) If PONUM is without prefix, upgrade PONUM with Autokey

            // If control exists, check if PONUM begins with prefix
            if (isControlExists("SAPMX5SITEPREFIX"))
            {
                // The PONUM step only runs when this control exists and is non-blank; otherwise
                // the number is unchanged even in upgrade mode.
                String mx5prefix = getValueControl("SAPMX5SITEPREFIX",orgid, siteid).trim();

                if (!isNull(mx5prefix))
                {
                    // Prefix exists, so check if PONUM begins with it
                    // If PONUM begins with prefix, remove prefix and leave PONUM intact
                    if (purchord.startsWith(mx5prefix))
                    {
                        if (debugEnabled) integrationLogger.debug("ERPOutExt:getPONumOut: Remove SAPMX5SITEPREFIX from PONUM! (PO was created in SAP)");
                        // With prefix "S1", "S11001" becomes "1001".
                        purchord = purchord.substring(mx5prefix.length());

                    } else
                    {   // prefix doesn't exist... then it's a new PO in Maximo
                        if (debugEnabled) integrationLogger.debug("ERPOutExt:getPONumOut: Add Autokey prefix to PONUM! (PO was created in Maximo)");

                        // Numbers without the site prefix get the PONUM autokey prefix for this
                        // org and site, as getPRNumOut does for PRNUM.
                        MboSetRemote auSet = getMboSet("AUTOKEY");
                        SqlFormat auSetWhere = new SqlFormat(getUserInfo(), "orgid = :1 and siteid = :2 and autokeyname = :3");
                        auSetWhere.setObject(1,"AUTOKEY","ORGID",orgid);
                        auSetWhere.setObject(2,"AUTOKEY","SITEID",siteid);
                        auSetWhere.setObject(3,"AUTOKEY","AUTOKEYNAME","PONUM");
                        auSet.setWhere(auSetWhere.format());
                        auSet.reset();
                        MboRemote auMbo = auSet.moveFirst();
                        auSet.close();

                        if (auMbo != null)
                        {
                            String autokeyprefix = auMbo.getString("PREFIX").trim();
                            if (!isNull(autokeyprefix)) purchord = autokeyprefix + purchord;

                        } // if auMbo
                    } // if purchord startsWith mx5prefix
                } // if Prefix not null
            } // if isControlExists SAPMX5SITEPREFIX
        }  // if SAP_UPG

        return purchord;

    } // getPONumOut


    /**
     * This will determine if SAP included Material Views:
     * Purchasing
     * @param mbo
     * @return true if SAP has Purchasing view
     * @throws MXException
     * @throws RemoteException
     */
    public boolean checkSAPInvPurchasing (MboRemote mbo)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:checkSAPInvPurchasing");

        // SAP_MATLVIEWS holds view letters; an E anywhere in it means the Purchasing view is
        // present.
        boolean hasPurchasingView = true;

        // If SAP has no Purchasing view (E), return false
        if (mbo.getString("SAP_MATLVIEWS").lastIndexOf("E") == -1) hasPurchasingView = false;

        return hasPurchasingView;

    } // checkSAPInvPurchasing


    /**
     * This will determine if SAP included Material Views:
     * Accounting
     * @param mbo
     * @return true if SAP has Accounting view
     * @throws MXException
     * @throws RemoteException
     */
    public boolean checkSAPInvAccounting (MboRemote mbo)
        throws MXException, RemoteException
    {
        integrationLogger.debug("ERPOutExt:checkSAPInvAccounting");

        // A B anywhere in SAP_MATLVIEWS means the Accounting view is present.
        boolean hasAccountingView = true;

        // If SAP has no Accounting view (B), return false
        if (mbo.getString("SAP_MATLVIEWS").lastIndexOf("B") == -1) hasAccountingView = false;

        return hasAccountingView;

    } // checkSAPInvAccounting

}
