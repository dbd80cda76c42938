/*
 * Extends RowFactory's row model contract with a count returned by getNumberOfPinnattas.
 */
package com.vellevia.android.ifs;

import com.vellevia.android.utils.RowFactory;

public interface VelleviaRowModelIf extends RowFactory.RowModelIf
{
	public int getNumberOfPinnattas();
}
