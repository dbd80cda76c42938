/*
 * Keeps small strings, namely known-issues text, FAQ text and consumed double-action markers, in a
 * disk LRU cache and records when each was written. Each access opens the cache lazily under the
 * class lock and hashes the logical key with SHA-1 into the stored key. Each entry holds two
 * values: the string at index 0 and the write time in milliseconds at index 1. Failures are logged
 * and swallowed, so reads fall back to null or 0. shutdown closes the cache, and the next access
 * reopens it.
 */
package com.vellevia.android.base.tools;

import com.jakewharton.disklrucache.DiskLruCache;
import com.vellevia.android.base.localstorage.FileStorageManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class CustomCacheManager {

	private static DiskLruCache mDiskCache;

	private static final String CACHE_KEY_KNOWN_ISSUES = "known_issues";
	private static final String CACHE_KEY_FAQ = "faq";
	
	private static final String CONSUMED_DOUBLECT_ACTION_KEY_FORMAT = "DOUBLECT_ACTION_%s";
	
	/**
	 * The action is embedded in the key and also stored as the value; isConsumedDoubleAction only
	 * checks that an entry exists.
	 */
	public static void addConsumedDoubleAction( final String action ) {
		final String key = String.format( CONSUMED_DOUBLECT_ACTION_KEY_FORMAT, action );
		set( key, action );
	}
	
	public static boolean isConsumedDoubleAction( final String action ) {
		final String key = String.format( CONSUMED_DOUBLECT_ACTION_KEY_FORMAT, action );
		final boolean isConsumed = get( key ) != null;
		return isConsumed;
	}
	
	public static void setKnownIssues( final String knownIssues ) {
		set( CACHE_KEY_KNOWN_ISSUES, knownIssues );
	}

	public static long getKnownIssuesLastUpdate() {
		return getLastUpdate( CACHE_KEY_KNOWN_ISSUES );
	}

	public static String getKnownIssues() {
		return get( CACHE_KEY_KNOWN_ISSUES );
	}

	public static void setFaq( final String faq ) {
		try {
			set( CACHE_KEY_FAQ, faq );
		}
		catch ( Exception e ) {
			if ( Logger.LOG ) Logger.report( CustomCacheManager.class, "setFaq", e );
		}
	}

	public static long getFaqLastUpdate() {
		return getLastUpdate( CACHE_KEY_FAQ );
	}

	public static String getFaq() {
		return get( CACHE_KEY_FAQ );
	}

	/**
	 * edit returns null while another edit of the same entry is open, and the write is then
	 * skipped silently. Both indices are set before commit because the cache was opened with two
	 * values per entry.
	 */
	private static void set( final String staticCacheKey, final String value ) {
		try {
			synchronized ( CustomCacheManager.class ) {
				if ( mDiskCache == null ) init();
			}

			String cacheKey = getCacheKey( staticCacheKey );
			DiskLruCache.Editor editor = mDiskCache.edit( cacheKey );
			if ( editor != null ) {
				editor.set( 0, value );
				editor.set( 1, Long.toString( System.currentTimeMillis() ) );
				editor.commit();
			}
		}
		catch ( Exception e ) {
			if ( Logger.LOG ) Logger.report( CustomCacheManager.class, "set", e );
		}
	}

	/**
	 * Returns null for a missing entry or on any error. The snapshot is closed in finally to
	 * release its open files.
	 */
	private static String get( final String staticCacheKey ) {
		String result = null;
		try {
			synchronized ( CustomCacheManager.class ) {
				if ( mDiskCache == null ) init();
			}

			final String cacheKey = getCacheKey( staticCacheKey );
			final DiskLruCache.Snapshot snapshot = mDiskCache.get( cacheKey );
			if ( snapshot != null ) {
				try {
					result = snapshot.getString( 0 );
				}
				finally {
					snapshot.close();
				}
			}
		}
		catch ( Exception e ) {
			if ( Logger.LOG ) Logger.report( CustomCacheManager.class, "get", e );
		}
		return result;
	}

	/**
	 * Parses the timestamp that set stored at index 1, yielding 0 when the entry is missing or
	 * unreadable.
	 */
	public static long getLastUpdate( final String staticCacheKey ) {
		long lastUpdate = 0;
		try {
			synchronized ( CustomCacheManager.class ) {
				if ( mDiskCache == null ) init();
			}

			final String cacheKey = getCacheKey( staticCacheKey );
			final DiskLruCache.Snapshot snapshot = mDiskCache.get( cacheKey );
			if ( snapshot != null ) {
				try {
					lastUpdate = Long.parseLong( snapshot.getString( 1 ) );
				}
				finally {
					snapshot.close();
				}
			}
		}
		catch ( Exception e ) {
			if ( Logger.LOG ) Logger.report( CustomCacheManager.class, "getLastUpdate", e );
		}
		return lastUpdate;
	}

	/**
	 * DiskLruCache discards existing entries when appVersion differs from the one on disk.
	 * valueCount 2 matches the indices 0 and 1 used by set, and past 10 MiB the least recently
	 * used entries are evicted.
	 */
	private static void init() throws IOException {
		long cacheSize = 10 * 1024 * 1024; // 10MiB
		int appVersion = 100;
		int valueCount = 2;

		mDiskCache = DiskLruCache.open( FileStorageManager.getGenericDiskCacheFolder(), appVersion, valueCount, cacheSize );
	}

	/**
	 * Closes and clears the instance so later calls reopen the cache through init.
	 */
	public static void shutdown() {
		synchronized ( CustomCacheManager.class ) {
			if ( mDiskCache != null ) {
				try {
					mDiskCache.close();
				}
				catch ( IOException e ) {
					if ( Logger.LOG ) Logger.report( CustomCacheManager.class, "shutdown", e );
				}
				mDiskCache = null;
			}
		}
	}

	/**
	 * Turns the logical key into the hexadecimal form of its SHA-1 digest, read as a signed
	 * BigInteger. Returns null when SHA-1 or UTF-8 is unavailable.
	 */
	private static String getCacheKey( final String url ) {
		try {
			MessageDigest md;
			md = MessageDigest.getInstance( "SHA-1" );
			md.update( url.getBytes( "UTF-8" ), 0, url.length() );
			return String.format( "%x", new BigInteger( md.digest() ) );
		}
		catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
		}
		catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		return null;
	}
}
