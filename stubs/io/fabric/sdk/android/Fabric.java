// Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric): with() only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Unlike Fabric, this only logs: no kit is initialised and no Fabric instance is returned.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with " + (kit == null ? "null" : kit.getClass().getName()));
        }
    }
}
