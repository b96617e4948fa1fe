// Stand-in for the asset-management host, written from this project's callers.
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface POLineRemote extends MboRemote {
    boolean isInspectionRequired() throws MXException, RemoteException;
}
