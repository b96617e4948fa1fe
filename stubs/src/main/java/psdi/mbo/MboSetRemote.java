// Stand-in for the asset-management host, written from this project's callers.
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.txn.MXTransaction;
import psdi.util.MXException;

/** The records of one object that a where clause (and an owner's relationship) selects. */
public interface MboSetRemote {
    void setWhere(String where) throws MXException, RemoteException;

    void reset() throws MXException, RemoteException;

    int count() throws MXException, RemoteException;

    boolean isEmpty() throws MXException, RemoteException;

    MboRemote moveFirst() throws MXException, RemoteException;

    MboRemote moveTo(int index) throws MXException, RemoteException;

    MboRemote getMbo(int index) throws MXException, RemoteException;

    MboRemote getMboForUniqueId(long id) throws MXException, RemoteException;

    MboRemote add() throws MXException, RemoteException;

    void save() throws MXException, RemoteException;

    void close() throws MXException, RemoteException;

    void setMXTransaction(MXTransaction transaction) throws MXException, RemoteException;
}
