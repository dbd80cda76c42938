/*
 * Plays a one-shot sprite animation for an emoticon image. load() records the URL; when the bitmap
 * arrives, onBitmapLoaded reads frame counts from the file name and schedules a repeating task
 * that advances one frame per tick until a fixed step count. The animation handle is a single
 * static field, so starting an animation in any instance cancels whichever one was running, and
 * detaching any instance cancels it too. Frame changes, showing and hiding run on the main thread,
 * only when the view's context is an Activity, and Listener hears start and end.
 */
package com.vellevia.android.custom_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.models.GetEmoticonsResponse;
import com.squareup.picasso.Picasso;

import java.util.concurrent.ScheduledFuture;

public class EmoticonView extends LazyLoadingImageView
{
	private Bitmap		bitmap;
	private int			numberOfFrames;
	/**
	 * Count of trailing frames replayed after the first pass; set with numberOfFrames from the
	 * file name in onBitmapLoaded.
	 */
	private int			lastFrames;
	/**
	 * URL of the latest load call, written under the instance lock; onBitmapLoaded parses its file
	 * name.
	 */
	private String		url;
	/**
	 * step is incremented before use, so -1 makes the first tick show frame 0; maxstep is the step
	 * count at which playback ends.
	 */
	private int			step	= -1;
	private int			maxstep	= -1;

	public EmoticonView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Shared by every EmoticonView, so only one emoticon animates at a time; each access is
	 * synchronized on EmoticonView.class.
	 */
	private static ScheduledFuture	ANIMATION	= null;

	public Listener getListener()
	{
		return listener;
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	private Listener	listener;

	private void init(AttributeSet attrs)
	{
	}

	/**
	 * Loads preview image
	 * 
	 * @param e emoticon whose preview is loaded
	 */
	public static void loadPreview(final LazyLoadingImageView image, GetEmoticonsResponse.Emoticon e)
	{
		// Bundled emoticons load from the app's assets folder, others from the base URL of the
		// loaded emoticon list.
		if (e.isBundled())
		{
			image.load("file:///android_asset/bundled/" + e.getPreview(), R.drawable.qr_placeholder);
		} else
		{
			image.load(StaticTools.getAllEmoticons().getEmoticonsBaseUrl() + e.getPreview(), R.drawable.qr_placeholder);
		}
	}

	public static void loadPreview(final LazyLoadingImageView image, GetEmoticonsResponse.Emoticon e, int fallbackResource)
	{
		if (e.isBundled())
		{
			// A bundled bitmap is shown at once when the lookup returns one, and load still runs
			// with no placeholder or error drawable; fallbackResource applies only to remote
			// previews.
			Bitmap bundled = tryToLoadFromBundle("file:///android_asset/bundled/" + e.getPreview());
			if (bundled != null)
			{
				image.setImageBitmap(bundled);
			}
			image.load("file:///android_asset/bundled/" + e.getPreview(), null, null);
		} else
		{
			image.load(StaticTools.getAllEmoticons().getEmoticonsBaseUrl() + e.getPreview(), fallbackResource);
		}
	}

	public void load(GetEmoticonsResponse.Emoticon e)
	{
		// Clears the previous frame before the full animated file (getFile, not the preview) loads
		// with no placeholder.
		setImageBitmap(null);
		if (e.isBundled())
		{
			load("file:///android_asset/bundled/" + e.getFile(), 0);
		} else
		{
			load(StaticTools.getAllEmoticons().getEmoticonsBaseUrl() + e.getFile(), 0);
		}
	}

	@Override
	public void load(final String url, final int placeholder)
	{
		synchronized (this)
		{
			// Stored before loading starts so onBitmapLoaded parses the name of this request.
			this.url = url;
		}
		super.load(url, placeholder);
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom source)
	{
		onStart();
		// Any running animation, from this or another instance, is cancelled first; the catch
		// absorbs an exception from cancel.
		synchronized (EmoticonView.class)
		{
			if (ANIMATION != null)
			{
				try
				{
					ANIMATION.cancel(true);
				} catch (Exception e)
				{
				}
				ANIMATION = null;
			}
		}
		// The name must end in _frames_lastFrames_repeats before the extension;
		// .../smile_10_4_3.png gives 10 frames, 4 looping frames and 3 repeats, so maxstep = 10 +
		// 4*3 = 22. A name without three numeric parts throws here.
		String name = url.substring(0, url.lastIndexOf("."));
		String[] ext = name.split("_");
		int repeats = Integer.parseInt(ext[ext.length - 1]);
		lastFrames = Integer.parseInt(ext[ext.length - 2]);
		numberOfFrames = Integer.parseInt(ext[ext.length - 3]);
		maxstep = numberOfFrames + (lastFrames * repeats);
		this.bitmap = bitmap;
		step = -1;
		synchronized (EmoticonView.class)
		{
			// The task only posts the frame change; once step reaches maxstep it clears the shared
			// handle and hides the view through onComplete.
			ANIMATION = Scheduler.schedule(EmoticonView.this, new Runnable() {
				@Override
				public void run()
				{
					Thread.currentThread().setName("EmoticonView#ANIMATION");
					try
					{
						nextFrame();
						if (step >= maxstep)
						{
							try
							{
								synchronized (EmoticonView.class)
								{
									ANIMATION.cancel(true);
									ANIMATION = null;
								}
							} catch (Exception e)
							{
							}
							onComplete();
						}
					} finally
					{
						Thread.currentThread().setName("THREAD_FREE");
					}
				}
			}, 0, 100);
		}

	}

	protected void onStart()
	{
		if (getContext() instanceof Activity)
		{
			CommonUtils.runOnMainThread(getActivity(), new Runnable() {
				@Override
				public void run()
				{
					setVisibility(View.VISIBLE);
					if (getListener() != null)
						getListener().onStart();
				}
			});
		}
	}

	private Activity getActivity()
	{
		return (Activity) getContext();
	}

	private void nextFrame()
	{
		if (getContext() instanceof Activity)
		{
			CommonUtils.runOnMainThread(getActivity(), new Runnable() {
				@Override
				public void run()
				{
					int frame;
					step = step + 1;
					frame = step;
					// The first numberOfFrames steps show frames in order, then the last
					// lastFrames frames cycle; with 10 and 4, step 9 shows frame 9, step 10 shows
					// 6, step 13 shows 9, step 14 shows 6 again.
					if (step >= numberOfFrames)
					{
						frame = step - numberOfFrames;
						frame = numberOfFrames - lastFrames + (frame % lastFrames);
					}
					Bitmap b = CommonUtils.cropRect(bitmap, frame, numberOfFrames);
					setImageBitmap(b);
				}
			});
		}
	}

	protected void onComplete()
	{
		if (getContext() instanceof Activity)
		{
			CommonUtils.runOnMainThread(getActivity(), new Runnable() {
				@Override
				public void run()
				{
					setVisibility(View.GONE);
					if (getListener() != null)
						getListener().onComplete();
				}
			});
		}
	}

	public interface Listener
	{
		void onStart();

		void onComplete();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		synchronized (EmoticonView.class)
		{
			try
			{
				// Detaching any instance stops whatever animation is running; when none is, the
				// catch absorbs the null dereference.
				ANIMATION.cancel(true);
			} catch (Exception e)
			{
			}
			ANIMATION = null;
		}
	}
}
