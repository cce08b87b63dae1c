/*
 * Draws a loading spinner: a square inner image centred in the view, overlaid each frame by one of
 * ten frame images. Each onDraw advances an angle by 10 degrees, maps it to a frame index and
 * calls postInvalidate, so drawing keeps scheduling itself. init loads the inner image before
 * onMeasure uses its width to place both layers.
 */
package com.lanveria.entity.huodong;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.BitmapUtil;
import com.lanveria.entity.common.utils.ConfigUtil;
import com.lanveria.texas.engine.game.R;

/**
 * 加载动画
 */
public class LoadingView extends View {

	private byte[] syncLock = new byte[0];
	private float innerLeft = 0, innerTop = 0;
	private float outLeft = 0, outTop = 0;
	private int radius = 0;
	private long mLastDraw = -1;
	private int DURATION = 30;
	private int imgWidth = 0;
	private int ANIMATION_TIMES = 2000;
	private float degress = 0;
	private int index = 0, width = 0, height = 0;
	private int[] resIds = { R.drawable.loading_rotate_1,
			R.drawable.loading_rotate_2, R.drawable.loading_rotate_3,
			R.drawable.loading_rotate_4, R.drawable.loading_rotate_5,
			R.drawable.loading_rotate_6, R.drawable.loading_rotate_7,
			R.drawable.loading_rotate_8, R.drawable.loading_rotate_9,
			R.drawable.loading_rotate_10 , };
	private PaintFlagsDrawFilter pfd;

	private Bitmap innerBitmap;

	public LoadingView(Context context) {
		super(context);
		init();
	}
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	/**
	 * The inner image is decoded and scaled to an imgWidth square here, before onMeasure reads its
	 * width; radius is half that width.
	 */
	private void init() {
		pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);
        imgWidth = ConfigUtil.getX(60);
		innerBitmap = getBitmap(R.drawable.loading_inner_img,imgWidth,imgWidth);
		radius = innerBitmap.getWidth() / 2;
		mLastDraw = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Subtracting radius from the view's centre places the image so its centre lands on the
		// view's centre. For example, a 200-wide view and a 60-wide image give a left edge of 100
		// - 30 = 70.
		innerLeft = getMeasuredWidth() / 2 - radius;
		innerTop = getMeasuredHeight() / 2 - radius;
		width = innerBitmap.getWidth() + ConfigUtil.getX(6);
		height = innerBitmap.getHeight() + ConfigUtil.getY(6);
		outLeft = getMeasuredWidth() / 2 - radius;
		outTop = getMeasuredHeight() / 2 - radius;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long now = SystemClock.elapsedRealtime();
		caculateRotation(now);

		canvas.setDrawFilter(pfd);
		if (innerBitmap != null && !innerBitmap.isRecycled()) {
			canvas.drawBitmap(innerBitmap, innerLeft, innerTop, null);
		}
		// The frame for the current index is decoded and scaled on every draw. It is placed at the
		// same top-left as the inner image.
		canvas.drawBitmap(getBitmap(resIds[index], width, height), outLeft, outTop,
				null);
	}
	
	private Bitmap getBitmap(int res,int width,int height) {
		Bitmap bitmap = BitmapFactory.decodeResource(Game.mGame.getResources(),
				res);
		return BitmapUtil.createScaledBitmap(bitmap, imgWidth, imgWidth, null);
	}

	private void caculateRotation(long now) {
		// degress steps through 10 to 360. At 360 it stays, because the test is >360, and index
		// 360/36 = 10 is clamped to 9. The next step gives 370 - 360 = 10 and index 0. Each frame
		// image therefore shows for three or four draws, and a full turn takes 36 draws.
		degress += 10;
		if(degress>360){
			degress -= 360;
		}
		index = (int) degress / 36;
		if(index>9){
			index = 9;
		}
		// Calling postInvalidate from inside onDraw requests the next frame, which keeps the
		// animation running.
		postInvalidate();
		mLastDraw = SystemClock.elapsedRealtime();
	}
}
