package com.cyvetix.imagetotext.activities;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.ProductInfo;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.TaskStore;
import com.cyvetix.imagetotext.scanner.ImageScanner;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Turns picked or captured images into crop requests and builds ConversionTask objects from
 * content URIs. fileName, cachedPath and mimeType are working state shared across calls.
 */
public class MainActivity extends AppCompatActivity {
    private AlertDialog cameraDialog;
    private AlertDialog errorDialog;
    private String fileName;
    private String cachedPath;
    private String mimeType;

    private String cameraImagePath;

    private boolean isBusy2;
    private TaskStore settings;
    private ProductInfo mProductInfo;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageView logoView;
    private TextView statusText;
    private TextView subtitleText;

	 /**
	  * Returns a task with one page, status RUNNING and a fresh UUID, or null after showing a
	  * toast. It returns null when the URI is null, when FileUtils.isSupported is false, when the
	  * name or extension cannot be found, or when the extension is not accepted.
	  */
	 public ConversionTask buildConversion(Uri uri, String inferredName) {
        if (uri != null) {
            // When FileUtils.isSupported returns false, nothing is read and the user sees the
            // no_connection message.
            if (FileUtils.isSupported(this)) {                        mimeType = getContentResolver().getType(uri);
                // cachedPath holds the file extension here, without the leading dot. It and
                // mimeType are fields, so each call overwrites the values from the previous call.
                cachedPath = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                // getFileExtensionFromUrl gives an empty string, not null, when it finds no
                // extension. That is why the checks below test for "" as well as null.
                if (cachedPath == null){cachedPath = MimeTypeMap.getFileExtensionFromUrl(uri.toString());}
                // The type is derived from the extension only when the resolver reported none. A
                // type the resolver did report is never replaced.
                if (mimeType == null && cachedPath != null)
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(cachedPath);

                ConversionTask task = new ConversionTask();
                task.setPageCount(1);
                task.setMimeType(mimeType);
                task.setExtension(cachedPath);
                task.setStatus("RUNNING");
                task.setUuid(UUID.randomUUID().toString());
                task.setUri(uri.toString());

                Cursor cursor = null;
                try {
                    // The query can return null or an empty cursor. In both cases the display
                    // name, size and extension come only from the type lookup above.
                    cursor = getContentResolver().query(uri, null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        task.setFileName(fileName);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        // A provider may leave SIZE null. The file size is then not set, and it is
                        // stored as a string when it is present.
                        if (!cursor.isNull(sizeIndex)) {
                            task.setFileSize(cursor.getString(sizeIndex));
                        }
                        // take the extension from the display name when the type gave none
                        if ((cachedPath == null || cachedPath.equals(""))  &&  fileName.lastIndexOf('.') != -1) {
                            cachedPath = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                            task.setExtension(cachedPath);
                            if (mimeType == null) {
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(cachedPath);
                                task.setMimeType(mimeType);
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }else{
                		/* no cursor: use the last path segment of the URI as the name */
                        fileName = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        if (fileName != null) {
                            if (fileName.contains(".")) {
                                cachedPath = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
                                task.setExtension(cachedPath);
                            }

                            task.setFileName(fileName); 
                        }
                    }

                    // The name passed in always replaces whatever was read from the cursor or the
                    // URI. Only cachedPath and mimeType keep what was learned above.
                    fileName = inferredName;
 
                    task.setFileName(fileName);

                    /* Fill in whichever of extension and MIME type is still missing from the other one. */
                    if (!(fileName == null) && (!(cachedPath ==null) || !(mimeType ==null)) && !cachedPath.equals("")) {
                        if (cachedPath == null)  {
                            // A MIME type with no entry below leaves "mismatch" as the extension.
                            // isSupportedExtension rejects that, so the task ends as null.
                            cachedPath = "mismatch";
                            if (mimeType.equals("application/pdf")) { cachedPath = "jpg"; }
                            if (mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) { cachedPath = "docx"; }
                            if (mimeType.equals("application/msword")) { cachedPath = "doc"; }
                            if (mimeType.equals("application/vnd.ms-excel")) { cachedPath = "xls"; }
                            if (mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) { cachedPath = "xlsx"; }
                            if (mimeType.equals("application/vnd.ms-powerpoint")) { cachedPath = "ppt"; }
                            if (mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) { cachedPath = "pptx"; }
                            if (mimeType.equals("application/vnd.oasis.opendocument.text")) { cachedPath = "odt"; }
                            if (mimeType.equals("application/vnd.oasis.opendocument.presentation")) { cachedPath = "odp"; }
                            if (mimeType.equals("application/vnd.oasis.opendocument.spreadsheet")) { cachedPath = "ods"; }
                            if (mimeType.equals("text/plain")) { cachedPath = "txt"; }
                            if (mimeType.equals("application/rtf")) { cachedPath = "rtf"; }
                            if (mimeType.equals("message/rfc822")) { cachedPath = "mht"; }
                            if (mimeType.equals("application/x-mspublisher")) { cachedPath = "pub"; }
                            if (mimeType.equals("application/vnd.ms-xpsdocument")) { cachedPath = "xps"; }
                            if (mimeType.equals("image/bmp")) { cachedPath = "bmp"; }
                            if (mimeType.equals("image/jpeg")) { cachedPath = "jpg"; }
                            if (mimeType.equals("image/gif")) { cachedPath = "gif"; }
                            if (mimeType.equals("image/tiff")) { cachedPath = "tiff"; }
                            if (mimeType.equals("image/png")) { cachedPath = "png"; }
                            if (mimeType.equals("image/x-citrix-png")) { cachedPath = "png"; }
                            if (mimeType.equals("image/x-png")) { cachedPath = "png"; }
                            task.setExtension(cachedPath);
                        }
                        if (mimeType == null) {
                            // An extension with no entry below leaves "mismatch" as the MIME type
                            // stored on the task.
                            mimeType = "mismatch";
                            // Matching here is case-sensitive, unlike isSupportedExtension, which
                            // lowercases its input. So "PNG" leaves the type as "mismatch" but is
                            // still accepted as input.
                            if (cachedPath.equals("pdf")) {mimeType = "application/pdf";}
                            if (cachedPath.equals("docx")) { mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; }
                            if (cachedPath.equals("doc")) {mimeType = "application/msword"; }
                            if (cachedPath.equals("xls")) { mimeType = "application/vnd.ms-excel"; }
                            if (cachedPath.equals("xlsx")) { mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; }
                            if (cachedPath.equals("ppt")) { mimeType = "application/vnd.ms-powerpoint"; }
                            if (cachedPath.equals("pptx")) { mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; }
                            if (cachedPath.equals("odt")) { mimeType = "application/vnd.oasis.opendocument.text"; }
                            if (cachedPath.equals("odp")) { mimeType = "application/vnd.oasis.opendocument.presentation"; }
                            if (cachedPath.equals("ods")) { mimeType = "application/vnd.oasis.opendocument.spreadsheet"; }
                            if (cachedPath.equals("txt")) { mimeType = "text/plain"; }
                            if (cachedPath.equals("rtf")) { mimeType = "application/rtf"; }
                            if (cachedPath.equals("mht")) { mimeType = "message/rfc822"; }
                            if (cachedPath.equals("mhtml")) { mimeType = "message/rfc822"; }
                            if (cachedPath.equals("pub")) { mimeType = "application/x-mspublisher"; }
                            if (cachedPath.equals("xps")) { mimeType = "application/vnd.ms-xpsdocument"; }
                            if (cachedPath.equals("bmp")) { mimeType = "image/bmp"; }
                            if (cachedPath.equals("jpg")) { mimeType = "image/jpeg"; }
                            if (cachedPath.equals("gif")) { mimeType = "image/gif"; }
                            if (cachedPath.equals("tiff")) { mimeType = "image/tiff"; }
                            if (cachedPath.equals("tif")) { mimeType = "image/tiff"; }
                            if (cachedPath.equals("png")) { mimeType = "image/png"; }
                            task.setMimeType(mimeType);
                        }

                        // A supported extension is appended only when the name has no dot. For
                        // example "receipt" with "png" becomes "receipt.png", while "receipt.v2"
                        // is left alone.
                        if (isSupportedExtension(cachedPath)) {
                            if (!fileName.contains(".")) {
                                fileName = fileName + "." + cachedPath;
                                task.setFileName(fileName);
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                            task = null;
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                        task = null;
                    }
                    // returning here also discards any error raised while reading the cursor
                    return task;
                }
            } else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        } else {

            // A null URI is counted as a failed conversion in both Answers and Firebase. Paid
            // users are also counted under the separate paid event.
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
            mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isPaidUser()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
                mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            return null;
        }
    }

    /**
     * Image extensions are always accepted, and document extensions only while document input is
     * enabled in settings. The input is lowercased first, and anything unlisted returns false,
     * including "mismatch".
     */
    public boolean isSupportedExtension(String input) {

        switch (input.toLowerCase()) {
            case "docx":
                return settings.isDocumentInputEnabled();
            case "doc":
                return settings.isDocumentInputEnabled();
            case "xls":
                return settings.isDocumentInputEnabled();
            case "xlsx":
                return settings.isDocumentInputEnabled();
            case "ppt":
                return settings.isDocumentInputEnabled();
            case "pptx":
                return settings.isDocumentInputEnabled();
            case "pps":
                return settings.isDocumentInputEnabled();
            case "odt":
                return settings.isDocumentInputEnabled();
            case "odp":
                return settings.isDocumentInputEnabled();
            case "ods":
                return settings.isDocumentInputEnabled();
            case "txt":
                return settings.isDocumentInputEnabled();
            case "log":
                return settings.isDocumentInputEnabled();
            case "rtf":
                return settings.isDocumentInputEnabled();
            case "mht":
                return settings.isDocumentInputEnabled();
            case "mhtml":
                return settings.isDocumentInputEnabled();
            case "pdf":
                return settings.isDocumentInputEnabled();
            case "xps":
                return settings.isDocumentInputEnabled();
            case "pub":
                return settings.isDocumentInputEnabled();
            case "bmp":
                return true;
            case "jpeg":
                return true;
            case "jpg":
                return true;
            case "gif":
                return true;
            case "png":
                return true;
            case "tiff":
                return true;
            case "tif":
                return true;
            default: {
                return false;
            }
        }
    }

    public void handleCameraResult(Intent data){
        collapseOptionMenu();
        subtitleText.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        // The busy flag and the status texts are reset before the URI is checked, so this happens
        // on the failure path too.
        isBusy2 = false; 

    	// A 1 ms animation makes the logo jump from 135 degrees back to 0 with no visible motion.
    	ObjectAnimator animator = ObjectAnimator.ofFloat(logoView, "rotation", 135f, 0f);
    	animator.setDuration(1);
    	animator.start();

        Uri cameraUri = null;
        if (cameraImagePath != null)
            cameraUri = Uri.parse(cameraImagePath);

        if(cameraUri != null) {
        	if (FileUtils.isSupported(this)) {
                try {
                    // The whole image is read into memory and handed to ImageScanner before
                    // cropping starts. If the read fails, the exception goes to Crashlytics and
                    // the crop still opens.
                    InputStream stream = getContentResolver().openInputStream(cameraUri);
                    byte[] byteArray = readBytes(stream);
                    ImageScanner.setImageBytes(byteArray);
                } catch (FileNotFoundException e) {
                    Crashlytics.logException(e);
                } catch (IOException e) {
                    Crashlytics.logException(e);
                }

                // The cropper returns a JPEG at quality 90 and starts with a 5% inset crop window.
                // Rotation is allowed and flipping is not.
                CropImage.activity(cameraUri)
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAllowRotation(true)
                        .setAllowCounterRotation(true)
                        .setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)
                        .setBorderLineColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setBorderCornerColor(ContextCompat.getColor( this, R.color.colorPrimary))
                        .setGuidelinesColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .start(this);
        	} else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
            mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isPaidUser()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
                mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            // A second event records that the null URI came after the camera, separate from the
            // generic failure event.
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Uri null", "After Camera"));
            mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.createBundle("URI_null", "After camera", null, null));
        }
    }

    public void handleGalleryResult(Uri uriGallery){
        collapseOptionMenu();
        subtitleText.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        isBusy2 = false; 

    	ObjectAnimator animator = ObjectAnimator.ofFloat(logoView, "rotation", 135f, 0f);
    	animator.setDuration(1);
    	animator.start();

	    // Unlike the camera path, the bytes are read before the FileUtils.isSupported check. This
	    // means they are loaded even when the no_connection message follows.
	    if (uriGallery != null) {
            try {
                InputStream stream = getContentResolver().openInputStream(uriGallery);
                byte[] byteArray = readBytes(stream);
                ImageScanner.setImageBytes(byteArray);
            } catch (FileNotFoundException e) {
                // Read errors here are only printed, not sent to Crashlytics, and cropping still
                // starts.
                e.printStackTrace();
            } catch(IOException e){
                e.printStackTrace();
            }
            if (FileUtils.isSupported(this)) {
                CropImage.activity(uriGallery)
                        .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                        .setAllowRotation(true)
                        .setAllowCounterRotation(true)
                        .setAllowFlipping(false)
                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setOutputCompressQuality(90)
                        .setInitialCropWindowPaddingRatio(0.05f)

                        .setBorderLineColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .setBorderCornerColor(ContextCompat.getColor( this, R.color.colorPrimary))
                        .setGuidelinesColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .start(this);
            } else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        } else{
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
            mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            if (settings.isPaidUser()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "URI null"));
                mFirebaseAnalytics.logEvent("A_Conversions_Paid", FileUtils.createBundle("Output", "Fail", "Failure_reason", "URI null"));
            }
            // This event marks the gallery as the source of the null URI.
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Uri null", "After Gallery"));
            mFirebaseAnalytics.logEvent("A_Conversions", FileUtils.createBundle("URI_null", "After gallery", null, null));
        }
    }
}
