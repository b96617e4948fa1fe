// Stand-in for the asset-management host, written from this project's callers.
package psdi.iface.migexits;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.StructureData;
import psdi.iface.proc.MaxIfaceControl;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * A user exit of an interface: the host hands setDataIn an inbound message, or setDataOut an
 * outbound one, and takes the message it returns. An integration object the exit skips is marked
 * with the attribute skipped="true".
 */
public class ExternalExit {
    private String extSystem;
    private String ifaceName;
    private String intPointName;
    private MXTransaction transaction;

    /** Names the external system, interface and integration point the exit runs for. */
    public void setup(String extSystem, String ifaceName, String intPointName) {
        this.extSystem = extSystem;
        this.ifaceName = ifaceName;
        this.intPointName = intPointName;
    }

    public StructureData setDataIn(StructureData data) throws MXException, RemoteException {
        return data;
    }

    public StructureData setDataOut(StructureData data) throws MXException, RemoteException {
        return data;
    }

    public String getExtSystem() {
        return extSystem;
    }

    public String getIfaceName() {
        return ifaceName;
    }

    public String getIntPointName() {
        return intPointName;
    }

    public MaxIfaceControl getMaxIfaceControl() {
        return MaxIfaceControl.getIfaceControl();
    }

    public UserInfo getUserInfo() {
        return MXServer.getMXServer().getSystemUserInfo();
    }

    public MboSetRemote getMboSet(String objectName) throws MXException {
        return MXServer.getMXServer().getMboSet(objectName, getUserInfo());
    }

    public MXTransaction getMXTransaction() {
        if (transaction == null) transaction = new MXTransaction();
        return transaction;
    }

    /** A copy of the message; with moveNamespace, every element is moved into the namespace given. */
    public StructureData cloneData(StructureData data, String prefix, String uri, boolean moveNamespace) {
        StructureData copy = (StructureData) data.clone();
        if (moveNamespace) {
            Namespace ns = uri == null ? Namespace.NO_NAMESPACE : Namespace.getNamespace(prefix == null ? "" : prefix, uri);
            copy.getData().getRootElement().setNamespace(ns);
            for (Iterator it = copy.getData().getRootElement().getDescendants(); it.hasNext();) {
                Object node = it.next();
                if (node instanceof Element) ((Element) node).setNamespace(ns);
            }
        }
        return copy;
    }

    /** True when the current record's STATUS is one of the values of the list control. */
    public boolean checkStatus(StructureData data, String control, String orgId, String siteId) throws MXException {
        return getMaxIfaceControl().getListControl(extSystem, control, orgId, siteId).contains(data.getCurrentData("STATUS"));
    }

    public void skipIntegrationObject(StructureData data) {
        Element root = data.getData().getRootElement();
        Element object = (Element) root.getChild("Content", root.getNamespace()).getChildren().get(data.getCurrentPosition());
        object.setAttribute("skipped", "true");
    }
}
