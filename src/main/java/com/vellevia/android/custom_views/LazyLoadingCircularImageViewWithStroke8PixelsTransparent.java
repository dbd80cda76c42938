/*
 * Shows a remote image cropped to a circle with a stroke, using one shared transformation for
 * every instance. The load overloads ignore a repeat of the current URL (compared ignoring case)
 * and cancel any pending request on the inherited internalTarget. They then either deliver a
 * bundled bitmap directly or start a Picasso request that applies the transformation. Results come
 * back through onBitmapLoaded, which shows them without reshaping because the request or the
 * bundle path has already shaped them; setImageBitmap, by contrast, transforms whatever it is
 * given.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.extensions.PicassoCircularWithStrokeTransformation;
import com.vellevia.android.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class LazyLoadingCircularImageViewWithStroke8PixelsTransparent extends LazyLoadingImageView 
{
	
	/**
	 * Static, so all instances share it; every request and every direct setImageBitmap call runs
	 * through it.
	 */
	private static final PicassoCircularWithStrokeTransformation transormation = new PicassoCircularWithStrokeTransformation(UiUtils.toAndroidLength(2), 0);
	
	public LazyLoadingCircularImageViewWithStroke8PixelsTransparent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Set only by the four-argument load for a non-empty URL; 0 means onError shows no fallback
	 * image.
	 */
	private int fallbackResourceId = 0;
	
	/**
	 * Shadows the base class field of the same name, so getLatestUrl, and the onDraw reload that
	 * uses it, see only URLs passed to this class's load overloads.
	 */
	private String latestUrl = ""; 
	
	@Override
	public String getLatestUrl()
	{
		return latestUrl;
	}

	@Override
	protected Transformation getTransformation()
	{
		return transormation;
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(transormation.transform(bm));
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source)
	{
		// Calls the base setter directly so an already-shaped bitmap is not transformed a second
		// time.
		super.setImageBitmap(bitmap);
	
		if (target != null)
		{
			target.onBitmapLoaded(bitmap, source);
		}
	}

	public void load(String url, boolean skipCache)
	{
		synchronized (this)
		{
			// An empty URL clears the loaded flag but leaves latestUrl and any pending request
			// untouched.
			if (CommonUtils.isEmptyOrNull(url))
			{
				isLoaded.set(false);
				
				return;
			}
			
			// A URL equal to the current one ignoring case does nothing, so rebinding the same
			// image restarts no request.
			if (latestUrl == null || CommonUtils.compareIngoreCase(url, latestUrl) != 0)
			{
				isLoaded.set(false);
				
				synchronized (this)
				{
					latestUrl = url;
				}
				
				getPicasso().cancelRequest(internalTarget);
				
				if (skipCache == true)
				{
					// Append the profile update time so the requested URL changes after each profile update
					RequestCreator rc = getPicasso().load(String.format("%s?trick=%s", url, VelleviaSharedPreferences.getUserProfileLastUpdateTime()));

					// Resizes only once the view has a size; before layout the image loads at full
					// size.
					if (getWidth() > 0 && getHeight() > 0)
					{
						rc.resize(getWidth(), getHeight());
					}

					rc.skipMemoryCache().config(Bitmap.Config.RGB_565).transform(transormation).into(internalTarget);
				}
				else
				{
					RequestCreator rc = getPicasso().load(url);

					if (getWidth() > 0 && getHeight() > 0)
					{
						rc.resize(getWidth(), getHeight());
					}

					rc.skipMemoryCache().config(Bitmap.Config.RGB_565).transform(transormation).into(internalTarget);
				}
			}
		}
	}
	
	@Override
	public void load(String url, int placeholderResId)
	{
		load(url, placeholderResId, placeholderResId);
	}
	
	@Override
	public synchronized void load(String url, int placeholderResId, int fallbackResourceId)
	{
		load(url, placeholderResId, fallbackResourceId, true);
	}

	@Override
	public void onError()
	{
		super.onError();
		
		if (fallbackResourceId != 0)
		{
			setImageResource(fallbackResourceId);
		}
	}

	public void load(String url, int placeholderResId, int fallbackResourceId, boolean skipMemory)
	{
		synchronized (this)
		{
			if ((latestUrl == null || CommonUtils.compareIngoreCase(url, latestUrl) != 0))
			{
				synchronized (this)
				{
					latestUrl = url;
				}

				isLoaded.set(false);

				getPicasso().cancelRequest(internalTarget);

				if (CommonUtils.isEmptyOrNull(url))
				{
					// An empty URL reports failure with the fallback drawable, or null when the id
					// is 0, which clears the image; onError is not called on this path.
					onBitmapFailed(fallbackResourceId > 0 ? getResources().getDrawable(fallbackResourceId) : null);
				}
				else
				{
					this.fallbackResourceId = fallbackResourceId;
					
					// A bitmap found in the bundle skips Picasso; it is shaped here because
					// onBitmapLoaded does not shape it, and it is delivered through internalTarget
					// so onSuccess also fires.
					Bitmap bundledImage = tryToLoadFromBundle(url);
					
					if (bundledImage != null)
					{
						if (Logger.LOG) Logger.Log(LazyLoadingImageView.class, "load", "Image ", url, bundledImage.getByteCount(), "Bytes");
						
						bundledImage = transormation.transform(bundledImage);
						
						internalTarget.onBitmapLoaded(bundledImage, Picasso.LoadedFrom.DISK);
					}
					else
					{
						// Shows the placeholder at once; the same id is also handed to Picasso
						// below.
						setImageResource(placeholderResId);

						RequestCreator rc = getPicasso().load(url).config(Bitmap.Config.RGB_565);
						
						if (getWidth() > 0 && getHeight() > 0)
						{
							rc.resize(getWidth(), getHeight()); 
						}
						
						if (placeholderResId != 0)
						{
							rc.placeholder(placeholderResId);
						}
						
						if (fallbackResourceId != 0)
						{
							rc.error(fallbackResourceId);
						}
						
						rc.noFade().transform(transormation); 
						
						if (skipMemory)
						{
							rc.skipMemoryCache();
						}
						
						rc.into(internalTarget);
								
					}
				}
			}
		}
	}
}
