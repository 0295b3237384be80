package com.cyvetix.imagetotext.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * One conversion: the source the user picked, the converter and conversion type chosen for it,
 * its progress through upload, conversion and download, and the output file.
 * Status codes are those of FileUtils.getStatusText (1 uploading ... 10 queued).
 */
public class ConversionTask {

	// ORDER_COMPARATOR is the "date" sort (MainActivity's sortByDate): oldest first, queue order.
	public static final Comparator<ConversionTask> ORDER_COMPARATOR = new Comparator<ConversionTask>() {
		@Override
		public int compare(ConversionTask a, ConversionTask b) {
			return Long.compare(a.getSortTime(), b.getSortTime());
		}
	};

	// NAME_COMPARATOR is the "name" sort (sortByDate false): file name, case-insensitive, Z to A with the
	// unnamed first, as the list is drawn reversed (item 0 at the bottom): it reads A to Z from the top.
	public static final Comparator<ConversionTask> NAME_COMPARATOR = new Comparator<ConversionTask>() {
		@Override
		public int compare(ConversionTask a, ConversionTask b) {
			if (a.fileName == null || b.fileName == null) {
				return a.fileName == null ? (b.fileName == null ? 0 : -1) : 1;
			}
			return b.fileName.compareToIgnoreCase(a.fileName);
		}
	};

	private String fileName;
	private String filePath;
	private String fileSize;
	private String extension;
	private String mimeType;
	private String uri;
	private String jobId = " ";
	private String serverFileId = " ";
	private String conversionType;
	private String converter;
	private String workState;
	private String tempName;
	private String id;
	private String downloadUrl;
	private String originalFilePath;
	private int status;
	private int pageCount;
	private int uploadProgress;
	private int retryCount;
	private long creationTime;
	private long startTime;

	// row holder the list adapter bound to this task; never stored
	private transient ConfigFlags configFlags;

	private long getSortTime() {
		return startTime != 0 ? startTime : creationTime;
	}

	/** Date of the output file, or "" when there is none. */
	public String getLastModified() {
		if (filePath == null) {
			return "";
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			return "";
		}
		return FileUtils.formatDate(new Date(file.lastModified()));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("fileName", fileName);
			json.put("filePath", filePath);
			json.put("fileSize", fileSize);
			json.put("extension", extension);
			json.put("mimeType", mimeType);
			json.put("uri", uri);
			json.put("jobId", jobId);
			json.put("serverFileId", serverFileId);
			json.put("conversionType", conversionType);
			json.put("converter", converter);
			json.put("workState", workState);
			json.put("tempName", tempName);
			json.put("id", id);
			json.put("downloadUrl", downloadUrl);
			json.put("originalFilePath", originalFilePath);
			json.put("status", status);
			json.put("pageCount", pageCount);
			json.put("uploadProgress", uploadProgress);
			json.put("retryCount", retryCount);
			json.put("creationTime", creationTime);
			json.put("startTime", startTime);
		} catch (JSONException e) {
			// put only fails for non-finite numbers, which no field holds
		}
		return json;
	}

	public static ConversionTask fromJson(JSONObject json) {
		ConversionTask task = new ConversionTask();
		task.fileName = json.optString("fileName", null);
		task.filePath = json.optString("filePath", null);
		task.fileSize = json.optString("fileSize", null);
		task.extension = json.optString("extension", null);
		task.mimeType = json.optString("mimeType", null);
		task.uri = json.optString("uri", null);
		task.jobId = json.optString("jobId", " ");
		task.serverFileId = json.optString("serverFileId", " ");
		task.conversionType = json.optString("conversionType", null);
		task.converter = json.optString("converter", null);
		task.workState = json.optString("workState", null);
		task.tempName = json.optString("tempName", null);
		task.id = json.optString("id", null);
		task.downloadUrl = json.optString("downloadUrl", null);
		task.originalFilePath = json.optString("originalFilePath", null);
		task.status = json.optInt("status");
		task.pageCount = json.optInt("pageCount");
		task.uploadProgress = json.optInt("uploadProgress");
		task.retryCount = json.optInt("retryCount");
		task.creationTime = json.optLong("creationTime");
		task.startTime = json.optLong("startTime");
		return task;
	}

	public ConfigFlags getConfigFlags() {
		return configFlags;
	}

	public void setConfigFlags(ConfigFlags configFlags) {
		this.configFlags = configFlags;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getServerFileId() {
		return serverFileId;
	}

	public void setServerFileId(String serverFileId) {
		this.serverFileId = serverFileId;
	}

	public String getConversionType() {
		return conversionType;
	}

	public void setConversionType(String conversionType) {
		this.conversionType = conversionType;
	}

	public String getConverter() {
		return converter;
	}

	public void setConverter(String converter) {
		this.converter = converter;
	}

	public String getWorkState() {
		return workState;
	}

	public void setWorkState(String workState) {
		this.workState = workState;
	}

	public void setTempName(String tempName) {
		this.tempName = tempName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getOriginalFilePath() {
		return originalFilePath;
	}

	public void setOriginalFilePath(String originalFilePath) {
		this.originalFilePath = originalFilePath;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(int uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
