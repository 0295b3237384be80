// Stand-in for the conversion service's client (external.library.core.api.ServiceClient) together with a
// small working replacement of the service itself, a remote server that can't be had. The "service" is a
// work folder on this machine: its location is the system property conversion.service.dir (default
// <cacheDir>/conversion-service); a location that is set but does not exist counts as an unreachable
// service. Conversions are done for real by Debian programs: pdftotext and pdftoppm (poppler-utils) and
// tesseract (tesseract-ocr). No network is used.
package external.library.core.api;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ServiceClient {

    /** Told the percent done while bytes move; returning false stops the transfer. */
    public interface Progress {
        boolean onProgress(int percent);
    }

    private static final long TIMEOUT_MINUTES = 10;

    private final File serviceDir;
    private final boolean locationSet;

    public ServiceClient(Context context) {
        String setting = System.getProperty("conversion.service.dir");
        locationSet = setting != null && setting.length() > 0;
        serviceDir = locationSet ? new File(setting) : new File(context.getCacheDir(), "conversion-service");
    }

    /**
     * Sends the source to the service and returns the service's id for it. Throws
     * ConnectException when the service cannot be reached, InterruptedIOException when progress
     * asked to stop.
     */
    public String upload(InputStream source, long size, Progress progress) throws IOException {
        String fileId = UUID.randomUUID().toString();
        File job = new File(service(), fileId);
        if (!job.mkdirs()) {
            throw new IOException("the conversion service cannot store " + fileId);
        }
        try {
            copy(source, new File(job, "source"), size, progress);
        } catch (IOException e) {
            deleteAll(job);
            throw e;
        }
        return fileId;
    }

    /**
     * Converts the uploaded file with the named converter into its result (result.txt,
     * result.jpg or result.zip), which result() finds. PDF2TXT, CC-IMG2TXT and IMAGE_TO_TEXT
     * give text (a PDF through pdftotext, or OCR of its pages when it holds no text; an image
     * through OCR); PDF2JPEG gives the pages as JPEG. Any other converter fails.
     */
    public void convert(String fileId, String converter) throws IOException {
        File job = job(fileId);
        File source = new File(job, "source");
        boolean pdf = isPdf(source);

        if ("PDF2TXT".equals(converter) || "CC-IMG2TXT".equals(converter) || "IMAGE_TO_TEXT".equals(converter)) {
            String text = pdf ? pdfText(job, source, converter) : ocr(job, source, converter);
            OutputStream out = new FileOutputStream(new File(job, "result.txt"));
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            return;
        }

        if ("PDF2JPEG".equals(converter)) {
            if (!pdf) {
                throw new IOException("PDF2JPEG needs a PDF, and the uploaded file is not one");
            }
            run(job, null, converter, "pdftoppm", "-jpeg", "-r", "150", source.getPath(), new File(job, "page").getPath());
            File[] pages = pages(job, ".jpg");
            if (pages.length == 1) {
                if (!pages[0].renameTo(new File(job, "result.jpg"))) {
                    throw new IOException("cannot store the result of " + fileId);
                }
                return;
            }
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(job, "result.zip")));
            try {
                for (File page : pages) {
                    zip.putNextEntry(new ZipEntry(page.getName()));
                    InputStream in = new FileInputStream(page);
                    try {
                        copy(in, zip);
                    } finally {
                        in.close();
                    }
                    zip.closeEntry();
                }
            } finally {
                zip.close();
            }
            return;
        }

        throw new IOException("converter " + converter + " is not available in this replacement of the conversion service");
    }

    /** The result of a converted file; FileNotFoundException when there is none. */
    public File result(String fileId) throws IOException {
        File[] results = job(fileId).listFiles();
        if (results != null) {
            for (File file : results) {
                if (file.getName().startsWith("result.")) {
                    return file;
                }
            }
        }
        throw new FileNotFoundException("the conversion service holds no result for " + fileId);
    }

    /** Fetches the result into dest; a failed or stopped transfer leaves no dest behind. */
    public void download(String fileId, File dest, Progress progress) throws IOException {
        File result = result(fileId);
        InputStream in = new FileInputStream(result);
        try {
            copy(in, dest, result.length(), progress);
        } finally {
            in.close();
        }
    }

    private File service() throws IOException {
        if (!locationSet) {
            serviceDir.mkdirs();
        }
        if (!serviceDir.isDirectory() || !serviceDir.canWrite()) {
            throw new ConnectException("the conversion service at " + serviceDir + " cannot be reached");
        }
        return serviceDir;
    }

    private File job(String fileId) throws IOException {
        File service = service();
        if (fileId == null || fileId.trim().length() == 0 || !new File(service, fileId).isDirectory()) {
            throw new FileNotFoundException("the conversion service knows no file " + fileId);
        }
        return new File(service, fileId);
    }

    /** Text of a PDF: its text layer, or OCR of its pages rasterised at 300 dpi when that is empty. */
    private String pdfText(File job, File source, String converter) throws IOException {
        File text = new File(job, "pdftotext.txt");
        run(job, null, converter, "pdftotext", "-layout", source.getPath(), text.getPath());
        String content = read(text);
        if (content.trim().length() > 0) {
            return content;
        }
        run(job, null, converter, "pdftoppm", "-r", "300", "-png", source.getPath(), new File(job, "page").getPath());
        StringBuilder all = new StringBuilder();
        for (File page : pages(job, ".png")) {
            all.append(ocr(job, page, converter));
        }
        return all.toString();
    }

    private String ocr(File job, File image, String converter) throws IOException {
        File text = new File(job, "ocr.txt");
        run(job, text, converter, "tesseract", image.getPath(), "stdout");
        return read(text);
    }

    /** Runs a program in the job folder; its standard output goes to stdout when given. */
    private void run(File job, File stdout, String converter, String... command) throws IOException {
        File errors = new File(job, "stderr.log");
        ProcessBuilder builder = new ProcessBuilder(command).directory(job)
                .redirectOutput(stdout != null ? stdout : new File(job, "stdout.log"))
                .redirectError(errors);
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new IOException(command[0] + " is not installed on this machine, and " + converter + " needs it", e);
        }
        try {
            if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
                process.destroy();
                throw new IOException(command[0] + " did not finish within " + TIMEOUT_MINUTES + " minutes");
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(command[0] + " was interrupted");
        }
        if (process.exitValue() != 0) {
            throw new IOException(command[0] + " failed (exit " + process.exitValue() + "): " + read(errors).trim());
        }
    }

    /** pdftoppm's page files (page-1.png, or page-01.png ... when there are ten or more), in page order. */
    private static File[] pages(File job, final String suffix) throws IOException {
        File[] pages = job.listFiles();
        if (pages == null) {
            throw new IOException("cannot list " + job);
        }
        int count = 0;
        for (File file : pages) {
            if (file.getName().startsWith("page-") && file.getName().endsWith(suffix)) {
                pages[count++] = file;
            }
        }
        if (count == 0) {
            throw new IOException("the PDF gave no pages");
        }
        pages = Arrays.copyOf(pages, count);
        Arrays.sort(pages);
        return pages;
    }

    private static boolean isPdf(File file) throws IOException {
        byte[] head = new byte[5];
        InputStream in = new FileInputStream(file);
        try {
            return in.read(head) == 5 && new String(head, StandardCharsets.US_ASCII).equals("%PDF-");
        } finally {
            in.close();
        }
    }

    private static String read(File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** Copies in to dest telling progress (0 first, 100 last); removes dest when it fails or is stopped. */
    private static void copy(InputStream in, File dest, long size, Progress progress) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        boolean done = false;
        try {
            byte[] buffer = new byte[8192];
            long copied = 0;
            int n;
            tell(progress, 0);
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                copied += n;
                tell(progress, size > 0 ? (int) Math.min(99, copied * 100 / size) : 0);
            }
            tell(progress, 100);
            done = true;
        } finally {
            out.close();
            if (!done) {
                dest.delete();
            }
        }
    }

    private static void tell(Progress progress, int percent) throws IOException {
        if (progress != null && !progress.onProgress(percent)) {
            throw new InterruptedIOException("transfer stopped");
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
