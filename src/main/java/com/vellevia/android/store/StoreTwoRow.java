/*
 * Draws a list row of two store categories side by side, each an image with an optional uppercase
 * title. init inflates the layout and sizes the photos and the container to the screen. setModel
 * fills each half through a Holder and hides a half whose category is null. A touch dims a photo
 * and turns ACTION_UP into performClick. onClick records a statistic that depends on the hosting
 * activity, opens the category, and restores the photo's alpha after a second. Model holds the
 * pair and the title flag, and its equality compares only the two categories.
 */
package com.vellevia.android.store;

import static com.vellevia.android.utils.UiUtils.toAndroidLength;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.custom_views.LazyLoadingBadgedVelleviaImageView;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.ifs.VelleviaRowModelIf;
import com.vellevia.android.search.SearchResultsActivity;
import com.vellevia.android.utils.RowFactory.RowModelIf.Type;
import com.vellevia.android.utils.RowFactory.RowViewIf;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.GetCategoriesResponse.Category;

public class StoreTwoRow extends RelativeLayout implements OnClickListener, RowViewIf<StoreTwoRow.Model>, OnTouchListener {
	
	private static final long serialVersionUID = 1775131562316285921L;
	/**
	 * Row index kept for RowViewIf; nothing else in this class reads it.
	 */
	private int position;
	
	/**
	 * Set by setModel; onClick and the per-half setModel read categories and the title flag from
	 * it, so it must be set before binding a half or handling a click.
	 */
	private Model model;
	
	private final Holder _left;
	private final Holder _right;
	
	@Override
	public int getPosition() {
		return position;
	}
	
	@Override
	public void setPosition(int position) {
		this.position = position;
	}
	
	public StoreTwoRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// init must run first, because the Holders below look up children that init inflates.
		init();
		
		_left = new Holder((LazyLoadingBadgedVelleviaImageView) findViewById(R.id.photo_left), (TextView) findViewById(R.id.text_left));
		_right = new Holder((LazyLoadingBadgedVelleviaImageView) findViewById(R.id.photo_right), (TextView) findViewById(R.id.text_right));
	}
	
	public StoreTwoRow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public StoreTwoRow(Context context) {
		this(context, null);
	}
		
	private void setModel(Holder holder, Category category) {		
		// A null category hides both views with INVISIBLE, so the other photo keeps its place in
		// the row.
		if (category == null) {
			holder.image.setVisibility(View.INVISIBLE);
			holder.title.setVisibility(View.INVISIBLE);
		}
		else {
			synchronized(holder) {
				holder.image.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				
				// The title shows only when the model allows titles and the category title is
				// non-empty, and it is uppercased.
				if(model.showTitle()){
					if(CommonUtils.isEmptyOrNull(category.getTitle())){
						holder.title.setVisibility(View.INVISIBLE);
					}
					else{
						holder.title.setVisibility(View.VISIBLE);
						holder.title.setText(category.getTitle().toUpperCase());
					}
				}
				else{
					holder.title.setVisibility(View.INVISIBLE);
				}
				holder.image.setVisibility(View.VISIBLE);
				// The image loads from the category with a placeholder, and this row becomes its
				// click listener on every bind.
				holder.image.load(category.getImage(), R.drawable.v3_vellevia_placeholder_icon);
				holder.image.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void setModel(Model model) {
		this.model = model;
		
		setModel(_left, model.getLeft());
		setModel(_right, model.getRight());
		
		// Both progress views are hidden once the halves are bound.
		findViewById(R.id.progress_left).setVisibility(View.GONE);
		findViewById(R.id.progress_right).setVisibility(View.GONE);
	}
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());		
		inflater.inflate(R.layout.v4_6_row_two_store, this, true);
				
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);
				
		View photo_left = findViewById(R.id.photo_left);
		View photo_right = findViewById(R.id.photo_right);
		
		// Rows hosted in the search results activity get narrower photos (299 instead of 319) and
		// 20 of side padding further down.
		final boolean isSearch = SearchResultsActivity.class.isInstance(getContext()); 
		
		// Worked example outside search: if toAndroidLength(2) gave 2, size is 317 and each
		// photo's second size argument is (int)(0.60126585 * 317) = 190.
		int size = (isSearch ? 299 : 319) - toAndroidLength(2);
        
		float ratio = 0.60126585f;
		UiUtils.fixViewSize(photo_left, size, (int) (ratio * size));
		UiUtils.fixViewSize(photo_right, size, (int) (ratio * size));
		
		photo_left.setOnTouchListener(this);
		photo_right.setOnTouchListener(this);
				
		Point size_screen = new Point();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(size_screen);
		
		// The container spans the full display width in pixels, and its height is the converted
		// photo height plus toAndroidLength(8).
		findViewById(R.id.container).getLayoutParams().width = size_screen.x;
				
		findViewById(R.id.container).getLayoutParams().height = toAndroidLength((int) (ratio * size)) + toAndroidLength(8);
		
		TextView text_left = (TextView) findViewById(R.id.text_left);
		TextView text_right = (TextView) findViewById(R.id.text_right);
		
		// Both titles get the same condensed bold font, size 30, white, with 25 of bottom padding
		// converted through toAndroidLength.
		UiUtils.fixFont(text_left, TypeFaces.createRobotoCondensedBold(getContext()), 30, R.color.white, getContext());
		text_left.setPadding(0, 0, 0, toAndroidLength(25));
		
		UiUtils.fixFont(text_right, TypeFaces.createRobotoCondensedBold(getContext()), 30, R.color.white, getContext());		
		text_right.setPadding(0, 0, 0, toAndroidLength(25));
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
		if(isSearch){
			setPadding(toAndroidLength(20), 0, toAndroidLength(20), 0);
		}
	}

	@Override
	public void onClick(View v) {
		
		// The half is chosen by the clicked photo's id; any other id goes to the debug-only check.
		switch (v.getId()) {
		case R.id.photo_left:
			onClick(v, model.getLeft());
			break;

		case R.id.photo_right:
			onClick(v, model.getRight());			
			break;

		default:
			DebugUtils.throwIllegalStateInCaseOfDebug("Unexpected view id:" + v.getId());
		}						
	}
	
	private void onClick(final View v, Category category) {
		// The clicked photo stays dimmed until the runnable posted below, 1000 ms later, restores
		// it and hides both progress views.
		v.setAlpha(.5f);
				
		// Only category and search-results hosts record a statistic; the navigation below casts
		// the context to BetterActivity whichever host it is.
		if (CategoryActivity.class.isInstance(getContext())) {
			Statistics.onStoreCategoryVelleviaTap(category.getId());
		} else if (SearchResultsActivity.class.isInstance(getContext())) {
			Statistics.onSearchVelleviaTap(category.getId());
		}
		
		ActivitiesRouter.gotoCategory((BetterActivity) getContext(), category.getId(), category, false);
		
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				v.setAlpha(1f);
				findViewById(R.id.progress_left).setVisibility(View.GONE);
				findViewById(R.id.progress_right).setVisibility(View.GONE);
			}
		}, 1000);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down and hover events dim the view. Up performs the click and consumes the event by
		// returning true. Any other action, such as a move or cancel, restores full alpha and
		// returns false.
		int action = event.getAction();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_HOVER_MOVE:
		case MotionEvent.ACTION_HOVER_ENTER: {
			v.setAlpha(.5f);
			
			break;
		}
		
		case MotionEvent.ACTION_UP: {
			v.performClick();
			
			return true;
		}
		
		default:
			v.setAlpha(1f);
		}
		
		return false;
	}
	
	/**
	 * Pairs the photo and title of one half; setModel also locks on it while binding.
	 */
	private static class Holder {
		private final LazyLoadingBadgedVelleviaImageView image;
		private final TextView title;
		
		public Holder(LazyLoadingBadgedVelleviaImageView image, TextView title) {
			this.image = image;
			this.title = title;
		}
	}
	
	public static class Model implements VelleviaRowModelIf {	

		private static final long serialVersionUID = -7797525430148716393L;
		
		/**
		 * Reported both by getRow and by getId.
		 */
		final int id;		
		final Category left;
		final Category right;
		final boolean showTitle;
		
		public Model(int id, Category left, Category right, boolean showTitle) {
			this.id = id;
			this.left = left;
			this.right = right;
			this.showTitle = showTitle;
		}
		
		public int getRow() {
			return id;
		}
		
		public Category getLeft() {
			return left;
		}

		public Category getRight() {
			return right;
		}
		
		@Override
		public Type getType() {
			return Type.STORE_TWO_ROW;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public int getNumberOfPinnattas() {
			// Counts the non-null categories: both set gives 2, neither gives 0, exactly one gives
			// 1.
			return left != null && right != null ? 2 : left == null && right == null ? 0 : 1;
		}

		/**
		 * The id and showTitle are left out, so hashCode agrees with equals; with both categories
		 * null the result is 31 * (31 * 1 + 0) + 0 = 961.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((left == null) ? 0 : left.hashCode());
			result = prime * result + ((right == null) ? 0 : right.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			
			Model other = (Model) obj;
			
			// Two models holding equal categories are equal even when their ids or title flags
			// differ.
			if (left == null) {
				if (other.left != null) return false;
			} else if (!left.equals(other.left)) return false;
			
			if (right == null) {
				if (other.right != null) return false;
			} else if (!right.equals(other.right)) return false;
			
			return true;
		}

		public boolean showTitle() {
			return showTitle;
		}
	}
}
