/*
 * Keeps the current playback session in static fields that the whole process shares: the current
 * gipht, conversation row, personalized vellevia, a replay flag and a server root string. The
 * current vellevia drives the derived values. Its id picks the folder from FileStorageManager, the
 * folder gives the index file as a URL, and its default custom data becomes a JSON string. Each
 * derived value is worked out again on every call, so it follows the latest setCurrentVellevia.
 * Only setCurrentVellevia is synchronized, and clearing the vellevia also drops the replay flag.
 */
package com.vellevia.android.playback;

import android.os.Environment;

import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.PersonalizedVellevia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class PlayerSession 
{
	
	
	/**
	 * Read and replaced only through getDevelopmentServerRoot and setDevelopmentServerRoot.
	 */
	private static String developmentServerRoot = "http://192.168.1.140:8890";

	private static LightVellevia currentGipht = null;
	
	private static ConversationRow currentTransaction = null;
	
	public static void setCurrentGipht( final LightVellevia _currentGipht) {
		PlayerSession.currentGipht = _currentGipht;
	}

	public static LightVellevia getCurrentGipht() {
		return currentGipht;
	}
	
	public static void setCurrentTransaction(final ConversationRow _currentTransaction) {
		PlayerSession.currentTransaction = _currentTransaction;
	}

	public static ConversationRow getCurrentTransaction() {
		return currentTransaction;
	}
	
	/**
	 * Set only through setCurrentVellevia. The folder, index file and custom data lookups below
	 * read it again on each call.
	 */
	private static PersonalizedVellevia currentVellevia = null;
	
	
	/**
	 * Builds a flat JSON object by hand. Each key and value is quoted as a string with
	 * JSONObject.quote, and a comma goes before every entry but the first. For example, entries
	 * a=1 and b=2 give {"a":"1","b":"2"} in the map's iteration order, and an empty map gives {}.
	 */
	private static String toJSON(Map<String, String> input) 
	{
		boolean isFirst = true;

		final StringBuilder defaultCustomDataBuilder = new StringBuilder();
		defaultCustomDataBuilder.append("{");

		Set<Map.Entry<String, String>> entrySet = input.entrySet();
		for (final Map.Entry<String, String> entry : entrySet) 
		{
			if(!isFirst)
			{
				defaultCustomDataBuilder.append(",");
			}
			defaultCustomDataBuilder.append(JSONObject.quote(entry.getKey())).append(":").append(JSONObject.quote(entry.getValue()));
			
			isFirst = false;

		}

		defaultCustomDataBuilder.append("}");
		return defaultCustomDataBuilder.toString();
	}

	public static PersonalizedVellevia getCurrentVellevia() {
		return currentVellevia;
	}

	/**
	 * Clearing the vellevia also clears the replay flag. Setting one touches its last-modified
	 * record in FileStorageManager.
	 */
	public static synchronized void setCurrentVellevia(PersonalizedVellevia _currentVellevia) {
		
		// The flag is reset before the assignment, so a cleared session never reports a replay.
		if(_currentVellevia == null) {
			isReplay = false;
		}
		
		PlayerSession.currentVellevia = _currentVellevia;
		
		// This reads the field just assigned, so the last-modified update runs only for a non-null
		// vellevia.
		if(currentVellevia != null)
			FileStorageManager.updateLastMofiedForVelleviaId(currentVellevia.getVelleviaId());
		
		if(Logger.LOG) Logger.Log(PlayerSession.class, "setCurrentVellevia", "Id:", _currentVellevia == null ? "NULL" : _currentVellevia.getVelleviaId());
	}

	public static String getCurrentFolder(){
		// With no current vellevia, the folder is looked up for the id Integer.MIN_VALUE.
		return getCurrentVellevia() == null ? FileStorageManager.getVelleviaFolder(Integer.MIN_VALUE): FileStorageManager.getVelleviaFolder(getCurrentVellevia().getVelleviaId()) ;
	}
	
	/**
	 * Returns a URL for the current folder's index file, adding a file scheme when the path is not
	 * already web-based.
	 */
	public static String getCurrentIndexFile() {
		String indexFile = FileStorageManager.getIndexFile(getCurrentFolder());
		final String temp = indexFile;
		if (!indexFile.toLowerCase().startsWith("http")) {
			indexFile = "file://" + indexFile;
		} 
		
		 if(Logger.LOG && StaticTools.BASEURL().equals("https://api.example")) {
			 File sdcard = Environment.getExternalStorageDirectory();
	    	 
	    	 //Get the text file
	    	 File file = new File(temp);
	    	 
	    	 //Read text from file
	    	 StringBuilder text = new StringBuilder();
	    	 
		    	 try {
		    	     BufferedReader br = new BufferedReader(new FileReader(file));
		    	     String line;
		    	     while ((line = br.readLine()) != null) {
		    	    	 if(Logger.LOG) Logger.Log(PlayerSession.class,"#WebView#", line);
		    	         text.append(line);
		    	         text.append('\n');
		    	     }
		    	 }
		    	 catch (IOException e) {
		    	     // debug dump only; read errors are ignored
		    	 }
		 }
		return indexFile;
	}

	/**
	 * Returns null when no vellevia is set. Otherwise it returns the default custom data as JSON,
	 * with Greek characters adjusted after encoding.
	 */
	public static String getCustomDataString() 
	{
		final Map<String, String> customDataMap ;
		Map<String, String> _temp;
		String result;
		if(getCurrentVellevia() == null)
			result = null;
		else{
			_temp = getCurrentVellevia().getDefaultCustomData();
			customDataMap =  _temp;
			// The Greek-character adjustment runs on the finished JSON text, so it also sees the
			// quotes and escapes that toJSON added.
			result = CommonUtils.fixUnsupportedGreekCharacters(toJSON(customDataMap));
		}
		return result;

	}

	public static String getDevelopmentServerRoot() {
		return developmentServerRoot;
	}

	public static void setDevelopmentServerRoot(final String _developmentServerRoot) {
		PlayerSession.developmentServerRoot = _developmentServerRoot;
	}
	
	
	/**
	 * Reset to false whenever setCurrentVellevia(null) is called.
	 */
	private static boolean isReplay = false;
	
	/**
	 * Only setCurrentVellevia(null) resets this flag. Setting a new non-null vellevia leaves it as
	 * it was.
	 */
	public static void setReplay(boolean _isReplay){
		isReplay = _isReplay;
	}
	
	public static boolean isReplay () {
		return isReplay;
	}
}
