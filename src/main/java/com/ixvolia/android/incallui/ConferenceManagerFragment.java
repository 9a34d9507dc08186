package com.ixvolia.android.incallui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvolia.android.services.telephony.common.Call;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists who is in the active conference call, updated as the call list changes.
 */
public abstract class ConferenceManagerFragment extends Fragment
        implements CallList.CallListListener {
    private ListView participants;
    private ArrayAdapter<String> adapter;

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        participants = (ListView) root.findViewById(R.id.participantList);
        adapter = new ArrayAdapter<String>(inflater.getContext(),
                android.R.layout.simple_list_item_1, new ArrayList<String>());
        participants.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        CallList.getInstance().addListener(this);
        onCallListChanged(CallList.getInstance());
    }

    @Override
    public void onPause() {
        super.onPause();
        CallList.getInstance().removeListener(this);
    }

    @Override
    public void onCallListChanged(CallList callList) {
        ArrayList<String> numbers = new ArrayList<String>();
        Call conference = callList.getActiveOrBackgroundCall();
        if (conference != null && conference.isConferenceCall()) {
            numbers.addAll(conference.getChildCalls().values());
            Collections.sort(numbers);
        }
        adapter.clear();
        adapter.addAll(numbers);
    }

    @Override
    public void onIncomingCall(Call call) {
    }

    @Override
    public void onDisconnect(Call call) {
    }
}
