/*
 * Incoming-call screen where slide gestures on handle images answer or decline the call through
 * AnswerPresenter, with a sliding drawer listing reply messages. onCreateView inflates the layout
 * and attaches the slide listeners. configureMessageList fills the drawer's list and stores the
 * items. onResume shows the drawer only while those items are stored, and hideMessageList hides it
 * and clears them. Each slide listener disables the opposite control and animates an arrow when a
 * slide starts, restores both on reset, and on reaching its target hides the message list before
 * calling the presenter.
 */
package com.ixvolia.custom.samui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvolia.android.incallui.AnswerFragment;
import com.ixvolia.android.incallui.AnswerPresenter;
import com.ixvolia.android.incallui.CallList;
import com.ixvolia.android.incallui.InCallLogger;
import com.ixvolia.android.incallui.R;
import com.ixvolia.android.services.telephony.common.Call;
import com.ixvolia.custom.SlideTouchListener;
import com.ixvolia.custom.SlidingDrawer;

import java.util.ArrayList;
import java.util.List;

public class SS_AnswerFragment extends AnswerFragment {
    /**
     * Reply texts copied in configureMessageList; non-null means the drawer should be shown on
     * resume, and hideMessageList sets it back to null.
     */
    ArrayList<String> mMessageItems;
    private ListView mWidgetListView;

    private ImageView mAnswerHandle, mDeclineHandle , mAnswerTarget, mDeclineTarget , mAnswerArrow , mDeclineArrow;
    private View mRootView;
    private ArrayAdapter<String> mMessageListAdapter = null;
    SlidingDrawer mSlidingDrawerView;

    /**
     * Moves the given view so that its center lies over the center of the anchor view.
     */
    static void positionOverCenter(View view, View anchor) {
        // Centers are computed from on-screen coordinates, and each half-size uses integer
        // division before the float addition. For an anchor at (100,200) sized 60x40 and a view at
        // (0,0) sized 20x20, the centers are (130,220) and (10,10), giving offsets 120 and 210.
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        float anchorCenterX = (float) anchorLocation[0] + anchor.getWidth() / 2;
        float anchorCenterY = (float) anchorLocation[1] + anchor.getHeight() / 2;
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        float viewCenterX = (float) viewLocation[0] + view.getWidth() / 2;
        float viewCenterY = (float) viewLocation[1] + view.getHeight() / 2;
        float offsetX = anchorCenterX - viewCenterX;
        float offsetY = anchorCenterY - viewCenterY;
        // The view is moved only when both offsets exceed one pixel. If either axis is already
        // within a pixel, its layout params stay unchanged.
        if (Math.abs(offsetX) > 1.0F && Math.abs(offsetY) > 1.0F) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // With TOP|LEFT gravity the offsets become the left and top margins. In the example
            // above, leftMargin is 120, topMargin is 210 and rightMargin is -10.
            params.leftMargin = (int) offsetX;
            params.rightMargin = view.getWidth() / 2 * -1;
            params.topMargin = (int) offsetY;
            view.setLayoutParams(params);
        }
    }

    static void sendCustomMessage() {
        // A ringing call is preferred, falling back to the first call in the list. The error is
        // logged only when neither exists.
        Call call = CallList.getInstance().getIncomingCall();
        if (call == null) {
            call = CallList.getInstance().getFirstCall();
        }
        if (call == null) {
            InCallLogger.getInstance().error("InCallUI:SS_AnswerFragment",
                    "sendCustomMessage() can't find incoming Call object");
        }
    }

    @Override
    public final AnswerPresenter createPresenter() {
        return new AnswerPresenter();
    }

    @Override
    public final AnswerPresenter.AnswerUi getUi() {
        return this;
    }

    @Override
    public final void showMessageDialog() {
    }

    @Override
    protected final int getLayoutResId() {
        // Names the same layout that onCreateView inflates directly.
        return R.layout.ss_answer_fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        mRootView = inflater.inflate(R.layout.ss_answer_fragment, parent, false);
        InCallLogger.getInstance().debug("InCallUI:SS_AnswerFragment", "Creating view for answer fragment : " + this);
        InCallLogger.getInstance().debug("InCallUI:SS_AnswerFragment", "Created from activity : " + getActivity());
        mAnswerHandle = (ImageView) mRootView.findViewById(R.id.answer_handle);
        mDeclineHandle = (ImageView) mRootView.findViewById(R.id.decline_handle);
        mAnswerTarget = (ImageView) mRootView.findViewById(R.id.answer_target);
        mDeclineTarget = (ImageView) mRootView.findViewById(R.id.decline_target);

        // Dragging the answer handle is tracked against the answer target as its goal view.
        mAnswerHandle.setOnTouchListener(new AnswerSlideListener(getActivity(),
                mAnswerTarget));

        // The answer target view drives the decline listener, with the answer handle passed as
        // that listener's goal view.
        mAnswerTarget.setOnTouchListener(new DeclineSlideListener(getActivity(),
                mAnswerHandle));
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        InCallLogger.getInstance().debug("InCallUI:SS_AnswerFragment", "onDestroyView");
        super.onDestroyView();
    }

    final class MessageListAdapter extends ArrayAdapter<String> {
        final SS_AnswerFragment answerFragment = SS_AnswerFragment.this;

        public MessageListAdapter(Context context, int widgetItem,
                int textViewItem, List<String> objects) {
            super(context, widgetItem, textViewItem, objects);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when offered, and a new one is inflated only when
            // convertView is null.
            View mesgItemView = convertView;

            if (mesgItemView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
                mesgItemView = inflater.inflate(R.layout.message_list_item, parent, false);
            }

            TextView messageView = ((TextView) mesgItemView.findViewById(R.id.message_text));
            messageView.setText(getItem(position));

            ImageView targetTwistImageView = ((ImageView) mesgItemView.findViewById(R.id.message_send));
            // A new click listener is attached on every bind, so it always carries the position
            // this row currently shows.
            targetTwistImageView.setOnClickListener(new AnswerItemClickListener(this, position));

            return mesgItemView;
        }
    }

    public void onResume() {
        super.onResume();
        // Assumes the activity layout contains the drawer, since it is used without a null check.
        mSlidingDrawerView = (SlidingDrawer)getActivity().findViewById(R.id.message_drawer);
        // The drawer reappears on resume only if a message list was configured and not hidden
        // since.
        if( mMessageItems != null){
            mSlidingDrawerView.setVisibility(View.VISIBLE);
            mSlidingDrawerView.c();
        }
        mWidgetListView = (ListView)mSlidingDrawerView.findViewById(R.id.message_list);
    }

    @Override
    public final void configureMessageList(final List<java.lang.String> responsesLst) {
        // The list is looked up in the activity rather than in this fragment's root view.
        mWidgetListView = (ListView) getActivity().findViewById(R.id.message_list);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View headerView = layoutInflater.inflate(R.layout.message_list_header, mWidgetListView, false);
        headerView.setOnClickListener(new AnswerClickListener(this));

        InCallLogger.getInstance().info("InCallUI:SS_AnswerFragment", "mDeclineWithMesgListView : "+
                mWidgetListView.getHeaderViewsCount());

        // Guards against stacking a second header when the list is configured again. Without the
        // check, each call would add one more header row.
        if (mWidgetListView.getHeaderViewsCount() == 0) {
            mWidgetListView.addHeaderView(headerView);
        }

        // Copies the responses so the adapter holds its own list, separate from the caller's.
        mMessageItems = new ArrayList<String>(responsesLst);
        mMessageListAdapter = new MessageListAdapter(
                getActivity(),
                R.layout.message_list_item, R.id.message_text,
                mMessageItems);

        mWidgetListView.setAdapter(mMessageListAdapter);
        // Key events on the list go to AnswerKeyListener, which receives this fragment.
        mWidgetListView.setOnKeyListener(new AnswerKeyListener(this));
    }

    /**
     * Show or hide the answer UI.
     *
     */
    @Override
    public final void showAnswerUi(boolean shown) {
        getView().setVisibility(shown ? View.VISIBLE : View.GONE);
        InCallLogger.getInstance().debug("InCallUI:SS_AnswerFragment", "Show answer UI : " + shown);
        // Hiding the answer UI also clears the stored messages, so a later onResume leaves the
        // drawer hidden.
        if (!shown) {
            hideMessageList();
        }
    }

    final void hideMessageList() {
        if(mSlidingDrawerView!= null ){
            mSlidingDrawerView.setVisibility(View.GONE);
        }
        // Clearing the items is what stops onResume from showing the drawer again.
        mMessageItems = null;
    }

    private final class DeclineSlideListener extends SlideTouchListener {
        public DeclineSlideListener(Context context, View targetView) {
            super(context, targetView);
        }

        @Override
        public void onSlideStart() {
            // While a decline slide runs, the answer handle is disabled and the decline handle is
            // hidden, so only one gesture is shown.
            mAnswerHandle.setEnabled(false);
            mDeclineHandle.setVisibility(View.INVISIBLE);
            // The arrow is stored here and read in onSlideReset, so a reset must follow a start
            // for the field to be set.
            mDeclineArrow = (ImageView) getActivity().findViewById(R.id.decline_arrow);
            // Places the arrow over the center of the answer target before the slide animation
            // starts.
            positionOverCenter( mDeclineArrow, mAnswerTarget);
            mDeclineArrow.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.arrow_slide);
            mDeclineArrow.startAnimation(anim);
        }

        @Override
        public void onSlideReset() {
            mAnswerHandle.setEnabled(true);
            mDeclineHandle.setVisibility(View.VISIBLE);
            mDeclineArrow.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDeclineTriggered() {
            // The message list is hidden before the presenter declines, so the drawer is gone
            // whatever the presenter does next.
            hideMessageList();
            ((AnswerPresenter) SS_AnswerFragment.this.getPresenter()).onDecline(); // decline incoming call
        }

        @Override
        public void onTargetReached() {
            // Reaching the goal view counts as a decline.
            onDeclineTriggered();
        }
    }

    private final class AnswerSlideListener extends SlideTouchListener {
        public AnswerSlideListener(Context context, View targetView) {
            super(context, targetView);
        }

        @Override
        public void onSlideStart() {
            // Mirrors the decline case: the answer target is disabled and the decline target is
            // hidden while this slide runs.
            mAnswerTarget.setEnabled(false);
            mDeclineTarget.setVisibility(View.INVISIBLE);
            // Assigned here and read in onSlideReset, so a reset is expected only after a start.
            mAnswerArrow = (ImageView) getActivity().findViewById(R.id.answer_arrow);
            positionOverCenter(mAnswerArrow,mAnswerHandle);

            mAnswerArrow.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.arrow_slide);
            mAnswerArrow.startAnimation(anim);
        }

        @Override
        public void onAnswerTriggered() {
            // The message list is hidden before the presenter answers with the hosting activity.
            hideMessageList();
            ((AnswerPresenter) SS_AnswerFragment.this.getPresenter()).onAnswer(getActivity()); //answer incoming call
        }

        @Override
        public void onSlideReset() {
            mAnswerTarget.setEnabled(true);
            mDeclineTarget.setVisibility(View.VISIBLE);
            mAnswerArrow.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onTargetReached() {
            // Reaching the goal view counts as an answer.
            onAnswerTriggered();
        }
    }
}
