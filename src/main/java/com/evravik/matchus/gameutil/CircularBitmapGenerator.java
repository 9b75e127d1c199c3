package com.evravik.matchus.gameutil;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Cuts profile pictures to circles with a white border.
 */
public class CircularBitmapGenerator {

	/**
	 * Returns a new square bitmap, as wide as the smaller side of <code>src</code>: the centre of
	 * the picture cut to a circle, inside a white ring, transparent outside.
	 * @param src	The picture; it is not changed.
	 * @param borderSize	Width of the white ring in pixels.
	 * */
	public Bitmap getCircularBitmapWithBorder(Bitmap src, int borderSize) {
		if (src == null)
			return null;
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		float r = size / 2f;

		paint.setColor(Color.WHITE);
		canvas.drawCircle(r, r, r, paint);

		// Centre crop: shift the picture so its middle square lies on the output.
		BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix m = new Matrix();
		m.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
		shader.setLocalMatrix(m);
		paint.setShader(shader);
		float inner = r - Math.max(0, borderSize);
		if (inner > 0)
			canvas.drawCircle(r, r, inner, paint);
		return out;
	}
}
