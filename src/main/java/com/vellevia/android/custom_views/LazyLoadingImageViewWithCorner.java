/*
 * Shows a remote image with rounded corners, holding one static rounded transformation that every
 * instance uses and that setTransformation replaces for all of them. Its load overloads ignore a
 * repeat of the current URL (compared ignoring case) and cancel the pending request on
 * internalTarget. They size the request from the laid-out view, from setSize, or not at all, and
 * choose centerInside or centerCrop. onBitmapLoaded shows results without reshaping them, while
 * setImageBitmap reshapes whatever it is given.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class LazyLoadingImageViewWithCorner extends LazyLoadingImageView
{
	/**
	 * Static and non-final, so a setTransformation call on one view changes the shape of later
	 * loads in every instance.
	 */
	private static RoundedTransformation transormation = new RoundedTransformation(UiUtils.toAndroidLength(15), UiUtils.toIPhoneLength(2));
	
	public LazyLoadingImageViewWithCorner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected Transformation getTransformation()
	{
		return transormation;
	}
	
	public void setTransformation(int radius)
	{
		transormation = new RoundedTransformation(UiUtils.toAndroidLength(radius), UiUtils.toAndroidLength(5));
	}
	
	public void setTransformation(int radius, int marginTop, int marginBottom, int marginLeft, int marginRight)
	{
		transormation = new RoundedTransformation(UiUtils.toAndroidLength(radius), UiUtils.toAndroidLength(marginTop), UiUtils.toAndroidLength(marginBottom), UiUtils.toAndroidLength(marginLeft), UiUtils.toAndroidLength(marginRight));
	}
	
	/**
	 * Target size stored by setSize after conversion with UiUtils.toAndroidLength; 0 means unset,
	 * and the load overloads then size by the view instead.
	 */
	private int width  = 0;
	private int height = 0;
	
	public void setSize(int _width, int _height)
	{
		width  = UiUtils.toAndroidLength(_width);
		height = UiUtils.toAndroidLength(_height);
	}

	/**
	 * Set only by the four-argument load for a non-empty URL; 0 means onError shows nothing extra.
	 */
	private int fallbackResourceId = 0;
	
	/**
	 * Shadows the base class field, so getLatestUrl and the onDraw reload see only URLs passed to
	 * this class's overloads.
	 */
	private String latestUrl = ""; 
	
	@Override
	public String getLatestUrl()
	{
		return latestUrl;
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(transormation.transform(bm));
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source)
	{
		// Calls the base setter directly so a bitmap already shaped by the request is not shaped
		// twice.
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
			if (CommonUtils.isEmptyOrNull(url))
			{
				// An empty URL returns without cancelling the pending request or changing
				// latestUrl or isLoaded.
				return;
			}
			
			if (latestUrl == null || CommonUtils.compareIngoreCase(url, latestUrl) != 0)
			{
				synchronized (this)
				{
					latestUrl = url;
				}
				
				getPicasso().cancelRequest(internalTarget);
				
				if (skipCache == true)
				{
					// Append the profile update time so the requested URL changes after each profile update
					RequestCreator rc = getPicasso().load(String.format("%s?trick=%s", url, VelleviaSharedPreferences.getUserProfileLastUpdateTime()));

					if (getWidth() > 0 && getHeight() > 0)
					{
						rc.resize(getWidth(), getHeight());
					}

					// Once laid out, centerInside fits the image within the view size set above;
					// before layout, the setSize dimensions are used.
					if (width > 0 && height > 0)
					{
						if (getWidth() <= 0 || getHeight() <= 0)
						{
							rc.resize(width, height);
						}
						rc.skipMemoryCache().config(Bitmap.Config.RGB_565).centerInside().transform(transormation).into(internalTarget);
					}
					else
					{
						intoCroppedOnceLaidOut(rc);
					}
				}
				else
				{
					RequestCreator rc = getPicasso().load(url);

					if (getWidth() > 0 && getHeight() > 0)
					{
						rc.resize(getWidth(), getHeight());
					}

					// With setSize values, the resize below replaces the view-size resize above,
					// and centerCrop fills that size.
					if (width > 0 && height > 0)
					{
						rc.skipMemoryCache().config(Bitmap.Config.RGB_565).resize(width, height).centerCrop().transform(transormation).into(internalTarget);
					}
					else
					{
						intoCroppedOnceLaidOut(rc);
					}
				}
			}
		}
	}
	
	public void load(String url, boolean skipCache, boolean hasCrop)
	{
		synchronized (this)
		{
			if (CommonUtils.isEmptyOrNull(url))
			{
				return;
			}
			
			if (latestUrl == null || CommonUtils.compareIngoreCase(url, latestUrl) != 0)
			{
				synchronized (this)
				{
					latestUrl = url;
				}
				
				getPicasso().cancelRequest(internalTarget);
				
				RequestCreator rc = getPicasso().load(url);

				if (getWidth() > 0 && getHeight() > 0)
				{
					rc.resize(getWidth(), getHeight());
				}

				// With setSize values, that size replaces any view-size resize and the image is
				// fitted inside it; otherwise the request goes through the crop path.
				if (width > 0 && height > 0)
				{
					rc.skipMemoryCache().config(Bitmap.Config.RGB_565).resize(width, height).centerInside().transform(transormation).into(internalTarget);
				}
				else
				{
					intoCroppedOnceLaidOut(rc);
				}
				
				
			}
		}
	}
	
	/**
	 * centerCrop needs a positive size, so before layout the image loads uncropped.
	 */
	private void intoCroppedOnceLaidOut(RequestCreator rc)
	{
		rc.skipMemoryCache().config(Bitmap.Config.RGB_565);
		if (getWidth() > 0 && getHeight() > 0)
		{
			rc.centerCrop();
		}
		rc.transform(transormation).into(internalTarget);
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
		// The callback hears of the error first; the stored fallback resource is then shown if one
		// was given.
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
			// A repeat of the current URL does nothing; an empty URL reports failure with the
			// fallback drawable or null, without calling onError.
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
					onBitmapFailed(fallbackResourceId > 0 ? getResources().getDrawable(fallbackResourceId) : null);
				}
				else
				{
					this.fallbackResourceId = fallbackResourceId;
					
					Bitmap bundledImage = tryToLoadFromBundle(url);
					
					if (bundledImage != null)
					{
						if (Logger.LOG) Logger.Log(LazyLoadingImageView.class, "load", "Image ", url, bundledImage.getByteCount(), "Bytes");
						
						// Shaped here because onBitmapLoaded does not reshape, then delivered
						// through internalTarget so onSuccess also fires.
						bundledImage = transormation.transform(bundledImage);
						
						internalTarget.onBitmapLoaded(bundledImage, Picasso.LoadedFrom.DISK);
					}
					else
					{
						// Shows the placeholder at once, before Picasso's own placeholder
						// handling.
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
