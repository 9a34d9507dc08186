package com.ixvolia.ello.ui.tutorial;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * A base class for all fragments that are added to the fragment back stack in {@link TutorialActivity}.
 * This base class eases the interaction between the fragments and the activity. When a fragment is
 * attached, it checks that the target of the attach implements TutorialListener, which is then used to
 * communicate with the activity.
 */
public abstract class TutorialFragment extends Fragment {

    /**
     * This field is initialized by the {@link #attachListener(android.content.Context)} method.
     */
    protected TutorialListener listener;

    /**
     * The host must implement TutorialListener. Otherwise attach fails with a ClassCastException.
     */
    private void attachListener(Context context) {
        try {
            listener = (TutorialListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TutorialScreenListener");
        }
    }

    /**
     * Only this overload is called before API 23. On newer releases both overloads may run, which
     * only sets the same listener again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so click handlers never call into a detached activity. Callers check for null.
        listener = null;
    }
}
