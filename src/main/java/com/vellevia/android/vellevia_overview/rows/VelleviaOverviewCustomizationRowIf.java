package com.vellevia.android.vellevia_overview.rows;

import com.vellevia.android.utils.RowFactory;

/**
 * A customization row view on the send screen. Several views may show the same model at once (the
 * inline rows and the dialog copy); the model calls updateUI on each of them when it changes.
 */
public interface VelleviaOverviewCustomizationRowIf<M extends VelleviaOverviewCustomizationRowAbstractModel>
        extends RowFactory.RowViewIf<M> {

    /**
     * Redraws the row from its model.
     */
    void updateUI();
}
