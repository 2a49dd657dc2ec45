/*
 * Animates a view open or shut over 300 ms by rewriting its layout height on each frame and
 * requesting a new layout. expand measures the view first to learn its full height. collapse
 * starts from the height last measured, so the view should already have been laid out.
 */
package pl.selletor.hu.glasses.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shows or hides a view by animating its height between 0 and its measured height.
 */
public class ViewAnimation {

    public static void expand(final View view) {
        // The width is fixed to the parent's so that wrapped content measures to its real height;
        // the height is left unspecified to get the full content height.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // With a targetHeight of 200, interpolatedTime 0.5 gives 100. The last frame
                // restores WRAP_CONTENT so that later content changes can still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // With an initialHeight of 200, interpolatedTime 0.25 gives 200 - 50 = 150. At
                    // the end the view is hidden and WRAP_CONTENT is restored, so a later expand
                    // can measure it freely.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300);
        view.startAnimation(animation);
    }
}
