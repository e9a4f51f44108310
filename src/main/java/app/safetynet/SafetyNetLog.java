/*
 * Thin wrappers over Android Log that write nothing unless MobileSdk.debugEnabled is set.
 */
package app.safetynet;

import android.util.Log;

public class SafetyNetLog {

    /**
     * String.valueOf logs "null" for an exception without a message.
     */
    public static void logError(String tag, Exception ex) {
        if (MobileSdk.debugEnabled) {
            Log.e(tag, String.valueOf(ex.getMessage()));
        }
    }

    public static void logDebug(String tag, String msg) {
        if (MobileSdk.debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void logLong(String tag, String msg) {
        if (MobileSdk.debugEnabled) {
            logChunked(tag, msg);
        }
    }

    /**
     * Logs in slices of up to 1000 characters. Example: 2500 characters gives chunkCount 2, so it
     * logs 0–1000, 1000–2000 and then the remainder from 2000. An empty message logs one empty
     * line.
     */
    private static void logChunked(String tag, String msg) {
        try {
            // Print the String in chunks of 1000 chars
            int i = 0;
            int chunkCount = msg.length() / 1000;     // integer division
            while (i <= chunkCount) {
                int max = 1000 * (i + 1);
                if (max >= msg.length()) {
                    Log.d(tag, msg.substring(1000 * i));
                } else {
                    Log.d(tag, msg.substring(1000 * i, max));
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
