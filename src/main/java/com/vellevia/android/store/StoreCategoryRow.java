/*
 * Shows one store category as a row with its title and a lazily loaded icon; tapping it hides the
 * keyboard and routes to that category's screen. init inflates and sizes the views, passing the
 * container to fixContainer, which also adds a hidden dot tagged TAG_INDICATOR_NEW. setModel fills
 * the texts and installs the click listener, so onClick, which reads the model, can only fire
 * after setModel. The nested Model wraps a category from GetCategoriesResponse together with the
 * row id given by the caller.
 */
package com.vellevia.android.store;

import static com.vellevia.android.fonts.TypeFaces.createDefaultRegular;
import static com.vellevia.android.utils.UiUtils.fixFont;
import static com.vellevia.android.utils.UiUtils.fixPositionTopLeft;
import static com.vellevia.android.utils.UiUtils.fixViewSize;
import static com.vellevia.android.utils.UiUtils.toAndroidLength;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.models.GetCategoriesResponse;

public class StoreCategoryRow extends RelativeLayout implements View.OnClickListener, RowFactory.RowViewIf<StoreCategoryRow.Model> {

	/**
	 * Tag set on the dot that fixContainer adds; the dot is created GONE and nothing in this class
	 * makes it visible.
	 */
	public static final String TAG_INDICATOR_NEW = "INDICATOR_NEW";
	private LazyLoadingImageView icon;
	private TextView title;
	private StoreCategoryRow.Model model;
	private int position;
	
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	public StoreCategoryRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public StoreCategoryRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StoreCategoryRow(Context context) {
		super(context);
		init();
	}

	@Override
	public void setModel(StoreCategoryRow.Model model) {
		this.model = model;
		
		// The row becomes clickable only once a model is set, because onClick needs the model's
		// category id.
		this.setClickable(true);
		this.setOnClickListener(this);
		
		title.setText(model.getTitle());
		final String image = model.getImage();
		// The placeholder resource is passed along with the image URL to the lazy image view's
		// load method.
		icon.load(image, R.drawable.v3_placeholder_category_icon);
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.v3_store_category, this, true);
		
		fixContainer((RelativeLayout)findViewById(R.id.container), 100);
		
		title = (TextView) findViewById(R.id.title);
		fixFont(title, createDefaultRegular(getContext()), 34, R.color.v3_store_title_textcolor, getContext());
		fixPositionTopLeft(title, 0, 24);
		// The width given here is immediately replaced by MATCH_PARENT on the next line, so only
		// the height of 100 from this call is kept.
		fixViewSize(title, Integer.MIN_VALUE, 100);
		title.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		
		icon = (LazyLoadingImageView) findViewById(R.id.icon);
		fixPositionTopLeft(icon, 13, 10);
		fixViewSize(icon, 74, 74);

		fixViewSize(findViewById(R.id.arrow), 7, 16);
	}

	@Override
	public void onClick(View view) {
		CommonUtils.hideKeyboard(getContext(), view);
		// Requires the context to be a BetterActivity; getModel is private to the nested Model but
		// still reachable from this outer class.
		ActivitiesRouter.gotoCategory((BetterActivity) getContext(), model.getCategoryId(), model.getModel(), false);
	}
	
	/**
	 * This method sizes the container, sets its margins and adds a hidden "new" indicator dot to it.
	 * @param container					the container to fix.
	 * @param baseContainerHeight		the container's base height. This is to be used by the fixViewSize() method in order to adjust the height.
	 */
	public static void fixContainer(RelativeLayout container, int baseContainerHeight) {
		
		// The width is always 620 and only the height comes from the caller; init passes 100.
		fixViewSize(container, 620 , baseContainerHeight);
		int margin = toAndroidLength(10);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)container.getLayoutParams();
		layoutParams.setMargins(margin, margin, margin, margin);
		
		// Each call adds another dot, so calling this twice on the same container leaves two
		// tagged dots.
		ImageView dotView= new ImageView(container.getContext());
		dotView.setTag(TAG_INDICATOR_NEW);
		container.addView(dotView);
		
		fixViewSize(dotView, 15, 15);
		dotView.setBackgroundResource(R.drawable.v3_vellevia_circle);
		fixPositionTopLeft(dotView, 10, 10);
		dotView.setVisibility(View.GONE);
	}
	
	public static class Model implements RowFactory.RowModelIf {
		private static final long serialVersionUID = -7797525430148716393L;
		
		/**
		 * Row id supplied by the caller and returned by getId; it is separate from the category's
		 * own id, which getCategoryId returns.
		 */
		final int id;
		final GetCategoriesResponse.Category category;
		
		public Model(int rowId, GetCategoriesResponse.Category category) {
			this.id = rowId;
			this.category = category;
		}
		
		public final String getImage() {
			return category.getImage();
		}
		
		public final String getTitle() {
			return category.getTitle();
		}
		
		public int getCategoryId() {
			return category.getId();
		}

		@Override
		public Type getType() {
			return Type.STORE_CATEGORY;
		}
		
		@Override
		public int getId() {
			return id;
		}
		
		/**
		 * @return 		the category's model
		 */
		private GetCategoriesResponse.Category getModel() {
			return category;
		}
	}
}
