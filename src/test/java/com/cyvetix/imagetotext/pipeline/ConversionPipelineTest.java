/*
 * Runs whole conversions under Robolectric with native graphics. A file picked from the gallery,
 * the files picker, the camera or another app's share goes through MainActivity's dialogs and the
 * cropper, then through WorkManager workers and the PDF delivery job. The tests then check the
 * output folder, the row's status text and notifications. PickedFiles and the content resolver's
 * stream suppliers stand in for a document provider, keyed by the shared PICKED map that setUp
 * clears. All WorkManager runs go through the Gate executor, so a test can run workers inline, on
 * their own thread, or hold some to catch a task between states. Purchases are granted through
 * IabHelper's test hook and cleared in tearDown.
 */
package com.cyvetix.imagetotext.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;
import app.core.util.storage.ConversionStorage;
import common.conversion.core.service.ConversionService;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.activities.MainActivity;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.model.ConfigFlags;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;
import com.cyvetix.imagetotext.pdfCreation.PDFDeliveryJob;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Import and conversion, end to end, from the main screen to the output folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversionPipelineTest {

  static final String AUTHORITY = "com.cyvetix.test.picked";
  /**
   * Shared by the test and the provider and keyed by the URI's last segment, so two picked files
   * must not share a name.
   */
  static final HashMap<String, String[]> PICKED = new HashMap<>(); // name -> {path, mime type}

  /** Serves picked files' name, size and type as a document provider does. */
  public static class PickedFiles extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Only names put in PICKED by serve can be resolved; any other URI finds no entry.
     */
    @Override public String getType(Uri uri) { return PICKED.get(uri.getLastPathSegment())[1]; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      // One row with the display name and the byte size. The name is the URI segment, not the
      // file's name on disk, so several URIs may serve one file, as severalFiles does with
      // "small".
      File file = new File(PICKED.get(uri.getLastPathSegment())[0]);
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
      cursor.addRow(new Object[] {uri.getLastPathSegment(), file.length()});
      return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /**
   * The workers' executor: lets `passes` runs through (on a thread of their own when threaded, so
   * the main thread can watch a run), then holds the rest until released.
   */
  static class Gate implements Executor {
    /**
     * A single worker thread when threaded, null when runs go inline; tearDown shuts it down.
     */
    final ExecutorService thread;
    /**
     * Runs still let through before holding begins. With passes = 1, the first execute sees 1,
     * drops it to 0 and runs; the next sees 0 and is held.
     */
    int passes = Integer.MAX_VALUE;
    final ArrayList<Runnable> held = new ArrayList<>();

    Gate(boolean threaded) {
      thread = threaded ? Executors.newSingleThreadExecutor() : null;
    }

    @Override public void execute(Runnable run) {
      // The check and decrement share one lock so two callers cannot both take the last pass. The
      // run starts after the lock is released.
      synchronized (this) {
        if (passes-- <= 0) {
          held.add(run);
          return;
        }
      }
      if (thread != null) thread.execute(run); else run.run();
    }

    /**
     * Lifts the limit first, then replays the held runs through execute in their original order,
     * so they go the same inline or threaded way as any other run.
     */
    void release() {
      ArrayList<Runnable> runs;
      synchronized (this) {
        passes = Integer.MAX_VALUE;
        runs = new ArrayList<>(held);
        held.clear();
      }
      runs.forEach(this::execute);
    }

    synchronized int heldCount() {
      return held.size();
    }

    /** Waits until the runs handed to the thread so far have ended. */
    void drain() throws Exception {
      // An empty task on a single-thread executor runs only after every task queued before it, so
      // get returns once those have ended, or fails after 60 s. An inline gate has nothing to wait
      // for.
      if (thread != null) thread.submit(() -> { }).get(60, TimeUnit.SECONDS);
    }
  }

  /**
   * Product id granted through IabHelper's test hook to make the user premium.
   */
  static final String LIFETIME = "com.cyvetix.imagetotext.lifetime";
  Application app;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  /**
   * Inline by default. A test that watches progress must replace it with a threaded Gate before
   * start, because start hands it to WorkManager's configuration.
   */
  Gate gate = new Gate(false);

  @Before
  public void setUp() throws Exception {
    // FileProvider keeps its roots in a static cache; each test has new folders
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    PICKED.clear();
    // Registers PickedFiles under AUTHORITY for this test's content resolver.
    Robolectric.buildContentProvider(PickedFiles.class).create(AUTHORITY);
  }

  @After
  public void tearDown() {
    // Purchases and the service folder property outlive a single test, so both are reset. A
    // threaded gate's thread is stopped so that held or running work does not carry over.
    IabHelper.clearPurchasesForTest();
    System.clearProperty("conversion.service.dir");
    if (gate.thread != null) gate.thread.shutdownNow();
  }

  void start() {
    start(null);
  }

  void start(Intent launch) {
    // WorkManager is set up before MainActivity exists, so any work the activity enqueues during
    // setup already goes through the gate.
    WorkManagerTestInitHelper.initializeTestWorkManager(app,
        new Configuration.Builder().setExecutor(gate).build());
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    ShadowLooper.idleMainLooper();
  }

  /** A PNG showing text in a large font, served by PickedFiles under name. */
  Uri picked(String name, String text) throws IOException {
    // The drawing is stored in the app's files folder as picked-name; the app only ever sees the
    // content URI.
    return serve(name, "image/png", draw(new File(app.getFilesDir(), "picked-" + name), text));
  }

  /** Writes a picture (JPEG or PNG by its name) of text in a large font. */
  static File draw(File file, String text) throws IOException {
    // 1400x360 white with black 110 px text drawn at (120,220): large, high-contrast glyphs for
    // text recognition to read back.
    Bitmap bitmap = Bitmap.createBitmap(1400, 360, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(110);
    canvas.drawText(text, 120, 220, paint);
    try (FileOutputStream out = new FileOutputStream(file)) {
      // The format follows the file name: .png gives PNG, anything else gives JPEG at quality 95.
      bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }

  Uri serve(String name, String mime, File file) {
    // The MIME type is kept for PickedFiles.getType. The stream supplier opens the file afresh on
    // each read, so the app may read one URI several times.
    PICKED.put(name, new String[] {file.getPath(), mime});
    Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
    // the content itself (a ParcelFileDescriptor cannot be closed on this JVM without --add-opens)
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> open(file));
    return uri;
  }

  static InputStream open(File file) {
    try {
      return new FileInputStream(file);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** The first read of uri (the upload) waits for what the test feeds; later ones read the file. */
  PipedOutputStream blockUpload(Uri uri) throws IOException {
    PipedOutputStream feed = new PipedOutputStream();
    // 1 << 16 = 65536 bytes of pipe buffer holds each small test PDF whole, so the test thread's
    // writes finish without waiting for the worker to read.
    PipedInputStream blocked = new PipedInputStream(feed, 1 << 16);
    File file = new File(PICKED.get(uri.getLastPathSegment())[0]);
    AtomicBoolean first = new AtomicBoolean(true);
    // getAndSet hands out the pipe exactly once. Later reads of the URI, such as a retry, open the
    // file directly.
    shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> first.getAndSet(false) ? blocked : open(file));
    return feed;
  }

  /** Runs the main looper (broadcasts, posted work) until done holds. */
  static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    // Gives up after 60 s. The 5 ms sleep gives worker threads time between looper passes, and
    // each pass delivers what they broadcast to the main thread.
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean()) {
      assertTrue("waiting for " + what, System.currentTimeMillis() < end);
      ShadowLooper.idleMainLooper();
      Thread.sleep(5);
    }
  }

  /** A one-page PDF with a text layer. */
  Uri pdf(String name, String text) throws IOException {
    // The content stream selects F1 at 24 points and shows the text at (40,100) on a 500x200 page.
    // Length is the stream's character count, equal to its byte count in US-ASCII.
    String content = "BT /F1 24 Tf 40 100 Td (" + text + ") Tj ET";
    File file = new File(app.getFilesDir(), "picked-" + name);
    Files.write(file.toPath(), ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
        + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 500 200]"
        + "/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>endobj\n"
        + "4 0 obj<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>endobj\n5 0 obj<</Length " + content.length()
        + ">>stream\n" + content + "\nendstream endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
    return serve(name, "application/pdf", file);
  }

  Intent clip(Uri... uris) {
    // The first URI creates the ClipData and each further one is appended, giving the multi-select
    // shape a picker returns. At least one URI is required.
    ClipData clip = ClipData.newRawUri("picked", uris[0]);
    for (int i = 1; i < uris.length; i++) {
      clip.addItem(new ClipData.Item(uris[i]));
    }
    Intent answer = new Intent();
    answer.setClipData(clip);
    return answer;
  }

  /** + , then the menu entry (gallery or files), and the picker's answer. */
  ShadowActivity.IntentForResult pick(int entry, Intent answer) {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the menu animation's lock
    // The floating button opens the mini menu, and the second click on the chosen entry starts a
    // GET_CONTENT picker.
    activity.findViewById(R.id.fab_animated).performClick();
    activity.findViewById(entry).performClick();
    ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    // The answer is fed back with RESULT_OK, and idling lets MainActivity show what follows, such
    // as the conversion dialog.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
    ShadowLooper.idleMainLooper();
    return picker;
  }

  /** Taps the view with this id in the newest dialog on screen that has one. */
  void tap(int id) {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    // Newest first, skipping dismissed dialogs, so when older dialogs with the same view are still
    // listed, the most recent one gets the tap.
    for (int i = shown.size() - 1; i >= 0; i--) {
      if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
        shown.get(i).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return;
      }
    }
    // The failure names the missing view by its resource entry name.
    throw new AssertionError("no dialog shows " + app.getResources().getResourceEntryName(id));
  }

  /** Runs the cropper stand-in the app started and hands its result back. */
  void crop() {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(CropImageActivity.class.getName(), started.intent.getComponent().getClassName());
    CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
    // Whatever result code and intent the cropper set on itself during setup go back to
    // MainActivity unchanged.
    shadowOf(activity).receiveResult(started.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    ShadowLooper.idleMainLooper();
  }

  /** JobScheduler only records PdfConverter's job: run it the way the system would. */
  void runPdfDelivery() {
    // The delivery job must be pending under id 4. Its onStartJob runs on the main thread with
    // null parameters, and cancelling the record afterwards makes a later call in the same test
    // assert on a fresh schedule. Five idle passes let chains of posted work settle.
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertNotNull(scheduler.getPendingJob(4));
    Robolectric.buildService(PDFDeliveryJob.class).create().get().onStartJob(null);
    scheduler.cancel(4); // done: onStartJob returned false
    for (int i = 0; i < 5; i++) {
      ShadowLooper.idleMainLooper();
    }
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  ConfigFlags row(String name) {
    // Measured at 1080x1920 so the adapter binds view holders. Rows are matched by their index in
    // PurchaseStore's conversion list, which must match the adapter's order.
    RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1920);
    ArrayList<ConversionTask> rows = PurchaseStore.getInstance(app).getConversions();
    for (int i = 0; i < rows.size(); i++) {
      if (name.equals(rows.get(i).getFileName())) {
        // The view holder is cast to ConfigFlags, which exposes statusText, progressText and
        // progressBar.
        return (ConfigFlags) list.findViewHolderForAdapterPosition(i);
      }
    }
    throw new AssertionError("no row " + name);
  }

  String rowStatus(String name) {
    return row(name).statusText.getText().toString();
  }

  /** Taps the row, then the entry of the context menu that opens. */
  void menu(String name, int entry) {
    row(name).itemView.performClick();
    ShadowLooper.idleMainLooper();
    tap(entry);
  }

  ConversionTask task(String name) {
    // A new TaskStore each time reads what was persisted. Returns null when no task has that name.
    for (ConversionTask task : new TaskStore(app).getConversions()) {
      if (name.equals(task.getFileName())) {
        return task;
      }
    }
    return null;
  }

  /**
   * Titles of every notification posted; callers use contains, since other notifications may be
   * present too.
   */
  List<String> notificationTitles() {
    List<String> titles = new ArrayList<>();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
    }
    return titles;
  }

  static File output(String name) {
    // Resolved against the app's output folder each time it is called.
    return new File(ConversionStorage.getOutputDirectory(RuntimeEnvironment.getApplication()), name);
  }

  @Test
  public void galleryImageToText_freeUser_endsAsReadyTextFile() throws Exception {
    start();
    // A PNG of three words is picked, cropped and converted through the free-conversion dialog.
    pick(R.id.fab_mini_gallery, new Intent().setData(picked("words.png", "HELLO BRAVE WORLD")));
    crop();
    tap(R.id.dialog_free_conversion); // free user: the free-conversion dialog
    controller.pause().stop(); // the conversion goes on with the app in the background
    runPdfDelivery();

    // The text output takes the source's base name with .txt. Each word is checked on its own so
    // spacing in the recognised text does not matter.
    String text = read(output("words.txt"));
    assertTrue(text, text.contains("HELLO") && text.contains("BRAVE") && text.contains("WORLD"));
    assertTrue(notificationTitles().contains(app.getString(R.string.conversion_complete)));

    // Back in front after the conversion ran in the background, the row must read Ready.
    controller.restart().resume();
    ShadowLooper.idleMainLooper();
    assertEquals("Ready", rowStatus("words.txt"));
  }

  @Test
  public void severalFiles_becomeTasks_orGiveTheirToasts() throws Exception {
    // the free edition's stored settings: several files, all kept
    app.getSharedPreferences("task_store", Context.MODE_PRIVATE).edit()
        .putBoolean("free_user", true).putBoolean("allows_multiple", true).commit();
    start();
    // One 1234-byte file is served under four names and types; only the names and MIME types
    // differ between the URIs.
    File small = new File(app.getFilesDir(), "small");
    Files.write(small.toPath(), new byte[1234]);
    Uri a = serve("a.png", "image/png", small);
    Uri b = serve("b.png", "image/png", small);
    Uri c = serve("c.jpg", "image/jpeg", small);
    Uri zip = serve("d.zip", "application/zip", small);

    // Two PNGs picked together become two tasks after the free dialog. Request code 101 is reused
    // below with callOnActivityResult to skip the picker.
    ShadowActivity.IntentForResult picker = pick(R.id.fab_mini_gallery, clip(a, b));
    assertEquals(101, picker.requestCode);
    tap(R.id.dialog_free_conversion);
    ArrayList<ConversionTask> tasks = new TaskStore(app).getConversions();
    assertEquals(2, tasks.size());
    for (ConversionTask task : tasks) {
      assertTrue(task.getFileName().matches("[ab]\\.png"));
      assertEquals("1234", task.getFileSize());
      assertEquals("image/png", task.getMimeType());
    }

    // Mixed PNG and JPEG gives only_one_type, a zip gives wrong_file_input, and 101 files give
    // one_hundred_files_max. None of the three adds a task, so the count stays at 2.
    shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, clip(a, c));
    assertEquals(app.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
    shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, clip(zip));
    assertEquals(app.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());
    Uri[] many = new Uri[101];
    for (int i = 0; i < many.length; i++) {
      many[i] = serve("p" + i + ".png", "image/png", small);
    }
    shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, clip(many));
    assertEquals(app.getString(R.string.one_hundred_files_max), ShadowToast.getTextOfLatestToast());
    assertEquals(2, new TaskStore(app).getConversions().size());
  }

  @Test
  public void premium_imageToPdf_andImageToText() throws Exception {
    IabHelper.grantPurchaseForTest(LIFETIME);
    start();
    assertTrue(new TaskStore(app).isPremium()); // from the app's own inventory query
    Uri image = picked("scan.png", "PREMIUM PAGE");
    pick(R.id.fab_mini_gallery, new Intent().setData(image));
    // pub_to_pdf turns the image into scan.pdf, checked only by its first five bytes. The second
    // pass with pub_to_word gives scan.txt.
    tap(R.id.pub_to_pdf_conversion);
    crop();
    runPdfDelivery();
    byte[] pdf = Files.readAllBytes(output("scan.pdf").toPath());
    assertEquals("%PDF-", new String(pdf, 0, 5, StandardCharsets.US_ASCII));
    assertEquals("Ready", rowStatus("scan.pdf"));

    pick(R.id.fab_mini_gallery, new Intent().setData(image));
    tap(R.id.pub_to_word_conversion);
    crop();
    runPdfDelivery();
    assertTrue(read(output("scan.txt")).contains("PREMIUM"));
    assertEquals("Ready", rowStatus("scan.txt"));
  }

  @Test
  public void premium_pdfToText_andAConverterTheServiceLacksFails() throws Exception {
    IabHelper.grantPurchaseForTest(LIFETIME);
    start();
    // A PDF with a text layer converts to text with no cropper and no delivery job; five idle
    // passes let the inline workers and their broadcasts finish.
    Uri report = pdf("report.pdf", "QUARTERLY REPORT");
    pick(R.id.fab_device_file, new Intent().setData(report));
    tap(R.id.text_conversion);
    for (int i = 0; i < 5; i++) {
      ShadowLooper.idleMainLooper();
    }
    assertTrue(read(output("report.txt")).contains("QUARTERLY REPORT"));
    assertEquals("Ready", rowStatus("report.txt"));

    pick(R.id.fab_device_file, new Intent().setData(report));
    // With the app stopped, this failure shows as a notification. After resuming, the row keeps
    // the source name report.pdf and shows the failed status.
    tap(R.id.word_conversion);
    controller.pause().stop();
    for (int i = 0; i < 5; i++) {
      ShadowLooper.idleMainLooper();
    }
    assertTrue(notificationTitles().contains(app.getString(R.string.conversion_failed_c)));
    controller.restart().resume();
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.conversion_failed_c), rowStatus("report.pdf"));
  }

  @Test
  public void camera_photoIsCroppedAndConverted_rateDialogFollowsInFront() throws Exception {
    start();
    // A resolvable camera app is registered so MainActivity's capture intent has a target; 105 is
    // the capture request's code.
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "com.example.camera.Capture";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    activity.findViewById(R.id.fab_animated).performClick();
    activity.findViewById(R.id.fab_mini_camera).performClick(); // no OpenCV here: the system camera
    ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(105, capture.requestCode);
    Uri target = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.cyvetix.imagetotext.fileprovider", target.getAuthority());
    // the camera app writes its photo where the FileProvider uri points
    File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), target.getLastPathSegment());
    draw(photo, "CAMERA SHOT TEXT");
    // a camera app that wrote to EXTRA_OUTPUT returns no data
    shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    ShadowLooper.idleMainLooper();
    crop();
    tap(R.id.dialog_free_conversion);
    runPdfDelivery();

    // Exactly one file is expected in the output folder, whatever name the app gave the result.
    File[] results = ConversionStorage.getOutputDirectory(app).listFiles();
    assertEquals(1, results.length);
    assertTrue(read(results[0]).contains("CAMERA SHOT"));
    // MainActivity in front takes the ordered notification broadcast: the rate dialog follows
    assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rate_able2doc));
  }

  @Test
  public void sharedIntoTheApp_clipDataAndUploadFileExtras() throws Exception {
    // other apps' share sheets offer the app, for one image or document and for several
    for (Intent send : new Intent[] {new Intent(Intent.ACTION_SEND).setType("image/png"),
        new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*"), new Intent(Intent.ACTION_SEND).setType("application/pdf")}) {
      // The manifest must offer MainActivity, and only it, for each of the three share types.
      List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(send, 0);
      assertEquals(1, found.size());
      assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
    }
    Uri shared = picked("shared.png", "SHARED NOTES");
    Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);
    share.setClipData(ClipData.newRawUri("shared", shared)); // what Android makes of EXTRA_STREAM
    start(share);
    // The shared PNG goes straight to the free-conversion dialog, with no picker or cropper.
    tap(R.id.dialog_free_conversion);
    runPdfDelivery();
    assertTrue(read(output("shared.txt")).contains("SHARED NOTES"));
    assertEquals("Ready", rowStatus("shared.txt"));
    // The first activity is destroyed so the second start builds a fresh MainActivity from the
    // hand-over intent.
    controller.pause().stop().destroy();

    // TakePhotoActivity's hand-over: a file uri and the name to give it
    File photo = draw(new File(app.getCacheDir(), "photo_1.jpg"), "RECEIPT");
    // The name extra has no extension. The row appears as Receipt.jpg and stays "converting",
    // since the delivery job is left pending.
    start(new Intent(app, MainActivity.class).putExtra("upload_file_intent", Uri.fromFile(photo).toString())
        .putExtra("upload_file_name", "Receipt"));
    tap(R.id.dialog_free_conversion);
    assertEquals(app.getString(R.string.file_is_converting), rowStatus("Receipt.jpg"));
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertNotNull(scheduler.getPendingJob(4));
  }

  @Test
  public void progress_barsMove_slowConversionDialog_unreachableServiceNotifies() throws Exception {
    // A threaded gate runs workers off the main thread, so the test can watch the row while the
    // upload blocks on the pipe.
    gate = new Gate(true);
    IabHelper.grantPurchaseForTest(LIFETIME);
    start();
    Uri slow = pdf("slow.pdf", "SLOW UPLOAD");
    byte[] bytes = Files.readAllBytes(new File(PICKED.get("slow.pdf")[0]).toPath());
    PipedOutputStream feed = blockUpload(slow);
    pick(R.id.fab_device_file, new Intent().setData(slow));
    tap(R.id.text_conversion);
    String uploading = app.getString(R.string.file_is_uploading);
    waitFor("upload start", () -> uploading.equals(rowStatus("slow.pdf")));
    // Integer percent: for a 700-byte file, half is 350 and 350*100/700 shows 50%.
    int half = bytes.length / 2;
    feed.write(bytes, 0, half);
    String percent = half * 100 / bytes.length + "%";
    waitFor(percent, () -> percent.equals(row("slow.pdf").progressText.getText().toString()));
    assertEquals(half * 100 / bytes.length, row("slow.pdf").progressBar.getProgress());
    // a local download ends before the main thread runs again: its broadcast, as DownloadWorker sends it
    ConversionService.broadcast(app, "ACTION_DOWNLOAD_PROGRESS", "progress_job_id", task("slow.pdf").getJobId(),
        "progress_status_download", "64");
    ShadowLooper.idleMainLooper();
    assertEquals("64%", row("slow.pdf").progressText.getText().toString());
    assertEquals(64, row("slow.pdf").progressBar.getProgress());
    feed.write(bytes, half, bytes.length - half);
    feed.close();
    // Status 4 of the converted task, saved under slow.txt, is the state this wait takes as Ready.
    waitFor("Ready", () -> task("slow.txt") != null && task("slow.txt").getStatus() == 4);
    assertTrue(read(output("slow.txt")).contains("SLOW UPLOAD"));

    // what UploadWorker sends when a conversion runs past 15 s; Robolectric steps the dialog's endless
    // pulse on every frame, so only the broadcast runs and the pulse is stopped before idling again
    ShadowLooper.idleMainLooper();
    ConversionService.broadcast(app, "ACTION_REFRESH_UI", "intent_status", "slow_conversion_start");
    shadowOf(Looper.getMainLooper()).runOneTask();
    // The slow dialog is recognised by its first pulse shape. All three shapes' animations are
    // cleared and the dialog is dismissed before the looper idles again.
    Dialog slowDialog = ShadowDialog.getLatestDialog();
    assertTrue(slowDialog.isShowing() && slowDialog.findViewById(R.id.circular_shape1) != null);
    for (int shape : new int[] {R.id.circular_shape1, R.id.circular_shape2, R.id.circular_shape3}) {
      slowDialog.findViewById(shape).clearAnimation();
    }
    slowDialog.dismiss();

    // The service folder is pointed at a path that was never created, so the upload fails;
    // tearDown clears the property.
    System.setProperty("conversion.service.dir", new File(app.getCacheDir(), "unreachable").getPath());
    pick(R.id.fab_device_file, new Intent().setData(pdf("offline.pdf", "OFFLINE")));
    // The app is stopped before the tap, so the failure reaches the user as a notification. drain
    // waits for the worker thread before the final idle.
    controller.pause().stop();
    tap(R.id.text_conversion);
    waitFor("upload failed", () -> task("offline.pdf").getStatus() == 8);
    gate.drain();
    ShadowLooper.idleMainLooper();
    assertTrue(notificationTitles().contains(app.getString(R.string.no_connection)));
  }

  @Test
  public void contextMenu_cancelUploadingOrConverting_tryAgain_remove() throws Exception {
    gate = new Gate(true);
    IabHelper.grantPurchaseForTest(LIFETIME);
    start();
    Uri first = pdf("first.pdf", "FIRST TRY");
    byte[] bytes = Files.readAllBytes(new File(PICKED.get("first.pdf")[0]).toPath());
    PipedOutputStream feed = blockUpload(first);
    pick(R.id.fab_device_file, new Intent().setData(first));
    tap(R.id.text_conversion);
    String uploading = app.getString(R.string.file_is_uploading);
    waitFor("upload start", () -> uploading.equals(rowStatus("first.pdf")));
    // Cancelling mid-upload sets status 8 at once. After the rest of the PDF is written and the
    // worker ends, the row shows upload_failed and no task is pending.
    menu("first.pdf", R.id.action_cancel);
    assertEquals(8, task("first.pdf").getStatus());
    feed.write(bytes); // the source goes on; the cancelled upload does not
    feed.close();
    gate.drain();
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.upload_failed), rowStatus("first.pdf"));
    assertTrue(new TaskStore(app).getPendingTasks().isEmpty());

    menu("first.pdf", R.id.action_try_again); // starts 200 ms later
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    waitFor("Ready", () -> task("first.txt") != null && task("first.txt").getStatus() == 4);
    assertTrue(read(output("first.txt")).contains("FIRST TRY"));

    // converted, the download not started yet: the row shows "converting"
    pick(R.id.fab_device_file, new Intent().setData(pdf("second.pdf", "SECOND")));
    // passes = 1 lets the upload-and-convert run through and holds the next run, the download.
    // heldCount reaching 1 therefore marks the converted-but-not-downloaded state.
    gate.passes = 1;
    tap(R.id.text_conversion);
    waitFor("download queued", () -> gate.heldCount() == 1);
    assertEquals(app.getString(R.string.file_is_converting), rowStatus("second.pdf"));
    menu("second.pdf", R.id.action_cancel);
    // The held download runs only after the cancel, and it must leave no output file and no
    // download record.
    gate.release();
    gate.drain();
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.conversion_cancelled), rowStatus("second.pdf"));
    assertFalse(output("second.txt").exists());
    assertTrue(new TaskStore(app).getDownloadRecords().isEmpty());

    menu("second.pdf", R.id.action_remove_from_list);
    assertNull(task("second.pdf"));
  }

  @Test
  public void contextMenu_downloadFailsOrIsCancelled_tryAgainRunsToReady() throws Exception {
    IabHelper.grantPurchaseForTest(LIFETIME);
    start();
    // The output folder is replaced by a plain file of the same name, so storing the result fails
    // and the row shows download_failed. Deleting it frees the path for the retries.
    File folder = ConversionStorage.getOutputDirectory(app);
    assertTrue(folder.delete() && folder.createNewFile()); // no room for the result
    pick(R.id.fab_device_file, new Intent().setData(pdf("late.pdf", "LATE RESULT")));
    tap(R.id.text_conversion);
    ShadowLooper.idleMainLooper();
    String downloadFailed = app.getString(R.string.download_failed_c);
    assertEquals(downloadFailed, rowStatus("late.pdf"));
    assertTrue(folder.delete());

    gate.passes = 0; // the retried download is held: the row shows "downloading"
    menu("late.pdf", R.id.action_try_again);
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    assertEquals(app.getString(R.string.file_is_downloading), rowStatus("late.pdf"));
    // Cancelling while the download is held, then releasing it, returns the row to download_failed
    // and writes no late.txt.
    menu("late.pdf", R.id.action_cancel);
    gate.release();
    ShadowLooper.idleMainLooper();
    assertEquals(downloadFailed, rowStatus("late.pdf"));
    assertFalse(output("late.txt").exists());

    // release reset passes to MAX_VALUE, so this retry runs inline through to Ready.
    menu("late.pdf", R.id.action_try_again);
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    assertEquals("Ready", rowStatus("late.txt"));
    assertTrue(read(output("late.txt")).contains("LATE RESULT"));
  }

  @Test
  public void contextMenu_readyFile_open_share_rename_remove_delete_details() throws Exception {
    // Files written before start appear as Ready rows; taken.pdf is there to collide with the
    // first rename.
    File notes = output("notes.pdf");
    Files.write(notes.toPath(), "%PDF-1.4 notes".getBytes(StandardCharsets.US_ASCII));
    Files.write(output("taken.pdf").toPath(), "%PDF-1.4 taken".getBytes(StandardCharsets.US_ASCII));
    start(); // the output folder's files are listed as Ready
    // A chooser activity is registered so open and share have a resolvable target. Each of them
    // wraps its real intent in EXTRA_INTENT.
    ResolveInfo viewer = new ResolveInfo();
    viewer.activityInfo = new ActivityInfo();
    viewer.activityInfo.packageName = "android";
    viewer.activityInfo.name = "ChooserActivity";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), viewer);

    menu("notes.pdf", R.id.action_open);
    Intent open = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("com.cyvetix.imagetotext.fileprovider", open.getData().getAuthority());
    assertEquals("application/pdf", open.getType());
    menu("notes.pdf", R.id.action_share);
    Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // Share sends the same FileProvider URI that open views.
    assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

    menu("notes.pdf", R.id.action_details);
    assertEquals(notes.getPath(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.details_file_path)).getText().toString());

    menu("notes.pdf", R.id.action_rename);
    Dialog rename = ShadowDialog.getLatestDialog();
    ((TextView) rename.findViewById(R.id.rename_edittext)).setText("taken");
    // A name already in the folder keeps the rename dialog open and shows filename_exists; a free
    // name renames the file and the row.
    rename.findViewById(android.R.id.button1).performClick();
    assertTrue(rename.isShowing());
    assertEquals(app.getString(R.string.filename_exists), ShadowToast.getTextOfLatestToast());
    ((TextView) rename.findViewById(R.id.rename_edittext)).setText("renamed");
    rename.findViewById(android.R.id.button1).performClick();
    ShadowLooper.idleMainLooper();
    File renamed = output("renamed.pdf");
    assertTrue(renamed.isFile() && !notes.exists());
    assertEquals("Ready", rowStatus("renamed.pdf"));

    // Remove only drops the task; the file stays on disk.
    menu("taken.pdf", R.id.action_remove_from_list);
    assertNull(task("taken.pdf"));
    assertTrue(output("taken.pdf").isFile());

    // Delete drops the task at once but removes the file only when the snackbar closes. Undo
    // brings the row back, and 5 s of idling lets the snackbar time out.
    menu("renamed.pdf", R.id.action_delete);
    assertNull(task("renamed.pdf"));
    activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick(); // undo
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertTrue(renamed.isFile());
    assertEquals("Ready", rowStatus("renamed.pdf"));
    menu("renamed.pdf", R.id.action_delete);
    assertTrue(renamed.isFile()); // until the snackbar closes
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    assertFalse(renamed.exists());
  }

  @Test
  public void onStart_listsTheFolderAfterTheStoragePrompt_marksMissingReadyFiles_keepsQueuedTasks() throws Exception {
    // Storage permissions are denied at start, so the folder is not listed until the prompt is
    // answered.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    // Four files whose extensions are expected to map to the 2PDF, PDF2DOC, PDF2JPEG and ZIP types
    // checked below.
    String[] names = {"a.pdf", "b.docx", "c.jpg", "d.zip"};
    for (String name : names) {
      Files.write(output(name).toPath(), new byte[10]);
    }
    File photo = draw(new File(app.getCacheDir(), "photo_2.jpg"), "QUEUED");
    start(new Intent(app, MainActivity.class).putExtra("upload_file_intent", Uri.fromFile(photo).toString())
        .putExtra("upload_file_name", "Queued"));
    tap(R.id.dialog_free_conversion); // Queued.jpg waits for the PDF delivery job
    assertNull(task("a.pdf"));
    // The prompt is the showing dialog whose positive button is visible. Its click must request
    // code 201, and the test then delivers the grant by hand.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) { // the storage prompt, shown at the start
      if (dialog.isShowing() && dialog.findViewById(android.R.id.button1).isShown()) {
        dialog.findViewById(android.R.id.button1).performClick();
        break;
      }
    }
    assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    String[] types = {"2PDF", "PDF2DOC", "PDF2JPEG", "ZIP"};
    for (int i = 0; i < names.length; i++) {
      assertEquals(types[i], task(names[i]).getConversionType());
      assertEquals("Ready", rowStatus(names[i]));
    }

    // c.jpg is deleted behind the app's back. On the next start its row reads file_not_found with
    // status 6, while the queued photo task and the other Ready files are kept.
    assertTrue(output("c.jpg").delete());
    controller.pause().stop().restart().resume();
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.file_not_found), rowStatus("c.jpg"));
    assertEquals(6, task("c.jpg").getStatus());
    assertEquals(app.getString(R.string.file_is_converting), rowStatus("Queued.jpg"));
    assertEquals("Ready", rowStatus("a.pdf"));
  }
}
