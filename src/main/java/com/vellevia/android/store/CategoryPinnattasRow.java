/*
 * Displays one vellevia as a list row. setModel fills in the thumbnail, the description, the new
 * badge, the audio or photo icon, an optional category label and, for users who are not premium, a
 * FREE or PREMIUM tag. A tap dims the row and logs a statistics event when the host is a category
 * or search screen. It then routes to the send screen with the tapped id, the model's category id
 * and keyword, and a category name. Every constructor ends in init, which looks up the child views
 * that setModel writes to.
 */
package com.vellevia.android.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.LazyLoadingBadgedVelleviaImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.search.SearchResultsActivity;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightVellevia;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Row for one vellevia in a category or search list. Tapping it opens the send screen with the
 * host's whole loaded list.
 */
public class CategoryPinnattasRow extends RelativeLayout implements
		View.OnClickListener, RowFactory.RowViewIf<CategoryPinnattasRow.Model>, View.OnTouchListener {

	private static final long serialVersionUID = 1775131562316285921L;

	/**
	 * Equality and hash depend only on lightVellevia. Two models for the same vellevia are equal
	 * even when their id, categoryId or keyword differ.
	 */
	public static class Model implements RowFactory.RowModelIf {
		private static final long serialVersionUID = -7797525430148716393L;
		final int id;
		final LightVellevia lightVellevia;
		/**
		 * Set only in the constructor; setModel reads it on each bind to decide whether the
		 * category label shows.
		 */
		final AtomicBoolean showCategory = new AtomicBoolean(false);
		private final String categoryId;
		private final String keyword;

		public Model(int id, LightVellevia lightVellevia, boolean showCategory,
				String categoryId, String keyword) {
			super();
			this.id = id;
			this.lightVellevia = lightVellevia;
			this.showCategory.set(showCategory);
			this.categoryId = categoryId;
			this.keyword = keyword;
		}

		public String getCategoryId() {
			return categoryId;
		}

		public String getKeyword() {
			return keyword;
		}

		public int getRow() {
			return id;
		}

		public LightVellevia getPinnata() {
			return lightVellevia;
		}

		@Override
		public RowFactory.RowModelIf.Type getType() {
			return RowFactory.RowModelIf.Type.CATEGORY_VELLEVIA;
		}

		@Override
		public int getId() {
			return id;
		}

		public boolean getShowCategory() {
			return showCategory.get();
		}

		/**
		 * Uses only lightVellevia, to stay consistent with equals; a null vellevia hashes to 31.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// For a vellevia whose hash is 5, the result is 31 * 1 + 5 = 36.
			result = prime
					* result
					+ ((lightVellevia == null) ? 0 : lightVellevia.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Model other = (Model) obj;
			if (lightVellevia == null) {
				if (other.lightVellevia != null)
					return false;
			} else if (!lightVellevia.equals(other.lightVellevia))
				return false;
			return true;
		}
	}

	private Model model;
	private int position;
	private LazyLoadingBadgedVelleviaImageView image;
	private TextView txtLineOne;
	private TextView text1;
	private ImageView imageNew;
	private ImageView imageType;
	/**
	 * Refreshed from shared preferences on every setModel, so a change in premium status shows the
	 * next time a row is bound.
	 */
	private AtomicBoolean isPremiumUser = new AtomicBoolean(false);
	private TextView textCategory;

	/**
	 * The one- and two-argument constructors chain here, so init runs exactly once per row.
	 */
	public CategoryPinnattasRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	public CategoryPinnattasRow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CategoryPinnattasRow(Context context) {
		this(context, null);
	}

	@Override
	public void setModel(Model model) {
		this.model = model;
		// Status is read before anything is drawn because it decides whether the FREE/PREMIUM tag
		// is styled or hidden below.
		isPremiumUser.set(VelleviaSharedPreferences.isPremium(getContext()));

		// The vellevia must be non-null, and so must its description; the category must also be
		// non-null when showCategory is set.
		LightVellevia vellevia = model.getPinnata();
		// Forced visible on every bind so the row never keeps a visibility left from an earlier
		// call.
		image.setVisibility(View.VISIBLE);
		txtLineOne.setVisibility(View.VISIBLE);
		UiUtils.fixFont(txtLineOne, TypeFaces.createDefaultLight(getContext()),
				24, R.color.v3_333333, getContext());

		// If new show image else show not-visible image
		if (vellevia.isNew()) {
			imageNew.setVisibility(View.VISIBLE);
		} else {
			imageNew.setVisibility(View.INVISIBLE);
		}

		if (model.getShowCategory()) {
			textCategory.setVisibility(View.VISIBLE);
			textCategory.setText(vellevia.getCategory().toUpperCase());
			UiUtils.fixFont(textCategory,
					TypeFaces.createDefaultRegular(getContext()), 16,
					R.color.v3_ababab, getContext());
		} else {
			textCategory.setVisibility(View.INVISIBLE);
		}

		if (!isPremiumUser.get()) {
			// The color starts as the free color, so a vellevia that is neither free nor premium
			// gets it.
			int textColor = R.color.v3_17caba;
			if (vellevia.isFree()) {
				textColor = R.color.v3_17caba;
				text1.setText("FREE");
			} else if (vellevia.isPremium()) {
				textColor = R.color.v3_f7941e;
				text1.setText("PREMIUM");
			}
			UiUtils.fixFont(text1,
					TypeFaces.createDefaultRegular(getContext()), 18,
					textColor, getContext());
		} else {
			text1.setVisibility(View.INVISIBLE);
		}

		// Newlines become spaces so a multi-line description shows as one line; "a\nb" becomes "a
		// b".
		String desc = vellevia.getDescription().replaceAll("\n", " ");
		txtLineOne.setText(desc);

		// Made visible first so that only the final else branch, for a vellevia that is neither
		// audio nor photo, hides the icon.
		imageType.setVisibility(View.VISIBLE);

		if (vellevia.isAudio()) {
			imageType.setImageResource(R.drawable.category_view_audio_icon);
		} else if (vellevia.isPhoto()) {
			imageType.setImageResource(R.drawable.category_view_photo_icon);
		} else {
			imageType.setVisibility(View.INVISIBLE);
		}

		// The placeholder drawable shows until the landscape thumbnail has loaded.
		image.load(vellevia.getThumbLandscape(),
				R.drawable.v3_vellevia_placeholder_icon);
	}

	/**
	 * Inflates with attachToRoot true, so this RelativeLayout is the parent of the layout's views;
	 * the lookups after it depend on that.
	 */
	private void init() {
		LayoutInflater
				.from(getContext())
				.inflate(R.layout.v4_6_layout_category_vellevia, this, true);

		setOnClickListener(this);

		txtLineOne = (TextView) findViewById(R.id.txt_line1);
		image = (LazyLoadingBadgedVelleviaImageView) findViewById(R.id.imageView_image);
		text1 = (TextView) findViewById(R.id.textView_text1);
		imageType = (ImageView) findViewById(R.id.imageview_type);
		imageNew = (ImageView) findViewById(R.id.imageView_new);
		imageType = (ImageView) findViewById(R.id.imageview_type);
		textCategory = (TextView) findViewById(R.id.textView_text_category);
	}

	/**
	 * Uses the host activity's loaded list when the host is CategoryActivity or
	 * SearchResultsActivity. Otherwise it returns a one-element list holding only this row's
	 * vellevia.
	 */
	private List<LightVellevia> getAllPinnattas() {

		// CategoryActivity is checked before SearchResultsActivity; the one-element fallback still
		// lets the send screen open with just this vellevia.
		return CategoryActivity.class.isInstance(getContext()) ? ((CategoryActivity) getContext())
				.getLoadedPinnattas()
				: SearchResultsActivity.class.isInstance(getContext()) ? ((SearchResultsActivity) getContext())
						.getLoadedPinnattas()
						: Arrays.asList(model.getPinnata());
	}

	@Override
	public void onClick(final View view) {

		// Half opacity marks the tap; the Runnable posted below restores full opacity 1000 ms
		// later.
		view.setAlpha(.5f);

		if (CategoryActivity.class.isInstance(getContext())) {
			Statistics.onStoreCategoryVelleviaTap(model.getPinnata().getId());
		} else if (SearchResultsActivity.class.isInstance(getContext())) {
			Statistics.onSearchVelleviaTap(model.getPinnata().getId());
		}

		// The vellevia's own category is the default name, used for search and other hosts.
		String categotyName = model.getPinnata().getCategory();

		// On a category screen, the action bar title replaces the vellevia's own category name.
		// The action bar and its title must be non-null here.
		if (CategoryActivity.class.isInstance(getContext())) {
			categotyName = ((CategoryActivity) getContext()).getActionBar()
					.getTitle().toString();
		}
		// The context must be a BetterActivity or the cast throws ClassCastException; the boolean
		// passed tells the send screen whether the tap came from a category screen.
		ActivitiesRouter.gotoSendVellevia47((BetterActivity) getContext(),
				getAllPinnattas(), model.getPinnata().getId(),
				CategoryActivity.class.isInstance(getContext()),
				model.getCategoryId(), model.getKeyword(), categotyName);

		postDelayed(new Runnable() {

			@Override
			public void run() {
				view.setAlpha(1f);
			}
		}, 1000);
	}

	@Override
	public boolean onTouch(final View v, MotionEvent event) {

		// Down and hover events dim the view. Any other action except up, such as move or cancel,
		// restores full opacity.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_HOVER_ENTER:
		case MotionEvent.ACTION_HOVER_MOVE:
			v.setAlpha(.5f);
			break;

		case MotionEvent.ACTION_UP:
			// Returning true keeps the view's own touch handling from also acting on this up
			// event, so the click comes only from performClick.
			v.performClick();
			return true;

		default:
			v.setAlpha(1f);
		}

		return false;
	}
}
