/*
 * Runs circular reveal and hide animations on views. ShowRevealEffect makes a view visible and
 * grows a circle from (cx, cy) to the view's height. Both HideRevealEffect overloads shrink a
 * circle from a given radius to zero. One overload hides the views itself, and the other leaves
 * the end handling to the caller's listener.
 */
package com.norretro.mp3edit;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

public class AnimUtils {
    public static void ShowRevealEffect(View view,int cx,int cy,Animator.AnimatorListener listener){
        view.setVisibility(View.VISIBLE);
        // The circle grows from radius 0 to the view's height, so the final size depends on the
        // view already being laid out.
        Animator reveal = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, view.getHeight());
        reveal.setDuration(750);
        reveal.addListener(listener);
        reveal.start();
    }
    public static void HideRevealEffect(final View view, final View viewToHide, int cx, int cy, int radius){
        // The view must be VISIBLE for the shrinking circle to be drawn. When the animation
        // starts, viewToHide disappears, and when it ends, the animated view itself becomes GONE.
        view.setVisibility(View.VISIBLE);
        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, radius, 0);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                viewToHide.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.setDuration(750);
        anim.start();
    }
    public static void HideRevealEffect(View view, int cx, int cy, int radius, Animator.AnimatorListener onHideEnd){
        view.setVisibility(View.VISIBLE);
        Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, radius, 0);
        // Waits 1.5 s, then shrinks over 1 s. This overload never hides the view, so the caller's
        // listener must do that.
        anim.setStartDelay(1500);
        anim.addListener(onHideEnd);
        anim.setDuration(1000);
        anim.start();
    }
}
