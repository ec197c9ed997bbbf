/*
 * Wraps a loaded image in a new ARGB_8888 bitmap with a line of bold black sans-serif text drawn
 * on it, as a Picasso Transformation. transform passes the stored context and text to the static
 * makeSignBitmap, and key returns the caller-supplied cache key.
 */
package org.vp.android.apps.search.common.views.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.squareup.picasso.Transformation;

import org.vp.android.apps.search.common.helpers.VPUtil;

public class DrawSignTransformation implements Transformation {
  private static final String _TAG = DrawSignTransformation.class.getName();

  private Context ctx;
  private String signText;
  /**
   * Returned from key(), which Picasso uses to cache the result, so different sign texts need
   * different keys.
   */
  private String key;

  public DrawSignTransformation(Context ctx, String signText, String key) {
    this.ctx = ctx;
    this.signText = signText;
    this.key = key;
  }

  @Override
  public Bitmap transform(Bitmap bitmap) {
    return makeSignBitmap(this.ctx, bitmap, this.signText);
  }

  @Override
  public String key() {
    return this.key;
  }

  // ================================================================
  // STATIC
  // ================================================================
  public static Bitmap makeSignBitmap(Context ctx, Bitmap template, String signText) {
    Bitmap bmp = Bitmap.createBitmap(template.getWidth(), template.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    Paint paint = new Paint();
    // Text size is 10 dp, converted to pixels for the device's screen density.
    paint.setTextSize(VPUtil.dpToPx(10, ctx.getResources()));
    paint.setAntiAlias(true);
    paint.setTypeface(Typeface.SANS_SERIF);
    paint.setColor(Color.BLACK);
    paint.setFakeBoldText(true);
    paint.setTextAlign(Paint.Align.RIGHT);
    c.drawBitmap(template, 0, 0, paint);
    // With right alignment, x is where the text ends: on a 240x180 image the text ends at x=200
    // and its baseline is at y=80.
    c.drawText(signText, (float)(bmp.getWidth() / 1.2), (float)(bmp.getHeight() / 2.25), paint);
    // The input bitmap is recycled once copied, so callers must not draw it again.
    template.recycle();
    return bmp;
  }

}
