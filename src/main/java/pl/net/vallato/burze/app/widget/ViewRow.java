/*
 * Collects views in insertion order and can enable all of them or lay out the visible ones as a
 * column of 45 sp squares inside a RelativeLayout. Layout chains each visible view above the
 * previous visible one, so views that are not visible take no slot.
 */
package pl.net.vallato.burze.app.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.net.vallato.burze.app.util.DimensionUtils;

public class ViewRow<V extends View> {

    private final List<V> views = new ArrayList<>();

    public void add(V view) {
        views.add(view);
    }

    /**
     * Only sets views enabled; nothing here disables them.
     */
    public void enableAll() {
        enableViews();
    }

    private void enableViews() {
        for (V view : views) {
            view.setEnabled(true);
        }
    }

    // Stacks the visible views upward from the bottom-left corner of the parent.
    public void layoutViews() {
        // Index of the last visible view placed; -1 means none has been placed yet.
        int lastAdded = -1;
        for (int i = 0; i < views.size(); i++) {
            V view = views.get(i);
            if (view.getVisibility() == View.VISIBLE) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // 45 sp is converted to pixels for each view, so the squares scale with the user's
                // text size.
                layoutParams.width = (int) DimensionUtils.spToPx(view, 45.0F);
                layoutParams.height = (int) DimensionUtils.spToPx(view, 45.0F);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);

                // Example: with A visible, B gone and C visible, A sits at the bottom with a 45 sp
                // bottom margin and C goes directly above A.
                if (lastAdded < 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    layoutParams.setMargins(0, 0, 0, (int) DimensionUtils.spToPx(view, 45.0F));
                } else {
                    // The ABOVE rule points at the earlier view's id, so each view needs a
                    // distinct id for the chain to work.
                    layoutParams.addRule(RelativeLayout.ABOVE, views.get(lastAdded).getId());
                }
                view.setLayoutParams(layoutParams);
                lastAdded = i;
            }
        }
    }

}
