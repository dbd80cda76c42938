/*
 * TextView that applies TypeFaces.createDefaultLight, which returns the regular face on narrow
 * screens. The result is cached in a static field, so it is loaded once and then shared by every
 * instance.
 */
package com.vellevia.android.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewBoldItalic extends TextView
{	
	private static Typeface tf;
	
	public TextViewBoldItalic(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		loadFont(context);
		setCustomFont(context);
	}

	public TextViewBoldItalic(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFont(context);
		setCustomFont(context);
	}

	public TextViewBoldItalic(Context context) {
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
		// Not attempted in the layout editor. If loading throws, the trace is printed, tf stays
		// null, setCustomFont leaves the default typeface, and the next constructor call retries.
		if (tf==null && !isInEditMode())
		{
			
			try {
				tf = TypeFaces.createDefaultLight(ctx);
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
	}

}
