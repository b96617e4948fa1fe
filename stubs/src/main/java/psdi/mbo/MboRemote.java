// Stand-in for the asset-management host, written from this project's callers.
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.util.MXException;

/** One record of an object (a table row). */
public interface MboRemote {
    /**
     * The stub declares only the methods this project calls. The host's interface has many more.
     */
    String getString(String attribute) throws MXException, RemoteException;

    boolean getBoolean(String attribute) throws MXException, RemoteException;

    double getDouble(String attribute) throws MXException, RemoteException;

    boolean isNull(String attribute) throws MXException, RemoteException;

    MboSetRemote getMboSet(String relationship) throws MXException, RemoteException;

    String getName() throws RemoteException;

    MboRemote getOwner() throws RemoteException;

    MboSetRemote getThisMboSet() throws RemoteException;

    void setValue(String attribute, String value, long accessModifier) throws MXException, RemoteException;

    void setValue(String attribute, boolean value, long accessModifier) throws MXException, RemoteException;

    void setValue(String attribute, int value, long accessModifier) throws MXException, RemoteException;

    void setValue(String attribute, double value, long accessModifier) throws MXException, RemoteException;

    void setValue(String attribute, Date value, long accessModifier) throws MXException, RemoteException;

    void setValueNull(String attribute, long accessModifier) throws MXException, RemoteException;

    void delete(long accessModifier) throws MXException, RemoteException;
}
