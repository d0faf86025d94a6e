package ads.identifier.ipc;

import android.os.Parcel;

/** Booleans in the form Binder interfaces use: one int, 1 for true and 0 for false. */
public final class ParcelUtils {
    private ParcelUtils() {
    }

    public static boolean readBoolean(Parcel parcel) {
        // Any nonzero int reads as true, not only 1.
        return parcel.readInt() != 0;
    }

    public static void writeBoolean(Parcel parcel, boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }
}
