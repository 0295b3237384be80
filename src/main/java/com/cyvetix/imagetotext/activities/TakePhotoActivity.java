package com.cyvetix.imagetotext.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.cyvetix.imagetotext.R;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the device camera into a JPEG in the app's pictures folder and hands it to
 * MainActivity through the extras "upload_file_intent" (the file's URI string) and
 * "upload_file_name". ScannerActivity extends it and hands on the detected page instead.
 */
public class TakePhotoActivity extends AppCompatActivity {

    private static final int REQUEST_TAKE_PHOTO = 1;
    private static final String STATE_PHOTO_PATH = "photo_path";

    /** The file the camera writes into; kept across recreation. */
    protected File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the camera has been started already and its result is still to come.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_PHOTO_PATH) != null) {
            photoFile = new File(savedInstanceState.getString(STATE_PHOTO_PATH));
        } else {
            startCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString(STATE_PHOTO_PATH, photoFile.getAbsolutePath());
        }
    }

    private void startCamera() {
        try {
            photoFile = createImageFile();
            // The camera app needs a content URI from the FileProvider, not a file URI.
            Uri photoUri = FileProvider.getUriForFile(this, "com.cyvetix.imagetotext.fileprovider", photoFile);
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(captureIntent, REQUEST_TAKE_PHOTO);
        } catch (IOException | IllegalArgumentException e) {
            // no storage, or a folder the FileProvider does not share
            Toast.makeText(this, getString(R.string.error_storage), Toast.LENGTH_LONG).show();
            finish();
        } catch (ActivityNotFoundException | SecurityException e) {
            // no camera app, or the camera permission is not granted
            Toast.makeText(this, getString(R.string.take_photo_no_camera), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /** Same naming as MainActivity's camera files: IMG_yyyyMMdd_HHmmss_<unique>.jpg. */
    private File createImageFile() throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            throw new IOException("external storage not available");
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", storageDir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && photoFile != null && photoFile.length() > 0) {
            onPhotoTaken(photoFile);
        } else {
            if (resultCode == Activity.RESULT_OK) {
                // the camera reported success but wrote nothing
                Toast.makeText(this, getString(R.string.error_storage), Toast.LENGTH_LONG).show();
            }
            // drop the empty file createTempFile made
            if (photoFile != null && photoFile.length() == 0) {
                photoFile.delete();
            }
            finish();
        }
    }

    /** Called with the written photo; this screen hands it straight to MainActivity. */
    protected void onPhotoTaken(File photo) {
        openInMainActivity(photo);
    }

    /** Opens MainActivity (the one below, recreated with the new extras) with the file, and closes. */
    protected void openInMainActivity(File file) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("upload_file_intent", Uri.fromFile(file).toString());
        intent.putExtra("upload_file_name", file.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
