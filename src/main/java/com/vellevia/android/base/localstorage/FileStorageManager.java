/*
 * Lays out and maintains the app's files on disk: a root on external storage when it is mounted
 * (otherwise inside the app cache dir), a per-package folder holding messages, audio, photo-editor
 * and outgoing temp folders, and HTTP, OkHttp, generic and transaction folders under the app cache
 * dir. Folder paths are built lazily, and several are cached in static fields under a shared lock
 * on CommonUtils.class. Cleanup goes through deleteFolderAndFilesOlderThan, which pairs an
 * age-based sweep of the root with a cap on the number of entries in the messages folder. Temp
 * audio or photo files are copied by initializeOutgoingFilePath into a folder for one sending
 * process, read back by getTempOutgoingFile and removed by deleteTempOutgoingFolder.
 */
package com.vellevia.android.base.localstorage;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Matrix;
import android.os.Environment;

import com.vellevia.android.R;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants.VELLEVIA_PHOTO_TYPE;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.playback.PlayerSession;
import com.vellevia.models.ConverrsationRowLight;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.Gipht;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.PersonalizedVellevia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

public class FileStorageManager {

	/**
	 * Empties the cache folders and the whole transaction_data folder, then drops three cached
	 * folder fields. deleteRecursive removes files but leaves the folders themselves in place.
	 */
	public static void onLogout() {
		deleteRecursive(getHttpCacheFolder());
		deleteRecursive(getOkHttpCacheFolder());
        deleteRecursive(getGenericDiskCacheFolder());
        deleteRecursive(getTransactionsFolder(null));

		//create .nomedia in the messages folder so that the media scanner omits our files
		File noMedia = new File(getMessagesFolder() + "/.nomedia");
		// createNewFile returns false without error when .nomedia already exists, so repeated
		// logouts are harmless; an IOException is ignored on purpose.
		try {
			noMedia.createNewFile();
		} catch (IOException e) {
		}

		//clean caches
		HTTP_CACHE_FOLDER = null;
		// Once these fields are null, the next getter call builds the File again and runs mkdirs,
		// so callers never receive a missing folder.
		OK_HTTP_CACHE_FOLDER = null;
        GENERIC_CACHE_FOLDER = null;
	}
	
	/**
	 * Sizes from the previous cleanupOld call, kept so that the size log is written only when one
	 * of them changed.
	 */
	private static long previousTotalSize = 0;
	private static long previousMessagesSize = 0;
	private static long previousHttpCahce = 0;
	private static long previousTransactions = 0;
	
	/**
	 * Synchronized on the class so that two cleanups never walk and delete the same folders at
	 * once.
	 */
	public static synchronized void cleanupOld() {
		
		long totalSize = size(VelleviaApplication.get().getCacheDir());
		long pinnattasSize = size(new File(getMessagesFolder()));
		long httpCache = size(getHttpCacheFolder());
		long okhttpCache = size(getOkHttpCacheFolder());
		long transactions = size(getTransactionsFolder(null));
		
		if(totalSize != previousTotalSize || pinnattasSize != previousMessagesSize|| httpCache != previousHttpCahce || transactions != previousTransactions) {
			previousTotalSize = totalSize;
			previousMessagesSize = pinnattasSize;
			previousHttpCahce = httpCache;
			previousTransactions = transactions;
			if (Logger.LOG)
				Logger.Log(FileStorageManager.class,
						"reserved space:", CommonUtils.toMB(totalSize),
						" messages:", CommonUtils.toMB(pinnattasSize), "OK HTTP Cache: ", CommonUtils.toMB(okhttpCache),
						" HTTP Cache:", CommonUtils.toMB(httpCache),
						" Transactions:", CommonUtils.toMB(transactions));
		}
		
		// 14*24*3600*1000 is 1,209,600,000 ms, which still fits in an int, so the cutoff is
		// exactly 14 days ago; keepLatest=true keeps the newest 100 messages entries.
		deleteFolderAndFilesOlderThan(System.currentTimeMillis() - 14*24*3600*1000, true);
	}
	
	/**
	 * Only disk-full messages are handled here; any other exception returns normally, and the
	 * caller must deal with it.
	 */
	public static void throwNoSpaceLeftExceptionIfNeeded(Exception e) throws BusinessException {
		if(e.getMessage()!=null && (e.getMessage().contains("Quota exceeded") || e.getMessage().contains("No space left on device"))) {
			// A cutoff of now with keepLatest=false makes every root entry eligible by age and
			// empties the messages folder completely, freeing as much space as this class can
			// before the error is raised.
			deleteFolderAndFilesOlderThan(System.currentTimeMillis(), false);
			throw BusinessException.newInstance(Integer.valueOf(R.string.v2_NO_SPACE_LEFT_ON_DEVICE), "There is no free space in your device", e);
		}
	}
	
	/**
	 * The two steps sit in separate try blocks, so a failure in the age sweep is logged and the
	 * count cap on the messages folder still runs.
	 */
	public static void deleteFolderAndFilesOlderThan(long timestampInMilliseconds, boolean keepLatest) {
		try {
			deleteFolderAndFilesOlderThan(timestampInMilliseconds, new File(getVelleviaRootFolder()));
		} catch(Exception e) {
			if(Logger.LOG)
				Logger.report(FileStorageManager.class, "deleteFolderAndFilesOlderThan", e);
		}
		try {
			keepOnlyLastZips(new File(getMessagesFolder()), keepLatest ? 100 : 0);
		} catch(Exception e) {
			if(Logger.LOG)
				Logger.report(FileStorageManager.class, "deleteFolderAndFilesOlderThan", e);
		}
	}

	/**
	 * Entries in the messages folder are both "<id>/" folders and "<id>.zip" files, and each
	 * counts toward maxFilesCountToKeep.
	 */
	private static void keepOnlyLastZips(File messagesFolder, int maxFilesCountToKeep) {
		if(messagesFolder.list().length>maxFilesCountToKeep ) {
			// Sorted oldest first; ties on lastModified fall back to path order so that a TreeSet
			// never merges two entries with the same timestamp.
			Set<File> sorted = new TreeSet<File>(new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					int c = Long.compare(lhs.lastModified(), rhs.lastModified());
					return c != 0 ? c : lhs.compareTo(rhs);
				}
			});
			//file(0) is the oldest
			sorted.addAll(Arrays.asList(messagesFolder.listFiles()));
			int i=0;
			// Example: 103 entries with a limit of 100 gives maxI=3, so the three oldest are
			// removed and the loop only skips the rest.
			int maxI = sorted.size() - maxFilesCountToKeep;
			for(File f : sorted) {
				if(i<maxI) {
					i++;
					if (f.isDirectory()) deleteFolder(f); else f.delete();
					Logger.Log(FileStorageManager.class, "keepOnlyLastZips", f.lastModified(), " | ", f.getName());
				}
			}
		}
	}
	
	private static long deleteFolderAndFilesOlderThan(long timestampInMilliseconds, File f) {
		long deleteOldPinnattasSize = 0;
		// Any folder whose name parses as a positive integer is treated as an unpacked vellevia
		// and removed whatever its age. Other folders are searched only when older than the
		// cutoff, and among files only ".zip" ones are deleted. The result is the number of bytes
		// freed.
		for(File ff : f.listFiles()) {
			long lastModified = ff.lastModified();
			if(ff.isDirectory()) {
				if (Logger.LOG)
					Logger.Log(FileStorageManager.class,
							"deleteFolderAndFilesOlderThan", lastModified, "size: ", CommonUtils.toMB(size(ff)), " - Delete folder: ", ff.getAbsolutePath());
				
				String tmp = ff.getName();
				//try check if it's vellevia
				try {
					// A name such as "42" makes the folder count as an unpacked vellevia, which is
					// removed at once. Names such as "messages", "0" or "-5" fall through to the
					// age check below.
					int t = Integer.parseInt(tmp);
					if(t > 0) {
						deleteOldPinnattasSize += size(ff);
						deleteFolder(ff);
						continue;
					}
				} catch(Exception ex) {
					
				}
			} 
			
			if(lastModified < timestampInMilliseconds) {
				if(ff.isDirectory()) {
					if (Logger.LOG)
						Logger.Log(FileStorageManager.class,
							"deleteFolderAndFilesOlderThan", lastModified, "size: ", CommonUtils.toMB(size(ff)), " - Delete folder: ", ff.getAbsolutePath());
					deleteOldPinnattasSize += deleteFolderAndFilesOlderThan(timestampInMilliseconds, ff);
					// After the recursive sweep, the folder is removed only if nothing is left in
					// it, so folders that still hold recent or non-zip files survive.
					if(ff.list() == null || ff.list().length == 0) {
						ff.delete();
					}
				} else if(ff.getName().toLowerCase().endsWith(".zip")){
					if (Logger.LOG)
						Logger.Log(FileStorageManager.class,
							"deleteFolderAndFilesOlderThan", lastModified, "size: ", CommonUtils.toMB(size(ff)), " - Delete file: ", ff.getAbsolutePath());
					deleteOldPinnattasSize += size(ff);
					ff.delete();
				} else {
					if (Logger.LOG)
						Logger.Log(FileStorageManager.class,
							"deleteFolderAndFilesOlderThan", lastModified, "size: ", CommonUtils.toMB(size(ff)), " - IGNORED FILE: ", ff.getAbsolutePath());
				}
			}
		}
		
		if (Logger.LOG)
			Logger.Log(FileStorageManager.class, "deleteFolderAndFilesOlderThan", "deleteOldPinnattasSize => ",
				CommonUtils.toMB(deleteOldPinnattasSize));
		
		return deleteOldPinnattasSize;
	}
	
	/**
	 * Children are removed first because File.delete fails on a non-empty directory; File.delete
	 * return values are not checked.
	 */
	public static void deleteFolder(File folder) {
		for (File f : folder.listFiles()) {
			if (f.isDirectory()) {
				deleteFolder(f);
			} else {
				f.delete();
			}
		}
		folder.delete();
	}
	
	/**
	 * Cached result of getOkHttpCacheFolder; reset to null by onLogout.
	 */
	private static File OK_HTTP_CACHE_FOLDER;

	public static File getOkHttpCacheFolder() {
		// Every lazy folder getter here locks CommonUtils.class, so they serialize with each other
		// and with any other code that locks that class.
		synchronized (CommonUtils.class) {
			if (OK_HTTP_CACHE_FOLDER == null) {
				// Result: <cacheDir>/https_ok; mkdirs makes sure the folder exists before it is
				// cached.
				File folder = new File(VelleviaApplication.get().getCacheDir(), "https_ok/");
                folder.mkdirs();
                OK_HTTP_CACHE_FOLDER = folder;
			}
		}
		return OK_HTTP_CACHE_FOLDER;
	}
	
    private static File HTTP_CACHE_FOLDER;

    public static File getHttpCacheFolder() {
        synchronized (CommonUtils.class) {
            if (HTTP_CACHE_FOLDER == null) {
            	// Result: <cacheDir>/https, the cache folder used by getHttpCacheFolder.
            	File folder = new File(VelleviaApplication.get().getCacheDir(), "https/");
            	folder.mkdirs();
                HTTP_CACHE_FOLDER = folder;
            }
        }
        return HTTP_CACHE_FOLDER;
    }
    
    private static File GENERIC_CACHE_FOLDER;

    public static File getGenericDiskCacheFolder() {
        synchronized (CommonUtils.class) {
            if (GENERIC_CACHE_FOLDER == null) {
            	// Result: <cacheDir>/generic, the generic disk cache.
            	File folder = new File(VelleviaApplication.get().getCacheDir(), "generic/");
            	folder.mkdirs();
                GENERIC_CACHE_FOLDER = folder;
            }
        }
        return GENERIC_CACHE_FOLDER;
    }
	
	/**
	 * Not cached itself; it is reached through getVelleviaRootFolder, whose cached value fixes the
	 * choice between external storage and the cache dir for the rest of the process.
	 */
	private static String getRootFolder() {
		String toReturn;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			toReturn = Environment.getExternalStorageDirectory().getPath();
		} else {
			// Use the default cache directory
			File cache = new File(VelleviaApplication.get().getCacheDir(), StaticTools.ROOT_FOLDER());
			// If the folder cannot be created, the failure is logged in log builds or reported
			// otherwise, and the path is returned anyway.
			if (!cache.exists() && !cache.mkdirs()) {
				if (Logger.LOG) {
					Logger.Log(FileStorageManager.class, "createDefaultCacheDir",
							"Could not make folder:", cache.getAbsolutePath());
				} else {
					BugHandler.sendEvent("Could not make folder:" + cache.getAbsolutePath());
				}
			}
			toReturn = cache.getAbsolutePath();
		}
		return toReturn;
	}

	private static String VELLEVIA_ROOT_FOLDER;

	/**
	 * Result always ends in "/", e.g. "<root>/vellevia/", so callers append names directly without
	 * adding a separator.
	 */
	public static String getVelleviaRootFolder() {
		synchronized (CommonUtils.class) {
			if (VELLEVIA_ROOT_FOLDER == null) {
				// In local-server mode the root comes from the development server and no folder is
				// created on the device.
				if(VelleviaApplication.isLocalServer()) {
					VELLEVIA_ROOT_FOLDER = String.format("%s/%s/", PlayerSession.getDevelopmentServerRoot(), "vellevia");
				}
				else {
					String folder = String.format("%s/%s/", getRootFolder(),"vellevia");

					new File(folder).mkdirs();

					VELLEVIA_ROOT_FOLDER = folder;
				}
			}
		}
		return VELLEVIA_ROOT_FOLDER;
	}
	
	private static String VELLEVIA_FOLDER;
	
	/**
	 * Example result: "<root>/vellevia/<packageName>/". It calls getVelleviaRootFolder while
	 * holding the same lock, which works because Java monitors are reentrant.
	 */
	public static String getVelleviaFolder() {
		synchronized (CommonUtils.class) {
			if (VELLEVIA_FOLDER == null) {
				if(VelleviaApplication.isLocalServer()) {
					VELLEVIA_FOLDER = String.format("%s%s/", getVelleviaRootFolder(),VelleviaApplication.get().getPackageName());
				}
				else {
					String folder = String.format("%s%s/", getVelleviaRootFolder(),VelleviaApplication.get().getPackageName());
					new File(folder).mkdirs();
					VELLEVIA_FOLDER = folder;
				}
			}
		}
		return VELLEVIA_FOLDER;
	}

	/**
	 * Refreshing the timestamps keeps this vellevia out of the age-based cleanup and among the
	 * newest entries kept by keepOnlyLastZips.
	 */
	public static void updateLastMofiedForVelleviaId(int velleviaId) {
		File zip = getZip(velleviaId);
		if(zip!=null && zip.exists()) {
			zip.setLastModified(System.currentTimeMillis());
		}
		// getVelleviaFolderAsFile creates the folder, so it exists here even if it did not before.
		File folder = getVelleviaFolderAsFile(velleviaId);
		if(folder!=null && folder.exists()) {
			folder.setLastModified(System.currentTimeMillis());
		}
	}
	


    /**
     * Checks for messages/<id>/index.html. getVelleviaFolder creates the folder, but it is called
     * only after the folder is already known to exist.
     */
    public static boolean existsIndex(LightVellevia vellevia) {
        boolean res = false;
        boolean velleviaFolderExist = getVelleviaFolderExists(vellevia);
        if (velleviaFolderExist) {
            File indexFile = new File(getVelleviaFolder(vellevia.getId()) + "index.html");
            res = indexFile.exists();
        }
        return res;
    }


	/**
	 * Unlike getVelleviaFolder(int), this only checks and never creates the folder.
	 */
	public static boolean getVelleviaFolderExists(LightVellevia vellevia) {
		boolean res = false;
		if (vellevia != null) {
			String file = getMessagesFolder();
			file += vellevia.getId() + "/";
			File f = new File(file);
			if(f != null) {
				res = f.exists();

			}
		}
		return res;
	}


	
	/**
	 * A vellevia's folder "<messages>/<id>/" and its package "<messages>/<id>.zip" are siblings in
	 * the same folder.
	 */
	private static String getVelleviaFolderAsString(int velleviaId){
		return getMessagesFolder() + velleviaId + "/";
	}
	
	private static String getVelleviaPackageFileAsString(int velleviaId){
		return getMessagesFolder() + velleviaId + ".zip";
	}
	
	/**
	 * mkdirs runs on every call, so this getter also creates the folder; use
	 * getVelleviaFolderExists to test for it without side effects.
	 */
	public static File getVelleviaFolderAsFile(int velleviaId) {
		File file = new File(getVelleviaFolderAsString(velleviaId));
		file.mkdirs();
		return file;
	}

	/**
	 * Same path as getVelleviaFolderAsString, but the folder is created first.
	 */
	public static String getVelleviaFolder(int velleviaId) {
		getVelleviaFolderAsFile(velleviaId);
		return getVelleviaFolderAsString(velleviaId);
	}
	
	/**
	 * Only builds the File; the zip may not exist.
	 */
	public static File getZip(int velleviaId) {
		return new File(getVelleviaPackageFileAsString(velleviaId));
	}

	/**
	 * Not cached; in local-server mode the path is returned without being created.
	 */
	private static String getMessagesFolder() {
		String folder = getVelleviaFolder() + "messages/";
		if (!VelleviaApplication.isLocalServer()) 
				new File(folder).mkdirs();
		return folder;
	}

	/**
	 * Adding "/" does not change which path File checks, so a folder given with or without a
	 * trailing slash resolves the same way.
	 */
	private static boolean existsFolder(String velleviaFolder) {
		return new File(velleviaFolder+"/").exists();
	}

    public static boolean indexExists(String VELLEVIA_FOLDER) {
		boolean res = false;
		boolean velleviaFolderExist = existsFolder(VELLEVIA_FOLDER);
		if (velleviaFolderExist) {
			File indexFile = new File(getIndexFile(VELLEVIA_FOLDER));
            res = indexFile.exists();
		}
		return res;
	}

    /**
     * Plain concatenation, so the folder argument must already end with "/": "a/b/" gives
     * "a/b/index.html", but "a/b" would give "a/bindex.html".
     */
    public static String getIndexFile(String VELLEVIA_FOLDER) {
        return VELLEVIA_FOLDER + "index.html";
    }
	
	private static String getTempAudioFolder() {
		String folder = getVelleviaFolder() + "audio/";
		if (!VelleviaApplication.isLocalServer()) 
				new File(folder).mkdirs();
		return folder;
	}
	
	public static byte[] tempAudioFileToByteArray(int velleviaId, String customizationDataItemVar) {
		return fileToByteArray(getTempAudio(velleviaId, customizationDataItemVar));
	}
	
	/**
	 * Removes only .p4m files (checked case-insensitively); other files in the audio folder stay.
	 */
	public static void deleteTempAudio(){
		File messageFolder = new File(getTempAudioFolder());
		if (messageFolder.listFiles() != null) {
			for (File f : messageFolder.listFiles()) {
				if (f.getName().toLowerCase().endsWith(".p4m")) {
					f.delete();
				}
			}
		}
	}
	
	public static boolean hasTempAudio(int velleviaId, String customizationDataItemVar) {
		return getTempAudio(velleviaId, customizationDataItemVar).exists();
	}
	
	public static File getTempAudio(int velleviaId, String customizationDataItemVar) {
		return new File(getTempAudioPath(velleviaId, customizationDataItemVar));
	}
	
	/**
	 * Example: id 7 and variable "voice" give "<audio>/7_voice.p4m".
	 */
	public static String getTempAudioPath(int velleviaId, String customizationDataItemVar) {
		return String.format("%s%d_%s%s", getTempAudioFolder(), velleviaId, customizationDataItemVar, ".p4m");
	}
	
	/**
	 * The asset is copied only when the target is missing, so later calls reuse the first copy. If
	 * copyAsset fails, it only prints the error and the returned path may not exist.
	 */
	public static String getDefaultAudio(Context ctx) {
		String defaultAudio = getVelleviaFolder() + "VelleviaAudioVoice.p4m";
		if(!new File(defaultAudio).exists()) {
			copyAsset(ctx, "default/VelleviaAudioVoice.p4m", defaultAudio);
		}
		return defaultAudio;
	}
	
	public static String getDefaultPhoto(Context ctx) {
		String defaultPhoto = getVelleviaFolder() + "VelleviaPhoto.p4p";
		if(!new File(defaultPhoto).exists()) {
			copyAsset(ctx, "default/VelleviaPhoto.p4p", defaultPhoto);
		}
		return defaultPhoto;
	}
	
	public static String getTempPhotoFolder() {
		String folder = getVelleviaFolder() + "photo_editor/";
		if (!VelleviaApplication.isLocalServer()) 
				new File(folder).mkdirs();
		return folder;
	}
	
	public static byte[] tempPhotoFileToByteArray(int velleviaId, VELLEVIA_PHOTO_TYPE type, String customizationDataItemVar) {
		return fileToByteArray(getTempPhoto(velleviaId, type, customizationDataItemVar));
	}
	
	/**
	 * Stored matrices are cleared together with the files, so no transformation outlives its
	 * photo.
	 */
	public static void deleteTempPhoto(){
		resetTempPhotoTransformations();
		File messageFolder = new File(getTempPhotoFolder());
		if (messageFolder.listFiles() != null) {
			for (File f : messageFolder.listFiles()) {
				if (f.getName().toLowerCase().endsWith(".p4j")) {
					f.delete();
				}
			}
		}
	}
	
	public static boolean hasTempPhoto(int velleviaId, VELLEVIA_PHOTO_TYPE type, String customizationDataItemVar) {
		return getTempPhoto(velleviaId, type, customizationDataItemVar).exists();
	}
	
	public static File getTempPhoto(int velleviaId, VELLEVIA_PHOTO_TYPE type, String customizationDataItemVar) {
		return new File(getTempPhotoPath(velleviaId, type, customizationDataItemVar));
	}
	
	/**
	 * Each entry holds the nine values of a 3x3 Matrix, keyed only by the customization variable
	 * and not by vellevia id.
	 */
	private static final HashMap<String, float[]> transformations = new HashMap<String, float[]>();
	
	public static void resetTempPhotoTransformations() {
		transformations.clear();
	}
	
	public static void setTempPhotoTransformation(Matrix transformation, String customizationDataItemVar) {
		float[] data = new float[9];
		transformation.getValues(data);
		transformations.put(customizationDataItemVar, data);
	}
	
	/**
	 * Returns null when nothing was stored; otherwise a new Matrix is built on each call from the
	 * stored values.
	 */
	public static Matrix getTempPhotoTransformation(String customizationDataItemVar) {
		float[] data = transformations.get(customizationDataItemVar);
		if(data == null)
			return null;
		Matrix transformation = new Matrix();
		transformation.setValues(data);
		return transformation;
	}
	
	/**
	 * No separator between the id and the variable: TRANSFORMED, id 7 and variable "pic" give
	 * "<photo_editor>/TRANSFORMED_7pic.p4j".
	 */
	public static String getTempPhotoPath(int velleviaId, VELLEVIA_PHOTO_TYPE type, String customizationDataItemVar) {
		return String.format("%s%s%s%d%s%s", getTempPhotoFolder(), type.name(), "_", velleviaId, customizationDataItemVar, ".p4j");
	}

	public static String getTempOutgoingResourcesFolder() {
		String folder = getVelleviaFolder() + "tmp_outgoing/";
		if (!VelleviaApplication.isLocalServer())
			new File(folder).mkdirs();
		return folder;
	}

	/**
	 * Example: uid 99 gives "<package>/tmp_outgoing/resources_99/", which keeps concurrent sending
	 * processes apart.
	 */
	public static String getTempOutgoingResourcesFolder(long sendingProcessUID) {

		String folder = getTempOutgoingResourcesFolder() + "resources_" + sendingProcessUID + "/";
		if (!VelleviaApplication.isLocalServer())
			new File(folder).mkdirs();
		return folder;
	}

	/**
	 * Result "<resources_uid>/<id>_<var>" has no extension, whichever of audio or photo was copied
	 * into it.
	 */
	public static String getTempOutgoingFilePath(long sendingProcessUID, int velleviaId, String customizationDataItemVar) {

		return String.format("%s%d_%s", getTempOutgoingResourcesFolder(sendingProcessUID), velleviaId, customizationDataItemVar);
	}

	/**
	 * Temp audio takes precedence over a transformed photo for the same id and variable.
	 */
	public static void initializeOutgoingFilePath(long sendingProcessUID, int velleviaId, String customizationDataItemVar) {
		try {
			String sourceFilePath = null;
			if(hasTempAudio(velleviaId, customizationDataItemVar)) {
				sourceFilePath = getTempAudioPath(velleviaId, customizationDataItemVar);
			} else if(hasTempPhoto(velleviaId, VELLEVIA_PHOTO_TYPE.TRANSFORMED, customizationDataItemVar)) {
				sourceFilePath = getTempPhotoPath(velleviaId, VELLEVIA_PHOTO_TYPE.TRANSFORMED, customizationDataItemVar);
			}
			if (sourceFilePath != null)
			{
				String targetFilePath = getTempOutgoingFilePath(sendingProcessUID, velleviaId, customizationDataItemVar);
				File source = new File(sourceFilePath);
				File target = new File(targetFilePath);
				// An existing target is kept as is, so calling this again for the same process and
				// variable copies nothing.
				if (target.exists())
					return;
				FileInputStream input = new FileInputStream(source);
				// Nested try/finally blocks close the output and then the input even when
				// copyStream throws.
				try {
					FileOutputStream output = new FileOutputStream(target);
					try {
						copyStream(input, output);
					} finally {
						output.close();
					}
				} finally {
					input.close();
				}
			} else {
				if (Logger.LOG) {
					DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected!!! Temp file does not exist!!!! Where is the temp file for the vellevia #" +  velleviaId + " and variable " + customizationDataItemVar);
				} else {
					BugHandler.sendException(new IllegalStateException("Unexpected exception occured while copying resources for velleviaId #" +  velleviaId + " and variable " + customizationDataItemVar));
				}
			}
		} catch(Exception e) {
			if (Logger.LOG) {
				DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected!!! Temp file does not exist!!!! Where is the temp file for the vellevia #" + velleviaId + " and variable " +  customizationDataItemVar);
			} else {
				BugHandler.sendException(new IllegalStateException("Unexpected exception occured while copying resources for velleviaId #" +  velleviaId + " and variable " + customizationDataItemVar));
			}
		}
	}

    public static byte[] getTempOutgoingFile(long sendingProcessUID, int velleviaId, String customizationDataItemVar) {
        String tempOutgoingFilePath = getTempOutgoingFilePath(sendingProcessUID,velleviaId,customizationDataItemVar);
        File tempOutgoingFile = new File(tempOutgoingFilePath);
        byte[] toReturn = fileToByteArray(tempOutgoingFile);
        if (Logger.LOG)
            Logger.Log(FileStorageManager.class, "getTempOutgoingFile", tempOutgoingFile.getPath() + " size is " + toReturn.length+"Bytes");
        return toReturn;
    }

	/**
	 * The folder getter itself runs mkdirs outside local-server mode, so in that case the exists
	 * check passes and the freshly ensured folder is deleted.
	 */
	public static void deleteTempOutgoingFolder(long sendingProcessUID) {

		String folderToDelete = getTempOutgoingResourcesFolder(sendingProcessUID);

		File folderToDeleteFile = new File(folderToDelete);
		if (folderToDeleteFile.exists()) {
			deleteFolder(folderToDeleteFile);
		}
	}

    /**
     * Result: <cacheDir>/transaction_data/<transactionId>/; a null transaction gives the
     * transaction_data root, which onLogout and deletePreviewFolders use.
     */
    private static File getTransactionsFolder(ConverrsationRowLight transaction) {
        File folder = new File(VelleviaApplication.get().getCacheDir(), "/transaction_data/" + (transaction==null?"":transaction.getTransactionId()) + "/");
		if (!VelleviaApplication.isLocalServer())
			folder.mkdirs();
        return folder;
    }

	public static boolean getResourcesExist(ConversationRow transaction) {
		File f = getTransactionsFolder(transaction);

		// True when the folder holds at least as many entries as listed resources; with null
		// resources the count is 0, so any existing folder passes.
		return (f.exists() && f.list().length >= (transaction.getResources()==null?0:transaction.getResources().length()));
	}

	/**
	 * Returns whether the folder is gone afterwards, since deleteFolder does not report failures.
	 */
	public static boolean deleteTranasctionFolder(ConverrsationRowLight transaction) {

        File f = getTransactionsFolder(transaction);
		deleteFolder(f);
		return !f.exists();
	}

	public static boolean getFolderExists(ConverrsationRowLight transaction) {
        File f = getTransactionsFolder(transaction);
		return f.exists();
	}

	/**
	 * Only builds the File inside the transaction folder; the folder is created but the file is
	 * not.
	 */
	public static File getFile(ConverrsationRowLight transaction, String current_filename) {
        File toReturn = new File(getTransactionsFolder(transaction), current_filename);
		return toReturn;
	}

	/**
	 * Uses the string path so that checking does not create the folder before it is deleted.
	 */
	public static void deleteVelleviaFolder(LightVellevia vellevia) {
		File folder = new File(getVelleviaFolderAsString( vellevia.getId()));
		if(folder.exists()) {
			deleteFolder(folder);
		}
	}

    public static void deletePreviewFolders() {
        File transactionsFolder = getTransactionsFolder(null);
        if (transactionsFolder.listFiles() != null)
            for (File f : transactionsFolder.listFiles()) {
                // Only direct subfolders whose names start with "preview_" are touched; they are
                // emptied by deleteRecursive and then removed.
                if (f.isDirectory() && f.getName().startsWith("preview_")) {
                    deleteRecursive(f);
                    f.delete();
                }
            }
    }

    /**
     * If PEngine_droid.js is present, it replaces PEngine.js by rename, so the droid file no
     * longer exists afterwards.
     */
    public static void replaceOldEngineWithTheNewOne(Gipht vellevia) {
        if (getVelleviaFolderExists(vellevia)==true) {
            File source = new File(getVelleviaFolder(vellevia.getId()) + "PEngine_droid.js");
            File target = new File(getVelleviaFolder(vellevia.getId()) + "PEngine.js");

            if (source.exists()) {
                if (target.exists()) {
                    target.delete();
                }
                source.renameTo(target);
            }
        }
    }

    public static void fixVelleviaAccordingToAndroidVersion(PersonalizedVellevia vellevia){
        String velleviaFolder = getVelleviaFolder(vellevia.getVelleviaId());
        if(VelleviaApplication.isLocalServer()) {
			if (Logger.LOG)
				Logger.Log(CommonUtils.class, "fixVelleviaAccordingToAndroidVersion", "Could not be performed in DEVELOPMENT mode!");
			return;
		}

		// Backing up first gives both engine variants fixed names (_new and _old) before one of
		// them is moved onto PEngine.js.
		backupEngines(velleviaFolder);
        
        if(CommonUtils.isNewAdroid()){
            useNewEngine(velleviaFolder);
        }else{
            useOldEngine(velleviaFolder);
        }
	}

    private static void backupEngines(String velleviaFolder){
        File source = new File(velleviaFolder + "PEngine_droid.js");
        File target = new File(velleviaFolder + "PEngine_new.js");
        // Each rename happens only when its backup name is still free, so an existing backup is
        // never overwritten.
        if(!target.exists()) {
            source.renameTo(target);
        }

        source = new File(velleviaFolder + "PEngine.js");
        target = new File(velleviaFolder + "PEngine_old.js");
        if(!target.exists()) {
            source.renameTo(target);
        }
	}
    
    /**
     * A rename, not a copy: after it, PEngine_new.js is gone and PEngine.js holds its content.
     */
    private static void useNewEngine(String velleviaFolder) {
		boolean velleviaFolderExist = existsFolder(velleviaFolder);

		if (velleviaFolderExist == true) {
            File source = new File(velleviaFolder + "PEngine_new.js");
            File target = new File(velleviaFolder + "PEngine.js");
            
			if (source.exists()) {
				if (target.exists()) {
					target.delete();
				}
				source.renameTo(target);
			}
		}
	}

    /**
     * Same as useNewEngine but with PEngine_old.js; PEngine_old.js is consumed by the rename.
     */
    private static void useOldEngine(String velleviaFolder) {
		boolean velleviaFolderExist = existsFolder(velleviaFolder);

		if (velleviaFolderExist == true) {
            File source = new File(velleviaFolder + "PEngine_old.js");
            File target = new File(velleviaFolder + "PEngine.js");

			if (source.exists()) {
				if (target.exists()) {
					target.delete();
				}
				source.renameTo(target);
			}
		}
	}

	public static InputStream tryToOpenFromBundle(String url) {
		
		try {
			if (url.startsWith("file:///android_asset/bundled/")) {
				AssetManager am = VelleviaApplication.get().getAssets();
				String filename = url.substring("file:///android_asset/bundled/".length());
				String assetsUri = String.format("bundled/%s", filename);
                return am.open(assetsUri, AssetManager.ACCESS_STREAMING);
			}
		} catch (Exception e) {
		}
		return null;
	}	
	
	public static boolean existsInBundle(String url) {
		return tryToOpenFromBundle(url) != null;
	}
	
	/**
	 * Recurses into subfolders but deletes only files, so the root and every nested folder stay in
	 * place, empty.
	 */
	private static void deleteRecursive(File root) {
		for(File f : root.listFiles()) {
			if(f.isDirectory()) {
				deleteRecursive(f);
			} else {
				f.delete();
			}
		}
	}
	
	/**
	 * A directory counts its own length plus everything below it; a null or missing file counts as
	 * 0.
	 */
	private static long size(File f) {
		if(f == null || !f.exists()) {
			return 0;
		}
		if(f.isDirectory()) {
			long total = f.length();
			for(File ff : f.listFiles()) {
				total += size(ff);
			}
			return total;
		}
		return f.length();
	}

	/**
	 * The buffer is sized from file.length() cast to int and filled by a single read call; on
	 * IOException the error is logged or reported and null is returned.
	 */
	public static byte[] fileToByteArray(File file) {
		byte[] bytes = null;
		try {
			bytes = new byte[(int) file.length()];
			FileInputStream fis = new FileInputStream(file);
			fis.read(bytes);
			fis.close();
		} catch (IOException e) {
			if(Logger.LOG) {
				Logger.report(FileStorageManager.class, "fileToByteArray", e);
			} else {
				BugHandler.sendException(e);
			}
			bytes = null;
		}
		return bytes;
	}

	/**
	 * 1 KB buffered copy; an IOException is only printed, and a partly written target may remain.
	 */
	public static void copyAsset(Context ctx, String asset, String target) {
		try {
			AssetManager assetManager = ctx.getAssets();
			InputStream in = assetManager.open(asset);
			try {
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.flush();
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copy the content of one stream to another.
	 * <p>
	 * Both output and input streams are not closed.
	 * </p>
	 * 
	 * @param input
	 *            - the input stream to read from.
	 * @param output
	 *            - the output stream to write to.
	 * @throws IOException
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;

		while (true) {
			// read returns -1 only at end of stream, so the loop runs until the input is
			// exhausted.
			bytesRead = input.read(buffer);
			if (bytesRead == -1)
				break;

			output.write(buffer, 0, bytesRead);
		}
	}
}
