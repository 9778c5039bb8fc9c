/*
 * Stand-in for Google Play services' ImageManager, which no registry here serves: every load
 * reports, on the main looper, a plain grey placeholder bitmap for the URI asked for.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class ImageManager {
	public interface OnImageLoadedListener {
		void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
	}

	private final Context context;

	private ImageManager(Context context) {
		this.context = context;
	}

	public static ImageManager create(Context context) {
		return new ImageManager(context);
	}

	public void loadImage(OnImageLoadedListener listener, Uri uri) {
		Bitmap bm = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.GRAY);
		BitmapDrawable d = new BitmapDrawable(context.getResources(), bm);
		new Handler(Looper.getMainLooper()).post(() -> listener.onImageLoaded(uri, d, true));
	}
}
