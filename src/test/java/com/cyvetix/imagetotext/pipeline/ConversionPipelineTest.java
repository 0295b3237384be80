package com.cyvetix.imagetotext.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.core.util.storage.ConversionStorage;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.activities.MainActivity;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.pdfCreation.PDFDeliveryJob;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Import and conversion, end to end, from the main screen to the output folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversionPipelineTest {

  static final String AUTHORITY = "com.cyvetix.test.picked";
  static final HashMap<String, String[]> PICKED = new HashMap<>(); // name -> {path, mime type}

  /** Serves picked files' name, size and type as a document provider does. */
  public static class PickedFiles extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return PICKED.get(uri.getLastPathSegment())[1]; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      File file = new File(PICKED.get(uri.getLastPathSegment())[0]);
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {uri.getLastPathSegment(), file.length()});
      return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  Application app;
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    PICKED.clear();
    Robolectric.buildContentProvider(PickedFiles.class).create(AUTHORITY);
  }

  @After
  public void tearDown() {
    IabHelper.clearPurchasesForTest();
  }

  void start() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    ShadowLooper.idleMainLooper();
  }

  /** A PNG showing text in a large font, served by PickedFiles under name. */
  Uri picked(String name, String mime, String text) throws IOException {
    Bitmap bitmap = Bitmap.createBitmap(1400, 360, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(110);
    canvas.drawText(text, 120, 220, paint);
    File file = new File(app.getFilesDir(), "picked-" + name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    PICKED.put(name, new String[] {file.getPath(), mime});
    Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
    // the content itself (a ParcelFileDescriptor cannot be closed on this JVM without --add-opens)
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try {
        return new java.io.FileInputStream(file);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
    return uri;
  }

  /** Runs the cropper stand-in the app started and hands its result back. */
  void crop() {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
    CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
    shadowOf(activity).receiveResult(started.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    ShadowLooper.idleMainLooper();
  }

  /** JobScheduler only records PdfConverter's job: run it the way the system would. */
  void runPdfDelivery() {
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertNotNull(scheduler.getPendingJob(4));
    Robolectric.buildService(PDFDeliveryJob.class).create().get().onStartJob(null);
    for (int i = 0; i < 5; i++) {
      ShadowLooper.idleMainLooper();
    }
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  String rowStatus(int position) {
    RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
    list.measure(0, 0);
    list.layout(0, 0, 1080, 1920);
    View row = list.findViewHolderForAdapterPosition(position).itemView;
    return ((TextView) row.findViewById(R.id.conversion_status)).getText().toString();
  }

  @Test
  public void galleryImageToText_freeUser_endsAsReadyTextFile() throws Exception {
    start();
    Uri image = picked("words.png", "image/png", "HELLO BRAVE WORLD");
    activity.findViewById(R.id.fab_animated).performClick();
    activity.findViewById(R.id.fab_mini_gallery).performClick();
    ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
    shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
    ShadowLooper.idleMainLooper();
    crop();

    // free user: the free-conversion dialog, then "free conversion"
    android.app.Dialog free = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    free.findViewById(R.id.dialog_free_conversion).performClick();
    ShadowLooper.idleMainLooper();
    controller.pause().stop(); // the conversion goes on with the app in the background
    runPdfDelivery();

    File result = new File(ConversionStorage.getOutputDirectory(app), "words.txt");
    assertTrue(result.getPath(), result.isFile());
    String text = read(result);
    assertTrue(text, text.contains("HELLO") && text.contains("BRAVE") && text.contains("WORLD"));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());

    controller.restart().resume();
    ShadowLooper.idleMainLooper();
    assertEquals("Ready", rowStatus(0));
  }
}
