/*
 * Robolectric tests drive MainActivity and PurchasesActivity through the start-up inventory query,
 * the purchase and free-conversion dialogs, restore, the Upgrade screen and the purchase report
 * rows. IabHelper's test hooks decide which products count as owned. Each test builds an activity
 * from the launcher intent, which may carry an image, and idles the main looper so that posted
 * work and PurchaseCheckTask's onPostExecute have run. It then checks TaskStore flags,
 * PurchaseStore prices, dialogs, toasts and rows read straight from the reports table. Tests share
 * state through the "task_store" preferences, the purchase grants and the report database, so
 * grants are cleared around every test and preference flags are set before the activity starts.
 */
package com.cyvetix.imagetotext.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import app.core.util.storage.ConversionStorage;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.activities.MainActivity;
import com.cyvetix.imagetotext.activities.PurchasesActivity;
import com.cyvetix.imagetotext.iab.IabHelper;
import com.cyvetix.imagetotext.iab.IabResult;
import com.cyvetix.imagetotext.model.ConversionTask;
import com.cyvetix.imagetotext.model.FileUtils;
import com.cyvetix.imagetotext.model.PurchaseStore;
import com.cyvetix.imagetotext.model.TaskStore;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Billing at start-up, the purchase dialogs, restore, the purchases screen and the purchase reports. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

  /**
   * These product ids are passed to grantPurchaseForTest; a granted id makes the next purchase
   * flow or inventory query succeed for it. The report test grants a lifetime id without the _10
   * suffix, and that id also makes the user premium.
   */
  private static final String LIFETIME = "com.cyvetix.imagetotext.lifetime_10";
  private static final String EXTENSION = "com.cyvetix.imagetotext.businessextension_10";

  /**
   * Set anew in each setUp and used by every helper for preferences, the cache directory and the
   * report database.
   */
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Storage and camera permissions are granted before any activity is built, so the flows under
    // test do not wait on a permission answer.
    shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA");
    // Starts every test with no granted products, so an inventory query reports nothing owned
    // unless the test grants something.
    IabHelper.clearPurchasesForTest();
    // PurchaseCheckTask runs its background part on the calling thread; onPostExecute still goes through the main looper
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void tearDown() {
    // Clears grants again so that a product granted here cannot unlock anything in a later test.
    IabHelper.clearPurchasesForTest();
  }

  // ---- jobs ----

  @Test
  public void startUp_unpaidInventoryClearsFlagsAndOffersExtensionOnce() throws Exception {
    // flags left from an earlier state must follow the inventory
    prefs().edit().putBoolean("premium", true).putBoolean("business_owned", true).commit();
    // No image is passed and purchase_prompt_shown is not set, so the unpaid start-up query clears
    // both flags and shows the extension offer.
    ActivityController<MainActivity> first = start(null);

    TaskStore store = new TaskStore(app);
    assertFalse(store.isPremium());
    assertFalse(store.isBusinessOwned());
    // No extension price is known, so the offer shows the shopping icon and hides the price view,
    // as the next lines check.
    assertNull(PurchaseStore.getInstance(app).getExtensionPrice());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertNotNull(dialog.findViewById(R.id.all_conversinos_pack_offer));
    assertEquals(View.VISIBLE, dialog.findViewById(R.id.all_conversinos_pack_offer_shopping_icon).getVisibility());
    assertEquals(View.GONE, dialog.findViewById(R.id.all_conversinos_pack_offer_price).getVisibility());
    // a new user is told of no limit: the offer card and Dismiss are all the dialog says
    List<String> texts = new ArrayList<>();
    // Button labels are TextViews too, so "Dismiss" appears in this depth-first list next to the
    // offer texts.
    shownTexts(dialog.getWindow().getDecorView(), texts);
    assertEquals(Arrays.asList(app.getString(R.string.all_conversinos_purchase), app.getString(R.string.dlg_purchase_offer_buy),
        "Dismiss"), texts);
    assertTrue(store.isPurchasePromptShown());

    // Nothing is granted, so this purchase fails. The record row has "extension" at index 4 and
    // "0" at index 8; the grant tests show "1" there when a purchase succeeds.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    List<JSONArray> rows = rows("record");
    assertEquals(1, rows.size());
    assertEquals("extension", rows.get(0).getString(4));
    assertEquals("0", rows.get(0).getString(8));

    // a later start queries again but does not offer again
    first.pause().stop().destroy();
    // isPurchasePromptShown was set by the first offer, so a second start that adds no dialog
    // proves the offer is shown only once.
    int shown = ShadowDialog.getShownDialogs().size();
    start(null);
    assertEquals(shown, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void freeConversionDialog_purchaseIsCancelledAndFreeChoiceConverts() throws Exception {
    // With the prompt flag set, the free-conversion dialog is the only dialog the image start
    // opens.
    noPrompt();
    ActivityController<MainActivity> first = start(image("page.jpg"));
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotNull(dialog.findViewById(R.id.dialog_free_conversion));

    // This starts the lifetime purchase. With no grant it fails, leaving one "lifetime" row with
    // "0", no premium flag and no queued conversion.
    dialog.findViewById(R.id.dialog_purchase).performClick();
    ShadowLooper.idleMainLooper();
    assertNull(ShadowToast.getLatestToast()); // the flow ran: no "service unavailable"
    List<JSONArray> rows = rows("record");
    assertEquals(1, rows.size());
    assertEquals("lifetime", rows.get(0).getString(4));
    assertEquals("0", rows.get(0).getString(8));
    assertFalse(new TaskStore(app).isPremium());
    assertTrue(new TaskStore(app).getConversions().isEmpty());

    // the free choice of the next selection
    first.pause().stop().destroy();
    start(image("second.jpg"));
    Dialog freeDialog = ShadowDialog.getLatestDialog();
    // Choosing the free conversion still writes a "lifetime" row with "0", this time after the
    // first one because rows accumulate in the database across activities. It also queues
    // second.jpg and closes the dialog.
    freeDialog.findViewById(R.id.dialog_free_conversion).performClick();
    ShadowLooper.idleMainLooper();
    rows = rows("record");
    assertEquals(2, rows.size());
    assertEquals("lifetime", rows.get(1).getString(4));
    assertEquals("0", rows.get(1).getString(8));
    assertQueued("second.jpg");
    assertFalse(freeDialog.isShowing());
  }

  @Test
  public void grantedPurchases_extensionAndLifetimeUnlockAndConversionStarts() throws Exception {
    // The prompt flag is not set, so this start shows both the free-conversion dialog and the
    // extension offer; the offer is shown last.
    start(image("scan.jpg"));
    Dialog freeDialog = null;
    // The loop keeps the last shown dialog that has the free-conversion view, so the dialog can be
    // used after the offer is handled.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.findViewById(R.id.dialog_free_conversion) != null) {
        freeDialog = d;
      }
    }
    AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNotNull(offer.findViewById(R.id.all_conversinos_pack_offer));
    // Both grants are made before any click, so each purchase flow below succeeds.
    IabHelper.grantPurchaseForTest(EXTENSION);
    IabHelper.grantPurchaseForTest(LIFETIME);

    // The offer card buys only the extension: the business flag is set while premium stays false.
    offer.findViewById(R.id.all_conversinos_pack_offer).performClick();
    ShadowLooper.idleMainLooper();
    TaskStore store = new TaskStore(app);
    assertTrue(store.isBusinessOwned());
    assertFalse(store.isPremium());
    assertEquals(app.getString(R.string.all_conversinos_purchase), ShadowToast.getTextOfLatestToast());

    // Buying lifetime through the earlier dialog sets premium and queues scan.jpg. Both record
    // rows carry "1", the extension row first in _id order.
    freeDialog.findViewById(R.id.dialog_purchase).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(store.isPremium());
    assertEquals(app.getString(R.string.pdf_to_word_purchase), ShadowToast.getTextOfLatestToast());
    assertQueued("scan.jpg");
    List<JSONArray> rows = rows("record");
    assertEquals(2, rows.size());
    assertEquals("extension", rows.get(0).getString(4));
    assertEquals("1", rows.get(0).getString(8));
    assertEquals("lifetime", rows.get(1).getString(4));
    assertEquals("1", rows.get(1).getString(8));
  }

  @Test
  public void restore_queryReportsPurchasesAndOpensPurchases_failureShowsMessage() {
    noPrompt();
    MainActivity activity = start(null).get();
    // Launching alone starts no other activity, so the intent read after the restore click can
    // only come from restore.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(new TaskStore(app).isPremium());
    // bought elsewhere: the restore query reports it
    IabHelper.grantPurchaseForTest(LIFETIME);
    IabHelper.grantPurchaseForTest(EXTENSION);

    // Restore queries the inventory. With both products granted it sets both flags and opens
    // PurchasesActivity.
    shadowOf(activity).clickMenuItem(R.id.action_restore);
    ShadowLooper.idleMainLooper();
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(PurchasesActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(new TaskStore(app).isPremium());
    assertTrue(new TaskStore(app).isBusinessOwned());
    // the Upgrade screen shows both offers owned, neither for sale
    PurchasesActivity screen = Robolectric.buildActivity(PurchasesActivity.class, started).setup().get();
    // Each triple holds an offer view, its price view and its shopping icon, in that order.
    for (int[] offer : new int[][] {{R.id.purchases_lifetime_offer, R.id.purchases_lifetime_price, R.id.purchases_lifetime_shopping_icon},
        {R.id.purchases_extension_offer, R.id.purchases_extension_price, R.id.purchases_extension_shopping_icon}}) {
      assertFalse(screen.findViewById(offer[0]).isEnabled());
      assertEquals(app.getString(R.string.purchases_owned), ((TextView) screen.findViewById(offer[1])).getText().toString());
      assertEquals(View.GONE, screen.findViewById(offer[2]).getVisibility());
    }

    // the billing service answers the query with an error
    activity.inventoryListener.onInventoryQueried(new IabResult(6), null);
    ShadowLooper.idleMainLooper();
    assertEquals(app.getString(R.string.restore_purchase_fail), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void purchasesScreen_showsOffersAndRecordsPurchaseFlows() throws Exception {
    noPrompt();
    MainActivity main = start(null).get();
    // The purchase menu item opens PurchasesActivity; its intent is used below to build the
    // screen.
    shadowOf(main).clickMenuItem(R.id.action_purchace);
    Intent intent = shadowOf(main).getNextStartedActivity();
    PurchasesActivity screen = Robolectric.buildActivity(PurchasesActivity.class, intent).setup().get();
    // Idling lets any posted work of the screen finish before the visibility checks.
    ShadowLooper.idleMainLooper();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.purchases_lifetime_shopping_icon).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.purchases_lifetime_price).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.purchases_extension_shopping_icon).getVisibility());

    // Without a grant the lifetime flow fails: one "lifetime" row with "0" and no premium flag.
    screen.findViewById(R.id.purchases_lifetime_offer).performClick();
    ShadowLooper.idleMainLooper();
    List<JSONArray> rows = rows("record");
    assertEquals(1, rows.size());
    assertEquals("lifetime", rows.get(0).getString(4));
    assertEquals("0", rows.get(0).getString(8));
    assertFalse(new TaskStore(app).isPremium());

    // After this grant the extension flow succeeds, writing a second row with "1" and setting the
    // business flag. Only the extension offer is disabled; lifetime stays for sale.
    IabHelper.grantPurchaseForTest(EXTENSION);
    screen.findViewById(R.id.purchases_extension_offer).performClick();
    ShadowLooper.idleMainLooper();
    rows = rows("record");
    assertEquals(2, rows.size());
    assertEquals("extension", rows.get(1).getString(4));
    assertEquals("1", rows.get(1).getString(8));
    assertTrue(new TaskStore(app).isBusinessOwned());
    assertFalse(screen.findViewById(R.id.purchases_extension_offer).isEnabled());
    assertTrue(screen.findViewById(R.id.purchases_lifetime_offer).isEnabled());
    assertEquals(app.getString(R.string.all_conversinos_purchase), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void reports_pendingPurchaseTimeIsSavedThenSyncedOnce() throws Exception {
    // The pending flag makes the start-up query, which finds lifetime owned, write a "save" report
    // and then clear the flag.
    prefs().edit().putBoolean("purchase_report_pending", true).commit();
    // before and after bracket the grant, so a time inside them shows that field 3 of the save row
    // comes from the grant, not from the activity start.
    long before = System.currentTimeMillis();
    IabHelper.grantPurchaseForTest("com.cyvetix.imagetotext.lifetime");
    long after = System.currentTimeMillis();
    ActivityController<MainActivity> controller = start(null);

    assertTrue(new TaskStore(app).isPremium());
    // A premium user gets no dialog of any kind at start-up.
    assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // no offer to a premium user
    assertFalse(new TaskStore(app).isPurchaseReportPending());
    List<JSONArray> saved = rows("save");
    // The save row holds the app name, the device name sanitized so that it has no spaces, the SDK
    // level as text and the purchase time in milliseconds.
    assertEquals(1, saved.size());
    JSONArray row = saved.get(0);
    assertEquals("ImagetoText", row.getString(0));
    assertEquals(FileUtils.sanitizeFileName(FileUtils.getDeviceName(), app), row.getString(1));
    assertFalse(row.getString(1).contains(" "));
    assertEquals(String.valueOf(android.os.Build.VERSION.SDK_INT), row.getString(2));
    long time = Long.parseLong(row.getString(3));
    assertTrue(time >= before && time <= after);

    // Clearing the log leaves only the sends made by the next onStart to count.
    ShadowLog.clear();
    // The sync sends the one unsent row, logging a single "save " message under ConversionSync and
    // leaving no unsent rows.
    controller.stop().start(); // onStart syncs
    assertTrue(new ConversionStorage(app).getUnsentRows().isEmpty());
    List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("ConversionSync");
    assertEquals(1, sent.size());
    assertTrue(sent.get(0).msg.startsWith("save "));
    // A second onStart finds nothing unsent, so the log count stays at one.
    controller.stop().start();
    assertEquals(1, ShadowLog.getLogsForTag("ConversionSync").size());
  }

  // ---- rules and error paths ----

  @Test
  public void reportPendingWithoutPurchaseTime_savesNothingAndClearsFlag() throws Exception {
    noPrompt();
    prefs().edit().putBoolean("purchase_report_pending", true).commit();
    // Nothing is granted, so no purchase time exists: no save row is written, yet the pending flag
    // is still cleared.
    start(null);
    assertFalse(new TaskStore(app).isPurchaseReportPending());
    assertTrue(rows("save").isEmpty());
  }

  @Test
  public void lifetimeAlreadyOwned_unlocksAndStartsConversionWithoutRecord() throws Exception {
    noPrompt();
    MainActivity activity = start(image("owned.jpg")).get();
    // the billing service answers the purchase with 7, "item already owned"
    activity.lifetimePurchaseListener.onPurchaseFinished(new IabResult(7), null);
    ShadowLooper.idleMainLooper();
    // The listener was called with code 7 and no purchase, and this result is handled as
    // ownership: premium is set, the toast shows and owned.jpg is queued. No record row is
    // written.
    assertTrue(new TaskStore(app).isPremium());
    assertEquals(app.getString(R.string.pdf_to_word_purchase), ShadowToast.getTextOfLatestToast());
    assertQueued("owned.jpg");
    assertTrue(rows("record").isEmpty());
  }

  @Test
  public void purchasesScreen_showsKnownPriceInsteadOfIcon() {
    // The price is set on the PurchaseStore instance before the screen is built, so the screen
    // reads it when it is created.
    PurchaseStore.getInstance(app).setLifetimePrice("4,99 €");
    // The screen is built without an intent; the lifetime offer shows the stored price, and the
    // extension offer, which has no price, keeps its icon.
    PurchasesActivity screen = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
    TextView price = screen.findViewById(R.id.purchases_lifetime_price);
    assertEquals(View.VISIBLE, price.getVisibility());
    assertEquals("4,99 €", price.getText().toString());
    assertEquals(View.GONE, screen.findViewById(R.id.purchases_lifetime_shopping_icon).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.purchases_extension_shopping_icon).getVisibility());
  }

  // ---- helpers ----

  private static void shownTexts(View view, List<String> texts) {
    // A visible TextView with text is collected and not descended into. Hidden or empty ones are
    // skipped, and only ViewGroups are walked, child by child in order.
    if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        shownTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  private android.content.SharedPreferences prefs() {
    // Mode 0 is a private file; it is the same "task_store" file that TaskStore reads, so flags
    // written here are seen by the activities.
    return app.getSharedPreferences("task_store", 0);
  }

  /** The start-up purchase offer is not in the way of the job under test. */
  private void noPrompt() {
    // Setting this flag makes start-up treat the offer as already shown.
    prefs().edit().putBoolean("purchase_prompt_shown", true).commit();
  }

  private ActivityController<MainActivity> start(Uri image) {
    // setup() runs create, start and resume. The looper is then idled so that PurchaseCheckTask's
    // onPostExecute and any dialogs it posts have run before the test looks.
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, uploadIntent(image)).setup();
    ShadowLooper.idleMainLooper();
    return controller;
  }

  /** The launcher intent, or the hand-over of one image as TakePhotoActivity gives it. */
  private Intent uploadIntent(Uri image) {
    // The extras carry the Uri as text and its last path segment as the file name; a Uri of file
    // page.jpg in the cache directory gives the name "page.jpg".
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    if (image != null) {
      intent.putExtra("upload_file_intent", image.toString());
      intent.putExtra("upload_file_name", image.getLastPathSegment());
    }
    return intent;
  }

  private Uri image(String name) throws Exception {
    // A real 16 by 16 JPEG is written to the cache directory, so the activity receives a file that
    // exists and decodes.
    File file = new File(app.getCacheDir(), name);
    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file);
    return Uri.fromFile(file);
  }

  private void assertQueued(String fileName) {
    boolean queued = false;
    for (ConversionTask task : new TaskStore(app).getConversions()) {
      // The |= keeps queued true once any task matches; every task is still checked.
      queued |= fileName.equals(task.getFileName());
    }
    assertTrue(fileName + " queued", queued);
  }

  /** The stored report rows of one kind ("record" or "save"), sent or not, oldest first. */
  private List<JSONArray> rows(String kind) throws Exception {
    List<JSONArray> rows = new ArrayList<>();
    new ConversionStorage(app).getUnsentRows(); // makes the table if nothing was stored yet
    // The file is opened directly so that sent rows are read as well as unsent ones. Ordering by
    // _id gives insertion order, and each fields value is JSON array text.
    SQLiteDatabase db = app.openOrCreateDatabase("conversion_reports.db", 0, null);
    try (Cursor cursor = db.rawQuery("SELECT fields FROM reports WHERE kind = ? ORDER BY _id", new String[] {kind})) {
      while (cursor.moveToNext()) {
        rows.add(new JSONArray(cursor.getString(0)));
      }
    } finally {
      // The cursor is closed by try-with-resources before this finally closes the database.
      db.close();
    }
    return rows;
  }
}
