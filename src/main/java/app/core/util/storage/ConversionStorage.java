package app.core.util.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.cyvetix.imagetotext.model.ConversionTask;

import org.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The app's folder of converted files and what belongs to an output (its extension and MIME type),
 * plus the local store of report rows that ConversionSync sends.
 */
public class ConversionStorage {

    private static final String FOLDER = "ImageToText";
    private static final String DATABASE = "conversion_reports.db";
    /**
     * Static, so every instance shares it: opening, writing and closing the database never
     * interleave within the process.
     */
    private static final Object LOCK = new Object();

    // Output extension by the ending of a conversion type or converter code ("CC-IMG2TXT" ends in
    // "2TXT", "PDF2JPG2ZIP" in "ZIP"); the first matching row wins.
    private static final String[][] EXTENSIONS = {
            {"IMAGE_TO_TEXT", ".txt"}, {"2TXT", ".txt"},
            {"IMAGE_TO_PDF", ".pdf"}, {"2PDF", ".pdf"},
            {"ZIP", ".zip"},
            {"2DOC", ".docx"}, {"2XLS", ".xlsx"}, {"2PPT", ".pptx"}, {"2PPTX", ".pptx"},
            {"2JPEG", ".jpg"}, {"2JPG", ".jpg"}, {"2DWG", ".dwg"}};

    /**
     * Matched exactly against the lowercased dot extension; anything not listed falls back to
     * MimeTypeMap.
     */
    private static final String[][] MIME_TYPES = {
            {".txt", "text/plain"}, {".pdf", "application/pdf"}, {".zip", "application/zip"},
            {".jpg", "image/jpeg"}, {".dwg", "image/vnd.dwg"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"}};

    private final Context context;

    public ConversionStorage(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The folder of converted files, getExternalFilesDir(null)/ImageToText or, without external
     * storage, filesDir/ImageToText; created if missing. Null when it cannot be made.
     */
    public static File getOutputDirectory(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; app-private
        // internal storage is used instead.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, FOLDER);
        // The result of mkdirs is ignored; isDirectory covers both an existing folder and a failed
        // create.
        dir.mkdirs();
        return dir.isDirectory() ? dir : null;
    }

    /** Dot extension of the task's output (".txt", ".pdf", ...); "" when the type is unknown. */
    public static String getFileExtension(ConversionTask task) {
        // The conversion type is tried first, then the converter code: with no type and converter
        // "CC-IMG2TXT", the result is ".txt".
        String extension = extensionFor(task.getConversionType());
        if (extension == null) {
            extension = extensionFor(task.getConverter());
        }
        return extension != null ? extension : "";
    }

    /** MIME type of the output: from the output file's own extension, else from the task's type. */
    public static String getMimeType(ConversionTask task) {
        String extension = null;
        String path = task.getFilePath();
        // Only a dot after the last slash counts, so "/out.v2/report" has no extension and falls
        // back to the task type.
        if (path != null && path.lastIndexOf('.') > path.lastIndexOf('/')) {
            // Locale.US keeps the lowercasing independent of the device language, so ".PDF" always
            // matches ".pdf".
            extension = path.substring(path.lastIndexOf('.')).toLowerCase(Locale.US);
        }
        if (extension == null) {
            extension = getFileExtension(task);
        }
        for (String[] row : MIME_TYPES) {
            if (row[0].equals(extension)) {
                return row[1];
            }
        }
        String type = extension.length() > 1 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1)) : null;
        return type != null ? type : "*/*";
    }

    private static String extensionFor(String code) {
        if (code != null) {
            for (String[] row : EXTENSIONS) {
                if (code.endsWith(row[0])) {
                    return row[1];
                }
            }
        }
        return null;
    }

    /** The local file behind a plain path or a file:// uri; null for other uris. */
    public static File localFile(String uriOrPath) {
        if (uriOrPath == null) {
            return null;
        }
        Uri uri = Uri.parse(uriOrPath);
        // A string with no scheme, such as "/storage/a.jpg", is taken as a plain path.
        if (uri.getScheme() == null) {
            return new File(uriOrPath);
        }
        return "file".equals(uri.getScheme()) && uri.getPath() != null ? new File(uri.getPath()) : null;
    }

    /** Opens a plain path, a file:// uri or a content:// uri for reading. */
    public static InputStream openInput(Context context, String uriOrPath) throws IOException {
        if (uriOrPath == null) {
            throw new FileNotFoundException("no source file");
        }
        File file = localFile(uriOrPath);
        InputStream in = file != null ? new FileInputStream(file)
                : context.getContentResolver().openInputStream(Uri.parse(uriOrPath));
        // ContentResolver.openInputStream may return null; that case is turned into an exception
        // so callers never get a null stream.
        if (in == null) {
            throw new FileNotFoundException(uriOrPath);
        }
        return in;
    }

    /** Stores a 12-field purchase report row (what the purchase pop-up led to) for ConversionSync. */
    public void record(String app, String field2, String field3, String field4, String field5, String field6,
                       String field7, String field8, String field9, String field10, String field11, String field12) {
        // Stored as kind "record" with the twelve fields in argument order; ConversionSync
        // receives them in that order.
        store("record", app, field2, field3, field4, field5, field6, field7, field8, field9, field10, field11, field12);
    }

    /** Stores a 4-field purchase-time report row (app, device, resource, purchase time) for ConversionSync. */
    public void save(String app, String device, String resource, String purchaseTime) {
        store("save", app, device, resource, purchaseTime);
    }

    /** Rows not sent yet, oldest first, each as {row id, kind, fields as a JSON array}. */
    public ArrayList<String[]> getUnsentRows() {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        synchronized (LOCK) {
            SQLiteDatabase db = open();
            try {
                // Only rows with sent = 0, ordered by _id. AUTOINCREMENT keeps ids rising, so this
                // is oldest first.
                Cursor cursor = db.query("reports", new String[]{"_id", "kind", "fields"}, "sent = ?",
                        new String[]{"0"}, null, null, "_id");
                try {
                    while (cursor.moveToNext()) {
                        rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                    }
                } finally {
                    cursor.close();
                }
            } finally {
                db.close();
            }
        }
        return rows;
    }

    /** Marks the row with this id as sent. */
    public void markSent(String rowId) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        synchronized (LOCK) {
            SQLiteDatabase db = open();
            try {
                // An unknown id updates nothing and raises no error.
                db.update("reports", values, "_id = ?", new String[]{rowId});
            } finally {
                db.close();
            }
        }
    }

    private void store(String kind, String... fields) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("fields", new JSONArray(Arrays.asList(fields)).toString());
        // A row stays unsent until markSent sets this to 1.
        values.put("sent", 0);
        synchronized (LOCK) {
            SQLiteDatabase db = open();
            try {
                db.insert("reports", null, values);
            } finally {
                db.close();
            }
        }
    }

    private SQLiteDatabase open() {
        // Every call opens the database and the caller closes it. The table is created on first
        // use; an existing table is left as it is.
        SQLiteDatabase db = context.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS reports (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "kind TEXT NOT NULL, fields TEXT NOT NULL, sent INTEGER NOT NULL DEFAULT 0)");
        return db;
    }
}
