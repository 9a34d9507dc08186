/*
 * Closes the terms and conditions activity when the linked view is clicked.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class TermsFinishClickListener
    implements android.view.View.OnClickListener
{

    final TermsAndConditionsActivity activity;

    TermsFinishClickListener(TermsAndConditionsActivity termsandconditionsactivity)
    {
        activity = termsandconditionsactivity;
    }

    @Override
    public final void onClick(View view)
    {
        activity.finish();
    }
}
