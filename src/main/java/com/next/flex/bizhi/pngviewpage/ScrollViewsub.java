/*
 * ScrollView that intercepts a touch gesture only while it is judged vertical, which leaves
 * horizontal swipes to its children. A GestureDetector classifies each gesture from its first
 * scroll step, and onInterceptTouchEvent requires both the ScrollView's own decision and that
 * classification.
 */
package com.next.flex.bizhi.pngviewpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewsub extends ScrollView {
	private GestureDetector mGestureDetector= new GestureDetector(new YScrollDetector());;
    private boolean canScroll=true;

    public ScrollViewsub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
  class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, 
              float distanceX, float distanceY) {
    	  // Once a gesture is judged horizontal, canScroll stays false until ACTION_UP or the next
    	  // ACTION_DOWN, which locks the direction for the rest of that gesture.
    	  if(canScroll){  
    	      // Ties count as vertical: a step of 3 px in each direction keeps scrolling enabled.
    	      if(Math.abs(distanceY)>=Math.abs(distanceX)){
    	          canScroll=true;
    	      }else{
    	          canScroll=false;
    	      }
    	  }
    	  return canScroll;
      }
  }
  View.OnTouchListener mGestureListener;
  @Override  
  public boolean onInterceptTouchEvent (MotionEvent ev) {
  if(ev.getAction()==MotionEvent.ACTION_UP || ev.getAction()==MotionEvent.ACTION_DOWN){
     // Resets the direction lock at the start and end of every gesture.
     canScroll=true;
  }
      // The && short-circuits, so the detector only sees events that ScrollView itself wants to
      // intercept.
      return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
  }
}
