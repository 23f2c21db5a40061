/*
 * An EditText that shows a clear icon on its right while it holds text, and runs optional
 * callbacks for touches on a left drawable or elsewhere. Every constructor calls build. build
 * installs a touch listener, a text watcher and a focus listener that keep the right compound
 * drawable in step with the text and focus. leftDrawable is kept in a field so each redraw of the
 * compound drawables puts it back. Losing focus hides the icon and the soft keyboard.
 */
package com.veldavik.mobile.utils.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.concurrent.Callable;

public class ClearableEditText extends EditText
{
	/**
	 * Loaded in build; it stays null in the layout editor preview.
	 */
	private Drawable imgClearButton;
	/**
	 * Called on each touch release that neither hits the left area nor clears the text; it never
	 * consumes the event.
	 */
	private Callable<Void> focusTouchAction = null;
	private Drawable leftDrawable = null;
	/**
	 * Fires only while leftDrawable is also set, since the hit area is measured from that
	 * drawable's width.
	 */
	private Callable<Void> leftTouchAction = null;
	
	public ClearableEditText(Context context)
	{
		super(context);
		build();
	}
	
	public ClearableEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		build();
	}
	
	public ClearableEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		build();
	}
	
	@TargetApi(21)
	public ClearableEditText(Context context, AttributeSet attrs, int defStyle, int resStyle)
	{
		super(context, attrs, defStyle, resStyle);
		build();
	}
	
	private void build()
	{
		// The layout editor preview gets a plain EditText, with no icon and no listeners.
		if(isInEditMode())
			return;
		
		imgClearButton = ViewUtils.getDrawable(getContext(), R.drawable.clear_input_icon);
		// leftDrawable is still null here, so the field starts with no compound drawables.
		hideClearButton();
		
		OnTouchListener touchListener = (v, event) -> {

            // Touch handling order matters: the left action is checked first, then the clear
            // button, then the focus action. A hit on the left area, measured from the left edge
            // by the drawable width plus left padding, consumes the event.
            if(leftTouchAction != null && leftDrawable != null && event.getAction() == MotionEvent.ACTION_UP && event.getX() < (leftDrawable.getIntrinsicWidth() + getPaddingLeft())) {
                try {
                    leftTouchAction.call();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // Index 2 is the right drawable, so the clear hit test only runs while the icon is
            // showing.
            if(getCompoundDrawables()[2] != null)
			{
				// The hit zone is one icon width inside the right padding, e.g. width 500, padding
				// 16 and icon 48 accept x > 436.
				if(event.getAction() == MotionEvent.ACTION_UP && event.getX() > getWidth() - getPaddingRight() - imgClearButton.getIntrinsicWidth())
				{
					setText("");
					hideClearButton();
					return true;
				}
			}

            if(focusTouchAction != null && event.getAction() == MotionEvent.ACTION_UP) {
                try {
                    focusTouchAction.call();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
			
			// Returning false leaves the touch to the EditText's own handling, such as cursor
			// placement and focus.
			return false;
		};
		
		setOnTouchListener(touchListener);
		
		addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s)
			{
				// Fires for programmatic changes too, so setText("") also hides the icon.
				if(s.length() > 0)
					showClearButton();
				else
					hideClearButton();
			}
			public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus)
            {
                if(getText().length() > 0)
                    showClearButton();
                else
                    hideClearButton();
            }
            else
            {
                // Dismisses the keyboard for this window and hides the icon even when text
                // remains.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                hideClearButton();
            }
        });
	}

    public void setLeftDrawable(Drawable drawable) {
        leftDrawable = drawable;
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        if(getText().length() > 0) {
            // Re-adds the clear icon only when text exists, so changing the left drawable never
            // drops a visible icon.
            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
        }
    }

    public void setFocusTouchAction(Callable<Void> action) {
		focusTouchAction = action;
	}

    public void setLeftTouchAction(Callable<Void> action) {
        leftTouchAction = action;
    }

    /**
     * Exceptions from the action are printed, including the one raised when no action is set.
     */
    public void callLeftTouchAction() {
        try {
            leftTouchAction.call();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Unlike showClearButton, keeps leftDrawable's current bounds rather than resetting them to
	 * intrinsic size.
	 */
	public void hideClearButton() { setCompoundDrawables(leftDrawable, null, null, null); }
	
	private void showClearButton() { setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, imgClearButton, null); }
}
