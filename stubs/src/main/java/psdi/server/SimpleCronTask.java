// Stand-in for the asset-management host, written from this project's callers.
package psdi.server;

import java.rmi.RemoteException;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * A cron task run by the host: setCrontaskInstance, start, then cronAction. Its parameters are the
 * CRONTASKPARAM rows of its instance, or the defaults it declares in getParameters.
 */
public abstract class SimpleCronTask {
    private CrontaskInstanceRemote instance;

    public void setCrontaskInstance(CrontaskInstanceRemote instance) {
        this.instance = instance;
    }

    public void start() {
    }

    public void cronAction() {
    }

    public CrontaskParamInfo[] getParameters() throws MXException, RemoteException {
        return null;
    }

    /** The CRONTASKPARAM row of this instance for the parameter, or null. */
    public MboRemote getParameter(String name) throws MXException, RemoteException {
        MXServer server = MXServer.getMXServer();
        SqlFormat sql = new SqlFormat(server.getSystemUserInfo(), "crontaskname = :1 and instancename = :2 and parameter = :3");
        sql.setObject(1, "CRONTASKPARAM", "CRONTASKNAME", instance.getString("CRONTASKNAME"));
        sql.setObject(2, "CRONTASKPARAM", "INSTANCENAME", instance.getString("INSTANCENAME"));
        sql.setObject(3, "CRONTASKPARAM", "PARAMETER", name);
        MboSetRemote params = server.getMboSet("CRONTASKPARAM", server.getSystemUserInfo());
        params.setWhere(sql.format());
        return params.moveFirst();
    }

    public String getParamAsString(String name) throws MXException, RemoteException {
        MboRemote param = getParameter(name);
        if (param != null && !param.isNull("VALUE")) return param.getString("VALUE");
        CrontaskParamInfo[] declared = getParameters();
        if (declared != null)
            for (CrontaskParamInfo info : declared)
                if (info.getName().equalsIgnoreCase(name)) return info.getDefault();
        return null;
    }

    public boolean getParamAsBoolean(String name) throws MXException, RemoteException {
        String value = getParamAsString(name);
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("Y") || value.trim().equalsIgnoreCase("true"));
    }
}
