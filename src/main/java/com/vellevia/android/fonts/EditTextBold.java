/*
 * EditText that applies the typeface from TypeFaces.createDefaultRegular. The typeface is loaded
 * into a static field by the first instance built outside the layout editor, and every later
 * instance reuses it.
 */
package com.vellevia.android.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextBold extends EditText
{	
	private static Typeface tf;
	
	public EditTextBold(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		loadFont(context);
		setCustomFont(context);
	}

	public EditTextBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFont(context);
		setCustomFont(context);
	}
	
	public EditTextBold(Context context) {
		super(context);
		loadFont(context);
		setCustomFont(context);
	}

	
	public void setCustomFont(Context ctx)
	{	
		if (tf!=null)
		{	
			setTypeface(tf);
		}
	}
	
	private void loadFont(Context ctx)
	{	
		// In edit mode, or after a failed load, tf stays null. The field keeps its default
		// typeface, and the next instance created tries the load again.
		if (tf==null && !isInEditMode())
		{
			
			try {
				tf = TypeFaces.createDefaultRegular(ctx);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

}
