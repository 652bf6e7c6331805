/*
 * Drives a level value shown on an ImageView, set by touches and by up/down keys, while subclasses
 * store the level through setLevel, getLevel and changeLevel(boolean). After each change
 * updateCurrentLevel writes getLevel() plus DISPLAY_SHIFT into the image's drawable level and,
 * when asked, restarts the Hideable's auto-hide timer.
 */
package com.norvolin.tvlib.utils;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public abstract class AbstractController implements View.OnTouchListener {
	private ImageView view;
	private Hideable hideWorker;
    private Activity activity;
	
	protected static final int DISPLAY_SHIFT = 600;
	protected static final int DISPLAY_MAX = 8800;
	
	public static interface Hideable {
		void cancelHide();
		void scheduleHide();
	}
	
	protected void updateCurrentLevel(boolean restartControlHiding) {
		if (restartControlHiding)
			hideWorker.scheduleHide();
		view.setImageLevel(getLevel() + DISPLAY_SHIFT);
	}
	
    public AbstractController(Activity activity, ImageView control, Hideable binder) {
    	this.activity = activity;
    	view = control;
        hideWorker = binder;
        control.setOnTouchListener(this);
    }

    /**
     * The y coordinate grows downward, so the level is the distance from the bottom edge. A 400 px
     * view touched at y=100 gives 300, while a touch below the view gives a negative value and is
     * skipped. Each event pauses the thread for 100 ms and reschedules hiding.
     */
    public boolean onTouch(View view, MotionEvent event) {
    	int height = view.getHeight();
    	int animateLevel = height - (int)event.getY();
        if (animateLevel >= 0) {
            setLevel(animateLevel,height);
            updateCurrentLevel(true);
        }
        sleep();
        hideWorker.scheduleHide();
        return true;
    }
    
    public static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
	

    public abstract void setLevel(int newValue, int height);
    public abstract int getLevel();
    public abstract void changeLevel(boolean increase);
    
    /**
     * Keys other than the four listed change nothing and leave the hide timer alone.
     */
    public void changeLevel(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_VOLUME_UP:
            changeLevel(true);
            updateCurrentLevel(true);
            break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            changeLevel(false);
            updateCurrentLevel(true);
            break;
        }
    }
}
