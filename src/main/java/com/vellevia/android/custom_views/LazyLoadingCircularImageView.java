/*
 * Lazy-loading image view that crops images with one shared circular transformation. The int load
 * overloads funnel into a four-argument method that skips repeated URLs, cancels any pending
 * request into internalTarget, then either serves a bundled image directly or builds a Picasso
 * request sized to the view. The Drawable overload loads a bundled URL when possible, or else
 * shows the fallback or clears the image. Bitmaps set from outside are transformed in
 * setImageBitmap, while Picasso results already carry the transformation and go straight to the
 * parent.
 */
package com.vellevia.android.custom_views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.extensions.PicassoCircularTransformation;
import com.vellevia.models.LightVellevia;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class LazyLoadingCircularImageView extends LazyLoadingImageView
{
	public LazyLoadingCircularImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Any throwable from the parent's drawing is swallowed, and reported only when Logger.LOG
		// is set.
		try
		{
			super.onDraw(canvas);
		} catch (Throwable e)
		{
			if (Logger.LOG) Logger.report(getClass(), "onDraw", e);
		}
	}

	public static final PicassoCircularTransformation	transormation	= new PicassoCircularTransformation();

	@Override
	protected Transformation getTransformation()
	{
		return transormation;
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		// Null passes through untransformed so the image can be cleared.
		super.setImageBitmap(bm != null ? transormation.transform(bm) : bm);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source)
	{
		// Calls the parent directly so the already transformed bitmap is not cropped twice, then
		// forwards to target when one is set.
		super.setImageBitmap(bitmap);
		if (target != null)
		{
			target.onBitmapLoaded(bitmap, source);
		}
	}

	@Override
	public void load(String url, int placeholderResId)
	{
		// The placeholder doubles as the error image.
		load(url, placeholderResId, placeholderResId);
	}

	@Override
	public synchronized void load(final String url, final int placeholderResId, final int fallbackResourceId)
	{
		load(url, placeholderResId, fallbackResourceId, false);
	}

	public void load(String url, int placeholderResId, int fallbackResourceId, boolean skipMemory)
	{
		synchronized (this)
		{
			// A URL equal to the last one, ignoring case, returns at once, so rebinding the same
			// image does no work.
			if (latestUrl != null && CommonUtils.compareIngoreCase(url, latestUrl) == 0)
			{
				return; // This url is the same as the requested one
			}
			synchronized (this)
			{
				latestUrl = url;
			}
			// Cancelling first keeps an older in-flight request from landing after this one.
			isLoaded.set(false);
			getPicasso().cancelRequest(internalTarget);
			if (CommonUtils.isEmptyOrNull(url))
			{
				// Empty or null URLs fail at once with the fallback drawable, or with null when
				// the id is zero or less.
				onBitmapFailed(fallbackResourceId > 0 ? getResources().getDrawable(fallbackResourceId) : null);
				return;
			}
			Bitmap bundledImage = tryToLoadFromBundle(url);

			if (bundledImage != null)
			{
				if (Logger.LOG) Logger.Log(LazyLoadingImageView.class, "load", "Image ", url, bundledImage.getByteCount(), "Bytes");
				// Bundled images bypass Picasso, so the circle is applied here before they reach
				// the target as a disk load.
				bundledImage = transormation.transform(bundledImage);
				internalTarget.onBitmapLoaded(bundledImage, Picasso.LoadedFrom.DISK);
			} else
			{
				setImageResource(placeholderResId);
				RequestCreator rc = getPicasso().load(url).config(Bitmap.Config.RGB_565);
				// Resizes only once laid out; RGB_565 uses 2 bytes per pixel instead of 4 and has
				// no alpha channel.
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
				// skipMemory makes Picasso bypass its memory cache for this request.
				if (skipMemory)
					rc.skipMemoryCache();
				rc.into(internalTarget);
			}
		}
	}

	/**
	 * Unlike the int overload, this has no same-URL check. Its empty-URL branches run on the
	 * activity's thread.
	 */
	@Override
	public synchronized void load(final String url, final Drawable placeholderDrawable, final Drawable _fallbackDrawable)
	{
		latestUrl = url;
		isLoaded.set(false);
		final Drawable fallbackDrawable;
		// A missing fallback becomes the placeholder, so whenever a placeholder is given the
		// fallback is non-null.
		if (_fallbackDrawable != null)
		{
			fallbackDrawable = _fallbackDrawable;
		} else
		{
			fallbackDrawable = placeholderDrawable;
		}

		RequestCreator rq = null;
		getPicasso().cancelRequest(internalTarget);
		final String bundledUrlIfPossible = LightVellevia.getBundledUrlIfPossible(url);
		// With both drawables null, no URL clears the image and a URL loads with no error image;
		// with only a fallback, no URL shows it and a URL loads with it as error image; with a
		// placeholder, no URL shows the fallback and a URL loads with both.
		if (placeholderDrawable == null)
		{
			if (fallbackDrawable == null)
			{
				if (CommonUtils.isEmptyOrNull(bundledUrlIfPossible))
				{
					CommonUtils.runOnMainThread(getActivity(), new Runnable() {
						@Override
						public void run()
						{
							setImageBitmap((Bitmap) null);
						}
					});
				} else
				{
					rq = getPicasso().load(bundledUrlIfPossible).config(Bitmap.Config.RGB_565).noFade().transform(transormation);
					if (shouldResize() && getWidth() > 0 && getHeight() > 0)
					{
						rq.resize(getWidth(), getHeight());
					}
					rq.into(internalTarget);
				}
			} else
			{
				if (CommonUtils.isEmptyOrNull(bundledUrlIfPossible))
				{
					final Drawable drawable = fallbackDrawable;
					CommonUtils.runOnMainThread(getActivity(), new Runnable() {
						@Override
						public void run()
						{
							setImageBitmap((Bitmap) null);
							setImageDrawable(drawable);
						}
					});
				} else
				{
					rq = getPicasso().load(bundledUrlIfPossible).config(Bitmap.Config.RGB_565).noFade().transform(transormation);
					if (shouldResize() && getWidth() > 0 && getHeight() > 0)
					{
						rq.resize(getWidth(), getHeight());
					}
					rq.error(fallbackDrawable).into(internalTarget);
				}
			}
		} else if (CommonUtils.isEmptyOrNull(bundledUrlIfPossible))
		{
			final Drawable drawable = fallbackDrawable;
			CommonUtils.runOnMainThread(getActivity(), new Runnable() {
				@Override
				public void run()
				{
					setImageBitmap((Bitmap) null);
					setImageDrawable(drawable);
				}
			});
		} else
		{
			rq = getPicasso().load(bundledUrlIfPossible);
			int currentWidth = this.getWidth();
			int currentHeight = this.getHeight();

			if (shouldResize() && currentWidth > 0 && currentHeight > 0)
			{
				rq.resize(currentWidth, currentHeight);
			}
			rq.config(Bitmap.Config.RGB_565).noFade().transform(transormation);

			rq.error(fallbackDrawable).placeholder(placeholderDrawable).into(internalTarget);
		}
	}

	/**
	 * The activity under the view's context, which may be wrapped (a themed context); null when
	 * there is none.
	 */
	private Activity getActivity()
	{
		Context context = getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper)
		{
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}
}
