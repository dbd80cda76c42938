/*
 * An ImageView that loads images with Picasso and reports to an optional external Target and
 * Callback. Each request targets internalTarget, which routes results to this view's own Target
 * methods and then to onSuccess or onError. Those methods update the view on the main thread and
 * forward to the external listeners. isLoaded tracks whether a non-null bitmap was last set, and
 * latestUrl holds the last URL requested; detaching cancels the pending request, and onDraw
 * reloads the latest URL when drawing hits a recycled bitmap. Every UI update casts getContext()
 * to Activity, so the view needs an Activity context.
 */
package com.vellevia.android.custom_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.models.LightVellevia;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Lazy loading image view for android usage.
 * 
 */
public class LazyLoadingImageView extends ImageView implements Callback, Target
{
	/**
	 * Optional listener that receives each prepare, load and failure event after this view has
	 * handled it.
	 */
	protected Target target;
	
	/**
	 * Optional listener told of success or error after the bitmap or failure drawable has been
	 * handled.
	 */
	protected Callback callback;
	
	public Target getTarget()
	{
		return target;
	}

	public void setTarget(Target target)
	{
		this.target = target;
	}

	public Callback getCallback()
	{
		return callback;
	}

	public void setCallback(Callback callback)
	{
		this.callback = callback;
	}
	
	public LazyLoadingImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * One final instance, so cancelRequest can match the request started by any earlier load; it
	 * forwards each event to this view, adding onSuccess after a load and onError after a failure.
	 */
	protected final Target internalTarget = new Target()
	{
		
		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable)
		{
			LazyLoadingImageView.this.onPrepareLoad(placeHolderDrawable);
		}
		
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
		{
			LazyLoadingImageView.this.onBitmapLoaded(bitmap, from);
			
			LazyLoadingImageView.this.onSuccess();
		}
		
		@Override
		public void onBitmapFailed(Drawable drawable)
		{
			LazyLoadingImageView.this.onBitmapFailed(drawable);
			
			LazyLoadingImageView.this.onError();
		}
	};
	
	protected String latestUrl = ""; 
	
	public String getLatestUrl()
	{
		return latestUrl;
	}
	
	/**
	 * Becomes true only through setImageBitmap with a non-null bitmap; set false when a new load
	 * starts or a recycled bitmap is found while drawing.
	 */
	protected final AtomicBoolean isLoaded = new AtomicBoolean(false);
	
	/**
	 * Subclasses return true to have load(url, Drawable, Drawable) resize requests to the laid-out
	 * view size.
	 */
	protected boolean shouldResize()
	{
		return false;
	}
	
    public void load(String url, int placeholderDrawableId)
    {
        load(url, placeholderDrawableId, placeholderDrawableId);
    }

    public void load(String url, int placeholderDrawableId, int fallbackDrawableResourceId)
    {
        // A missing fallback falls back to the placeholder, and id 0 becomes a null drawable; for
        // example load(url, R, 0) uses R for both.
        if (fallbackDrawableResourceId == 0)
        {
            fallbackDrawableResourceId = placeholderDrawableId;
        }

        load(url, placeholderDrawableId == 0 ? null : getContext().getResources().getDrawable(placeholderDrawableId),
                fallbackDrawableResourceId == 0 ? null : getContext().getResources().getDrawable(fallbackDrawableResourceId));
    }
	
	/**
	 * Used by onDraw to reshape a reloaded image; null means no transformation.
	 */
	protected Transformation getTransformation()
	{
		return null;
	}
	
	/**
	 * Returns null when the bundle has no entry for the URL or the stream cannot be decoded;
	 * decoding uses RGB_565, two bytes per pixel.
	 */
	static Bitmap tryToLoadFromBundle(String url)
	{
		Bitmap bitmap = null;
		
		InputStream istr = FileStorageManager.tryToOpenFromBundle(url);
		
		if (istr != null)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();

			Context ctx = VelleviaApplication.get();
			
			double scaleFactor = 640.0 / CommonUtils.getDeviceWidth(ctx);
			
			options.inPreferQualityOverSpeed = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			bitmap = BitmapFactory.decodeStream(istr ,null ,options);
		}
		
		return bitmap;
	}
	
    protected Picasso getPicasso()
    {
        Picasso picasso = Picasso.with(getContext());

        if (Logger.LOG)
        {
        }

        return picasso;
    }
	
	public synchronized void load(String url, 
								  Drawable placeholderDrawable, 
								  Drawable _fallbackDrawable)
	{
		// Recorded before anything else, even for an empty URL, so getLatestUrl reflects the most
		// recent call.
		latestUrl = url;
		
		// Defaulting to the placeholder means fallbackDrawable is non-null below whenever
		// placeholderDrawable is.
		final Drawable fallbackDrawable = _fallbackDrawable != null ? _fallbackDrawable : placeholderDrawable;
		
		// Cancelling first stops a slower earlier request from overwriting the image for this URL.
		getPicasso().cancelRequest(internalTarget);

		isLoaded.set(false);

        String bundledUrlIfPossible = LightVellevia.getBundledUrlIfPossible(url);

		// Three cases follow: no placeholder or fallback, fallback only, or a placeholder; in
		// each, an empty resolved URL sets the image directly on the main thread instead of
		// requesting.
		if (placeholderDrawable == null)
		{
			if (fallbackDrawable == null)
			{
                if (CommonUtils.isEmptyOrNull(bundledUrlIfPossible))
                {
                    CommonUtils.runOnMainThread((Activity)getContext(), new Runnable() {
                        @Override
                        public void run() {
                            LazyLoadingImageView.this.setImageBitmap(null);
                        }
                    });
                }
                else
                {
                    RequestCreator rc=getPicasso().load(bundledUrlIfPossible).config(Bitmap.Config.RGB_565);

                    if (shouldResize())
                    {
                        final int width  = getWidth();
                        final int height = getHeight();

                        if (width > 0 && height > 0)
                        {
                            rc.resize(width, height);
                        }
                    }

                    // No error drawable is set here, so a failure reaches onBitmapFailed with a
                    // null drawable, which clears the image.
                    rc.into(internalTarget);
                }
			}
			else
			{
                if (CommonUtils.isEmptyOrNull(bundledUrlIfPossible))
                {
                    final Drawable drawable = fallbackDrawable;
                    CommonUtils.runOnMainThread((Activity)getContext(), new Runnable() {
                        @Override
                        public void run() {
                            LazyLoadingImageView.this.setImageBitmap(null);
                            LazyLoadingImageView.this.setImageDrawable(drawable);
                        }
                    });
                }
                else
                {
                    RequestCreator rc = getPicasso().load(bundledUrlIfPossible).config(Bitmap.Config.RGB_565);

                    if (shouldResize())
                    {
                        final int width = getWidth();
                        final int height = getHeight();

                        if (width > 0 && height > 0)
                        {
                            rc.resize(width, height);
                        }
                    }

                    rc.error(fallbackDrawable).into(internalTarget);
                }
			}
		}
		else
		{
            if (CommonUtils.isEmptyOrNull(bundledUrlIfPossible))
            {
                final Drawable drawable = fallbackDrawable;
                CommonUtils.runOnMainThread((Activity)getContext(), new Runnable() {
                    @Override
                    public void run() {
                        LazyLoadingImageView.this.setImageBitmap(null);
                        LazyLoadingImageView.this.setImageDrawable(drawable);
                    }
                });
            }
            else
            {
                RequestCreator rc = getPicasso().load(bundledUrlIfPossible);
                
                final int width  = getWidth();
                final int height = getHeight();

                if (shouldResize())
                {
                    if (width > 0 && height > 0)
                    {
                        rc.resize(width, height);
                    }
                }

                rc.config(Bitmap.Config.RGB_565);
                // With a Target, Picasso shows the placeholder through onPrepareLoad and the
                // fallback through onBitmapFailed.
                rc.error(fallbackDrawable).placeholder(placeholderDrawable).into(internalTarget);
            }
		}
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Cancelling keeps a late result from reaching a detached view, and clearing the bitmap
		// drops the view's reference to it.
		getPicasso().cancelRequest(internalTarget);
		
		setImageBitmap(null);
		
		super.onDetachedFromWindow();
	}

	@Override
	public void onError()
	{
		if (callback != null)
		{
			callback.onError();
		}
	}

	@Override
	public void onSuccess()
	{
		if (callback != null)
		{
			callback.onSuccess();
		}
	}
	
	@Override
	public void onBitmapFailed(final Drawable drawable)
	{
		// A null drawable clears the image.
		CommonUtils.runOnMainThread((Activity)getContext(), new Runnable()
		{
			@Override
			public void run()
			{
				setImageDrawable(drawable);
			}
		});
		
		if (target != null)
		{
			target.onBitmapFailed(drawable);
		}
	}
	
	public boolean isLoaded()
	{
		return isLoaded.get();
	}

	@Override
	public void setImageBitmap(final Bitmap bm)
	{
		// The flag is set on the calling thread at once while the bitmap is applied through the
		// main thread, so isLoaded can be true before the image is visible.
		isLoaded.set(bm != null);
		
		CommonUtils.runOnMainThread((Activity)getContext(), new Runnable()
		{
			@Override
			public void run()
			{
				LazyLoadingImageView.super.setImageBitmap(bm);
			}
		});
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
	{
		// Goes through setImageBitmap, which subclasses may override to reshape the bitmap before
		// it is shown.
		setImageBitmap(bitmap);
		
		if (target != null)
		{
			target.onBitmapLoaded(bitmap, from);
		}
	}
	
	@Override
	public void onPrepareLoad(final Drawable placeHolderDrawable)
	{
		CommonUtils.runOnMainThread((Activity)getContext(), new Runnable()
		{
			@Override
			public void run()
			{
				setImageDrawable(placeHolderDrawable);
			}
		});
		
		if (target != null)
		{
			target.onPrepareLoad(placeHolderDrawable);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Any throwable from drawing is caught so one bad bitmap does not crash the draw pass;
		// only the recycled-bitmap message starts a reload.
		try
		{
			super.onDraw(canvas);
		} 
		catch (Throwable ex)
		{
			try
			{
				if (ex.getMessage() != null && (ex.getMessage().contains("trying to use a recycled bitmap")))
				{
					isLoaded.set(false);
					
					// Uses getLatestUrl, so a subclass that overrides it decides which URL is
					// reloaded; the memory cache is skipped so the request does not come back with
					// the cached bitmap.
					final String imageToLoad = getLatestUrl();

					RequestCreator rs = getPicasso().load(imageToLoad);
					
					if (getTransformation() != null)
					{
						rs.transform(getTransformation());
					}
					
					rs.config(Bitmap.Config.RGB_565);
					rs.skipMemoryCache();
					
					// The reload goes to an empty Target and a separate fetch, so this block does
					// not set the image itself.
					rs.into(new Target()
					{
						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable)
						{

						}

						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
						{

						}

						@Override
						public void onBitmapFailed(Drawable drawable)
						{

						}
					});

					rs.fetch();
				}
			}
			catch (Exception ex2)
			{
				// A failure while starting the reload is passed to DebugUtils rather than rethrown
				// here.
				DebugUtils.throwIllegalStateInCaseOfDebug(ex2);
			}

			if (Logger.LOG)
			{
				Logger.report(getClass(), "onDraw", ex);
			}
		}
	}
}
