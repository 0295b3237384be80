package com.cyvetix.imagetotext.activities;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.TaskStore;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    private ProductInfo purchaseEndpoint;
    private FirebaseAnalytics metricsEngine;
    private TaskStore weDocSettings;
    private RecyclerView queuedList;
    private String mediaCategory;
    private String fileExt;
    private String specifiedFileName;
    private String pendingFileName;
    private AlertDialog dialogError;

    /**
     * Resolves MIME type, extension and display name into the fields without building a task. A
     * null URI leaves all fields unchanged.
     */
    public void retrieveFileDetails(Uri uriReference) {
        if (uriReference != null) {
            mediaCategory = getContentResolver().getType(uriReference);
            fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mediaCategory);

            // The provider gave no known type, so the extension is taken from the URI text. This
            // may be an empty string.
            if (fileExt == null) {
                fileExt = MimeTypeMap.getFileExtensionFromUrl(uriReference.toString());
            }

            // The MIME type is derived from the extension only when the provider gave none. A type
            // the provider does report is kept as it is.
            if (mediaCategory == null && fileExt != null) {
                mediaCategory = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
            }

            Cursor fileMeta = getContentResolver().query(uriReference, null, null, null, null, null);
            String displayName = null;
            try {
                // A cursor with no rows leaves the name null. The URI fallback is used only when
                // the query returns no cursor at all.
                if (fileMeta != null && fileMeta.moveToFirst()) {
                    displayName = fileMeta.getString(fileMeta.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (fileMeta != null) {
                    fileMeta.close();
                } else {
                    // no cursor: take the name from the last URI segment
                    displayName = uriReference.toString().substring(uriReference.toString().lastIndexOf('/') + 1).replaceAll("%20",
                            " ");
                }
                // Runs in finally, so both names are set even when reading the cursor throws. In
                // that case they are null.
                specifiedFileName = displayName;
                pendingFileName = specifiedFileName;
            }
        }
    }

    /**
     * Builds a task for one picked file and shows a toast for every null return. It also
     * overwrites the type, extension and name fields as a side effect, so they reflect the last
     * file tried even when it is rejected.
     */
    public ConversionTask createConversionJob(Uri targetFile) {
        if (targetFile != null) {
            // When this check fails, the no-connection message is shown and no task is built.
            if (FileUtils.isSupported(this)) {
                mediaCategory = getContentResolver().getType(targetFile);
                fileExt = MimeTypeMap.getSingleton().getExtensionFromMimeType(mediaCategory);

                if (fileExt == null) {
                    fileExt = MimeTypeMap.getFileExtensionFromUrl(targetFile.toString());
                }

                if (mediaCategory == null && fileExt != null) {
                    mediaCategory = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                }

                ConversionTask queuedTask = new ConversionTask();
                queuedTask.setType(1);
                queuedTask.setMimeType(mediaCategory);
                queuedTask.setExtension(fileExt);
                queuedTask.setStatus("RUNNING");
                // Every call creates a new random job id, so the same URI picked twice gives two
                // distinct tasks.
                queuedTask.setJobId(UUID.randomUUID().toString());
                queuedTask.setUri(targetFile.toString());

                String retrievedFileName = null;
                Cursor fileDetails = null;

                try {
                    fileDetails = getContentResolver().query(targetFile, null, null, null, null, null);
                    if (fileDetails != null && fileDetails.moveToFirst()) {
                        retrievedFileName = fileDetails.getString(fileDetails.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        specifiedFileName = retrievedFileName;
                        queuedTask.setFileName(retrievedFileName);

                        int sizeIndex = fileDetails.getColumnIndex(OpenableColumns.SIZE);
                        // The SIZE column may be null when the provider does not know the size.
                        // The size is then left unset, and is stored as a string otherwise.
                        if (!fileDetails.isNull(sizeIndex)) {
                            queuedTask.setFileSize(fileDetails.getString(sizeIndex));
                        }

                        // getFileExtensionFromUrl returns an empty string rather than null when
                        // the URL has no extension. Both cases fall back to the text after the
                        // last '.' (char 46) in the display name, for example "scan.page.PNG"
                        // gives "PNG" with its case kept.
                        if (fileExt == null || fileExt.equals("")) {
                            if (retrievedFileName.lastIndexOf(46) != -1) {
                                fileExt = retrievedFileName.substring(retrievedFileName.lastIndexOf(46) + 1, retrievedFileName.length());
                                queuedTask.setExtension(fileExt);
                                if (mediaCategory == null) {
                                    mediaCategory = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                                    queuedTask.setMimeType(mediaCategory);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                    // a failed lookup is handled by the checks below
                } finally {
                    // Only a null cursor uses the URI fallback. A cursor that opened but had no
                    // row, or threw, is closed and leaves the name null, so the check below
                    // rejects it.
                    if (fileDetails != null) {
                        fileDetails.close();
                    } else {
                        // no cursor: take the name from the last URI segment
                        retrievedFileName = targetFile.toString().substring(targetFile.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        specifiedFileName = retrievedFileName;
                        if (specifiedFileName != null) {
                            if (specifiedFileName.contains(".")) {
                                // A dotted name overrides any extension found earlier. For
                                // example, "report.final.docx" gives "docx".
                                fileExt = retrievedFileName.substring(retrievedFileName.lastIndexOf(46) + 1, retrievedFileName.length());
                                queuedTask.setExtension(fileExt);
                            }
                            queuedTask.setFileName(specifiedFileName);
                        }
                    }
                }

                // Rejects the file when no name was found, when neither extension nor MIME type is
                // known, or when the extension is empty. Past this point at least one of the two
                // is non-null, so the lookups below cannot both start from null.
                if (retrievedFileName == null || (fileExt == null && mediaCategory == null)
                        || (fileExt != null && fileExt.equals(""))) {
                    Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                }

                // Reached only with a known MIME type, since both null returned above. A type with
                // no entry leaves the extension as "mismatch".
                if (fileExt == null) {
                    fileExt = "mismatch";
                    if (mediaCategory.equals("application/pdf")) {
                        fileExt = "jpg";
                    }
                    if (mediaCategory.equals("application/vnd.openxmlformats-officedocument" +
                            ".wordprocessingml.document")) {
                        fileExt = "docx";
                    }
                    if (mediaCategory.equals("application/msword")) {
                        fileExt = "doc";
                    }
                    if (mediaCategory.equals("application/vnd.ms-excel")) {
                        fileExt = "xls";
                    }
                    if (mediaCategory.equals("application/vnd.openxmlformats-officedocument" +
                            ".spreadsheetml.sheet")) {
                        fileExt = "xlsx";
                    }
                    if (mediaCategory.equals("application/vnd.ms-powerpoint")) {
                        fileExt = "ppt";
                    }
                    if (mediaCategory.equals("application/vnd.openxmlformats-officedocument" +
                            ".presentationml.presentation")) {
                        fileExt = "pptx";
                    }
                    if (mediaCategory.equals("application/vnd.oasis.opendocument.text")) {
                        fileExt = "odt";
                    }
                    if (mediaCategory.equals("application/vnd.oasis.opendocument" +
                            ".presentation")) {
                        fileExt = "odp";
                    }
                    if (mediaCategory.equals("application/vnd.oasis.opendocument" +
                            ".spreadsheet")) {
                        fileExt = "ods";
                    }
                    if (mediaCategory.equals("text/plain")) {
                        fileExt = "txt";
                    }
                    if (mediaCategory.equals("application/rtf")) {
                        fileExt = "rtf";
                    }
                    if (mediaCategory.equals("message/rfc822")) {
                        fileExt = "mht";
                    }
                    if (mediaCategory.equals("application/x-mspublisher")) {
                        fileExt = "pub";
                    }
                    if (mediaCategory.equals("application/vnd.ms-xpsdocument")) {
                        fileExt = "xps";
                    }
                    if (mediaCategory.equals("image/bmp")) {
                        fileExt = "bmp";
                    }
                    if (mediaCategory.equals("image/jpeg")) {
                        fileExt = "jpg";
                    }
                    if (mediaCategory.equals("image/gif")) {
                        fileExt = "gif";
                    }
                    if (mediaCategory.equals("image/tiff")) {
                        fileExt = "tiff";
                    }
                    if (mediaCategory.equals("image/png")) {
                        fileExt = "png";
                    }
                    if (mediaCategory.equals("image/x-citrix-png")) {
                        fileExt = "png";
                    }
                    if (mediaCategory.equals("image/x-png")) {
                        fileExt = "png";
                    }
                    queuedTask.setExtension(fileExt);
                }

                // Reached only with a known extension, so equals() here cannot hit null. An
                // extension with no entry leaves the MIME type as "mismatch".
                if (mediaCategory == null) {
                    mediaCategory = "mismatch";
                    if (fileExt.equals("pdf")) {
                        mediaCategory = "application/pdf";
                    }
                    if (fileExt.equals("docx")) {
                        mediaCategory = "application/vnd.openxmlformats-officedocument" +
                                ".wordprocessingml.document";
                    }
                    if (fileExt.equals("doc")) {
                        mediaCategory = "application/msword";
                    }
                    if (fileExt.equals("xls")) {
                        mediaCategory = "application/vnd.ms-excel";
                    }
                    if (fileExt.equals("xlsx")) {
                        mediaCategory = "application/vnd.openxmlformats-officedocument" +
                                ".spreadsheetml.sheet";
                    }
                    if (fileExt.equals("ppt")) {
                        mediaCategory = "application/vnd.ms-powerpoint";
                    }
                    if (fileExt.equals("pptx")) {
                        mediaCategory = "application/vnd.openxmlformats-officedocument" +
                                ".presentationml.presentation";
                    }
                    if (fileExt.equals("odt")) {
                        mediaCategory = "application/vnd.oasis.opendocument.text";
                    }
                    if (fileExt.equals("odp")) {
                        mediaCategory = "application/vnd.oasis.opendocument.presentation";
                    }
                    if (fileExt.equals("ods")) {
                        mediaCategory = "application/vnd.oasis.opendocument.spreadsheet";
                    }
                    if (fileExt.equals("txt")) {
                        mediaCategory = "text/plain";
                    }
                    if (fileExt.equals("rtf")) {
                        mediaCategory = "application/rtf";
                    }
                    if (fileExt.equals("mht")) {
                        mediaCategory = "message/rfc822";
                    }
                    if (fileExt.equals("mhtml")) {
                        mediaCategory = "message/rfc822";
                    }
                    if (fileExt.equals("pub")) {
                        mediaCategory = "application/x-mspublisher";
                    }
                    if (fileExt.equals("xps")) {
                        mediaCategory = "application/vnd.ms-xpsdocument";
                    }
                    if (fileExt.equals("bmp")) {
                        mediaCategory = "image/bmp";
                    }
                    if (fileExt.equals("jpg")) {
                        mediaCategory = "image/jpeg";
                    }
                    if (fileExt.equals("gif")) {
                        mediaCategory = "image/gif";
                    }
                    if (fileExt.equals("tiff")) {
                        mediaCategory = "image/tiff";
                    }
                    if (fileExt.equals("tif")) {
                        mediaCategory = "image/tiff";
                    }
                    if (fileExt.equals("png")) {
                        mediaCategory = "image/png";
                    }
                    queuedTask.setMimeType(mediaCategory);
                }

                if (isSupportedExtension(fileExt)) {
                    // A name without a dot gets the resolved extension appended, for example
                    // "receipt" with "png" becomes "receipt.png".
                    if (!specifiedFileName.contains(".")) {
                        specifiedFileName = specifiedFileName + "." + fileExt;
                        queuedTask.setFileName(specifiedFileName);
                    }
                    return queuedTask;
                } else {
                    Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                    return null;
                }
            } else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        } else {
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            // A null URI is recorded as a failed conversion in both analytics services. Paid users
            // get an extra paid-specific event as well.
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute(
                    "Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
            // Firebase parameter names use underscores because they allow only letters, digits and
            // underscores.
            metricsEngine.logEvent("A_Conversions", FileUtils.createBundle(
                    "Output", "Fail", "Failure_reason", "URI null"));

            if (weDocSettings.isPaidUser()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "URI null"));
                metricsEngine.logEvent("A_Conversions_Paid", FileUtils.createBundle(
                        "Output", "Fail", "Failure_reason", "URI null"));
            }
        }
        return null;
    }

    /**
     * Any listed product id turns the business extension on. Other ids are ignored, and nothing
     * here turns it off. A null id throws.
     */
    public void handlePurchase(String itemName) {
        if (itemName.equals("com.cyvetix.imagetotext.businessextension")
                || itemName.equals("com.cyvetix.imagetotext.lifetime_push")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_a")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_b")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_1")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_2")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_3")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_4")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_5")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_6")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_7")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_8")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_9")
                || itemName.equals("com.cyvetix.imagetotext.businessextension_10")
                ) {
            weDocSettings.setBusinessExtension(true);
        }
    }
}
