/*
 * Stand-in for com.origamilabs.library.views.StaggeredGridView, a staggered grid with one header
 * and one footer view (not served by any registry). This one shows the items in a single column:
 * a ListView with the grid's header, footer and item-margin calls.
 */
package com.origamilabs.library.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class StaggeredGridView extends ListView {

	private View headerView;
	private View footerView;

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows this view above the items, in place of the header set before.
	 */
	public void setHeaderView(View view) {
		if (view == headerView) return;
		if (headerView != null) removeHeaderView(headerView);
		headerView = view;
		if (view != null) addHeaderView(view);
	}

	/**
	 * Shows this view below the items, in place of the footer set before.
	 */
	public void setFooterView(View view) {
		if (view == footerView) return;
		removeFooterView();
		footerView = view;
		if (view != null) addFooterView(view);
	}

	public void removeFooterView() {
		if (footerView != null) {
			removeFooterView(footerView);
			footerView = null;
		}
	}

	/**
	 * The space between two items, left empty.
	 */
	public void setItemMargin(int margin) {
		// Only the gap between rows is set, since there is one column; the library's margin also
		// spaces its columns.
		setDivider(new ColorDrawable(Color.TRANSPARENT));
		setDividerHeight(margin);
	}
}
