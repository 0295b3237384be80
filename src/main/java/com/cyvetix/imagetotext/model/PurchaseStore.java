package com.cyvetix.imagetotext.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * In-memory state of the running app: the lists the main screen shows (taken from TaskStore and
 * replaced by MainActivity.updateUI), the files the user selected, upload/download progress and
 * cancel flags, the pending download and the product prices. Purchases themselves are read from
 * TaskStore.
 */
public class PurchaseStore {

	private static PurchaseStore instance;

	private final Context context;
	private ArrayList<ConversionTask> tasks;
	private ArrayList<ConversionTask> conversions;
	private final ArrayList<ConversionTask> selectedFiles = new ArrayList<ConversionTask>();
	// set by MainActivity; nothing reads them back
	private ArrayList<ConversionTask> files;
	private ArrayList<ConversionTask> pendingTasks;
	private ConversionTask currentTask;
	private ConversionTask pendingDownload;
	private int uploadProgress;
	private int downloadProgress;

	private volatile boolean ratingSuppressed;
	private volatile boolean uploadCancelled;
	private volatile boolean downloadCancelled;
	private volatile String extensionPrice;
	private volatile String lifetimePrice;

	public PurchaseStore(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		reload();
	}

	/** The shared instance, made from TaskStore's lists on first use (again for a new application). */
	public static synchronized PurchaseStore getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != (app != null ? app : context)) {
			instance = new PurchaseStore(context);
		}
		return instance;
	}

	/** Replaces the shared instance; null clears it. */
	public static synchronized void setInstance(PurchaseStore purchaseStore) {
		instance = purchaseStore;
	}

	/** Takes the lists from TaskStore again. */
	public void reload() {
		TaskStore store = new TaskStore(context);
		tasks = store.getTasks();
		conversions = store.getConversions();
	}

	public ArrayList<ConversionTask> getTasks() {
		return tasks;
	}

	public void setTasks(ArrayList<ConversionTask> tasks) {
		this.tasks = tasks;
	}

	public ArrayList<ConversionTask> getConversions() {
		return conversions;
	}

	public void setConversions(ArrayList<ConversionTask> conversions) {
		this.conversions = conversions;
	}

	public void setFiles(ArrayList<ConversionTask> files) {
		this.files = files;
	}

	public void setPendingTasks(ArrayList<ConversionTask> pendingTasks) {
		this.pendingTasks = pendingTasks;
	}

	/** The files the user picked for the next conversion; always the same list object. */
	public ArrayList<ConversionTask> getSelectedFiles() {
		return selectedFiles;
	}

	public void setCurrentTask(ConversionTask task) {
		currentTask = task;
	}

	public void setPendingDownload(ConversionTask task) {
		pendingDownload = task;
	}

	public boolean isRatingSuppressed() {
		return ratingSuppressed;
	}

	public void setRatingSuppressed(boolean suppressed) {
		ratingSuppressed = suppressed;
	}

	public void setUploadProgress(int progress) {
		uploadProgress = progress;
	}

	public void setDownloadProgress(int progress) {
		downloadProgress = progress;
	}

	public boolean isUploadCancelled() {
		return uploadCancelled;
	}

	public void setUploadCancelled(boolean cancelled) {
		uploadCancelled = cancelled;
	}

	public boolean isDownloadCancelled() {
		return downloadCancelled;
	}

	public void setDownloadCancelled(boolean cancelled) {
		downloadCancelled = cancelled;
	}

	/** Price of the business extension, null until the store reported it. */
	public String getExtensionPrice() {
		return extensionPrice;
	}

	public void setExtensionPrice(String price) {
		extensionPrice = price;
	}

	/** Price of the lifetime purchase, null until the store reported it. */
	public String getLifetimePrice() {
		return lifetimePrice;
	}

	public void setLifetimePrice(String price) {
		lifetimePrice = price;
	}

	public boolean isLifetimePurchased() {
		return new TaskStore(context).isPremium();
	}

	public boolean isBusinessPurchased() {
		return new TaskStore(context).isBusinessOwned();
	}

	/** Counts one conversion credit as used for this task (persisted in TaskStore). */
	public void consumeCredit(ConversionTask task) {
		new TaskStore(context).consumeCredit(task);
	}
}
