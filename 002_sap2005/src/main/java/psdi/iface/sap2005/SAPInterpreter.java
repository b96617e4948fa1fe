package psdi.iface.sap2005;

import java.util.Map;
import java.util.Set;

import psdi.iface.gateway.Interpreter;
import psdi.iface.mic.MicUtil;
import psdi.iface.proc.MaxIfaceControl;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * This class is a subclass of <code>psdi.iface.gateway.Interpreter</code>,
 * it pulls the logical system name of the sending system during IDOC interpretation.
 */
public class SAPInterpreter extends Interpreter
{
    /**
     * Constructor with a java <code>Map</code> as the parameter.
     * @param parameters -  java <code>Map</code>
     */
    public SAPInterpreter(Map parameters)
    {
        super(parameters);
    }

    /**
     * The <code>interpreteMessage</code> method is used to interprete an array
     * of bytes to a <code>Map</code>.
     * @param message  an array of bytes
     * @return         a <code>Map</code>
     * @exception MXException
     */
    public Map interpreteMessage(byte[] message)
        throws MXException
    {
        Map properties = super.interpreteMessage(message);
        
        // The put below only replaces the value of an existing key, which does not structurally
        // change the key set being iterated.
        for (String key : (Set<String>) properties.keySet())
        {
        	// Every value is cast to String, not just the SENDER one.
        	String currentSender = (String) properties.get(key);
        	
        	if (key.equals("SENDER"))
            {
                try
                {
                	UserInfo systemUserInfo = MXServer.getMXServer().getSystemUserInfo();
                    MboSetRemote extSystemMboSet = MXServer.getMXServer().getMboSet("MAXEXTSYSTEM", systemUserInfo);
                    SqlFormat sqlformat = new SqlFormat(systemUserInfo,"ifacetype = :1");
                    sqlformat.setObject(1, "MAXEXTSYSTEM", "IFACETYPE", "SAP2005");
                    extSystemMboSet.setWhere(sqlformat.format());
                    extSystemMboSet.reset();
                    // SAP2005 external systems are checked in order, and the first whose SAPBSNAME
                    // control equals the sender wins.
                    int extSystems = extSystemMboSet.count();
                    
                    for (int i = 0; i < extSystems; i++)
                    {
                        MboRemote extSystem = extSystemMboSet.moveTo(i);
                        String extSystemName = extSystem.getString("EXTSYSNAME");
                        
                        // Replace the SAP logical system name with the matching external system name
                        if (currentSender.equals(MaxIfaceControl.getIfaceControl().getValueControl(extSystemName, "SAPBSNAME")))
                        {
                        	// If no system matches, SENDER keeps the SAP logical system name.
                        	properties.put(key, extSystemName);
                            
                            if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
                                MicUtil.INTEGRATIONLOGGER.debug("SenderID switched from " + 
                                		currentSender + " to " + extSystemName + ".");
                            
                            break;
                        }
                    }
                    extSystemMboSet.close();
                }
                catch(Exception exception)
                {
                    // Any failure in the lookup is reported as cannotinterprete; the underlying
                    // exception is only printed.
                    exception.printStackTrace();
                    throw new MXApplicationException("iface", "cannotinterprete");
                }
            }
        }
        
        return properties;
    }
}
