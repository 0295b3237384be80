package com.cyvetix.imagetotext.pdfCreation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.core.util.storage.ConversionStorage;

/**
 * First step of image conversions: each selected image becomes a one-page PDF staged in the
 * cache, which PdfConverter then delivers (IMAGE_TO_PDF) or hands on to upload (IMAGE_TO_TEXT).
 */
public final class PDFCreationJob {

    private static final String TAG = "PDFCreationJob";

    /** Resolution the image is taken to have: it sets the page size, and 300 dpi is what OCR rasterises at. */
    private static final int IMAGE_DPI = 300;

    private PDFCreationJob() {
    }

    /**
     * Called by startConversion after it chose the image route for the selection in
     * PurchaseStore.getSelectedFiles() (converter and conversion type already set, flags queued/active
     * set, nothing recorded yet). Writes each selected image into a one-page PDF staged in
     * getCacheDir(), points the task at it, records the task in PurchaseStore (conversions, tasks)
     * and TaskStore (addTask), and schedules PdfConverter's job. An image that cannot be read or
     * decoded is recorded as failed (status 5) and leaves the queue.
     *
     * @param pageCount  page count recorded on each task: each image gives a PDF of this many
     *                   pages, i.e. 1 (setPageCount)
     * @param status     status the tasks show until PdfConverter takes them: 2, "converting"
     * @param sampleSize BitmapFactory inSampleSize for the image: 1 keeps full resolution, and a
     *                   JPEG is then embedded byte for byte; above 1 the image is scaled down by it
     */
    public static void start(Context context, int pageCount, int status, int sampleSize) {
        TaskStore store = new TaskStore(context);
        PurchaseStore purchases = PurchaseStore.getInstance(context);
        File stagingDir = new File(context.getCacheDir(), "pdf-staging");
        // The result is not checked: if the folder is missing, createTempFile throws and each task
        // is recorded as failed.
        stagingDir.mkdirs();

        for (ConversionTask task : purchases.getSelectedFiles()) {
            task.setPageCount(pageCount);
            task.setWorkState("RUNNING");
            File staged = null;
            try {
                // The uri wins over the file path when both are set.
                String source = task.getUri() != null ? task.getUri() : task.getFilePath();
                InputStream in = ConversionStorage.openInput(context, source);
                byte[] image;
                try {
                    image = readAll(in);
                } finally {
                    in.close();
                }
                staged = File.createTempFile("image", ".pdf", stagingDir);
                writePdf(toJpeg(image, sampleSize), staged);
                // From here on the task's uri points at the staged PDF, not the source image.
                task.setUri(Uri.fromFile(staged).toString());
                task.setStatus(status);
            } catch (Exception e) {
                Log.w(TAG, "no PDF for " + task.getFileName(), e);
                // Drops a partly written PDF so it does not stay in the cache.
                if (staged != null) {
                    staged.delete();
                }
                // COMPLETED keeps PdfConverter from copying the unreadable source as the result.
                task.setStatus(5);
                task.setWorkState("COMPLETED");
            }
            // Recorded even when it failed, so the failed image still shows in the list.
            purchases.getConversions().add(task);
            purchases.getTasks().add(task);
            store.addTask(task);
        }

        // Scheduled once after the loop, even when every image failed.
        PdfConverter.scheduleJob(context);
    }

    /** The image as JPEG bytes: a JPEG as it is when sampleSize is 1, anything else decoded and re-encoded. */
    private static byte[] toJpeg(byte[] image, int sampleSize) throws IOException {
        // A JPEG with sampleSize 1 is passed through unchanged; anything else is decoded.
        if (sampleSize <= 1 && jpegInfo(image) != null) {
            return image;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values of 0 or below are treated as 1.
        options.inSampleSize = Math.max(1, sampleSize);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        if (bitmap.hasAlpha()) {
            // JPEG has no transparency: lay the image on white paper
            Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(opaque);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, 0, 0, null);
            bitmap = opaque;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IOException("the image could not be encoded as JPEG");
        }
        return out.toByteArray();
    }

    /**
     * Writes a one-page PDF showing the JPEG over the whole page: catalog, pages, page, the JPEG as
     * an /XObject /Image with /DCTDecode, and the content stream that draws it.
     */
    private static void writePdf(byte[] jpeg, File target) throws IOException {
        // Parsed again because the bytes may come from Bitmap.compress rather than the source.
        int[] info = jpegInfo(jpeg);
        if (info == null) {
            throw new IOException("not a JPEG with a frame header");
        }
        // Component count sets the colour space: 1 is gray, 4 is CMYK, 3 is RGB.
        String colorSpace = info[2] == 1 ? "/DeviceGray" : info[2] == 4 ? "/DeviceCMYK" : "/DeviceRGB";
        // Pixels to points at 300 dpi: 2480 px gives 2480 * 72 / 300 = 595.20 pt. Locale.US keeps
        // the decimal point a dot.
        String width = String.format(Locale.US, "%.2f", info[0] * 72f / IMAGE_DPI);
        String height = String.format(Locale.US, "%.2f", info[1] * 72f / IMAGE_DPI);
        // Scales the image's unit square to the full page.
        String content = "q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q";

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Index 0 is unused: object 0 is the free entry of the xref table.
        long[] offsets = new long[6];
        ascii(pdf, "%PDF-1.4\n%");
        // Bytes above 127 in a comment mark the file as binary to readers.
        pdf.write(new byte[]{(byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});
        // Each offset is taken just before its object is written; the xref table needs these byte
        // positions.
        offsets[1] = pdf.size();
        ascii(pdf, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets[2] = pdf.size();
        ascii(pdf, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        offsets[3] = pdf.size();
        ascii(pdf, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                + " /Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>\nendobj\n");
        offsets[4] = pdf.size();
        ascii(pdf, "4 0 obj\n<< /Type /XObject /Subtype /Image /Width " + info[0] + " /Height " + info[1]
                + " /ColorSpace " + colorSpace + " /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length
                + " >>\nstream\n");
        pdf.write(jpeg);
        ascii(pdf, "\nendstream\nendobj\n");
        offsets[5] = pdf.size();
        // The content is ASCII, so its character count is also its byte length.
        ascii(pdf, "5 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n");

        long xref = pdf.size();
        // "0 6": six entries, the free object 0 and objects 1 to 5.
        StringBuilder tail = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 1; i <= 5; i++) {
            // Every entry is exactly 20 bytes, counting the space before the newline.
            tail.append(String.format(Locale.US, "%010d 00000 n \n", offsets[i]));
        }
        tail.append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        ascii(pdf, tail.toString());

        FileOutputStream out = new FileOutputStream(target);
        try {
            pdf.writeTo(out);
        } finally {
            out.close();
        }
    }

    /** {width, height, components} from a JPEG's frame header (SOFn), or null when it is not a JPEG. */
    private static int[] jpegInfo(byte[] d) {
        // A JPEG starts with the SOI marker FF D8.
        if (d.length < 4 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xFF) != 0xD8) {
            return null;
        }
        int i = 2;
        // Keeps the marker and its two length bytes in range.
        while (i + 3 < d.length) {
            if ((d[i] & 0xFF) != 0xFF) {
                return null;
            }
            int marker = d[i + 1] & 0xFF;
            if (marker == 0xFF) {
                i++; // fill byte
                continue;
            }
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) {
                i += 2; // markers without a length
                continue;
            }
            if (marker == 0xD9 || marker == 0xDA) {
                return null; // image end or scan data before any frame header
            }
            // C4, C8 and CC are not frame headers, though they fall in the C0–CF range.
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                // The frame header fields reach up to d[i + 9].
                if (i + 9 >= d.length) {
                    return null;
                }
                // After the marker come the length (2 bytes), precision (1), height (2), width (2)
                // and component count (1).
                int height = ((d[i + 5] & 0xFF) << 8) | (d[i + 6] & 0xFF);
                int width = ((d[i + 7] & 0xFF) << 8) | (d[i + 8] & 0xFF);
                int components = d[i + 9] & 0xFF;
                boolean usable = width > 0 && height > 0 && (components == 1 || components == 3 || components == 4);
                return usable ? new int[]{width, height, components} : null;
            }
            // The length counts its own two bytes but not the marker; a segment with length 16
            // moves i on by 18.
            i += 2 + (((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF));
        }
        return null;
    }

    private static void ascii(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The whole image is held in memory.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
