/*
 * Handles both vote buttons on the article screen. It sends a VotingRequest for the article being
 * shown, then slides the voting panel down.
 */
package com.ralrolor.mobihelp.activity;

import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.service.codec.ServiceUtils;
import com.ralrolor.mobihelp.service.request.VotingRequest;

/**
 * Listener for tracking article vote clicks.
 * 
 */
class VoteClickListener implements View.OnClickListener {

    final SolutionArticleActivity activity;

    VoteClickListener(SolutionArticleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        VotingRequest request = new VotingRequest();
        request.setArticleId(activity.articleId);
        // The vote counts as up only when the clicked view is mobihelp_upvote. Any other view
        // using this listener sends a down vote.
        request.setVote(v.getId() == R.id.mobihelp_upvote);
        ServiceUtils.sendRequest(activity, request);
        // The panel is hidden on every click, whichever button was pressed.
        activity.slideDownVotingView();
    }

}
