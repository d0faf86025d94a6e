/*
 * Checks that AdvertisingIdServiceProxy turns updateAdTrackingFlag into a single Binder
 * transaction. A local Binder plays the service: it enforces the interface token, records the
 * transaction code and the int argument, and answers with a no-exception header followed by 1. The
 * proxy must read that reply back as true.
 */
package ads.identifier.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdServiceProxyTest {

  private static final String DESCRIPTOR =
      "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

  /** Stands in for the remote service: checks the token and keeps what the proxy sent. */
  private static class ServiceBinder extends Binder {
    int code;
    int sentFlag = -1;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
      // Parcel.enforceInterface throws a SecurityException when the token the proxy wrote first
      // differs, so this also pins the descriptor the proxy sends.
      data.enforceInterface(DESCRIPTOR);
      this.code = code;
      // Only one int is read after the token, so the boolean flag must travel as a single int, 0
      // for false.
      sentFlag = data.readInt();
      reply.writeNoException();
      reply.writeInt(1);
      return true;
    }
  }

  @Test
  public void updateAdTrackingFlag_sendsTokenAndFlagAsIntAndReadsReply() throws Exception {
    ServiceBinder service = new ServiceBinder();

    boolean result = new AdvertisingIdServiceProxy(service).updateAdTrackingFlag(false);

    assertEquals(2, service.code);
    assertEquals(0, service.sentFlag);
    assertTrue(result);
  }
}
