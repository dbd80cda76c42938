/*
 * Image view that overlays status badges, or a "+N MORE" tile, on its image. Badge bitmaps are
 * decoded once into static fields shared by every instance, and scaled copies are made lazily in
 * onDraw by the first instance with a non-zero size, then reused by all instances whatever their
 * size. setBadges and setMoreCounter only store values; onDraw reads them, and a positive counter
 * replaces every badge.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.fonts.TypeFaces;

public class LazyLoadingBadgedVelleviaImageView extends LazyLoadingImageView
{

	private boolean			isNew				= false;
	private boolean			isOnSales			= false;
	private boolean			isFree				= false;
	private boolean			isPremium			= false;
	/**
	 * Set in onSuccess after the image loads; badges are drawn only once it is true, or in the
	 * layout editor.
	 */
	private boolean			isLoaded			= false;
	private boolean			isReceivedUnread	= false;
	private boolean			isReceivedNew		= false;
	private static Bitmap	BADGE_NEW				= null;
	private static Bitmap	BADGE_ON_SALE			= null;
	private static Bitmap	BADGE_FREE				= null;
	private static Bitmap	BADGE_RECEIVED_NEW		= null;
	private static Bitmap	BADGE_UNREAD			= null;
	private static Bitmap	BADGE_PREMIUM			= null;
	Paint						mPaint				= new Paint();
	/**
	 * Width divisor for the new, free, premium and on-sale badges, making each a quarter of the
	 * view's width.
	 */
	private final static float		scaleFactor			= 4;
	/**
	 * Height divisor for the square received and unread badges.
	 */
	private final static float		RECEIVED_scaleFactor	= 2.5f;

	public LazyLoadingBadgedVelleviaImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
		// This color is replaced two lines below, so counter text is drawn in v3_414141.
		moreCounterPaint.setColor(Color.WHITE);
		moreCounterPaint.setTypeface(TypeFaces.createDefaultLight(context));
		moreCounterPaint.setColor(getResources().getColor(R.color.v3_414141));

		Typeface tf = TypeFaces.createRobotoCondensedBold(getContext());
		textPaintMore.setTypeface(tf);
	}

	public void init(AttributeSet attrs)
	{
		mPaint.setColor(Color.RED);
		setBackgroundResource(R.drawable.v3_vellevia_placeholder_icon);
		// Locking on one class object makes concurrent constructors decode each badge only once.
		synchronized (LazyLoadingImageView.class)
		{
			if (BADGE_NEW == null)
			{
				BADGE_NEW = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.v2_badge_new);
			}
			if (BADGE_ON_SALE == null)
			{
				BADGE_ON_SALE = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.v2_badge_onsale);
			}
			if (BADGE_FREE == null)
			{
				BADGE_FREE = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.v2_badge_free);
			}
			if (BADGE_UNREAD == null)
			{
				BADGE_UNREAD = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.v2_unread);
			}
			if (BADGE_RECEIVED_NEW == null)
			{
				BADGE_RECEIVED_NEW = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.v2_received_new);
			}
			if (BADGE_PREMIUM == null)
			{
				BADGE_PREMIUM = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.v3_5_home_premium_badge);
			}
		}

	}

	public void setBadges(boolean isNew, boolean isPremium, boolean isOnSales, boolean isFree, boolean isUnread, boolean isReceivedNew)
	{
		this.isNew = isNew;
		this.isOnSales = isOnSales;
		this.isPremium = isPremium;
		this.isFree = isFree;
		// A user whose profile has an active subscription never sees the free badge, whatever the
		// caller passes.
		if (VelleviaSharedPreferences.getUserProfile(getContext()) != null && VelleviaSharedPreferences.getUserProfile(getContext()).getLatestActiveSubscription() != null)
			this.isFree = false;
		this.isReceivedUnread = isUnread;
		this.isReceivedNew = isReceivedNew;

	}

	// ADD MORE COUNTER

	private int				moreCount			= 0;
	private final Paint			moreCounterPaint	= new Paint();
	private final Paint			textPaintMore		= new Paint();

	/**
	 * A positive count makes onDraw draw the counter tile instead of badges; zero or less shows
	 * badges.
	 */
	public void setMoreCounter(int count)
	{
		this.moreCount = count;
	}

	// END MORE COUNTER

	@Override
	public void onSuccess()
	{
		super.onSuccess();
		synchronized (this)
		{
			this.isLoaded = true;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (moreCount > 0)
		{
			// Sizes follow the view height; at height 100 the count is 35 px text with baseline
			// 100 - (65*2)/2.5 = 48, and MORE is 18 px text at 100 - 130/5 = 74 using integer
			// division.
			int textSize = (int) (getHeight() * 0.35f);
			moreCounterPaint.setTextSize(textSize);
			String text = String.format("+%d", moreCount);
			float textWidth = moreCounterPaint.measureText(text);
			// Fills the whole canvas, covering the image drawn by super.onDraw.
			canvas.drawColor(getResources().getColor(R.color.v3_e1e1e1));
			canvas.drawText(text, (getWidth() - textWidth) / 2f, getHeight() - (((getHeight() - (textSize)) * 2) / 2.5f), moreCounterPaint);

			textPaintMore.setTextSize(getHeight() * .18f);
			textPaintMore.setColor(getResources().getColor(R.color.v3_414141));
			textWidth = textPaintMore.measureText("MORE");
			canvas.drawText("MORE", (getWidth() - textWidth) / 2f, getHeight() - (((getHeight() - (textSize)) * 2) / 5), textPaintMore);
		} else if (isLoaded || isInEditMode())
		{
			Bitmap ORIGINAL;
			float scale;
			// Received-new and unread share one spot at the default double margin; received-new
			// wins when both are set.
			if (isReceivedNew || isInEditMode())
			{
				ORIGINAL = BADGE_RECEIVED_NEW;
				if (this.getWidth() > 0 && this.getHeight() > 0)
				{
					synchronized (LazyLoadingBadgedVelleviaImageView.class)
					{
						if (BADGE_RECEIVED_NEW_SCALED == null)
						{
							// Square side is height / 2.5; a 100 px high view gives a 40 x 40
							// badge.
							scale = this.getHeight() / RECEIVED_scaleFactor;
							BADGE_RECEIVED_NEW_SCALED = Bitmap.createScaledBitmap(ORIGINAL, (int) scale, (int) scale, true);
						}
					}
					canvas.drawBitmap(BADGE_RECEIVED_NEW_SCALED, getResources().getDimension(R.dimen.v2_margin_default_double), getResources().getDimension(R.dimen.v2_margin_default_double), mPaint);
				} else
				{
					// Before layout the size is zero, so the unscaled badge is drawn and nothing
					// is cached.
					canvas.drawBitmap(ORIGINAL, getResources().getDimension(R.dimen.v2_margin_default_double), getResources().getDimension(R.dimen.v2_margin_default_double), mPaint);
				}
			} else
			{
				if (isReceivedUnread)
				{
					ORIGINAL = BADGE_UNREAD;
					if (this.getWidth() > 0 && this.getHeight() > 0)
					{
						synchronized (LazyLoadingBadgedVelleviaImageView.class)
						{
							if (BADGE_UNREAD_SCALED == null)
							{

								scale = this.getHeight() / RECEIVED_scaleFactor;
								BADGE_UNREAD_SCALED = Bitmap.createScaledBitmap(ORIGINAL, (int) scale, (int) scale, true);
							}
						}
						canvas.drawBitmap(BADGE_UNREAD_SCALED, getResources().getDimension(R.dimen.v2_margin_default_double), getResources().getDimension(R.dimen.v2_margin_default_double), mPaint);
					} else
					{
						canvas.drawBitmap(ORIGINAL, getResources().getDimension(R.dimen.v2_margin_default_double), getResources().getDimension(R.dimen.v2_margin_default_double), mPaint);
					}
				}
			}
			if (isNew || isInEditMode())
			{
				ORIGINAL = BADGE_NEW;
				if (this.getWidth() > 0 && this.getHeight() > 0)
				{
					synchronized (LazyLoadingBadgedVelleviaImageView.class)
					{
						if (BADGE_NEW_SCALED == null)
						{
							// Width is a quarter of the view width and height keeps the source's
							// aspect; a 200 px wide view and a 100 x 60 source give 50 x 30.
							scale = (this.getWidth() / scaleFactor);
							float correctHeight = ((scale * ORIGINAL.getHeight()) / ORIGINAL.getWidth());
							BADGE_NEW_SCALED = Bitmap.createScaledBitmap(ORIGINAL, (int) scale, (int) correctHeight, true);
						}
					}
					// New, free and on-sale all draw at the top-left corner in that order, so a
					// later one covers an earlier one.
					canvas.drawBitmap(BADGE_NEW_SCALED, 0, 0, mPaint);
				} else
				{
					canvas.drawBitmap(ORIGINAL, 0, 0, mPaint);
				}
			}
			if (isFree)
			{
				ORIGINAL = BADGE_FREE;
				if (this.getWidth() > 0 && this.getHeight() > 0)
				{
					synchronized (LazyLoadingBadgedVelleviaImageView.class)
					{
						if (BADGE_FREE_SCALED == null)
						{
							scale = (this.getWidth() / scaleFactor);
							float correctHeight = ((scale * ORIGINAL.getHeight()) / ORIGINAL.getWidth());
							BADGE_FREE_SCALED = Bitmap.createScaledBitmap(ORIGINAL, (int) scale, (int) correctHeight, true);
						}
					}
					canvas.drawBitmap(BADGE_FREE_SCALED, 0, 0, mPaint);
				} else
				{
					canvas.drawBitmap(ORIGINAL, 0, 0, mPaint);
				}
			}
			if (isPremium)
			{
				ORIGINAL = BADGE_PREMIUM;
				if (this.getWidth() > 0 && this.getHeight() > 0)
				{
					synchronized (LazyLoadingBadgedVelleviaImageView.class)
					{
						if (BADGE_PREMIUM_SCALED == null)
						{
							scale = (this.getWidth() / scaleFactor);
							float correctHeight = ((scale * ORIGINAL.getHeight()) / ORIGINAL.getWidth());
							BADGE_PREMIUM_SCALED = Bitmap.createScaledBitmap(ORIGINAL, (int) scale, (int) correctHeight, true);
						}
					}
					scale = (this.getWidth() / scaleFactor);
					// x = 3 * width / 4 puts the premium badge in the right quarter, 150 for a 200
					// px view.
					canvas.drawBitmap(BADGE_PREMIUM_SCALED, scale * 3, 0, mPaint);
				} else
				{
					scale = (this.getWidth() / scaleFactor);
					canvas.drawBitmap(ORIGINAL, scale * 3, 0, mPaint);
				}
			}
			if (isOnSales)
			{
				ORIGINAL = BADGE_ON_SALE;
				if (this.getWidth() > 0 && this.getHeight() > 0)
				{
					synchronized (LazyLoadingBadgedVelleviaImageView.class)
					{
						if (BADGE_ON_SALE_SCALED == null)
						{
							scale = (this.getWidth() / scaleFactor);
							float correctHeight = ((scale * ORIGINAL.getHeight()) / ORIGINAL.getWidth());
							BADGE_ON_SALE_SCALED = Bitmap.createScaledBitmap(ORIGINAL, (int) scale, (int) correctHeight, true);
						}
					}
					canvas.drawBitmap(BADGE_ON_SALE_SCALED, 0, 0, mPaint);
				} else
				{
					canvas.drawBitmap(ORIGINAL, 0, 0, mPaint);
				}
			}
		}
	}

	/**
	 * Caches filled in onDraw and never rebuilt, so they keep the size of the first view that
	 * created them.
	 */
	private static Bitmap	BADGE_NEW_SCALED			= null;
	private static Bitmap	BADGE_ON_SALE_SCALED		= null;
	private static Bitmap	BADGE_RECEIVED_NEW_SCALED	= null;
	private static Bitmap	BADGE_FREE_SCALED			= null;
	private static Bitmap	BADGE_UNREAD_SCALED			= null;
	private static Bitmap	BADGE_PREMIUM_SCALED		= null;

}
