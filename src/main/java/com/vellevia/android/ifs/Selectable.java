/*
 * Serializable contract for items that report whether they can be selected and are selected, and
 * that set their selection using a Context, which may throw LimitedNumberOfRecipientsException.
 */
package com.vellevia.android.ifs;

import android.content.Context;

import com.vellevia.android.exceptions.LimitedNumberOfRecipientsException;

import java.io.Serializable;

public interface Selectable extends Serializable
{
	public boolean isSelectable();

	public boolean isSelected();

	public void setSelected(Context context, boolean isSelected) throws LimitedNumberOfRecipientsException;
}
