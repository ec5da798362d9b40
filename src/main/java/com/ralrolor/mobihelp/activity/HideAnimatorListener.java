package com.ralrolor.mobihelp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Animator listener to track the vote panel hide animation and set its
 * visibility after animation.
 * 
 */
class HideAnimatorListener extends AnimatorListenerAdapter {

    final SolutionArticleActivity activity;

    HideAnimatorListener(SolutionArticleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // GONE is set only once the animation ends, so the panel stays drawn while animating out
        // and then gives up its layout space.
        activity.getVotingPanel().setVisibility(View.GONE);
    }

}
