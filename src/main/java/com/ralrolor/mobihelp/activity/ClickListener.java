package com.ralrolor.mobihelp.activity;

import android.content.Intent;
import android.view.View;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.util.MobihelpUtils;

/**
 * Clicks on the solution list's own views: the conversations group opens the ticket list, and the
 * contact-us and need-help buttons open the feedback screen like the contact-us menu item.
 */
class ClickListener implements View.OnClickListener {
    final SolutionArticleListActivity activity;

    ClickListener(SolutionArticleListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mobihelp_support_my_conversations_group) {
            activity.startActivity(new Intent(activity, TicketListActivity.class));
        } else if (activity.getSettings().isAppDisabled()) {
            MobihelpUtils.showAppDisabledMessage(activity);
        } else {
            activity.startActivity(new Intent(activity, FeedbackActivity.class));
        }
    }
}
