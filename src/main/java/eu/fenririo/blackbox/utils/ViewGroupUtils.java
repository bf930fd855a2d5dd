package eu.fenririo.blackbox.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

    /**
     * Puts newView where currentView stands: same parent, index and layout params. newView is
     * first taken out of any parent it still has.
     */
    public static void replaceView(View currentView, View newView) {
        ViewGroup parent = (ViewGroup) currentView.getParent();
        if (parent == null)
            return;
        int index = parent.indexOfChild(currentView);
        parent.removeView(currentView);
        if (newView.getParent() != null)
            ((ViewGroup) newView.getParent()).removeView(newView);
        parent.addView(newView, index, currentView.getLayoutParams());
    }
}
