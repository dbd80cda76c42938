/*
 * Loads typefaces by file name and caches them. Public calls go through retrieveCached, which
 * checks the process-wide typefaceByKey map and otherwise calls create(Context, String). That
 * method walks a chain of sources and ends at create(String, int) for system families. Both
 * synchronized static methods share the class lock, so lookups and loads across threads are
 * serialized.
 */
package com.vellevia.android.fonts;

import android.content.Context;
import android.graphics.Typeface;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.playback.PlayerSession;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TypeFaces
{	

	/**
	 * Each thread gets its own empty HashMap, so this cache only saves work when the same thread
	 * asks again before typefaceByKey holds the file.
	 */
	private static ThreadLocal<Map<String, Typeface>> threadStorage = new ThreadLocal<Map<String, Typeface>>() {
		@Override
		protected Map<String, Typeface> initialValue() {
			return new HashMap<String, Typeface>();
		}
	};
	
	 /**
	  * Holds two kinds of keys: plain file names put by retrieveCached, and familyName_style keys
	  * put by create(String, int).
	  */
	 private static final Map<String, Typeface> typefaceByKey = new ConcurrentHashMap<String, Typeface>();
	
	/**
	 * Lookup order is this thread's cache, app assets, the current PlayerSession folder, assets
	 * again, and last a system family lookup. Whatever results, including null, is stored in the
	 * thread cache and returned on later calls.
	 */
	public static synchronized Typeface create (Context ctx, String filename)
	{
		
		Typeface tf = null;
		
		
			
			if (threadStorage.get().containsKey(filename))
			{	
				
				tf=threadStorage.get().get(filename);
			}
			
			
			else
			{
				
				try
				{
					// Exceptions are swallowed, and a null tf moves on to the file lookup.
					tf = Typeface.createFromAsset(ctx.getAssets(), filename);
					
				}catch(Exception e){}
				
				if (tf ==null)
				{
					try
					{
						// No separator is inserted, so folder /data/x/ and name b.ttf give
						// /data/x/b.ttf.
						tf = Typeface.createFromFile(PlayerSession.getCurrentFolder() +  filename);
					}catch(Exception e)
					{
						// Logged as -1 when PlayerSession has no current vellevia.
						int velleviaId = -1;
						try
						{
							if ( Logger.LOG ) Logger.report(TypeFaces.class, "create", e);
							
							if (PlayerSession.getCurrentVellevia() ==null)
							{
								velleviaId =-1;
							}
							else
							{
								velleviaId = PlayerSession.getCurrentVellevia().getVelleviaId();
							}
							
							if ( Logger.LOG ) Logger.Log(TypeFaces.class, "create", "Font " + filename +" was not included in Vellevia " + velleviaId + " I will try to load it from assets");
							
							tf = Typeface.createFromAsset(ctx.getAssets(), filename);
						}catch(Exception e2)
						{
							if (PlayerSession.getCurrentVellevia() ==null)
							{
								velleviaId =-1;
							}
							else
							{
								velleviaId = PlayerSession.getCurrentVellevia().getVelleviaId();
							}
							
							if ( Logger.LOG ) Logger.Log(TypeFaces.class, "create", "Font " + filename +" was not included in Vellevia " + velleviaId + " or assets, so I will try to load it from the OS");
							// The file name itself is used as the family name, with NORMAL style.
							tf = create(filename, Typeface.NORMAL);
						}
					
					}
				}
				
					threadStorage.get().put(filename, tf);
			}	
			return tf;
		
		
	}
	
	/**
	 * Caches system typefaces under familyName_style, for example b.ttf_0 for NORMAL. Only
	 * successful creations are stored, so a name that throws is retried on every call.
	 */
	private static  Typeface create (String familyName, int style)
	{	
		synchronized (typefaceByKey)
		{
		
		Typeface tf=null;
		String key =familyName+ "_" + style;
		
		if (typefaceByKey.containsKey(key))
		{	
			
			tf=typefaceByKey.get(key);
		}
		
		
		else
		{
			try
				{
				
					tf = Typeface.create(familyName, style);
					typefaceByKey.put(key, tf);
				}
				catch(Exception e)
				{
					 e.printStackTrace();
					 int velleviaId = -1;
					if (PlayerSession.getCurrentVellevia() ==null)
					{
						velleviaId =-1;
					}
					else
					{
						velleviaId = PlayerSession.getCurrentVellevia().getVelleviaId();
					}
					
				
					
					if ( Logger.LOG ) Logger.Log(TypeFaces.class, "create", "Font " + familyName +" was not included in OS. Current Vellevia: " + velleviaId + " I will try to load it from the OS");
					
					// After reporting the failure, the method returns null to its caller.
					BugHandler.sendException(new Exception("I could not load familyName:" + familyName + " for vellevia id:" + velleviaId, e));
					
				}
			
		}	
		
		return tf;
	}
			
	}
	
	 /**
	  * Because this method holds the class lock that create(Context, String) also uses, each file
	  * is loaded once process-wide and then served from typefaceByKey under its file name.
	  */
	 private static synchronized Typeface retrieveCached (Context ctx, String filename)
	 {
		 Typeface tf=null;
		 if (typefaceByKey.containsKey(filename))
		 {	tf= typefaceByKey.get(filename);
		 }
		 else
		 {
			 tf= create(ctx, filename);
			 typefaceByKey.put(filename, tf);
		 }
		 return tf;
	 }
	
	public static Typeface createDefaultRegular (Context ctx)
	{
		return retrieveCached(ctx, "GillSans.ttf");
	}
	
	public static Typeface createDefaultLight (Context ctx)
	{
		// Widths below 490, as CommonUtils.getDeviceWidth reports them, get the regular face. For
		// example, width 480 takes the regular file, and width 720 takes the light file.
		if (CommonUtils.getDeviceWidth(ctx)<490)
		{
			return createDefaultRegular(ctx);  
		}
		else
		{
			return retrieveCached(ctx,"GillSans-Light.ttf");
		}
	}

	public static Typeface createRobotoCondensedBold (Context ctx)
	{
		return retrieveCached(ctx, "roboto/RobotoCondensed-Bold.ttf");
	}
}
