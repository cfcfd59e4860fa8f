/*
 * A LinearLayout whose vertical offset is set as a fraction of its own height. While the height is
 * still zero, the fraction is stored and applied later by a one-time pre-draw callback.
 */
package com.lanronex.customer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class commentLayout extends LinearLayout {

	    private float yFraction = 0;
	    private ViewTreeObserver.OnPreDrawListener preDrawListener = null;

	    public void setYFraction(float fraction) {
	        this.yFraction = fraction;

	        if (getHeight() == 0) {
	            if (preDrawListener == null) {
	                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
	                    @Override
	                    public boolean onPreDraw() {
	                        // Removing the listener first makes it run only once; the call after
	                        // it then applies the latest stored yFraction.
	                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
	                        setYFraction(yFraction);
	                        return true;
	                    }
	                };
	                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	            }
	            return;
	        }

	        // For a height of 400, a fraction of 0.5 moves the view down 200 px and a fraction of
	        // -1 moves it up 400 px.
	        float translationY = getHeight() * fraction;
	        setTranslationY(translationY);
	    }

	  public commentLayout(Context context) {
	    super(context);
	  }

	  public commentLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	  }

	  public commentLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	  }
	}
