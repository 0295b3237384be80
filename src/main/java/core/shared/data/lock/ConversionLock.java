package core.shared.data.lock;

import common.conversion.core.service.ConversionService;

/**
 * Gate between PDF staging and upload. PdfConverter releases it once for every image-to-text task
 * it hands on, when that task's staged PDF is complete; the release lets the upload go on.
 */
public final class ConversionLock {

    /**
     * No instances: only the static release is used.
     */
    private ConversionLock() {
    }

    /** The staged PDF is complete: starts the upload work (ConversionService). */
    public static void releaseStorageLock() {
        ConversionService.start();
    }
}
