/*
 * Conference manager screen whose only change is to inflate its own layout resource.
 */
package com.ixvolia.custom.samui;

import com.ixvolia.android.incallui.ConferenceManagerFragment;
import com.ixvolia.android.incallui.R;

public class SS_ConferenceManagerFragment extends ConferenceManagerFragment {

    @Override
    protected final int getLayoutId() {
        return R.layout.ss_conference_manager_fragment;
    }

}
