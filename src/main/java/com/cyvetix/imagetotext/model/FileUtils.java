/*
 * Scans folders recursively for documents and images into FileEntry lists and regroups those lists
 * under per-folder header entries. It also maps a ConversionTask's type, status or extension to
 * icon resource ids, labels and type codes, and copies, sorts, searches and marks conversion lists
 * in place. Other helpers pick a free output file name from ConversionStorage's output directory,
 * build a failure notification, and map numeric options to product id strings. Every method is
 * static and no state is kept between calls, so results depend only on the arguments, the file
 * system and the PurchaseStore and ConversionStorage calls made along the way.
 */
package com.cyvetix.imagetotext.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.core.util.storage.ConversionStorage;
import com.cyvetix.imagetotext.R;
import com.cyvetix.imagetotext.activities.MainActivity;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Miscellaneous methods used in app
 * 
 */

public class FileUtils {

	/**
	 * Walks file depth-first and appends a FileEntry for each matching file to aryFiles, which it
	 * also returns. It recurses into each subdirectory at the point where that subdirectory
	 * appears in listFiles order, so one folder's files can be split by a nested folder's files:
	 * A/a1, A/B/b1, A/a2 yields a1, b1, a2. The suffix test is case-sensitive and accepts only
	 * all-lower or all-upper forms, so "x.PDF" matches but "x.Pdf" does not.
	 */
	public static ArrayList<FileEntry> findDocuments(File file,
			ArrayList<FileEntry> aryFiles) {

		FileEntry objFile;

		File[] listFile;
		// listFiles returns null when file is not a directory or cannot be read, and in that case
		// nothing is added.
		listFile = file.listFiles();

		if (listFile != null) {

			for (int i = 0; i < listFile.length; i++) {

				if (listFile[i].isDirectory()) {
					// The return value is ignored because the recursive call adds to the same
					// aryFiles list that the caller holds.
					findDocuments(listFile[i], aryFiles);
				} else {
					// supported document and image extensions
					if (listFile[i].getName().endsWith(".pdf")
							|| listFile[i].getName().endsWith(".PDF")
							|| listFile[i].getName().endsWith(".docx")
							|| listFile[i].getName().endsWith(
									".docx".toUpperCase())
							|| listFile[i].getName().endsWith(".doc")
							|| listFile[i].getName().endsWith(
									".doc".toUpperCase())
							|| listFile[i].getName().endsWith(".xls")
							|| listFile[i].getName().endsWith(
									".xls".toUpperCase())
							|| listFile[i].getName().endsWith(".xlsx")
							|| listFile[i].getName().endsWith(
									".xlsx".toUpperCase())
							|| listFile[i].getName().endsWith(".ppt")
							|| listFile[i].getName().endsWith(
									".ppt".toUpperCase())
							|| listFile[i].getName().endsWith(".pptx")
							|| listFile[i].getName().endsWith(
									".pptx".toUpperCase())
							|| listFile[i].getName().endsWith(".pps")
							|| listFile[i].getName().endsWith(
									".pps".toUpperCase())
							|| listFile[i].getName().endsWith(".odt")
							|| listFile[i].getName().endsWith(
									".odt".toUpperCase())
							|| listFile[i].getName().endsWith(".odp")
							|| listFile[i].getName().endsWith(
									".odp".toUpperCase())
							|| listFile[i].getName().endsWith(".ods")
							|| listFile[i].getName().endsWith(
									".ods".toUpperCase())
							|| listFile[i].getName().endsWith(".txt")
							|| listFile[i].getName().endsWith(
									".txt".toUpperCase())
							|| listFile[i].getName().endsWith(".log")
							|| listFile[i].getName().endsWith(
									".log".toUpperCase())
							|| listFile[i].getName().endsWith(".rtf")
							|| listFile[i].getName().endsWith(
									".rtf".toUpperCase())
							|| listFile[i].getName().endsWith(".mht")
							|| listFile[i].getName().endsWith(
									".mht".toUpperCase())
							|| listFile[i].getName().endsWith(".mhtml")
							|| listFile[i].getName().endsWith(
									".mhtml".toUpperCase())
							|| listFile[i].getName().endsWith(".pub")
							|| listFile[i].getName().endsWith(
									".pub".toUpperCase())
							|| listFile[i].getName().endsWith(".xps")
							|| listFile[i].getName().endsWith(
									".xps".toUpperCase())
							|| listFile[i].getName().endsWith(".bmp")
							|| listFile[i].getName().endsWith(
									".bmp".toUpperCase())
							|| listFile[i].getName().endsWith(".jpeg")
							|| listFile[i].getName().endsWith(
									".jpeg".toUpperCase())
							|| listFile[i].getName().endsWith(".jpg")
							|| listFile[i].getName().endsWith(
									".jpg".toUpperCase())
							|| listFile[i].getName().endsWith(".gif")
							|| listFile[i].getName().endsWith(
									".gif".toUpperCase())
							|| listFile[i].getName().endsWith(".png")
							|| listFile[i].getName().endsWith(
									".png".toUpperCase())
							|| listFile[i].getName().endsWith(".tiff")
							|| listFile[i].getName().endsWith(
									".tiff".toUpperCase())
							|| listFile[i].getName().endsWith(".tif")
							|| listFile[i].getName().endsWith(
									".tif".toUpperCase())) {
						objFile = new FileEntry();
						// The directory stored is the folder being scanned, not the full path of
						// the file.
						objFile.setDirectory(file.toString());
						objFile.setDate(formatDate(new Date(
								listFile[i].lastModified())));
						objFile.setName(listFile[i].getName());
						// The extension is the text after the last dot, with its case kept, so
						// "scan.final.JPG" gives "JPG". Every matched name ends in a dotted
						// suffix, so lastIndexOf never returns -1 at this point.
						objFile.setExtension(objFile.getName().substring(
								objFile.getName().lastIndexOf('.') + 1,
								objFile.getName().length()));
						objFile.setSize(formatFileSize(listFile[i].length()));

						aryFiles.add(objFile);
					}
				}
			}
		}

		return aryFiles;
	}

	/**
	 * Performs the same recursive walk as findDocuments, but matches only ".jpg" and ".JPG". A
	 * ".jpeg" file is skipped, and the entries are left without an extension.
	 */
	public static ArrayList<FileEntry> findJpegs(File file,
			ArrayList<FileEntry> aryFiles) {

		FileEntry objFile;

		File[] listFile;
		listFile = file.listFiles();

		if (listFile != null) {

			for (int i = 0; i < listFile.length; i++) {

				if (listFile[i].isDirectory()) {
					findJpegs(listFile[i], aryFiles);
				} else {
					if (listFile[i].getName().endsWith(".jpg")
							|| listFile[i].getName().endsWith(
									".jpg".toUpperCase())) {
						objFile = new FileEntry();
						objFile.setDirectory(file.toString());
						objFile.setDate(formatDate(new Date(
								listFile[i].lastModified())));
						objFile.setName(listFile[i].getName());
						objFile.setSize(formatFileSize(listFile[i].length()));

						aryFiles.add(objFile);
					}
				}
			}
		}

		return aryFiles;
	}

	/**
	 * Returns null, not an empty list, when conversions is null or empty. Otherwise it returns a
	 * new list of new ConversionTask objects in the same order. Only the fields that
	 * copyConversionState transfers are carried over, so editing a copy's fields leaves the source
	 * tasks unchanged.
	 */
	public static ArrayList<ConversionTask> copyConversions(
			ArrayList<ConversionTask> conversions) {

		ArrayList<ConversionTask> copy = null;

		if (conversions != null && conversions.size() > 0) {

			copy = new ArrayList<ConversionTask>();

			for (int i = 0; i < conversions.size(); i++) {
				
				ConversionTask conversionJob = new ConversionTask();
				// Goes through copyConversionState, so any ConversionTask field not set there
				// keeps the default that the no-argument constructor gives it.
				copyConversionState(conversions.get(i), conversionJob);

				copy.add(conversionJob);

			}

		}

		return copy;

	}

	public static void sortConversionsByOrder(ArrayList<ConversionTask> conversions) {

		// Sorts the caller's list in place. Collections.sort is stable, so tasks the comparator
		// treats as equal keep their previous relative order.
		Collections.sort(conversions, ConversionTask.ORDER_COMPARATOR);

	}

	public static void sortConversionsByName(ArrayList<ConversionTask> conversions) {

		// Sorts in place by the name comparator, with the same stability and in-place rules as the
		// order sort.
		Collections.sort(conversions, ConversionTask.NAME_COMPARATOR);

	}

	public static String generateUuid() {

		// The string form of a random UUID, 36 characters long with hyphens.
		return UUID.randomUUID().toString();

	}

	/**
	 * Returns true as soon as an entry in the output directory is named exactly fileName plus the
	 * conversion's extension, in either the extension's given case or upper case. It returns false
	 * when the directory is null or cannot be listed. Only the extension's case varies: with
	 * extension ".txt", "report.txt" and "report.TXT" match for fileName "report", but
	 * "Report.txt" does not.
	 */
	public static boolean hasExistingCopy(String fileName,
			ConversionTask conversion, Context context) {

		boolean isRedundantCopy = false;
		File file;
		File[] listFile;

		// toUpperCase applies to the extension alone, because the method call binds tighter than
		// the string concatenation.
		String fileNameUpperCase = fileName
				+ ConversionStorage.getFileExtension(conversion).toUpperCase();
		String fileNameLowerCase = fileName
				+ ConversionStorage.getFileExtension(conversion);

		// The output directory is resolved from the application context, so any Context such as an
		// Activity yields the same directory.
		file = ConversionStorage.getOutputDirectory(context.getApplicationContext());

		if (file != null) {

			listFile = file.listFiles();

			if (listFile != null) {

				for (int i = 0; i < listFile.length; i++) {

					if (fileNameLowerCase.equals(listFile[i].getName())
							|| fileNameUpperCase.equals(listFile[i].getName())) {

						isRedundantCopy = true;
						break;

					}

				}

			}

		}

		return isRedundantCopy;

	}

	/**
	 * Rewrites a status of 4 to 6 in place for each task whose path is null or does not name an
	 * existing regular file. A directory at that path also counts as missing. Tasks with any other
	 * status are never touched. The return value tells the caller whether any task was changed,
	 * for example to decide whether to save the list. A null list returns false.
	 */
	public static boolean markMissingFiles(ArrayList<ConversionTask> conversions) {

		boolean isEdited = false;
		
		if(conversions == null){
			return isEdited;
		}

		for (int i = 0; i < conversions.size(); i++) {

			if (conversions.get(i).getFilePath() != null) {

				// The File is built only to test isFile, and nothing is read or opened.
				File file = new File(conversions.get(i).getFilePath());

				// status 4 is ready, 6 is file not found
				if (conversions.get(i).getStatus() == 4) {

					if (!file.isFile()) {

						conversions.get(i).setStatus(6);
						
						isEdited = true;

					}

				}

			} else if (conversions.get(i).getStatus() == 4) {
				// only a Ready entry lacks its file: queued and failed tasks have no path yet
				conversions.get(i).setStatus(6);
				
				isEdited = true;
			}

		}

		return isEdited;

	}

	public static String generateTempName() {

		// The first part is a full 36-character UUID string.
		String uuid1 = UUID.randomUUID().toString();

		// Takes the first half of a second UUID. The length comes from a third UUID string, which
		// is always 36, so the cut is at 18 characters and the full result is 36 + 1 + 18 = 55
		// characters.
		String uuid2 = UUID.randomUUID().toString()
				.substring(0, UUID.randomUUID().toString().length() / 2);

		return uuid1 + "-" + uuid2;

	}

	/**
	 * Chooses a drawable id from the exact, case-sensitive conversion type string and then the
	 * status. A null or unrecognised type keeps the default id. In most branches status 4 gives
	 * the target-format icon and every other status outside 1, 8 and 10 gives a third id. For
	 * example, PDF2DOC with status 4 gives 2131165368, the same id that getExtensionIconRes
	 * returns for a "doc" extension. The context argument is not read.
	 */
	public static int getConversionIconRes(ConversionTask conversion,
			Context context) {

		int iconRes = 2131165390;

		if (conversion.getConversionType() != null) {

			// statuses 1, 8 and 10 show the source format icon
			if (conversion.getConversionType().equals("PDF2JPEG")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165409;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165428;
				} else {
					iconRes = 2131165429;
				}

			} else if (conversion.getConversionType().equals("CC-PUB2JPEG")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165387;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165428;
				} else {
					iconRes = 2131165429;
				}

			} else if (conversion.getConversionType().equals("IMAGE_TO_PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165376;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("IMAGE_TO_TEXT")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165376;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165390;
				} else {
					iconRes = 2131165391;
				}

			} else if (conversion.getConversionType().equals("PDF2JPG2ZIP")) {

				// The zip types check only for status 4, so statuses 1, 8 and 10 fall into the
				// else branch together with the failure statuses.
				if (conversion.getStatus() == 4) {
					iconRes = 2131165427;
				} else {
					iconRes = 2131165426;
				}

			} else if (conversion.getConversionType().equals("CC-PUB2JPEG2ZIP")) {

				if (conversion.getStatus() == 4) {
					iconRes = 2131165427;
				} else {
					iconRes = 2131165426;
				}

			} else if (conversion.getConversionType().equals("PDF2DWG")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165409;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165370;
				} else {
					iconRes = 2131165371;
				}

			} else if (conversion.getConversionType().equals("PDF2DWG2ZIP")) {

				if (conversion.getStatus() == 4) {
					iconRes = 2131165372;
				} else {
					iconRes = 2131165373;
				}

			} else if (conversion.getConversionType().equals("PDF2PPTX")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165409;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165384;
				} else {
					iconRes = 2131165385;
				}

			} else if (conversion.getConversionType().equals("PDF2XLS")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165409;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165392;
				} else {
					iconRes = 2131165393;
				}

			} else if (conversion.getConversionType().equals("PDF2DOC")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165409;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165368;
				} else {
					iconRes = 2131165369;
				}

			} else if (conversion.getConversionType().equals("PDF2TXT")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165409;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165390;
				} else {
					iconRes = 2131165391;
				}

			} else if (conversion.getConversionType().equals("DOC2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165369;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("XLS2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165393;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("PPTX2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165385;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("JPG2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165429;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("PUB2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165387;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("CC-PUB2DOC")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165387;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165368;
				} else {
					iconRes = 2131165369;
				}

			} else if (conversion.getConversionType().equals("XPS2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165395;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("XPS2DOC")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165395;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165368;
				} else {
					iconRes = 2131165369;
				}

			} else if (conversion.getConversionType().equals("XPS2XLS")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165395;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165392;
				} else {
					iconRes = 2131165393;
				}

			} else if (conversion.getConversionType().equals("XPS2PPT")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165395;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165384;
				} else {
					iconRes = 2131165385;
				}

			} else if (conversion.getConversionType().equals("TXT2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165391;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("ODT2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165402;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("ODS2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165401;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("ODP2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165400;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("LOG2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165398;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("RTF2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165406;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("MHT2PDF")
					|| conversion.getConversionType().equals("MHTML2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165399;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("BMP2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165366;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("GIF2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165396;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("GIF2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165396;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("CC-IMG2TXT")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165376;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165390;
				} else {
					iconRes = 2131165391;
				}

			} else if (conversion.getConversionType().equals("PNG2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165404;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("TIFF2PDF")) {

				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165407;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("2PDF")) {

				// For this generic type, the icon for statuses 1, 8 and 10 is the same as for the
				// else branch, so only status 4 looks different.
				if (conversion.getStatus() == 1
						|| conversion.getStatus() == 10
						|| conversion.getStatus() == 8) {
					iconRes = 2131165409;
				} else if (conversion.getStatus() == 4) {
					iconRes = 2131165408;
				} else {
					iconRes = 2131165409;
				}

			} else if (conversion.getConversionType().equals("ZIP")) {

				// ZIP ignores the status completely and always gets a single id.
				iconRes = 2131165403;
			}

		}

		return iconRes;
	}

	/**
	 * Builds a new list with a header entry (isHeader true) before each run of consecutive entries
	 * that share a directory, followed by a fresh copy of each input entry. A directory that
	 * appears in two separate runs gets two headers: [A, A, B, A] becomes H(A), A, A, H(B), B,
	 * H(A), A, seven items in all. A null or empty input returns null. Directories must be
	 * non-null, because they are compared with equals.
	 */
	public static ArrayList<FileEntry> buildGroupedFileList(
			ArrayList<FileEntry> aryFiles) {

		String previousDirectory;

		ArrayList<FileEntry> groupedFiles = new ArrayList<FileEntry>();

		if (aryFiles == null || aryFiles.size() == 0) {
			return null;
		}

		// add first folder header
		FileEntry headerEntry = new FileEntry();
		headerEntry.setHeader(true);
		// A header takes the directory, date, name and extension of the first file in its run, but
		// not that file's size.
		headerEntry.setDirectory(aryFiles.get(0).getDirectory());
		previousDirectory = aryFiles.get(0).getDirectory();
		headerEntry.setDate(aryFiles.get(0).getDate());
		headerEntry.setName(aryFiles.get(0).getName());
		headerEntry.setExtension(aryFiles.get(0).getExtension());
		groupedFiles.add(headerEntry);

		// add first file entry
		FileEntry entry = new FileEntry();
		entry.setHeader(false);
		entry.setDirectory(aryFiles.get(0).getDirectory());
		// This sets previousDirectory to the same value already assigned for the header above.
		previousDirectory = aryFiles.get(0).getDirectory();
		entry.setDate(aryFiles.get(0).getDate());
		entry.setName(aryFiles.get(0).getName());
		entry.setExtension(aryFiles.get(0).getExtension());
		entry.setSize(aryFiles.get(0).getSize());
		groupedFiles.add(entry);

		// add rest of file-name entries
		for (int i = 1; i < aryFiles.size(); i++) {

			// check if the next entry is in a different folder
			if (!previousDirectory.equals(aryFiles.get(i).getDirectory())) {

				// add folder header to the list
				headerEntry = new FileEntry();
				headerEntry.setHeader(true);
				headerEntry.setDirectory(aryFiles.get(i).getDirectory());
				previousDirectory = aryFiles.get(i).getDirectory();
				headerEntry.setDate(aryFiles.get(i).getDate());
				headerEntry.setExtension(aryFiles.get(i).getExtension());
				headerEntry.setName(aryFiles.get(i).getName());
				groupedFiles.add(headerEntry);

			}

			// add entry to the list
			entry = new FileEntry();
			entry.setHeader(false);
			entry.setDirectory(aryFiles.get(i).getDirectory());
			// previousDirectory is updated for every entry, so the next iteration compares against
			// this entry's directory.
			previousDirectory = aryFiles.get(i).getDirectory();
			entry.setDate(aryFiles.get(i).getDate());
			entry.setName(aryFiles.get(i).getName());
			entry.setExtension(aryFiles.get(i).getExtension());
			entry.setSize(aryFiles.get(i).getSize());
			groupedFiles.add(entry);

		}

		return groupedFiles;

	}

	/**
	 * Formats bytes using 1024-based units and truncating integer division, so no decimals are
	 * ever shown. For example 1023 gives "1023 bytes", 1536 gives "1 KB", 1048575 gives "1023 KB"
	 * and 5767168 (5.5 MiB) gives "5 MB". Negative sizes fall into the bytes branch.
	 */
	public static String formatFileSize(long filesize) {

		String format;

		if (filesize < 1024) {
			format = filesize + " bytes";
		} else if (1024 <= filesize && filesize < 1024 * 1024) {
			format = filesize / 1024 + " KB";
		} else {
			format = filesize / (1024 * 1024) + " MB";
		}

		return format;
	}

	public static String formatDate(Date date) {

		// The formatter is created on each call with the default locale and time zone, so no
		// SimpleDateFormat instance is shared between threads. The pattern gives the day without a
		// leading zero, the full month name and a four-digit year.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"d MMMM yyyy");

		return simpleDateFormat.format(date);
	}

	/**
	 * Maps status codes 1 to 10 to display text. Codes 1 and 10 share the uploading text, code 4
	 * is the literal English "Ready" rather than a string resource, and any other code returns an
	 * empty string. The context argument must be non-null, because getApplicationContext is called
	 * on it before the null check, and that check only covers a null application context.
	 */
	public static String getStatusText(int state, Context context) {

		String statusText = "";

		context = context.getApplicationContext();

		if (context != null) {

			switch (state) {

			case 1:
				statusText = context.getString(R.string.file_is_uploading);
				break;

			case 2:
				statusText = context.getString(R.string.file_is_converting);
				break;

			case 3:
				statusText = context.getString(R.string.file_is_downloading);
				break;

			case 4:
				statusText = "Ready";
				break;

			case 5:
				statusText = context.getString(R.string.conversion_failed_c);
				break;

			case 6:
				statusText = context.getString(R.string.file_not_found);
				break;

			case 7:
				statusText = context.getString(R.string.conversion_cancelled);
				break;

			case 8:
				statusText = context.getString(R.string.upload_failed);
				break;

			case 9:
				statusText = context.getString(R.string.download_failed_c);
				break;

			case 10:
				statusText = context.getString(R.string.file_is_uploading);
				break;

			}

		}

		return statusText;

	}

	/**
	 * Copies sixteen fields from source to destination through their getters and setters, and does
	 * nothing if either task is null. A field added to ConversionTask is not copied by this
	 * method, or by copyConversions, until a matching line is added here.
	 */
	public static void copyConversionState(ConversionTask source,
			ConversionTask destination) {

		if (source != null && destination != null) {
			
			destination.setStatus(source.getStatus());
			destination.setFileName(source.getFileName());
			destination.setCreationTime(source.getCreationTime());
			destination.setFilePath(source.getFilePath());
			destination.setUploadProgress(source.getUploadProgress());
			destination.setFileSize(source.getFileSize());
			destination.setId(source.getId());
			destination.setOriginalFilePath(source.getOriginalFilePath());
			destination.setRetryCount(source.getRetryCount());
			destination.setPageCount(source.getPageCount());
			destination.setDownloadUrl(source.getDownloadUrl());
			destination.setServerFileId(source.getServerFileId());
			destination.setJobId(source.getJobId());
			destination.setExtension(source.getExtension());
			destination.setStartTime(source.getStartTime());
			destination.setConversionType(source.getConversionType());

		}

	}

	/**
	 * Copies the six FileEntry fields, including the header flag, and does nothing if either entry
	 * is null.
	 */
	public static void copyFileEntry(FileEntry source, FileEntry destination) {

		if (source != null && destination != null) {

			destination.setExtension(source.getExtension());
			destination.setName(source.getName());
			destination.setDate(source.getDate());
			destination.setSize(source.getSize());
			destination.setHeader(source.isHeader());
			destination.setDirectory(source.getDirectory());

		}

	}

	/**
	 * Returns true if any task in the list has an id equal to conversionJob's id. The scan
	 * continues after a match but the result does not change. The list must be non-null, and an
	 * element with a null id throws.
	 */
	public static boolean containsConversion(
			ArrayList<ConversionTask> sampleMissingConversions,
			ConversionTask conversionJob) {

		boolean isContained = false;

		for (int j = 0; j < sampleMissingConversions.size(); j++) {

			if (sampleMissingConversions.get(j).getId()
					.equals(conversionJob.getId())) {
				isContained = true;
			}

		}

		return isContained;

	}

	/**
	 * Returns name unchanged if no file in the output directory has that exact name. Otherwise it
	 * returns base(n) plus the conversion's extension, for the first n that is free, counting up
	 * from 1. The renamed forms use ConversionStorage's extension rather than the one inside name.
	 * The method returns null if the output directory is null.
	 */
	public static String generateUniqueFileName(String name,
			ConversionTask conversionJob, Context context) {

		// Adds a Crashlytics breadcrumb log line, which is attached to later crash reports.
		Crashlytics.log("Utils: checkForNameCollision().");

		// Steps:
		// Get the list of existing names
		// Check each time if the new name exists. If it does, attach a number
		// to it

		String extension = ConversionStorage.getFileExtension(conversionJob);

		// name must contain a dot. With no dot, dotPosition is -1 and substring(0, -1) throws
		// StringIndexOutOfBoundsException.
		int dotPosition = name.lastIndexOf('.');
		String nameNoExtension = name.substring(0, dotPosition);

		File file = ConversionStorage.getOutputDirectory(context.getApplicationContext());
		if (file == null) {
			return null;
		}

		long timestamp = System.currentTimeMillis();
		File[] listFile = file.listFiles();
		ArrayList<String> existingFileName = new ArrayList<String>();

		// Get the current names
		if (listFile != null && listFile.length != 0) {

			for (int i = 0; i < listFile.length; i++) {
				existingFileName.add(listFile[i].getName());
			}

		}

		// Starting the search
		int checkCounter = 1;
		String newName = name;
		boolean isNameValid = false;

		// Each pass compares the current candidate against every existing name. A pass that
		// changed the candidate is always followed by another full pass, so the loop ends only
		// when the candidate matches none of the listed names.
		while (!isNameValid) {

			boolean isEqual = false;

			for (int j = 0; j < existingFileName.size(); j++) {

				// The candidate can advance several times within a single pass. With "scan.txt"
				// and "scan(1).txt" listed in that order, one pass goes from scan.txt to
				// scan(1).txt and then to scan(2).txt, and the next pass finds no clash.
				if (newName.equals(existingFileName.get(j))) {
					newName = nameNoExtension + "(" + checkCounter + ")"
							+ extension;
					checkCounter++;
					isEqual = true;
				}

			}

			if (!isEqual) {
				isNameValid = true;
			}

		}

		return newName;

	}

	/**
	 * Appends field-by-field copies of source's entries to destination without clearing
	 * destination first. It does nothing if either list is null or source is empty.
	 */
	public static void copyFileEntries(ArrayList<FileEntry> source,
			ArrayList<FileEntry> destination) {

		if (source != null && destination != null && source.size() > 0) {

			for (int j = 0; j < source.size(); j++) {

				FileEntry entry = new FileEntry();

				entry.setExtension(source.get(j).getExtension());
				entry.setName(source.get(j).getName());
				entry.setDate(source.get(j).getDate());
				entry.setSize(source.get(j).getSize());
				entry.setHeader(source.get(j).isHeader());
				entry.setDirectory(source.get(j).getDirectory());

				destination.add(entry);

			}

		}

	}

	/**
	 * Maps the task's extension, lower-cased with the default locale and compared without a
	 * leading dot, to a type code that getConversionIconRes recognises. Any unlisted extension,
	 * including "pdf", falls back to the same code as "txt". For example, "DOCX" gives DOC2PDF,
	 * while ".docx" with a dot gives the text default. The extension must be non-null.
	 */
	public static String getConversionType(ConversionTask conversionJob) {

		String type = "TXT2PDF";

		if (conversionJob.getExtension().toLowerCase().equals("doc")
				|| conversionJob.getExtension().toLowerCase().equals("docx")) {
			type = "DOC2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("xls")
				|| conversionJob.getExtension().toLowerCase().equals("xlsx")) {
			type = "XLS2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("ppt")
				|| conversionJob.getExtension().toLowerCase().equals("pptx")
				|| conversionJob.getExtension().toLowerCase().equals("pps")) {
			type = "PPTX2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("odt")) {
			type = "ODT2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("odp")) {
			type = "ODP2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("ods")) {
			type = "ODS2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("txt")) {
			type = "TXT2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("log")) {
			type = "LOG2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("rtf")) {
			type = "RTF2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("mht")) {
			type = "MHT2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("mhtml")) {
			type = "MHTML2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("pub")) {
			type = "PUB2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("xps")) {
			type = "XPS2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("bmp")) {
			type = "BMP2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("jpg")
				|| conversionJob.getExtension().toLowerCase().equals("jpeg")) {
			type = "JPG2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("gif")) {
			type = "GIF2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("png")) {
			type = "PNG2PDF";
		} else if (conversionJob.getExtension().toLowerCase().equals("tiff")
				|| conversionJob.getExtension().toLowerCase().equals("tif")) {
			type = "TIFF2PDF";
		}

		return type;

	}

	/**
	 * Returns the first task whose id equals id, or null when id or the list is null, the list is
	 * empty or nothing matches. Every task checked before the match must have a non-null id.
	 */
	public static ConversionTask findConversionById(String id,
			ArrayList<ConversionTask> conversions) {

		ConversionTask listConversion = null;

		if (id != null && conversions != null && conversions.size() > 0) {

			for (int i = 0; i < conversions.size(); i++) {

				if (conversions.get(i).getId().equals(id)) {

					listConversion = conversions.get(i);

					break;

				}

			}

		}

		return listConversion;

	}

	/**
	 * Maps the task's lower-cased extension to a drawable id, using the same table as
	 * getExtensionIconResByName. Unlike getConversionType, it also covers "pdf". Unknown
	 * extensions get the same id as "txt". The ids differ from the source icons in
	 * getConversionIconRes: "doc" gives 2131165368 here, while DOC2PDF shows 2131165369 before it
	 * is ready.
	 */
	public static int getExtensionIconRes(ConversionTask conversionJob) {

		int iconRes = 2131165390;

		if (conversionJob.getExtension().toLowerCase().equals("doc")
				|| conversionJob.getExtension().toLowerCase().equals("docx")) {
			iconRes = 2131165368;
		} else if (conversionJob.getExtension().toLowerCase().equals("xls")
				|| conversionJob.getExtension().toLowerCase().equals("xlsx")) {
			iconRes = 2131165392;
		} else if (conversionJob.getExtension().toLowerCase().equals("ppt")
				|| conversionJob.getExtension().toLowerCase().equals("pptx")
				|| conversionJob.getExtension().toLowerCase().equals("pps")) {
			iconRes = 2131165384;
		} else if (conversionJob.getExtension().toLowerCase().equals("odt")) {
			iconRes = 2131165382;
		} else if (conversionJob.getExtension().toLowerCase().equals("odp")) {
			iconRes = 2131165380;
		} else if (conversionJob.getExtension().toLowerCase().equals("ods")) {
			iconRes = 2131165381;
		} else if (conversionJob.getExtension().toLowerCase().equals("txt")) {
			iconRes = 2131165390;
		} else if (conversionJob.getExtension().toLowerCase().equals("log")) {
			iconRes = 2131165377;
		} else if (conversionJob.getExtension().toLowerCase().equals("rtf")) {
			iconRes = 2131165388;
		} else if (conversionJob.getExtension().toLowerCase().equals("mht")) {
			iconRes = 2131165378;
		} else if (conversionJob.getExtension().toLowerCase().equals("mhtml")) {
			iconRes = 2131165379;
		} else if (conversionJob.getExtension().toLowerCase().equals("pub")) {
			iconRes = 2131165386;
		} else if (conversionJob.getExtension().toLowerCase().equals("xps")) {
			iconRes = 2131165394;
		} else if (conversionJob.getExtension().toLowerCase().equals("bmp")) {
			iconRes = 2131165367;
		} else if (conversionJob.getExtension().toLowerCase().equals("jpg")
				|| conversionJob.getExtension().toLowerCase().equals("jpeg")) {
			iconRes = 2131165428;
		} else if (conversionJob.getExtension().toLowerCase().equals("gif")) {
			iconRes = 2131165374;
		} else if (conversionJob.getExtension().toLowerCase().equals("png")) {
			iconRes = 2131165383;
		} else if (conversionJob.getExtension().toLowerCase().equals("tiff")
				|| conversionJob.getExtension().toLowerCase().equals("tif")) {
			iconRes = 2131165389;
		} else if (conversionJob.getExtension().toLowerCase().equals("pdf")) {
			iconRes = 2131165408;
		}

		return iconRes;
	}

	/**
	 * Returns one string resource for any of the nineteen listed lifetime product ids (the plain
	 * id plus the _push, _a, _b and _1 to _15 forms) and the other resource for every other id.
	 * productId must be non-null, because equals is called on it.
	 */
	public static String getPurchaseTitle(String productId, Context ctx) {

		String purchaseTitle = ctx.getString(R.string.all_conversinos_purchase);

		if (productId.equals("com.cyvetix.imagetotext.lifetime")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_push")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_a")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_b")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_1")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_2")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_3")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_4")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_5")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_6")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_7")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_8")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_9")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_10")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_11")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_12")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_13")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_14")
				|| productId.equals("com.cyvetix.imagetotext.lifetime_15")) {
			purchaseTitle = ctx.getString(R.string.pdf_to_word_purchase);
		}

		return purchaseTitle;

	}

	/**
	 * Holds the same extension-to-icon table as getExtensionIconRes but takes a raw extension
	 * string, so a change to one table has to be repeated in the other to keep icons consistent.
	 * extension must be non-null.
	 */
	public static int getExtensionIconResByName(String extension) {

		int iconRes = 2131165390;

		if (extension.toLowerCase().equals("doc")
				|| extension.toLowerCase().equals("docx")) {
			iconRes = 2131165368;
		} else if (extension.toLowerCase().equals("xls")
				|| extension.toLowerCase().toLowerCase().equals("xlsx")) {
			iconRes = 2131165392;
		} else if (extension.toLowerCase().equals("ppt")
				|| extension.toLowerCase().equals("pptx")
				|| extension.toLowerCase().equals("pps")) {
			iconRes = 2131165384;
		} else if (extension.toLowerCase().equals("odt")) {
			iconRes = 2131165382;
		} else if (extension.toLowerCase().equals("odp")) {
			iconRes = 2131165380;
		} else if (extension.toLowerCase().equals("ods")) {
			iconRes = 2131165381;
		} else if (extension.toLowerCase().equals("txt")) {
			iconRes = 2131165390;
		} else if (extension.toLowerCase().equals("log")) {
			iconRes = 2131165377;
		} else if (extension.toLowerCase().equals("rtf")) {
			iconRes = 2131165388;
		} else if (extension.toLowerCase().equals("mht")) {
			iconRes = 2131165378;
		} else if (extension.toLowerCase().equals("mhtml")) {
			iconRes = 2131165379;
		} else if (extension.toLowerCase().equals("pub")) {
			iconRes = 2131165386;
		} else if (extension.toLowerCase().equals("xps")) {
			iconRes = 2131165394;
		} else if (extension.toLowerCase().equals("bmp")) {
			iconRes = 2131165367;
		} else if (extension.toLowerCase().equals("jpg")
				|| extension.toLowerCase().equals("jpeg")) {
			iconRes = 2131165428;
		} else if (extension.toLowerCase().equals("gif")) {
			iconRes = 2131165374;
		} else if (extension.toLowerCase().equals("png")) {
			iconRes = 2131165383;
		} else if (extension.toLowerCase().equals("tiff")
				|| extension.toLowerCase().equals("tif")) {
			iconRes = 2131165389;
		} else if (extension.toLowerCase().equals("pdf")) {
			iconRes = 2131165408;
		}

		return iconRes;
	}

	/**
	 * Uses the same extension branches and lower-casing as getConversionType, but returns a
	 * localised label. Unknown extensions and "pdf" get the text-to-PDF label.
	 */
	public static String getConversionLabel(ConversionTask conversionJob,
			Context context) {

		String conversionLabel = context.getString(R.string.text_to_pdf);

		if (conversionJob.getExtension().toLowerCase().equals("doc")
				|| conversionJob.getExtension().toLowerCase().equals("docx")) {
			conversionLabel = context.getString(R.string.doc_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("xls")
				|| conversionJob.getExtension().toLowerCase().equals("xlsx")) {
			conversionLabel = context.getString(R.string.xls_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("ppt")
				|| conversionJob.getExtension().toLowerCase().equals("pptx")
				|| conversionJob.getExtension().toLowerCase().equals("pps")) {
			conversionLabel = context.getString(R.string.ppt_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("odt")) {
			conversionLabel = context.getString(R.string.writer_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("odp")) {
			conversionLabel = context.getString(R.string.impress_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("ods")) {
			conversionLabel = context.getString(R.string.calc_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("txt")) {
			conversionLabel = context.getString(R.string.text_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("log")) {
			conversionLabel = context.getString(R.string.log_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("rtf")) {
			conversionLabel = context.getString(R.string.rtf_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("mht")) {
			conversionLabel = context.getString(R.string.mth_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("mhtml")) {
			conversionLabel = context.getString(R.string.mthml_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("pub")) {
			conversionLabel = context.getString(R.string.pub_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("xps")) {
			conversionLabel = context.getString(R.string.xps_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("bmp")) {
			conversionLabel = context.getString(R.string.bmp_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("jpg")
				|| conversionJob.getExtension().toLowerCase().equals("jpeg")) {
			conversionLabel = context.getString(R.string.jpg_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("gif")) {
			conversionLabel = context.getString(R.string.gif_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("png")) {
			conversionLabel = context.getString(R.string.png_to_pdf);
		} else if (conversionJob.getExtension().toLowerCase().equals("tiff")
				|| conversionJob.getExtension().toLowerCase().equals("tif")) {
			conversionLabel = context.getString(R.string.tiff_to_pdf);
		}

		return conversionLabel;
	}

	/**
	 * Turns a name into a URL-encoded form with no slashes, with spaces encoded as "%20". For
	 * example, "my file/1.txt" becomes "my file1.txt" and then "my%20file1.txt". A null name, an
	 * empty name or one single space gives "unknown", but two spaces give "%20%20".
	 */
	public static String sanitizeFileName(final String fileName,
			final Context context) {

		// Fabric is initialised with Crashlytics on every call, before any other step runs.
		Fabric.with(context, new Crashlytics());

		// check for null
		String input = fileName;

		if (input == null || input.equals("") || input.equals(" ")) {
			return "unknown";
		}

		String specialChar = "/";

		// check for "/"
		if (input.contains(specialChar)) {
			// replaceAll takes a regular expression, but "/" has no special meaning in one, so
			// every slash is removed.
			input = input.replaceAll(specialChar, "");
		}

		// clean the name
		String encodedName = input;

		try {
			// URLEncoder encodes a literal "+" in the input as "%2B" before the next line runs.
			// Because of that, only the pluses that stand for spaces are turned into "%20".
			encodedName = URLEncoder.encode(input, "UTF-8");
			encodedName = encodedName.replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// If the encoding fails, the exception is logged and the name is returned with its
			// slashes removed but otherwise not encoded.
			Crashlytics.logException(e);
		}

		return encodedName;

	}

	public static String getDeviceName() {

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Joins the manufacturer and model reported by the platform's Build constants with one
		// space between them.
		return manufacturer + " " + model;

	}

	/**
	 * Builds, but does not post, a notification on the "Conversions" channel that opens
	 * MainActivity when tapped and is dismissed by that tap. The title is statusTitle, and the
	 * text is statusBody followed by a space and the failed-to-convert string. It uses the default
	 * vibration, sound and lights. On platform versions that use notification channels, a channel
	 * with that id has to exist for the notification to appear.
	 */
	public static Notification buildFailureNotification(Context context,
			String statusBody, String statusTitle) {

		Intent myIntent = new Intent(context, MainActivity.class);
		// Request code 1 with FLAG_UPDATE_CURRENT means every failure notification shares a single
		// PendingIntent that opens MainActivity, apart from the success one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The small and large icons are raw resource ids, and the large one is decoded into a
		// Bitmap each time this method is called.
		Notification mNotification = new NotificationCompat.Builder(context,
				"Conversions")
				.setSmallIcon(2131165338)
				.setColor(context.getResources().getColor(R.color.red))
				.setLargeIcon(
						BitmapFactory.decodeResource(
								context.getResources(), 2131165420))
				.setTicker(
						context.getString(R.string.conversion_failed_c))
				.setDefaults(
						Notification.DEFAULT_VIBRATE
								| Notification.DEFAULT_SOUND
								| Notification.DEFAULT_LIGHTS)
				.setContentTitle(statusTitle)
				.setContentText(
						statusBody
								+ " "
								+ context
										.getString(R.string.failed_to_convert))
				.setContentIntent(contentIntent).setAutoCancel(true)
				.build();

		return mNotification;

	}

	/**
	 * A new PurchaseStore is created on each call. The method returns true if either the lifetime
	 * purchase or the business purchase is reported.
	 */
	public static boolean isPremiumUser(Context context) {

		PurchaseStore purchaseStore = new PurchaseStore(context);

		return purchaseStore.isLifetimePurchased()
				|| purchaseStore.isBusinessPurchased();
	}

	/**
	 * Looks up the task at position in conversionList by its id in cancelledConversions. It calls
	 * PurchaseStore.consumeCredit and returns true when the task is absent from that list or any
	 * matching entry has status 7. It returns false when matching entries exist but none has
	 * status 7. For example, an id that is not listed consumes a credit, while a listed id with
	 * status 5 does not. position must be a valid index.
	 */
	public static boolean consumeCredit(Context context, int position,
			ArrayList<ConversionTask> conversionList,
			ArrayList<ConversionTask> cancelledConversions) {

		boolean creditConsumed = true;
		boolean conversionJobCheckPassed = false;
		boolean isCancelled = false;

		// There is no break, so every entry with the same id is checked, and any one of them with
		// status 7 marks the task as cancelled.
		for (int j = 0; j < cancelledConversions.size(); j++) {

			if (conversionList.get(position).getId()
					.equals(cancelledConversions.get(j).getId())) {

				conversionJobCheckPassed = true;

				// status 7 is cancelled
				if (cancelledConversions.get(j).getStatus() == 7) {
					isCancelled = true;
				}

			}

		}

		// A task that does not appear in cancelledConversions is treated the same as a cancelled
		// one.
		if (!conversionJobCheckPassed) {
			isCancelled = true;
		}

		if (isCancelled) {

			new PurchaseStore(context).consumeCredit(conversionList.get(position));
			creditConsumed = true;

		} else {
			creditConsumed = false;
		}

		return creditConsumed;

	}

	/**
	 * The first pair is always stored, even when its value is null. The second pair is stored only
	 * when both its key and its value are non-null.
	 */
	public static Bundle createBundle(String name, String value, String name2,
			String value2) {

		Bundle bundle = new Bundle();

		bundle.putString(name, value);

		if (name2 != null && value2 != null) {
			bundle.putString(name2, value2);
		}

		return bundle;

	}

	/**
	 * Options 1 to 9 give the business product id with the matching numeric suffix. Any other
	 * value, including 0, 10 and negative numbers, gives the _10 id set as the default.
	 */
	public static String getBusinessProductId(int userOption) {

		String productId = "com.cyvetix.imagetotext.businessextension_10";

		switch (userOption) {

		case 1:
			productId = "com.cyvetix.imagetotext.businessextension_1";
			break;
		case 2:
			productId = "com.cyvetix.imagetotext.businessextension_2";
			break;
		case 3:
			productId = "com.cyvetix.imagetotext.businessextension_3";
			break;
		case 4:
			productId = "com.cyvetix.imagetotext.businessextension_4";
			break;
		case 5:
			productId = "com.cyvetix.imagetotext.businessextension_5";
			break;
		case 6:
			productId = "com.cyvetix.imagetotext.businessextension_6";
			break;
		case 7:
			productId = "com.cyvetix.imagetotext.businessextension_7";
			break;
		case 8:
			productId = "com.cyvetix.imagetotext.businessextension_8";
			break;
		case 9:
			productId = "com.cyvetix.imagetotext.businessextension_9";
			break;

		}

		return productId;

	}

	public static boolean isSupported(Context context) {

		// Returns true for every context, and the argument is not read.
		return true;

	}

	/**
	 * Positions 1 to 9 and 11 to 15 give the lifetime product id with the matching suffix.
	 * Position 10 and every other value take the _10 default.
	 */
	public static String getLifetimeProductId(int position) {

		String productId = "com.cyvetix.imagetotext.lifetime_10";

		switch (position) {

		case 1:
			productId = "com.cyvetix.imagetotext.lifetime_1";
			break;

		case 2:
			productId = "com.cyvetix.imagetotext.lifetime_2";
			break;
		case 3:
			productId = "com.cyvetix.imagetotext.lifetime_3";
			break;

		case 4:
			productId = "com.cyvetix.imagetotext.lifetime_4";
			break;
		case 5:
			productId = "com.cyvetix.imagetotext.lifetime_5";
			break;

		case 6:
			productId = "com.cyvetix.imagetotext.lifetime_6";
			break;
		case 7:
			productId = "com.cyvetix.imagetotext.lifetime_7";
			break;

		case 8:
			productId = "com.cyvetix.imagetotext.lifetime_8";
			break;
		case 9:
			productId = "com.cyvetix.imagetotext.lifetime_9";
			break;

		case 11:
			productId = "com.cyvetix.imagetotext.lifetime_11";
			break;
		case 12:
			productId = "com.cyvetix.imagetotext.lifetime_12";
			break;

		case 13:
			productId = "com.cyvetix.imagetotext.lifetime_13";
			break;
		case 14:
			productId = "com.cyvetix.imagetotext.lifetime_14";
			break;

		case 15:
			productId = "com.cyvetix.imagetotext.lifetime_15";
			break;

		}

		return productId;

	}

}
