/*
 * Fragment showing one bitmap in its layout's image view; the bitmap is kept, so setBitmap works
 * before or after the view exists and onViewCreated applies a bitmap set earlier.
 */
package com.vellevia.android.custom_views;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellevia.android.R;

public class ImageViewFragment extends Fragment
{

	private Bitmap	bitmap;

	public ImageViewFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with a null parent, so the root's XML layout parameters are not resolved
		// against the container.
		View v = inflater.inflate(R.layout.v2_5_fragment_imageview, null);
		return v;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
		if (getView() != null)
		{
			((ImageView) getView().findViewById(R.id.image)).setImageBitmap(bitmap);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if (bitmap != null)
		{
			((ImageView) getView().findViewById(R.id.image)).setImageBitmap(bitmap);
		}
	}

}
