// Stand-in for the vendor's report upload to its tracking server (stats.tracking.core.sync.ConversionSync):
// no such server can be had, so the stored report rows are written to the Android log and marked sent.
package stats.tracking.core.sync;

import android.content.Context;
import android.util.Log;

import app.core.util.storage.ConversionStorage;

public class ConversionSync {

    private static final String TAG = "ConversionSync";

    /** "Sends" every stored row not sent yet, then marks it sent, so a second call sends nothing. */
    public static void syncConversions(Context context) {
        ConversionStorage storage = new ConversionStorage(context);
        for (String[] row : storage.getUnsentRows()) {
            Log.i(TAG, row[1] + " " + row[2]);
            storage.markSent(row[0]);
        }
    }
}
