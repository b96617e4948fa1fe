package psdi.iface.sap2005;

import java.rmi.RemoteException;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The SAPMasterDataCronTask crontask resets a flag field (for example the
 * External Active flag) and the SAP Update flag on Master Data records of the
 * table named by the crontask instance.
 * <P>
 * The crontask uses three parameters: <UL>
 * <LI>FIELD, the field to be reset.
 * <LI>ORGANIZATIONS, a single organization, multiple organizations separated
 * by commas, or all organizations (* or empty).
 * <LI>ENABLED, 1 to run the update, 0 (the default) to do nothing.</UL>
 * <P>
 * When enabled, the crontask searches for records whose SAP Update flag is 0
 * and whose specified field is 1, within the selected organizations, and
 * resets the specified field.
 * <P>
 * The crontask then sets the ENABLED parameter to 0 (i.e. Disabled) and clears
 * the ORGANIZATIONS parameter, so that the crontask must be enabled again
 * before it is next run. Finally it resets the SAP Update flag on all records
 * that have it set.
 * <P>
 * The log includes information on crontask start up and the number of records
 * reset. Detailed debug messages are logged based on the integration log
 * level.
 */
public class SAPMasterDataCronTask extends SimpleCronTask {

	private String instanceName = null;
	/**
	 * Built once in the static block and shared by every instance of this crontask.
	 */
	private static CrontaskParamInfo params[] = null;
	/**
	 * Null until setCrontaskInstance runs; the instance name upper-cased names the MBO set that
	 * both passes read and update.
	 */
	private String tableName = null;

	protected static final MXLogger integrationLogger = MXLoggerFactory
			.getLogger("maximo.integration");

	static {
		// ENABLED defaults to "0", so a new instance does nothing until the parameter is set to 1.
		params = new CrontaskParamInfo[3];
		params[0] = new CrontaskParamInfo();
		params[0].setName("FIELD");
		params[0].setDescription("Field to Update");
		params[1] = new CrontaskParamInfo();
		params[1].setName("ORGANIZATIONS");
		params[1].setDescription("Organizations to Update");
		params[2] = new CrontaskParamInfo();
		params[2].setName("ENABLED");
		params[2].setDescription("Update Enabled?");
		params[2].setDefault("0");
	}

	/**
	 * Writes an initial entry to the log to indicate and identify the crontask
	 * has been started.
	 */
	public void start() {
		try {
			integrationLogger.info("Starting SAP Cron Task " + instanceName);
		} catch (Exception ex) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Looks at the value of ENABLED parameter. If it equals 0, the crontask is
	 * disabled and it just returns. If it equals 1, the crontask resets the
	 * field to be updated and the SAP_UPDATE flag, setting their values to 0
	 * (i.e. False). It also resets the ENABLED parameter to 0 and clears the
	 * ORGANIZATIONS parameter so that it must be re-enabled.
	 */
	public void cronAction() {

		try {

			// Check that the crontask is enabled...
			if (!getParamAsBoolean("ENABLED")) {
				return;
			}

			// Set the values for 1 (i.e. True) and 0 (i.e. False), used later
			// in the methods
			String one = Integer.toString(1);
			String zero = Integer.toString(0);

			// Get the field to be found and reset
			String whereField = getParamAsString("FIELD").toUpperCase();

			// Create a UserInfo object to use to get the MboSets
			UserInfo userInfo = MXServer.getMXServer().getSystemUserInfo();

			// Convert the comma delimited Organizations parameter into an
			// additional where clause
			String organizations = getParamAsString("ORGANIZATIONS");
			String orgWhere = null;
			// Null, empty or "*" means no organization filter, and the empty orgWhere is appended
			// unchanged.
			if ((organizations == null) || (organizations.equals(""))
					|| organizations.equals("*")) {
				orgWhere = "";
			} else {
				// Example: "ORG1,ORG2" gives " AND (ORGID = 'ORG1' OR ORGID = 'ORG2')". Entries
				// are not trimmed, so a space after a comma becomes part of the org id.
				orgWhere = " AND (";
				boolean finished = false;
				String singleOrg = null;
				int comma = -1;
				while (!finished) {
					orgWhere += "ORGID = ";
					comma = organizations.indexOf(",");
					if (comma == -1) {
						singleOrg = organizations;
						finished = true;
					} else {
						singleOrg = organizations.substring(0, comma);
						organizations = organizations.substring(comma + 1);
					}
					// Single quotes are doubled so each org id stays inside its SQL string
					// literal.
					orgWhere = orgWhere + "'" + singleOrg.replace("'", "''")
							+ "'";
					if (!finished) {
						orgWhere += " OR ";
					}
				} // while (!finished)
				orgWhere += ")";
			}

			if (integrationLogger.isDebugEnabled()) {
				String org = null;
				if (orgWhere.equals("")) {
					org = "all Organizations";
				} else {
					// Drops the leading " AND " (5 characters) so the debug message shows only the
					// parenthesised list.
					org = orgWhere.substring(5);
				}
				integrationLogger.debug("Run SAP Cron Task " + instanceName
						+ " for " + org + '.');
			}

			// Create an SQL statement for the SAP_UPDATE equal to false (i.e. 0)
			// and field to be updated equal to true (i.e. 1)
			SqlFormat sqlString = new SqlFormat(userInfo,
					"sap_update = :1 and " + whereField + " = :2");
			// Values are bound by attribute, so SqlFormat formats them for the SAP_UPDATE and
			// FIELD columns of tableName.
			sqlString.setObject(1, tableName, "SAP_UPDATE", zero);
			sqlString.setObject(2, tableName, whereField, one);

			// Get MboSet for the table
			MboSetRemote masterSet = MXServer.getMXServer().getMboSet(tableName,
					userInfo);
			// orgWhere is already literal SQL, so it is appended after formatting rather than
			// bound.
			masterSet.setWhere(sqlString.format() + orgWhere);
			// The where clause applies only after reset.
			masterSet.reset();

			// Cycle through the matching records and reset each one
			int count = masterSet.count();
			for (int i = 0; i < count; i++) {
				MboRemote master = masterSet.moveTo(i);
				// A failure on one record is logged and the loop continues, so the other records
				// are still reset and saved.
				try {
					master.setValue(whereField, false, 11L);
				} catch (MXException ex) {
					if (integrationLogger.isErrorEnabled()) {
						integrationLogger.error(ex.getMessage(), ex);
					}
				}
			}

			// Save changes to masterSet
			masterSet.save();
			masterSet.close();

			// Turn off ENABLED parameter
			MboRemote param = getParameter("ENABLED");
			// Runs only after the first save succeeds. If anything above throws, ENABLED stays 1
			// and the next run repeats the reset.
			param.setValue("VALUE", zero, 11L);
			param.getThisMboSet().save();

			// Clear the ORGANIZATIONS parameter
			param = getParameter("ORGANIZATIONS");
			// With ORGANIZATIONS cleared, the next enabled run covers all organizations unless the
			// parameter is set again.
			param.setValueNull("VALUE", 11L);
			param.getThisMboSet().save();

			// Create SQL string for SAP Update equal to true (i.e. 1)
			sqlString = new SqlFormat(userInfo, "sap_update = :1");
			// This pass has no organization filter: every record in the table with SAP_UPDATE 1 is
			// reset, whatever ORGANIZATIONS held.
			sqlString.setObject(1, tableName, "SAP_UPDATE", one);

			// Get MboSet for the table
			masterSet = MXServer.getMXServer().getMboSet(tableName, userInfo);
			masterSet.setWhere(sqlString.format());
			masterSet.reset();

			// Cycle through available records and reset them
			int updateCount = masterSet.count();
			for (int i = 0; i < updateCount; i++) {
				MboRemote master = masterSet.moveTo(i);
				try {
					master.setValue("SAP_UPDATE", false, 11L);
				} catch (MXException ex) {
					if (integrationLogger.isErrorEnabled()) {
						integrationLogger.error(ex.getMessage(), ex);
					}
				}
			}

			// Save changes to masterSet
			masterSet.save();
			masterSet.close();

			// Only the first pass is reported; updateCount is not logged.
			if (integrationLogger.isInfoEnabled()) {
				String records = " records";
				if (count == 1) {
					records = " record";
				}
				integrationLogger.info("SAP Cron Task " + instanceName
						+ " disabled " + count + records + " in " + tableName
						+ '.');
			}

		} catch (Exception ex) {
			// Any exception ends the run here with only a log entry; saves already made stay in
			// place.
			integrationLogger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Sets the name of the CrontaskInstance when the Crontask is initialized.
	 * For example, if the CrontaskName is USERS, and the CrontaskInstanceName
	 * is USERS, then the actual name of the crontask instance is USERS.USERS.
	 * The upper-cased instance name is used as the table to update. This code
	 * is used for initialization and logging purposes.
	 */
	@Override
	public void setCrontaskInstance(CrontaskInstanceRemote iinst) {
		try {
			super.setCrontaskInstance(iinst);
			// The instance name must match the MBO name of the table to update.
			tableName = iinst.getString("instancename").toUpperCase();
			instanceName = iinst.getString("crontaskname") + "."
					+ iinst.getString("instancename");
		} catch (Exception ex) {
			integrationLogger.error(ex.getMessage(), ex);
		}
	} // setCrontaskInstance(CrontaskInstanceRemote)

	/**
	 * Returns the parameters used with the crontask.
	 * 
	 * @return array of the crontask parameters
	 * @exception psdi.util.MXException
	 * @exception java.rmi.RemoteException
	 */
	public CrontaskParamInfo[] getParameters() throws MXException,
			RemoteException {
		return params;
	} // getParameters()

} // SAPMasterDataCronTask
