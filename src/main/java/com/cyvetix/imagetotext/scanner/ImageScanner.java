package com.cyvetix.imagetotext.scanner;

/**
 * Keeps the raw bytes of the image last handed to it (a picked or photographed image, before it
 * is cropped), for the whole process.
 */
public class ImageScanner
{
    private static byte[] imageBytes;

    private ImageScanner()
    {
    }

    public static void setImageBytes(byte[] bytes)
    {
        // Keeps the array passed in, not a copy; null clears it.
        imageBytes = bytes;
    }
}
