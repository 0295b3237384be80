/*
 * Checks MainActivity's behaviour through its real views, menu, dialogs and permission callbacks,
 * starting it from the launcher intent each time. Each test sets state first, mostly through
 * TaskStore, the "task_store" preferences, granted permissions or IabHelper test purchases, then
 * launches and acts. Launching again is how a test shows that a choice or count persisted. The
 * shadows record started activities, dialogs and toasts for the asserts to read, and setUp and
 * tearDown reset the shared state that would otherwise leak from one test into the next.
 */
package com.cyvetix.imagetotext.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import app.core.util.storage.ConversionStorage;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.IabResult;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.TaskStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main screen's own jobs, each driven from the launcher start through MainActivity's views and menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  /**
   * The product id that grantPurchaseForTest turns into a lifetime purchase; once it is granted
   * and a launch or restore queries billing, store.isPremium() reports true.
   */
  private static final String LIFETIME = "com.cyvetix.imagetotext.lifetime";

  /**
   * Static so the native OpenCV load is tried once per test JVM; it stays null until assertMenu
   * first needs it.
   */
  private static Boolean openCvLoads;

  private Application app;
  private TaskStore store;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    store = new TaskStore(app);
    // the purchase offer shown after the start's inventory check belongs to the purchases tests
    store.setPurchasePromptShown(true);
    // FileProvider caches its roots statically, but each Robolectric test gets new storage folders
    ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
  }

  @After
  public void tearDown() {
    // Purchases granted through IabHelper are held outside the per-test storage, so they are
    // cleared here to keep a premium state from reaching the next test.
    IabHelper.clearPurchasesForTest();
  }

  // ---- Launch ----

  @Test
  public void launchShowsToolbarMenuWithIconsEmptyStateThenStoredConversions() throws Exception {
    grantStorage();
    MainActivity activity = launch(null);
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    assertTrue(toolbar.isShown());
    Menu menu = toolbar.getMenu();
    // The expected overflow order; the loop checks position, id, overflow placement and icon for
    // each entry, and the size check keeps extra entries out.
    int[] ids = {R.id.action_take_photo, R.id.action_device_files, R.id.action_conversions, R.id.action_sort,
        R.id.action_recommend_us, R.id.action_rate, R.id.action_purchace, R.id.action_restore, R.id.action_contact};
    assertEquals(ids.length, menu.size());
    for (int i = 0; i < ids.length; i++) {
      MenuItemImpl item = (MenuItemImpl) menu.getItem(i);
      assertEquals(ids[i], item.getItemId());
      assertTrue(item.requiresOverflow());
      assertNotNull(item.getIcon());
      assertTrue("icons shown in the overflow", item.shouldShowIcon());
    }
    assertTrue(toolbar.showOverflowMenu());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.tap_plus_info).getVisibility());
    assertEquals(0, list(activity).getAdapter().getItemCount());

    // Statuses 4, 1 and 5 and distinct creation times give one completed, one uploading and one
    // failed row. The list is read at start, so the activity is launched again to show them.
    store.addTask(task("scan.txt", "IMAGE_TO_TEXT", 4, 1000));
    store.addTask(task("notes.jpg", "IMAGE_TO_TEXT", 1, 2000));
    store.addTask(task("report.txt", "IMAGE_TO_TEXT", 5, 3000));
    activity = launch(null);
    assertEquals(View.GONE, activity.findViewById(R.id.tap_plus_info).getVisibility());
    // Rows are read top-down and expected in name order here. Status 1 shows the uploading text,
    // status 5 the failure text and status 4 "Ready". Icons differ by file type (the jpg gets the
    // image outline) and by state (only the completed txt gets the filled icon).
    assertRows(activity, new String[] {"notes.jpg", "report.txt", "scan.txt"},
        new String[] {app.getString(R.string.file_is_uploading), app.getString(R.string.conversion_failed_c), "Ready"},
        new int[] {R.drawable.ic_image_outline, R.drawable.ic_txt_outline, R.drawable.ic_txt});
  }

  // ---- The + button ----

  @Test
  public void plusButtonExplainsAndRequestsStorageThenMenuOpensCollapsesAndReopens() {
    // Storage is not granted here, so the first tap must explain and request the permission rather
    // than open the menu.
    MainActivity activity = launch(null);
    View plus = activity.findViewById(R.id.fab_animated);
    plus.performClick();
    AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(hasText(explanation.getWindow().getDecorView(), app.getString(R.string.dlg_storage_dialog_title)));
    explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertFalse(explanation.isShowing());
    // 200 is the request code whose granted result opens the + menu, as
    // permissionResultsDoWhatTheHandlerSays checks.
    assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals(View.GONE, activity.findViewById(R.id.fab_mini_camera).getVisibility());

    grantStorage();
    plus.performClick();
    assertMenu(activity, View.VISIBLE, View.GONE);
    idle(500);
    // A tap on the list's parent closes the open menu, and a further tap on + opens it again.
    activity.findViewById(R.id.main_activity_recycler_view_parent).performClick();
    assertMenu(activity, View.GONE, View.GONE);
    plus.performClick();
    assertMenu(activity, View.VISIBLE, View.GONE);
  }

  @Test
  public void plusButtonGatesOnLimitAndOffersFilesToPremium() {
    grantStorage();
    // Written straight into the preferences file the activity reads, so the next launch starts
    // with the limit reached.
    prefs().edit().putBoolean("conversion_limit_reached", true).commit();
    MainActivity activity = launch(null);
    activity.findViewById(R.id.fab_animated).performClick();
    ShadowLooper.idleMainLooper();
    TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
    assertEquals(app.getString(R.string.one_conversion_at_a_time), snack.getText().toString());
    assertEquals(View.GONE, activity.findViewById(R.id.fab_mini_camera).getVisibility());
    // The snackbar's action leads to the purchase screen.
    activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    assertStarted(activity, PurchasesActivity.class);

    // the limit does not hold a free user back
    prefs().edit().putBoolean("free_user", true).commit();
    activity = launch(null);
    activity.findViewById(R.id.fab_animated).performClick();
    assertMenu(activity, View.VISIBLE, View.GONE);
    // Reset, so that the next step shows the lifetime purchase alone lifting the limit.
    prefs().edit().putBoolean("free_user", false).commit();

    // a lifetime purchase lifts the limit and adds the files entry
    IabHelper.grantPurchaseForTest(LIFETIME);
    activity = launch(null);
    assertTrue(store.isPremium());
    activity.findViewById(R.id.fab_animated).performClick();
    assertMenu(activity, View.VISIBLE, View.VISIBLE);
  }

  // ---- Options menu ----

  @Test
  public void sortReordersListAndStoresChoice() throws Exception {
    grantStorage();
    // "b.txt" is newer (2000) than "a.txt" (1000), so name order and date order differ. The
    // default order is by name.
    store.addTask(task("b.txt", "IMAGE_TO_TEXT", 4, 2000));
    store.addTask(task("a.txt", "IMAGE_TO_TEXT", 4, 1000));
    MainActivity activity = launch(null);
    assertNames(activity, "a.txt", "b.txt");

    select(activity, R.id.action_sort);
    AlertDialog cancelled = (AlertDialog) ShadowDialog.getLatestDialog();
    cancelled.findViewById(R.id.radio_button_sort_date).performClick();
    // Choosing Date and then cancelling must leave both the order and the stored preference
    // unchanged.
    cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(cancelled.isShowing());
    assertNames(activity, "a.txt", "b.txt");
    assertFalse(prefs().contains("sort_by_date"));

    select(activity, R.id.action_sort);
    AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
    sort.findViewById(R.id.radio_button_sort_date).performClick();
    sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertFalse(sort.isShowing());
    // Sorting by date puts the newer row on top.
    assertNames(activity, "b.txt", "a.txt");
    assertTrue(prefs().getBoolean("sort_by_date", false));

    // the choice outlives the app: a new start lists by date and pre-checks "Date"
    activity = launch(null);
    assertNames(activity, "b.txt", "a.txt");
    select(activity, R.id.action_sort);
    sort = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(((RadioButton) sort.findViewById(R.id.radio_button_sort_date)).isChecked());
    sort.findViewById(R.id.radio_button_sort_name).performClick();
    sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertNames(activity, "a.txt", "b.txt");
    assertFalse(prefs().getBoolean("sort_by_date", true));
  }

  @Test
  public void recommendContactPurchasesAndConversionsOpenTheirScreens() {
    grantStorage();
    MainActivity activity = launch(null);
    ShadowActivity shadow = shadowOf(activity);

    select(activity, R.id.action_recommend_us);
    Intent chooser = shadow.getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());

    // no app can take the mail: the toast says so
    select(activity, R.id.action_contact);
    assertNull(shadow.getNextStartedActivity());
    assertEquals(app.getString(R.string.no_send_activity), ShadowToast.getTextOfLatestToast());

    ResolveInfo resolver = new ResolveInfo();
    resolver.activityInfo = new ActivityInfo();
    resolver.activityInfo.packageName = "android";
    resolver.activityInfo.name = "ChooserActivity";
    // Once a chooser resolves, the contact entry starts it, and the test reads the mail subject
    // from the wrapped intent.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), resolver);
    String subject = "I need support for " + app.getString(R.string.app_name) + " on Android";
    assertEquals(subject, contactSubject(activity));
    IabHelper.grantPurchaseForTest("com.cyvetix.imagetotext.businessextension");
    // Restore makes the activity query billing again, so a purchase granted in between changes the
    // subject: no purchase gives no suffix, the business extension "." and lifetime "...".
    restore(activity);
    assertEquals(subject + ".", contactSubject(activity));
    IabHelper.grantPurchaseForTest(LIFETIME);
    restore(activity);
    assertEquals(subject + "...", contactSubject(activity));

    select(activity, R.id.action_purchace);
    assertStarted(activity, PurchasesActivity.class);
    select(activity, R.id.action_conversions);
    assertStarted(activity, SupportedConversions.class);
  }

  @Test
  public void rateDialogStarTapSendStoresAndThanks() {
    grantStorage();
    MainActivity activity = launch(null);
    select(activity, R.id.action_rate);
    Dialog review = ShadowDialog.getLatestDialog();
    review.findViewById(R.id.star_three).performClick();
    TextView info = review.findViewById(R.id.review_info_line);
    // Tapping the third star only updates the info line; nothing is stored until Send.
    assertEquals(app.getString(R.string.three_star), info.getText().toString());
    ((TextView) review.findViewById(R.id.review_edit_text)).setText("Clear text");
    review.findViewById(R.id.review_button).performClick();
    assertEquals(3, store.getRating());
    assertEquals("Clear text", store.getReviewComment());
    // The thank-you appears within 1400 ms of Send, and the dialog closes within another 1200 ms.
    idle(1400);
    assertEquals(View.VISIBLE, review.findViewById(R.id.review_thank_you).getVisibility());
    idle(1200);
    assertFalse(review.isShowing());
  }

  @Test
  public void rateSendWithoutStarShakesAndStoresNothing() {
    grantStorage();
    MainActivity activity = launch(null);
    select(activity, R.id.action_rate);
    Dialog review = ShadowDialog.getLatestDialog();
    View stars = review.findViewById(R.id.review_stars_layout);
    // frames follow the looper clock, so the shake can be watched
    ShadowChoreographer.setPaused(true);
    review.findViewById(R.id.review_button).performClick();
    // The rotation at 60 ms, 190 ms and 590 ms after Send shows one swing each way, then a return
    // to rest.
    idle(60);
    assertTrue(stars.getRotation() > 0);
    idle(130);
    assertTrue(stars.getRotation() < 0);
    idle(400);
    assertEquals(0f, stars.getRotation(), 0.01f);
    assertEquals(0, store.getRating());
    assertEquals("", store.getReviewComment());
    assertTrue(review.isShowing());
  }

  @Test
  public void rateFourStarsGoesStraightToStoreAndIsRestoredNextTime() {
    grantStorage();
    MainActivity activity = launch(null);
    select(activity, R.id.action_rate);
    Dialog review = ShadowDialog.getLatestDialog();
    // Four stars are stored at once and the dialog closes, with no Send tap, and the store page is
    // opened for the app's own package.
    review.findViewById(R.id.star_four).performClick();
    assertEquals(4, store.getRating());
    assertFalse(review.isShowing());
    Intent market = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals("market://details?id=com.cyvetix.imagetotext", market.getDataString());

    // Reopening shows the stored rating: the four-star text, with the fifth star still empty.
    select(activity, R.id.action_rate);
    review = ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.four_star), ((TextView) review.findViewById(R.id.review_info_line)).getText().toString());
    ImageView fifth = review.findViewById(R.id.star_five);
    assertEquals(R.drawable.star_empty, shadowOf(fifth.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void restoreQueriesBillingAndShowsFailureToast() {
    grantStorage();
    MainActivity activity = launch(null);
    assertFalse(store.isPremium());
    IabHelper.grantPurchaseForTest(LIFETIME);
    restore(activity);
    assertTrue(store.isPremium());

    // the billing service answers with an error
    activity.inventoryListener.onInventoryQueried(new IabResult(6), null);
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.restore_purchase_fail), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // ---- Permission results ----

  @Test
  public void permissionResultsDoWhatTheHandlerSays() throws Exception {
    grantStorage();
    MainActivity activity = launch(null);
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    String[] camera = {Manifest.permission.CAMERA};
    int[] denied = {PackageManager.PERMISSION_DENIED};
    int[] granted = {PackageManager.PERMISSION_GRANTED};
    // The codes, permissions and toasts are matched by index. 203 and 206 ask for the camera and
    // the rest for storage. Every denial must show its toast and start nothing.
    int[] codes = {200, 201, 203, 204, 205, 206};
    String[] toasts = {app.getString(R.string.tost_permission_denied), app.getString(R.string.permission_denied_on_create),
        app.getString(R.string.permission_camera_denied), app.getString(R.string.tost_permission_denied),
        app.getString(R.string.tost_permission_denied), app.getString(R.string.permission_camera_denied)};
    for (int i = 0; i < codes.length; i++) {
      activity.onRequestPermissionsResult(codes[i], codes[i] == 203 || codes[i] == 206 ? camera : storage, denied);
      assertEquals("denied " + codes[i], toasts[i], ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
    // The denials leave the storage request marked as pending.
    assertTrue(store.isStoragePending());

    // storage granted: the converted files already in the app's folder are listed
    File done = new File(ConversionStorage.getOutputDirectory(app), "done.txt");
    assertTrue(done.createNewFile());
    activity.onRequestPermissionsResult(201, storage, granted);
    assertFalse(store.isStoragePending());
    assertNames(activity, "done.txt");
    // Pending is set again so that the 200 grant can be seen clearing it.
    store.setStoragePending(true);
    activity.onRequestPermissionsResult(200, storage, granted);
    assertFalse(store.isStoragePending());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_mini_camera).getVisibility());
    activity.onRequestPermissionsResult(203, camera, granted);
    assertStarted(activity, TakePhotoActivity.class);
    activity.onRequestPermissionsResult(206, camera, granted);
    assertStarted(activity, ScannerActivity.class);
    // 204 opens the system picker for images with request code 106, and 205 opens the camera app
    // with request code 105 and an output file.
    activity.onRequestPermissionsResult(204, storage, granted);
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    assertEquals(106, pick.requestCode);
    // without OpenCV, storage granted for the camera goes to the camera app with a file to fill
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), cameraApp());
    activity.onRequestPermissionsResult(205, storage, granted);
    pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(105, pick.requestCode);
    assertNotNull(pick.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
    // Earlier intents are cleared so that the null check below shows that 202 starts nothing.
    shadowOf(activity).clearNextStartedActivities();
    activity.onRequestPermissionsResult(202, storage, granted);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // ---- Update prompt ----

  @Test
  public void updatePromptShowsThenAfterLaterOnlyEveryTenthCheck() throws Exception {
    grantStorage();
    launch(null);
    assertNull("not above 3000006", ShadowDialog.getLatestDialog());
    // A remote config file in the files folder holding a version above the one in the message
    // above makes the next launch show the update prompt.
    try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "remote_config.properties"))) {
      out.write("app_version_image_to_text=3000007\n");
    }
    launch(null);
    AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(hasText(update.getWindow().getDecorView(), app.getString(R.string.dlg_new_version_title)));
    update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(update.isShowing());

    // After "Later" the prompt count decides the next prompt: the launch that takes the count to 9
    // shows no new dialog, and the one that takes it to 10 does.
    store.setUpdatePromptCount(8);
    launch(null);
    assertEquals(9, store.getUpdatePromptCount());
    assertTrue(ShadowDialog.getLatestDialog() == update);
    launch(null);
    assertEquals(10, store.getUpdatePromptCount());
    assertNotEquals(update, ShadowDialog.getLatestDialog());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
  }

  // ---- Instance id and token ----

  @Test
  public void instanceIdAndTokenSavedOnce() {
    grantStorage();
    launch(null);
    // On the first launch the instance id is stored as the app id and the token as the device id,
    // and both are marked saved.
    InstanceIdResult ids = FirebaseInstanceId.getInstance().getInstanceId().getResult();
    assertEquals(ids.getId(), store.getAppId());
    assertEquals(ids.getToken(), store.getDeviceId());
    assertTrue(store.isInstanceIdSaved());

    // On a later launch the saved app id is kept, but the device id is replaced by the current
    // token.
    store.setInstanceId("earlier-id");
    store.setFirebaseToken("old-token");
    launch(null);
    assertEquals("earlier-id", store.getAppId());
    assertEquals(ids.getToken(), store.getDeviceId());
  }

  // ---- Rate-us dialog after a successful conversion ----

  @Test
  public void rateUsDialogFromNotificationUntilRateOrNoThanks() {
    grantStorage();
    // Each tap is paired with whether the next launch shows the dialog again: "remind me later"
    // brings it back, while "no thanks" and "rate" do not.
    int[] taps = {R.id.rate_remind_me_later, R.id.no_thanks, R.id.rate_able2doc};
    boolean[] again = {true, false, false};
    for (int i = 0; i < taps.length; i++) {
      // The flag is set again each round, so every round starts with the dialog showing.
      store.setShowRateDialog(true);
      launch(true);
      Dialog rate = ShadowDialog.getLatestDialog();
      assertTrue(rate.isShowing());
      rate.findViewById(taps[i]).performClick();
      assertFalse(rate.isShowing());
      launch(true);
      assertEquals("after tap " + i, again[i], ShadowDialog.getLatestDialog() != rate);
    }
  }

  // ---- helpers ----

  private MainActivity launch(Boolean successfulNotification) {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Null leaves the extra off; true or false is passed as SUCCESSFUL_NOTIFICATION, which the
    // rate-us test needs for the dialog to appear.
    if (successfulNotification != null) {
      launch.putExtra("SUCCESSFUL_NOTIFICATION", successfulNotification);
    }
    // setup() runs create through resume, and draining the looper lets work posted during the
    // start finish before the asserts.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    ShadowLooper.idleMainLooper();
    return activity;
  }

  private void grantStorage() {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private android.content.SharedPreferences prefs() {
    // The activity reads and writes its settings here, such as sort_by_date,
    // conversion_limit_reached and free_user.
    return app.getSharedPreferences("task_store", Context.MODE_PRIVATE);
  }

  private static void idle(long millis) {
    // Advances the main looper clock by this many milliseconds, running every delayed task due by
    // then.
    ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
  }

  private ConversionTask task(String name, String type, int status, long created) throws Exception {
    // An empty real file backs each task, so the row has an existing file to show.
    File file = new File(app.getFilesDir(), name);
    file.createNewFile();
    ConversionTask task = new ConversionTask();
    task.setFilePath(file.getPath());
    task.setFileName(name);
    task.setConversionType(type);
    task.setStatus(status);
    task.setCreationTime(created);
    // Only completed tasks (status 4) are marked COMPLETED; every other status counts as still
    // running.
    task.setWorkState(status == 4 ? "COMPLETED" : "RUNNING");
    return task;
  }

  private static void select(MainActivity activity, int itemId) {
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    // Fires the item as a tap would, without opening the overflow.
    toolbar.getMenu().performIdentifierAction(itemId, 0);
  }

  private static void restore(MainActivity activity) {
    select(activity, R.id.action_restore);
    ShadowLooper.idleMainLooper();
    // Also takes the started purchase screen off the queue, so later checks see only newer
    // intents.
    assertStarted(activity, PurchasesActivity.class);
  }

  private String contactSubject(MainActivity activity) {
    select(activity, R.id.action_contact);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto", mail.getData().getScheme());
    return mail.getStringExtra(Intent.EXTRA_SUBJECT);
  }

  private static ResolveInfo cameraApp() {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "com.example.camera";
    info.activityInfo.name = "CameraActivity";
    return info;
  }

  private static void assertStarted(MainActivity activity, Class<?> screen) {
    // getNextStartedActivity removes the intent it returns, so repeated calls check started
    // screens in order.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertNotNull(screen.getSimpleName() + " not started", started);
    assertEquals(screen.getName(), started.getComponent().getClassName());
  }

  private static RecyclerView list(MainActivity activity) {
    return activity.findViewById(R.id.main_activity_recycler_view);
  }

  private static void assertNames(MainActivity activity, String... names) {
    assertRows(activity, names, null, null);
  }

  private static void assertRows(MainActivity activity, String[] names, String[] statuses, int[] icons) {
    RecyclerView list = list(activity);
    // A fixed 480 by 1600 measure and layout makes the RecyclerView create child views. Only rows
    // that fit on screen become children, so callers pass short lists.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    assertEquals(names.length, list.getAdapter().getItemCount());
    // read from the top of the screen down (the list is drawn reversed: item 0 at the bottom)
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      rows.add(list.getChildAt(i));
    }
    // Sorting by top edge gives screen order whatever order the children have in the view group.
    rows.sort(Comparator.comparingInt(View::getTop));
    for (int i = 0; i < names.length; i++) {
      View row = rows.get(i);
      assertEquals(names[i], ((TextView) row.findViewById(R.id.conversion_name)).getText().toString());
      // With statuses null, only names are checked; otherwise statuses and icons must be as long
      // as names.
      if (statuses != null) {
        assertEquals(statuses[i], ((TextView) row.findViewById(R.id.conversion_status)).getText().toString());
        ImageView icon = row.findViewById(R.id.conversion_icon);
        assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
      }
    }
  }

  private static void assertMenu(MainActivity activity, int shown, int files) {
    assertEquals(shown, activity.findViewById(R.id.fab_mini_camera).getVisibility());
    assertEquals(shown, activity.findViewById(R.id.fab_mini_gallery).getVisibility());
    assertEquals(files, activity.findViewById(R.id.fab_device_file).getVisibility());
    // the scanner is offered only where OpenCV's native library loads (not on a plain JVM)
    if (openCvLoads == null) {
      // initDebug tries to load OpenCV's native library; the result is kept in the static field
      // for later calls.
      openCvLoads = OpenCVLoader.initDebug();
    }
    assertEquals(shown == View.VISIBLE && openCvLoads ? View.VISIBLE : View.GONE,
        activity.findViewById(R.id.fab_scan_doc).getVisibility());
  }

  /**
   * Depth-first; matches only a TextView whose whole text equals the given string.
   */
  private static boolean hasText(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (hasText(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }
}
