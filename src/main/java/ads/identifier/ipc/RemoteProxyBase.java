/*
 * Base for binder proxies: it holds the remote binder and the interface descriptor, starts each
 * request parcel with that descriptor, and runs synchronous transactions.
 */
package ads.identifier.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxyBase implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxyBase(IBinder binder, String requestedDescriptor) {
        this.binder = binder;
        this.descriptor = requestedDescriptor;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    /**
     * The request is always recycled. The reply is returned for the caller to recycle; if transact
     * fails, or readException rethrows an exception sent by the remote side, the reply is recycled
     * here before the exception is rethrown.
     */
    protected final Parcel transactForResult(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.binder.transact(code, parcel, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}
