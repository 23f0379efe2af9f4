/*
 * A ViewPager whose swiping can be switched off at run time: one flag, on by default, gates both
 * touch handling and touch interception, and setPagingEnabled flips it.
 */
package com.valvira.mf900.utility;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean pageChangeEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(pageChangeEnabled){
            return super.onTouchEvent(event);
        } else{
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here leaves gestures with the child pages, so taps on their controls
        // still work while paging is off.
        if(pageChangeEnabled){
            return super.onInterceptTouchEvent(event);
        } else{
            return false;
        }
    }

    public void setPagingEnabled(boolean pageChangeEnabled)
    {
        this.pageChangeEnabled = pageChangeEnabled;
    }
}
