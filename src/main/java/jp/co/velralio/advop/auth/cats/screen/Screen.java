package jp.co.velralio.advop.auth.cats.screen;

import android.view.ViewGroup;

/**
 * This is the abstract class of a display screen which is shown, deleted and
 * redrawn through ScreenLayerControl.
 */

public abstract class Screen {

    /**
     * Override toString() for debug message
     *
     * @return class name.
     */
    @Override
    public String toString() {
        // Only the simple class name is returned. ScreenLayerControl prints this for every held
        // screen in its log lines.
        return getClass().getSimpleName();
    }

    /**
     * This method displays a screen.
     *
     * @param obj
     *            ViewGroup to add a screen
     */
    public abstract void show(ViewGroup obj);

    /**
     * This method deletes a screen.
     *
     * @param obj
     *            ViewGroup to delete a screen
     */
    public abstract void delete(ViewGroup obj);

    /**
     * This method is for redraw screen.
     *
     * @param obj
     *            ViewGroup to redraw a screen
     */
    public abstract void redraw(ViewGroup obj);

}
