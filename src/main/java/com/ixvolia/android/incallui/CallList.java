package com.ixvolia.android.incallui;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.ixvolia.android.services.telephony.common.Call;
import com.selnevan.ello.ngn.cache.NetworkService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The calls the in-call screens show, kept in call id order as the call service reports them.
 * A disconnected call stays listed for DISCONNECTED_TIMEOUT_MS so its end can be shown, then it
 * is dropped and the listeners hear of the change.
 */
public final class CallList {
    static final long DISCONNECTED_TIMEOUT_MS = 2000L;
    private static CallList instance;

    private final LinkedHashMap<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    private final Set<CallListListener> listeners = new CopyOnWriteArraySet<CallListListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface CallListListener {
        void onIncomingCall(Call call);

        void onCallListChanged(CallList callList);

        void onDisconnect(Call call);
    }

    public static synchronized CallList getInstance() {
        if (instance == null) {
            instance = new CallList();
        }
        return instance;
    }

    /** Asks the call service to end every listed call. */
    public static void hangUpAllCalls() {
        for (Call call : getInstance().getCalls()) {
            CallActionHelper.getInstance().hangUp(String.valueOf(call.getCallId()));
        }
    }

    public void addListener(CallListListener listener) {
        Preconditions.checkNotNull(listener);
        listeners.add(listener);
    }

    public void removeListener(CallListListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /** Takes the full list from the call service; calls it no longer holds or that are idle go. */
    public void onUpdate(List<Call> update) {
        synchronized (calls) {
            calls.clear();
            for (Call call : update) {
                if (call.getState() != Call.State.IDLE) {
                    calls.put(call.getCallId(), call);
                }
            }
        }
        notifyCallListChanged();
    }

    public void onIncoming(Call call) {
        put(call);
        for (CallListListener listener : listeners) {
            listener.onIncomingCall(call);
        }
        notifyCallListChanged();
    }

    public void onDisconnect(final Call call) {
        put(call);
        for (CallListListener listener : listeners) {
            listener.onDisconnect(call);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean removed;
                synchronized (calls) {
                    Call current = calls.get(call.getCallId());
                    removed = current != null && current.getState() == Call.State.DISCONNECTED;
                    if (removed) {
                        calls.remove(call.getCallId());
                    }
                }
                if (removed) {
                    notifyCallListChanged();
                }
            }
        }, DISCONNECTED_TIMEOUT_MS);
    }

    /** A change made on this side, such as a local hang-up, shown before the service confirms it. */
    public void updateCall(Call call) {
        put(call);
        notifyCallListChanged();
    }

    private void put(Call call) {
        synchronized (calls) {
            calls.put(call.getCallId(), call);
        }
    }

    private void notifyCallListChanged() {
        for (CallListListener listener : listeners) {
            listener.onCallListChanged(this);
        }
    }

    private ArrayList<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<Call>(calls.values());
        }
    }

    private Call getFirstCallWithState(int... states) {
        for (Call call : getCalls()) {
            for (int state : states) {
                if (call.getState() == state) {
                    return call;
                }
            }
        }
        return null;
    }

    public Call getIncomingCall() {
        return getFirstCallWithState(Call.State.INCOMING, Call.State.CALL_WAITING);
    }

    public Call getRingingCall() {
        return getIncomingCall();
    }

    public Call getOutgoingCall() {
        return getFirstCallWithState(Call.State.DIALING, Call.State.REDIALING);
    }

    public Call getPendingOutgoingCall() {
        return getFirstCallWithState(Call.State.CONNECTING);
    }

    public Call getWaitingForAccountCall() {
        return getFirstCallWithState(Call.State.WAITING_FOR_ACCOUNT);
    }

    /** The call in front: an active one, else a lone held call still in focus. */
    public Call getActiveCall() {
        Call call = getFirstCallWithState(Call.State.ACTIVE);
        if (call == null) {
            call = getFirstCallWithState(Call.State.ONHOLD);
            if (call != null && call.getCallFocus() != 1) {
                call = null;
            }
        }
        return call;
    }

    public Call getBackgroundCall() {
        return getFirstCallWithState(Call.State.ONHOLD);
    }

    public Call getDisconnectedCall() {
        return getFirstCallWithState(Call.State.DISCONNECTED);
    }

    public Call getDisconnectingCall() {
        return getFirstCallWithState(Call.State.DISCONNECTING);
    }

    public Call getActiveOrBackgroundCall() {
        Call call = getActiveCall();
        return call != null ? call : getBackgroundCall();
    }

    public Call getFirstCall() {
        ArrayList<Call> list = getCalls();
        return list.isEmpty() ? null : list.get(0);
    }

    public Call getCallById(int callId) {
        synchronized (calls) {
            return calls.get(callId);
        }
    }

    public Call getCallById(String callId) {
        try {
            return getCallById(Integer.parseInt(callId));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public int getNumberOfCalls() {
        synchronized (calls) {
            return calls.size();
        }
    }

    public int getCallCount() {
        return getNumberOfCalls();
    }

    public int getActiveCallCount() {
        int count = 0;
        for (Call call : getCalls()) {
            if (call.getState() == Call.State.ACTIVE) {
                count++;
            }
        }
        return count;
    }

    /** The bearer the calls run on, as NetworkService reports it. */
    public int getNetworkType() {
        return NetworkService.getNetworkCallType();
    }
}
