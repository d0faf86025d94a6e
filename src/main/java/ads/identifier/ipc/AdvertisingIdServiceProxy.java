/*
 * Calls the advertising-id service over binder. Each method builds a request stamped with the
 * interface descriptor, sends it with its own fixed code through transactForResult, reads one
 * value and recycles the reply.
 */
package ads.identifier.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends RemoteProxyBase implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getId() throws RemoteException {
        // transactForResult has already recycled the request, so the caller owns only the reply.
        Parcel reply = transactForResult(1, newRequestParcel());
        String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel reply = transactForResult(6, newRequestParcel());
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final boolean updateAdTrackingFlag(boolean flag) throws RemoteException {
        Parcel request = newRequestParcel();
        // The flag follows the interface token that newRequestParcel wrote.
        ParcelUtils.writeBoolean(request, flag);
        Parcel reply = transactForResult(2, request);
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }
}
