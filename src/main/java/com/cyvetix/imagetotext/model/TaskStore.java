package com.cyvetix.imagetotext.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The app's persisted store: settings flags and the conversion lists, both in the
 * SharedPreferences file "task_store" (the lists as one JSON text under KEY_LISTS).
 *
 * The lists live in one process-wide cache, so every TaskStore hands out the same ConversionTask
 * objects and a row holder bound to a conversion is found again through getTasks(). Each task in
 * the store has an id (given on entry); a different object arriving with a stored id (a copy made
 * by FileUtils.copyConversionState) takes the old object's place in every list. The list getters
 * return new lists of those shared objects, so callers can walk or change them while the store
 * changes (PdfConverter's loop, MainActivity's remove-by-position after a delete).
 */
public class TaskStore {

	private static final String PREFS_NAME = "task_store";
	private static final String KEY_LISTS = "lists";
	/**
	 * Order must match lists(): load and save pair each name with a list by position.
	 */
	private static final String[] LIST_NAMES = { "conversions", "tasks", "pending", "downloads", "files" };

	/**
	 * Guards the static lists and loadedFor; every list read or change holds it.
	 */
	private static final Object LOCK = new Object();
	// the application the cache was loaded for: once per process (again per test application)
	private static Context loadedFor;
	private static ArrayList<ConversionTask> conversions = new ArrayList<ConversionTask>();
	private static ArrayList<ConversionTask> tasks = new ArrayList<ConversionTask>();
	private static ArrayList<ConversionTask> pending = new ArrayList<ConversionTask>();
	private static ArrayList<ConversionTask> downloads = new ArrayList<ConversionTask>();
	private static ArrayList<ConversionTask> files = new ArrayList<ConversionTask>();

	private final Context context;
	private final SharedPreferences prefs;

	public TaskStore(Context context) {
		// Falls back to the given context when there is no application context.
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		synchronized (LOCK) {
			// Compared by identity: only a different application context reloads, and that drops
			// the cached objects.
			if (loadedFor != this.context) {
				load();
				loadedFor = this.context;
			}
		}
	}

	// ---- lists ----

	public ArrayList<ConversionTask> getConversions() {
		synchronized (LOCK) {
			// A copy taken under the lock, so callers can iterate while another thread changes the
			// store.
			return new ArrayList<ConversionTask>(conversions);
		}
	}

	/** The queue: tasks not yet COMPLETED. */
	public ArrayList<ConversionTask> getTasks() {
		// Filtered on every read, so a task set to COMPLETED but not yet stored still drops out of
		// the queue.
		synchronized (LOCK) {
			ArrayList<ConversionTask> queue = new ArrayList<ConversionTask>();
			for (ConversionTask task : tasks) {
				if (!isCompleted(task)) {
					queue.add(task);
				}
			}
			return queue;
		}
	}

	/** Tasks waiting for upload. */
	public ArrayList<ConversionTask> getPendingTasks() {
		synchronized (LOCK) {
			return new ArrayList<ConversionTask>(pending);
		}
	}

	/** Tasks waiting for download. */
	public ArrayList<ConversionTask> getDownloadRecords() {
		synchronized (LOCK) {
			return new ArrayList<ConversionTask>(downloads);
		}
	}

	/** Files registered by addFile. */
	public ArrayList<ConversionTask> getFiles() {
		synchronized (LOCK) {
			return new ArrayList<ConversionTask>(files);
		}
	}

	/** A new conversion: shown on the main screen and queued. */
	public void addTask(ConversionTask task) {
		synchronized (LOCK) {
			// keep first puts this object in place of any stored one with its id, so addOnce never
			// adds a second entry for that id.
			keep(task);
			addOnce(conversions, task);
			// A task that is already COMPLETED is only listed, never queued.
			if (!isCompleted(task)) {
				addOnce(tasks, task);
			}
			save();
		}
	}

	public void insertConversion(ConversionTask task) {
		synchronized (LOCK) {
			keep(task);
			addOnce(conversions, task);
			save();
		}
	}

	public void addPendingTask(ConversionTask task) {
		synchronized (LOCK) {
			keep(task);
			addOnce(pending, task);
			save();
		}
	}

	public void savePendingTask(ConversionTask task, String conversionType) {
		// Set before adding, so the saved record carries the type.
		task.setConversionType(conversionType);
		addPendingTask(task);
	}

	/** PdfConverter hands the task on: it now waits for upload. */
	public void notifyTaskChanged(ConversionTask task) {
		addPendingTask(task);
	}

	public void saveTask(ConversionTask task) {
		updateTask(task);
	}

	/** Stores the task's current state in every list; a COMPLETED task leaves the queue. */
	public void updateTask(ConversionTask task) {
		synchronized (LOCK) {
			keep(task);
			if (isCompleted(task)) {
				// Only removes from the queue; a task that is no longer COMPLETED is not queued
				// again here (addTask does that).
				removeById(tasks, task.getId());
			}
			save();
		}
	}

	public void updateConversion(ConversionTask task) {
		updateTask(task);
	}

	/** Stores the new name and path the task already carries. */
	public void renameConversion(ConversionTask task, String oldName) {
		updateTask(task);
	}

	/** Stores the current state of each task, e.g. after FileUtils.markMissingFiles. */
	public void rememberTask(ArrayList<ConversionTask> list) {
		// A null list is ignored and nothing is saved.
		if (list == null) {
			return;
		}
		synchronized (LOCK) {
			for (ConversionTask task : list) {
				keep(task);
				if (isCompleted(task)) {
					removeById(tasks, task.getId());
				}
			}
			// One save for the whole batch.
			save();
		}
	}

	public void deleteConversion(ConversionTask task) {
		synchronized (LOCK) {
			String id = task.getId();
			removeById(conversions, id);
			removeById(tasks, id);
			removeById(pending, id);
			removeById(downloads, id);
			// a registered file stays registered while it is on disk (see addFile)
			if (task.getFilePath() == null || !new File(task.getFilePath()).exists()) {
				removeById(files, id);
			}
			save();
		}
	}

	public void removeIncompleteConversion(ConversionTask task) {
		deleteConversion(task);
	}

	/** The task no longer waits for upload. */
	public void deleteUploadRecord(ConversionTask task) {
		synchronized (LOCK) {
			removeById(pending, task.getId());
			save();
		}
	}

	public void insertDownloadRecord(ConversionTask task) {
		synchronized (LOCK) {
			keep(task);
			addOnce(downloads, task);
			save();
		}
	}

	public void deleteDownloadRecord(ConversionTask task) {
		synchronized (LOCK) {
			removeById(downloads, task.getId());
			save();
		}
	}

	/**
	 * Registers a file of the output folder once. It is shown as a Ready conversion unless a
	 * conversion already has its path; a file once registered is not added again, so one the user
	 * removed from the list stays removed.
	 */
	public void addFile(File file, String conversionType) {
		if (file == null || !file.isFile()) {
			return;
		}
		synchronized (LOCK) {
			String path = file.getPath();
			// A path registered once is never added again, even after its conversion was deleted.
			if (findByPath(files, path) != null) {
				return;
			}
			// A conversion that already has this path is registered as the file instead of a new
			// record.
			ConversionTask task = findByPath(conversions, path);
			if (task == null) {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				task = new ConversionTask();
				task.setFileName(name);
				task.setFilePath(path);
				task.setFileSize(String.valueOf(file.length()));
				// "" when the name has no dot; "scan.tar.gz" gives "gz".
				task.setExtension(dot >= 0 ? name.substring(dot + 1) : "");
				task.setConversionType(conversionType);
				task.setStatus(4);
				task.setWorkState("COMPLETED");
				task.setCreationTime(file.lastModified());
				keep(task);
				// Plain add: findByPath found no conversion with this path, and keep gave the task
				// a new id.
				conversions.add(task);
			}
			files.add(task);
			save();
		}
	}

	/** One more conversion credit used (PurchaseStore.consumeCredit). */
	void consumeCredit(ConversionTask task) {
		synchronized (LOCK) {
			// Read and increment under the lock so two calls in this process cannot both write the
			// same count.
			prefs.edit().putInt("credits_used", prefs.getInt("credits_used", 0) + 1).apply();
		}
	}

	private static boolean isCompleted(ConversionTask task) {
		return "COMPLETED".equals(task.getWorkState());
	}

	// Gives the task an id and makes it the one object under that id in every list.
	private static void keep(ConversionTask task) {
		// A blank or whitespace-only id counts as missing.
		if (task.getId() == null || task.getId().trim().length() == 0) {
			task.setId(FileUtils.generateUuid());
		}
		// 0 means the creation time was never set.
		if (task.getCreationTime() == 0) {
			task.setCreationTime(System.currentTimeMillis());
		}
		for (ArrayList<ConversionTask> list : lists()) {
			for (int i = 0; i < list.size(); i++) {
				ConversionTask old = list.get(i);
				// The same object is left as it is; a different object with this id replaces it,
				// keeping the old config flags when it has none.
				if (old != task && task.getId().equals(old.getId())) {
					if (task.getConfigFlags() == null) {
						task.setConfigFlags(old.getConfigFlags());
					}
					list.set(i, task);
				}
			}
		}
	}

	private static void addOnce(ArrayList<ConversionTask> list, ConversionTask task) {
		// Never adds an entry twice.
		if (!list.contains(task)) {
			list.add(task);
		}
	}

	private static void removeById(ArrayList<ConversionTask> list, String id) {
		if (id == null) {
			return;
		}
		// Walks backwards so a removal does not skip the element after it.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (id.equals(list.get(i).getId())) {
				list.remove(i);
			}
		}
	}

	private static ConversionTask findByPath(ArrayList<ConversionTask> list, String path) {
		for (ConversionTask task : list) {
			if (path.equals(task.getFilePath())) {
				return task;
			}
		}
		return null;
	}

	private static List<ArrayList<ConversionTask>> lists() {
		return Arrays.asList(conversions, tasks, pending, downloads, files);
	}

	private void load() {
		// Fresh lists, so a reload never shares objects with the previous cache.
		conversions = new ArrayList<ConversionTask>();
		tasks = new ArrayList<ConversionTask>();
		pending = new ArrayList<ConversionTask>();
		downloads = new ArrayList<ConversionTask>();
		files = new ArrayList<ConversionTask>();
		String stored = prefs.getString(KEY_LISTS, null);
		if (stored == null) {
			return;
		}
		try {
			JSONObject root = new JSONObject(stored);
			JSONArray records = root.getJSONArray("records");
			HashMap<String, ConversionTask> byId = new HashMap<String, ConversionTask>();
			for (int i = 0; i < records.length(); i++) {
				ConversionTask task = ConversionTask.fromJson(records.getJSONObject(i));
				// When two records share an id, the later one is kept.
				byId.put(task.getId(), task);
			}
			List<ArrayList<ConversionTask>> lists = lists();
			for (int l = 0; l < LIST_NAMES.length; l++) {
				// A missing list name leaves that list empty; ids with no record are skipped.
				JSONArray ids = root.optJSONArray(LIST_NAMES[l]);
				for (int i = 0; ids != null && i < ids.length(); i++) {
					ConversionTask task = byId.get(ids.getString(i));
					if (task != null) {
						lists.get(l).add(task);
					}
				}
			}
		} catch (JSONException e) {
			// an unreadable store starts empty
		}
	}

	private void save() {
		try {
			JSONObject root = new JSONObject();
			JSONArray records = new JSONArray();
			// Each task is written once even when it is in several lists; a task in conversions
			// and tasks gives one record and its id in both arrays.
			HashSet<String> written = new HashSet<String>();
			List<ArrayList<ConversionTask>> lists = lists();
			for (int l = 0; l < LIST_NAMES.length; l++) {
				JSONArray ids = new JSONArray();
				for (ConversionTask task : lists.get(l)) {
					ids.put(task.getId());
					if (written.add(task.getId())) {
						records.put(task.toJson());
					}
				}
				root.put(LIST_NAMES[l], ids);
			}
			root.put("records", records);
			// apply writes to disk in the background; the cache is already current.
			prefs.edit().putString(KEY_LISTS, root.toString()).apply();
		} catch (JSONException e) {
			// only non-finite numbers make put fail; tasks hold none
		}
	}

	// ---- flags ----

	private boolean flag(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	private void setFlag(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	private void setString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/** The lifetime purchase. */
	public boolean isPremium() {
		return flag("premium", false);
	}

	public void setPremium(boolean premium) {
		setFlag("premium", premium);
	}

	/** The business extension purchase. */
	public boolean isBusinessOwned() {
		return flag("business_owned", false);
	}

	public void setBusinessOwned(boolean owned) {
		setFlag("business_owned", owned);
	}

	public boolean isConversionLimitReached() {
		return flag("conversion_limit_reached", false);
	}

	public boolean allowsMultiple() {
		return flag("allows_multiple", false);
	}

	public String getReviewComment() {
		return prefs.getString("review_comment", "");
	}

	public void setReviewComment(String comment) {
		setString("review_comment", comment);
	}

	public int getRating() {
		return prefs.getInt("rating", 0);
	}

	public void setRating(int rating) {
		prefs.edit().putInt("rating", rating).apply();
	}

	public void setPurchasePromptShown(boolean shown) {
		setFlag("purchase_prompt_shown", shown);
	}

	public boolean isPurchasePromptShown() {
		return flag("purchase_prompt_shown", false);
	}

	public void setUpdateReminderPostponed(boolean postponed) {
		// Stored under "update_prompt_shown"; renaming the key would lose values already saved.
		setFlag("update_prompt_shown", postponed);
	}

	public boolean isUpdateReminderPostponed() {
		return flag("update_prompt_shown", false);
	}

	public void setRefreshPending(boolean pending) {
		setFlag("refresh_pending", pending);
	}

	public boolean isRefreshPending() {
		return flag("refresh_pending", false);
	}

	public boolean isFreeUser() {
		return flag("free_user", false);
	}

	public boolean isFirstRun() {
		return flag("first_run", false);
	}

	public boolean isStoragePending() {
		// Defaults to true until something sets it.
		return flag("storage_pending", true);
	}

	public void setStoragePending(boolean storagePending) {
		setFlag("storage_pending", storagePending);
	}

	public boolean hasPendingJobs() {
		return flag("pending_jobs", false);
	}

	public void setHasPendingJobs(boolean pendingJobs) {
		setFlag("pending_jobs", pendingJobs);
	}

	public boolean isCropEnabled() {
		return flag("crop_enabled", false);
	}

	public boolean isFileScanEnabled() {
		return flag("file_scan_enabled", true);
	}

	public boolean isDocumentInputEnabled() {
		return flag("document_input_enabled", true);
	}

	public boolean isPurchasePromptDue() {
		return flag("purchase_prompt_due", true);
	}

	public boolean isRemotePricingEnabled() {
		return flag("remote_pricing_enabled", false);
	}

	public String getLifetimePriceTier() {
		// Defaults to the string "10" when no tier is stored.
		return prefs.getString("lifetime_price_tier", "10");
	}

	public String getBusinessPriceTier() {
		return prefs.getString("business_price_tier", "10");
	}

	public String getPriceTier() {
		return prefs.getString("price_tier", "10");
	}

	public boolean isPurchaseReportPending() {
		return flag("purchase_report_pending", false);
	}

	public void setPurchaseReportPending(boolean reportPending) {
		setFlag("purchase_report_pending", reportPending);
	}

	public boolean shouldShowRateDialog() {
		return flag("show_rate_dialog", true);
	}

	public void setShowRateDialog(boolean show) {
		setFlag("show_rate_dialog", show);
	}

	public void setWaitingForNetwork(boolean waiting) {
		setFlag("waiting_for_network", waiting);
	}

	public void setPlayServicesUpdated(boolean updated) {
		setFlag("play_services_updated", updated);
	}

	public int getUpdatePromptCount() {
		return prefs.getInt("update_prompt_count", 0);
	}

	public void setUpdatePromptCount(int count) {
		prefs.edit().putInt("update_prompt_count", count).apply();
	}

	public void setFirebaseToken(String token) {
		setString("firebase_token", token);
	}

	public void setInstanceId(String instanceId) {
		setString("instance_id", instanceId);
	}

	public boolean isInstanceIdSaved() {
		return flag("instance_id_saved", false);
	}

	public void setInstanceIdSaved(boolean saved) {
		setFlag("instance_id_saved", saved);
	}

	public void setQueued(boolean queued) {
		setFlag("queued", queued);
	}

	public void setActive(boolean active) {
		setFlag("active", active);
	}

	public boolean isSortByDate() {
		return flag("sort_by_date", false);
	}

	public void setSortByDate(boolean byDate) {
		setFlag("sort_by_date", byDate);
	}

	public void setListChanged(boolean changed) {
		setFlag("list_changed", changed);
	}

	// ---- report values ----

	/** The stored instance id ("" until FirebaseInstanceId gave one). */
	public String getAppId() {
		return prefs.getString("instance_id", "");
	}

	public String getUserId() {
		return getAppId();
	}

	/** The stored instance token. */
	public String getDeviceId() {
		return prefs.getString("firebase_token", "");
	}

	/** First install time of the package, in milliseconds since the epoch. */
	public String getInstallDate() {
		PackageInfo info = packageInfo();
		// "" when the package info cannot be read.
		return info == null ? "" : String.valueOf(info.firstInstallTime);
	}

	public String getAppVersion() {
		PackageInfo info = packageInfo();
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public String getLocale() {
		// A BCP 47 tag such as "en-US".
		return Locale.getDefault().toLanguageTag();
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public String getRegion() {
		return getCountry();
	}

	/** Currency code of the default locale, "" when its country has none. */
	public String getCurrency() {
		try {
			// Throws IllegalArgumentException for a locale with no supported country (e.g.
			// language only); returns null for a country that has no currency.
			Currency currency = Currency.getInstance(Locale.getDefault());
			return currency == null ? "" : currency.getCurrencyCode();
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	public String getPurchaseToken() {
		return prefs.getString("purchase_token", "");
	}

	public String getOrderId() {
		return prefs.getString("order_id", "");
	}

	private PackageInfo packageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
