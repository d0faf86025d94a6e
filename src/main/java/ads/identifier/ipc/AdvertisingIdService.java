/*
 * Declares the advertising-id binder calls: read the id, read the limit-tracking flag, and update
 * that flag.
 */
package ads.identifier.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled() throws RemoteException;

    boolean updateAdTrackingFlag(boolean flag) throws RemoteException;
}
