/*
 * Slides a view horizontally between tab positions with a translate animation. Each index maps to
 * an X offset of (index - defaultMaskIndex) * width, so the width and the path must be set before
 * startAnimation runs. With width left at 0 the view never moves. slideTo and locateTo start from
 * currentIndex, which startAnimation sets to the end index as soon as the animation begins.
 * slideTo also remembers the prior index so goBack can return there.
 */
package com.lanveria.entity.widget;

import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.lanveria.entity.common.utils.ConfigUtil;

public class TabSlider {
	private View mSlideView = null;
	private int currentIndex = 0;
	private int slideStartIndex;
	private int slideEndIndex;
	private int width;
	private int defaultMaskIndex;
	private static final int DEFAULT_DURATION = 500;
	
	private int pre_step = 0;
	
	public TabSlider(View _slideView,int _moveWidth,int _slideStartIndex,int _slideEndIndex){
		this(_slideView);
		setTabWidth(_moveWidth);
		setPath(_slideStartIndex, _slideEndIndex);
	}
	
	public TabSlider(View _slideView, int _moveWidth) {
		this(_slideView);
		setTabWidth(_moveWidth);
	}

	public TabSlider(View slideView) {
		super();

		this.mSlideView = slideView;
	}
	
	private class SlideAnimation extends TranslateAnimation
	{
		private int left, top, right, bottom;
		
		public SlideAnimation(float fromX, float toX, float fromY, float toY)
		{
			super(fromX, toX, fromY, toY);
		}
		
		protected void applyTransformation(float interpolatedTime, Transformation t) 
		{
			// On every frame before the last, only the parent region the view passes through is
			// invalidated. This avoids repainting the whole parent.
			if(interpolatedTime < 1.0)
			{
				((View)mSlideView.getParent()).invalidate(left, top, right, bottom);	
			}
			super.applyTransformation(interpolatedTime, t);
		};
		
		public void setDirtyRect(int _left, int _top, int _right, int _bottom)
		{
			left = _left;
			top = _top;
			right = _right;
			bottom = _bottom;
		}
	}
	
	public TabSlider(View slideView, int defaultMaskIndex, int _width,
			int _slideStartIndex, int _slideEndIndex) {
		this(slideView,_width,_slideStartIndex,_slideEndIndex);
		
		this.defaultMaskIndex = defaultMaskIndex;
	}
	
	public void goBack()
	{
		slideTo(pre_step);
	}
	
	public void slide(int _slideStartIndex, int _slideEndIndex){
		setPath(_slideStartIndex, _slideEndIndex);
		startAnimation();
	}

	public void slideTo(int _to) {
    	pre_step = currentIndex;
		setPath(currentIndex, _to);
		startAnimation();
	}
	
	public int getCurrentIndex()
	{
		return currentIndex;
	}
	
	public void locateTo(int _to) {
		// A duration of 0 moves the view straight to the target without a visible slide, and still
		// updates currentIndex.
		setPath(currentIndex, _to);
		startAnimation(0);
	}

	public void setDefaultMaskIndex(int _defaultMaskIndex) {
		this.defaultMaskIndex = _defaultMaskIndex;
	}
	
	public void startAnimation(){
		startAnimation(DEFAULT_DURATION);
	}

	public void startAnimation(int pDuration) {
		// Example: with width 120, defaultMaskIndex 0 and a path from 1 to 3, startX is 120 and
		// endX is 360. Both offsets are relative to the view's laid-out position.
		float startX = (slideStartIndex - defaultMaskIndex) * width;

		float endX = (slideEndIndex - defaultMaskIndex) * width;

		float startY = 0;
		float endY = 0;
		
		SlideAnimation animation = new SlideAnimation(startX, endX, startY, endY);
		animation.setFillEnabled(true);
		// Fill-after keeps the view at endX once the animation ends instead of letting it snap
		// back.
		animation.setFillAfter(true);
		animation.setDuration(pDuration);
		int left=0, top=0, right=0, bottom=0;
		// Orders the two indexes so that left holds the smaller one, whichever way the slide goes.
		if(slideStartIndex > slideEndIndex)
		{
			left = slideEndIndex;
			right = slideStartIndex;
		}
		else
		{
			left = slideStartIndex;
			right = slideEndIndex;
		}
		// The dirty rect runs from the view's left edge at the smaller index to its right edge at
		// the larger one, with one pixel of padding above and below.
		top = mSlideView.getTop() - 1; 
		bottom = mSlideView.getBottom() + 1;
		left = mSlideView.getLeft() + (left - defaultMaskIndex) * width;
		right = mSlideView.getRight() + (right - defaultMaskIndex) * width;
		animation.setDirtyRect(left, top, right, bottom);
		mSlideView.startAnimation(animation);

		// Set at animation start, not at the end, so a slideTo called mid-animation starts its
		// path from this target.
		currentIndex = slideEndIndex;
	}

	public void setTabWidth(int _width) {
		this.width = _width;
	}

	public void setTabWidthByLayX(int layX) {
		this.width = ConfigUtil.getHDX(layX);
	}

	public void setPath(int _start, int _end) {
		this.slideStartIndex = _start;
		this.slideEndIndex = _end;
	}

}
