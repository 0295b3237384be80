/*
 * Drives the app's secondary screens under Robolectric: the storage file chooser started from the
 * main screen, the supported-conversions list, the photo capture screen that hands its file to
 * MainActivity, and the page scanner. Each test builds real activities and plays the other side of
 * every activity-for-result exchange itself, through the shadow's receiveResult. It then checks
 * what MainActivity's PurchaseStore holds or which dialog it shows. A camera app is played by
 * writing bytes to the file behind the EXTRA_OUTPUT content URI, which is why setUp clears
 * FileProvider's static root cache before any URI is resolved. The scanner tests draw synthetic
 * 800x600 photos and decode the output page to check its size and colours.
 */
package com.cyvetix.imagetotext.activities;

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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.scanner.HUDCanvasView;
import com.cyvetix.imagetotext.scanner.ImageScanner;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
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
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The file chooser, supported conversions, in-app camera and scanner screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

  /**
   * The Robolectric application, fetched again in each setUp; simulateCamera resolves output files
   * against its external files folder, and the toast check reads its strings.
   */
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Storage and camera permissions are granted before any activity is built, so each screen
    // starts with them already held.
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    // FileProvider caches its roots statically, but each Robolectric test gets new storage folders
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
  }

  // ---- jobs ----

  @Test
  public void fileChooser_listsStorageGroupedAndTapRunsMainsFileTypeStep() throws Exception {
    // Lays out four files in two folders of the emulated external storage. Only report.pdf's size
    // matters: its 2048 bytes are later checked through FileUtils.formatFileSize.
    File storage = Environment.getExternalStorageDirectory();
    File docs = new File(storage, "Documents");
    File pics = new File(storage, "DCIM/Camera");
    docs.mkdirs();
    pics.mkdirs();
    Files.write(new File(docs, "report.pdf").toPath(), new byte[2048]);
    Files.write(new File(pics, "receipt.jpg").toPath(), new byte[300]);
    Files.write(new File(pics, "notes.txt").toPath(), new byte[10]);
    // The mp3 is the file type the chooser must leave out, so it must not appear among the five
    // rows.
    Files.write(new File(pics, "song.mp3").toPath(), new byte[10]);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The tap-info button opens the chooser for a result. receiveResult later matches this request
    // by its intent, so the same IntentForResult is kept for the hand-back.
    main.findViewById(R.id.tap_info_button).performClick();
    ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(FileChooserListActivity.class.getName(), request.intent.getComponent().getClassName());
    assertEquals(104, request.requestCode);

    // startChooser waits for the background storage walk, then lays the list out so that row() can
    // find bound view holders.
    FileChooserListActivity chooser = startChooser(request.intent);
    RecyclerView list = chooser.findViewById(R.id.chooser_list);
    // Five items: two folder headers plus three files (txt, jpg, pdf). The progress and empty
    // views must both be hidden once the list is filled.
    assertEquals(5, list.getAdapter().getItemCount());
    assertEquals(View.GONE, chooser.findViewById(R.id.chooser_progress).getVisibility());
    assertEquals(View.GONE, chooser.findViewById(R.id.chooser_empty).getVisibility());

    // headers by folder (DCIM/Camera before Documents), files by name, mp3 left out
    assertEquals(pics.toString(), headerText(list, 0));
    assertFileRow(list, 1, "notes.txt", "txt");
    assertFileRow(list, 2, "receipt.jpg", "jpg");
    assertEquals(docs.toString(), headerText(list, 3));
    assertFileRow(list, 4, "report.pdf", "pdf");
    // The size column is compared against FileUtils' own formatting of 2048 rather than a literal
    // string.
    assertEquals(FileUtils.formatFileSize(2048), ((TextView) row(list, 4).findViewById(R.id.chooser_size)).getText().toString());

    // Tapping receipt.jpg's row must finish the chooser with RESULT_OK. Its result intent is then
    // fed back to MainActivity by hand.
    row(list, 2).findViewById(R.id.chooser_file_row).performClick();
    assertTrue(chooser.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    // Idling runs whatever MainActivity posts while handling the result, such as the dialog
    // checked below.
    ShadowLooper.idleMainLooper();
    // PurchaseStore.getInstance holds the task MainActivity built from the chosen path: its
    // absolute path, the image/jpeg MIME type, and its conversion type.
    ArrayList<ConversionTask> selected = PurchaseStore.getInstance(main).getSelectedFiles();
    assertEquals(1, selected.size());
    assertEquals(new File(pics, "receipt.jpg").getAbsolutePath(), selected.get(0).getFilePath());
    assertEquals("image/jpeg", selected.get(0).getMimeType());
    // unpaid user: onFileTypeSelected sets image to text and offers the free conversion
    assertEquals("IMAGE_TO_TEXT", selected.get(0).getConversionType());
    assertFreeConversionDialogShown();
  }

  @Test
  public void supportedConversions_listsFileUtilsLabelsAndIcons() {
    // The conversions menu item opens SupportedConversions with a plain start, and the recorded
    // intent is reused to build that screen.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(main).clickMenuItem(R.id.action_conversions);
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(SupportedConversions.class.getName(), started.getComponent().getClassName());

    SupportedConversions screen = Robolectric.buildActivity(SupportedConversions.class, started).setup().get();
    LinearLayout list = screen.findViewById(R.id.supported_list);
    // The 18 extensions in the exact order of the screen's rows. Row i is checked against a
    // throwaway ConversionTask that carries only extension i.
    String[] extensions = {"doc", "xls", "ppt", "odt", "odp", "ods", "txt", "log", "rtf",
        "mht", "mhtml", "pub", "xps", "bmp", "jpg", "gif", "png", "tiff"};
    assertEquals(extensions.length, list.getChildCount());
    for (int i = 0; i < extensions.length; i++) {
      ConversionTask task = new ConversionTask();
      task.setExtension(extensions[i]);
      View row = list.getChildAt(i);
      // Expected labels and icons are computed through the same FileUtils calls.
      // getCreatedFromResId compares the drawable's resource id, not its pixels.
      assertEquals(FileUtils.getConversionLabel(task, screen),
          ((TextView) row.findViewById(R.id.supported_label)).getText().toString());
      assertEquals(FileUtils.getExtensionIconResByName(extensions[i]),
          shadowOf(((ImageView) row.findViewById(R.id.supported_icon)).getDrawable()).getCreatedFromResId());
    }
  }

  @Test
  public void takePhoto_cameraResultOpensMainWithTheJpeg() throws Exception {
    // TakePhotoActivity starts the camera as soon as it is set up; cameraRequest pops that request
    // off both of the shadow's started lists.
    TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
    ShadowActivity.IntentForResult capture = cameraRequest(camera);

    // No page is drawn (null) because only the file's presence matters here. The result carries no
    // data intent, as from a camera that wrote to EXTRA_OUTPUT.
    File photo = simulateCamera(capture.intent, photo(null));
    shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
    // On success the capture screen finishes itself and starts MainActivity with the file URI and
    // the file's name as string extras.
    assertTrue(camera.isFinishing());

    Intent toMain = shadowOf(camera).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    assertEquals(Uri.fromFile(photo).toString(), toMain.getStringExtra("upload_file_intent"));
    assertEquals(photo.getName(), toMain.getStringExtra("upload_file_name"));

    // MainActivity's onCreate builds the conversion from the extras (buildConversion)
    MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
    // The hand-over yields exactly one selected task. Its extension jpg comes from the file name,
    // and its URI string matches the extra.
    ArrayList<ConversionTask> selected = PurchaseStore.getInstance(main).getSelectedFiles();
    assertEquals(1, selected.size());
    assertEquals(photo.getName(), selected.get(0).getFileName());
    assertEquals("jpg", selected.get(0).getExtension());
    assertEquals(Uri.fromFile(photo).toString(), selected.get(0).getUri());
    assertEquals("IMAGE_TO_TEXT", selected.get(0).getConversionType());
    assertFreeConversionDialogShown();
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void scanner_drawsFoundPageOutlineAndHandsOnThePage() throws Exception {
    // The page covers (200,100)-(600,500), which is 160000 of the photo's 480000 pixels, a third
    // of its area, so the scanner should take it as a page.
    byte[] jpeg = photo(new Rect(200, 100, 600, 500));
    ScannerActivity scanner = scan(jpeg);
    // ImageScanner keeps the received JPEG in a static field, read here by reflection. It must
    // equal the bytes the camera wrote, byte for byte.
    assertTrue(Arrays.equals(jpeg, keptByImageScanner()));

    // the screen's own layout: the overlay covers exactly the shown photo
    ShadowLooper.idleMainLooper();
    View shown = scanner.findViewById(R.id.scanner_image);
    HUDCanvasView outline = scanner.findViewById(R.id.scanner_outline);
    // The image view's aspect must match the 800x600 photo, 800/600 = 1.333, within 0.02 to allow
    // for rounding to whole pixels.
    int w = shown.getWidth();
    int h = shown.getHeight();
    assertEquals(800f / 600f, (float) w / h, 0.02f);
    assertEquals(new Rect(shown.getLeft(), shown.getTop(), shown.getRight(), shown.getBottom()),
        new Rect(outline.getLeft(), outline.getTop(), outline.getRight(), outline.getBottom()));
    // the outline lies on the page's edges: (200,100)-(600,500) of the 800x600 photo
    Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    // Drawing the overlay into a bitmap the size of the image view lets pixel alpha tell stroke,
    // fill and empty apart. The probe points map to the photo by proportion: w/8 is photo x 100,
    // left of the page at 200; h/6 is photo y 100, the top edge; w*3/4 is x 600, the right edge.
    outline.draw(new Canvas(overlay));
    assertEquals(0, Color.alpha(overlay.getPixel(w / 8, h / 2)));        // outside the page
    assertEquals(0xFF, Color.alpha(overlay.getPixel(w / 2, h / 6)));     // top edge stroke
    assertEquals(0xFF, Color.alpha(overlay.getPixel(w * 3 / 4, h / 2))); // right edge stroke
    int inside = overlay.getPixel(w / 2, h / 2);                        // translucent fill
    assertTrue(Color.alpha(inside) > 0 && Color.alpha(inside) < 0x80);

    // use() taps the button and decodes the file handed to MainActivity. A 400x400 crop is
    // expected, with 12 pixels of slack for where the edges are found.
    Bitmap pageBitmap = use(scanner);
    assertEquals(400, pageBitmap.getWidth(), 12);
    assertEquals(400, pageBitmap.getHeight(), 12);
    // Points just inside two corners and at the centre must all be light (red above 200 of 255).
    // This shows the crop holds only the 0xF2 page and none of the 0x30 desk.
    for (int[] p : new int[][] {{4, 4}, {pageBitmap.getWidth() - 5, pageBitmap.getHeight() - 5}, {200, 200}}) {
      assertTrue(Color.red(pageBitmap.getPixel(p[0], p[1])) > 200);
    }
  }

  // ---- rules and error paths ----

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void scanner_areaUnderATenthIsNoPageSoTheWholePhotoIsUsed() throws Exception {
    // A 60x60 page is 3600 of 480000 pixels, 0.75% of the photo, so the scanner falls back to the
    // whole 800x600 image.
    Bitmap page = use(scan(photo(new Rect(380, 280, 440, 340))));
    assertEquals(800, page.getWidth());
    assertEquals(600, page.getHeight());
  }

  @Test
  public void fileChooser_emptyStorageShowsEmptyListAndBackLeavesMainAlone() throws Exception {
    // Nothing is written to storage here, so the chooser's walk finds no files and its list stays
    // at zero items.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.tap_info_button).performClick();
    ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

    FileChooserListActivity chooser = startChooser(request.intent);
    assertEquals(0, ((RecyclerView) chooser.findViewById(R.id.chooser_list)).getAdapter().getItemCount());
    assertEquals(View.VISIBLE, chooser.findViewById(R.id.chooser_empty).getVisibility());

    // Dialogs are counted before the cancelled result to show that cancelling opens none and
    // leaves the selection empty.
    int dialogs = ShadowDialog.getShownDialogs().size();
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
    ShadowLooper.idleMainLooper();
    assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    assertTrue(PurchaseStore.getInstance(main).getSelectedFiles().isEmpty());
  }

  @Test
  public void takePhoto_cancelledOrEmptyCaptureOpensNothingAndDropsTheFile() throws Exception {
    // Both passes deliver a null data intent and never write the photo file: once cancelled, and
    // once OK with nothing written.
    for (int resultCode : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
      TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
      ShadowActivity.IntentForResult capture = cameraRequest(camera);
      shadowOf(camera).receiveResult(capture.intent, resultCode, null);
      assertTrue(camera.isFinishing());
      assertNull(shadowOf(camera).getNextStartedActivity());
      // photoFile is read directly off the activity. In both cases the file it created for the
      // camera must have been removed.
      assertFalse(camera.photoFile.exists());
    }
    // RESULT_OK without a written photo tells the user
    assertEquals(app.getString(R.string.error_storage), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void takePhoto_recreatedWhileCameraOpenKeepsTheFileAndHandsItOn() throws Exception {
    // recreate destroys and rebuilds the activity through saved state. The new instance must still
    // know which file the open camera is writing to.
    ActivityController<TakePhotoActivity> controller = Robolectric.buildActivity(TakePhotoActivity.class).setup();
    ShadowActivity.IntentForResult capture = cameraRequest(controller.get());
    controller.recreate();
    TakePhotoActivity camera = controller.get();
    // the recreated screen does not start the camera a second time
    assertNull(shadowOf(camera).getNextStartedActivity());

    // The camera writes to the URI from the first instance's request, while the result goes to the
    // recreated one, which must map it to the same file.
    File photo = simulateCamera(capture.intent, photo(null));
    shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
    Intent toMain = shadowOf(camera).getNextStartedActivity();
    assertEquals(Uri.fromFile(photo).toString(), toMain.getStringExtra("upload_file_intent"));
  }

  // ---- helpers ----

  /** The camera request the screen made; also taken off the plain started-activity list. */
  private static ShadowActivity.IntentForResult cameraRequest(Activity screen) {
    // Robolectric records a startActivityForResult in both queues. Popping the plain one too keeps
    // a later getNextStartedActivity from returning the camera intent instead of the hand-over to
    // MainActivity.
    ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screen).getNextStartedActivity().getAction());
    return capture;
  }

  /** Starts the scanner and plays the camera app taking the given photo. */
  private ScannerActivity scan(byte[] jpeg) throws Exception {
    // The Use button starts disabled until a photo arrives. The scanner must stay open after the
    // capture result, unlike the capture screen.
    ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
    ShadowActivity.IntentForResult capture = cameraRequest(scanner);
    assertFalse(scanner.findViewById(R.id.scanner_use_button).isEnabled());
    simulateCamera(capture.intent, jpeg);
    shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, null);
    assertFalse(scanner.isFinishing());
    return scanner;
  }

  /** Taps "Use" and returns the page handed to MainActivity. */
  private static Bitmap use(ScannerActivity scanner) {
    // The output file name starts with SCAN_ and the name extra equals the file's own name;
    // BitmapFactory decodes the file for the caller's checks.
    scanner.findViewById(R.id.scanner_use_button).performClick();
    Intent toMain = shadowOf(scanner).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    File page = new File(Uri.parse(toMain.getStringExtra("upload_file_intent")).getPath());
    assertEquals(page.getName(), toMain.getStringExtra("upload_file_name"));
    assertTrue(page.getName().startsWith("SCAN_"));
    return BitmapFactory.decodeFile(page.getPath());
  }

  /** Starts the chooser and waits, without sleeping, for its storage walk to post the list. */
  private static FileChooserListActivity startChooser(Intent intent) {
    FileChooserListActivity chooser = Robolectric.buildActivity(FileChooserListActivity.class, intent).setup().get();
    RecyclerView list = chooser.findViewById(R.id.chooser_list);
    // poll(100) waits up to 100 ms for a message posted from the walk's thread, and idle runs it.
    // After at most 100 rounds, about ten seconds, the assert reports the walk as unfinished.
    ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
    for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
      looper.poll(100);
      looper.idle();
    }
    assertNotNull("storage walk did not finish", list.getAdapter());
    // An exact 1000x3000 measure and layout gives RecyclerView room to bind every row, so
    // findViewHolderForAdapterPosition finds them.
    list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1000, 3000);
    return chooser;
  }

  /**
   * Precondition: the position must have been laid out by startChooser, or
   * findViewHolderForAdapterPosition returns null.
   */
  private static View row(RecyclerView list, int position) {
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /**
   * Header and file rows share one layout. A header has its file part gone, and a file row has its
   * header gone, as assertFileRow checks.
   */
  private static String headerText(RecyclerView list, int position) {
    View row = row(list, position);
    assertEquals(View.GONE, row.findViewById(R.id.chooser_file_row).getVisibility());
    return ((TextView) row.findViewById(R.id.chooser_header)).getText().toString();
  }

  private static void assertFileRow(RecyclerView list, int position, String name, String extension) {
    View row = row(list, position);
    assertEquals(View.GONE, row.findViewById(R.id.chooser_header).getVisibility());
    assertEquals(name, ((TextView) row.findViewById(R.id.chooser_name)).getText().toString());
    // The date text is only checked to be non-empty, since it depends on file times set while the
    // test runs.
    assertTrue(((TextView) row.findViewById(R.id.chooser_date)).getText().length() > 0);
    assertEquals(FileUtils.getExtensionIconResByName(extension),
        shadowOf(((ImageView) row.findViewById(R.id.chooser_icon)).getDrawable()).getCreatedFromResId());
  }

  /** The unpaid user's free-conversion offer (the start's purchase prompt may open beside it). */
  private static void assertFreeConversionDialogShown() {
    // Searches every dialog shown so far, skipping dismissed ones, by view id, so the order in
    // which dialogs opened does not matter.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog.isShowing() && dialog.findViewById(R.id.dialog_free_conversion) != null) {
        return;
      }
    }
    throw new AssertionError("free-conversion dialog not shown");
  }

  /**
   * Plays the camera app: writes the photo to the file behind the EXTRA_OUTPUT content URI the
   * activity asked for (its FileProvider root "external_files" is getExternalFilesDir(null); the
   * provider's own openFile stream cannot be closed on Java 17 under Robolectric).
   */
  private File simulateCamera(Intent captureIntent, byte[] jpeg) throws Exception {
    // The path after /external_files/ is relative to getExternalFilesDir(null). The file must
    // already exist, created by the activity before it asked the camera to write.
    Uri output = captureIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.cyvetix.imagetotext.fileprovider", output.getAuthority());
    assertEquals("external_files", output.getPathSegments().get(0));
    File photo = new File(app.getExternalFilesDir(null), output.getPath().substring("/external_files/".length()));
    assertTrue(photo.exists());
    Files.write(photo.toPath(), jpeg);
    return photo;
  }

  /** An 800x600 JPEG of a dark desk, with a light page where given. */
  private static byte[] photo(Rect page) {
    // The desk is 0xFF303030 (48 per channel) and the page 0xFFF2F2F2 (242), a wide contrast
    // between them. JPEG at quality 90 keeps the page edges close to where they were drawn.
    Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(photo);
    canvas.drawColor(0xFF303030);
    if (page != null) {
      Paint paint = new Paint();
      paint.setColor(0xFFF2F2F2);
      canvas.drawRect(page, paint);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    photo.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
    return bytes.toByteArray();
  }

  /**
   * imageBytes is static, so get(null) reads it without an ImageScanner instance.
   */
  private static byte[] keptByImageScanner() throws Exception {
    Field field = ImageScanner.class.getDeclaredField("imageBytes");
    field.setAccessible(true);
    return (byte[]) field.get(null);
  }
}
