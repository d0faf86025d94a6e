package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Tells which kind of network is connected, for features that need one (cloud backup).
 */
public class NetworkHelper {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_OTHER = 3;

    /** @return TYPE_NONE (0) when no network with internet access is connected */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return TYPE_NONE;
        Network network = cm.getActiveNetwork();
        if (network == null) return TYPE_NONE;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Only the INTERNET capability is checked, not whether the network was validated.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return TYPE_NONE;
        // Ethernet is reported as TYPE_WIFI. Wi-Fi is checked first, so a network with Wi-Fi and
        // cellular transports is TYPE_WIFI.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return TYPE_WIFI;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return TYPE_MOBILE;
        // Any other transport with internet, such as a VPN alone, is TYPE_OTHER.
        return TYPE_OTHER;
    }
}
