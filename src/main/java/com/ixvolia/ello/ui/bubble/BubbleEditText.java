package com.ixvolia.ello.ui.bubble;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.selnevan.ello.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that shows its recipients as bubbles. Each object is kept in the text as a
 * TokenSpan that draws the view getViewForObject gives for it; typing a split character or
 * leaving the field turns the typed text into an object through getDefaultObject. Without focus
 * only the first bubble shows, the others are hidden behind a "+N" count.
 */
public abstract class BubbleEditText extends MultiAutoCompleteTextView {
    private static final String TAG = "SmartChat:BubbleEditText";

    char[] splitChars = {',', ';'};
    String prefix = "";
    int tokenLimit = -1;
    boolean allowDuplicates;
    Object selectedObject;
    final ArrayList<Object> selectedObjects = new ArrayList<Object>();
    final ArrayList<TokenSpan> hiddenSpans = new ArrayList<TokenSpan>();
    final TokenSpanWatcher spanWatcher = new TokenSpanWatcher();
    TokenSpan[] pressedSpans;
    private OverflowCountView countSpan;
    private boolean hidingSpans;
    private final Tokenizer tokenizer = new CommaTokenizer();

    public BubbleEditText(Context context) {
        super(context);
        init();
    }

    public BubbleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTokenizer(tokenizer);
        setFilters(new InputFilter[]{new BubbleInputFilter(this)});
        Editable text = getText();
        text.setSpan(spanWatcher, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * setText gives the field a new Editable: the watcher moves over to it, and the objects are
     * the bubbles of the new text alone, the old text's (hidden ones included) having gone with it.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        Editable editable = getText();
        if (spanWatcher != null && editable != null && editable.getSpanStart(spanWatcher) < 0) {
            editable.setSpan(spanWatcher, 0, editable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            selectedObjects.clear();
            hiddenSpans.clear();
            countSpan = null;
            for (TokenSpan span : editable.getSpans(0, editable.length(), TokenSpan.class)) {
                selectedObjects.add(span.getToken());
            }
        }
    }

    /** The object for text typed without picking a suggestion, or null to drop the text. */
    protected abstract Object getDefaultObject(String completionText);

    /** The view a bubble shows for the object. */
    protected abstract View getViewForObject(Object object);

    public List<Object> getObjects() {
        return new ArrayList<Object>(selectedObjects);
    }

    public int getRecipientsCount() {
        return selectedObjects.size();
    }

    /** Adds the entry as a bubble. */
    public void selectEntry(Object entry) {
        post(new SelectItemRunnable(this, entry, entry == null ? "" : entry.toString()));
    }

    public void removeObject(Object object) {
        post(new RemoveSpansRunnable(this, object));
    }

    private int cursor() {
        int end = getSelectionEnd();
        return end <= 0 ? getText().length() : end;
    }

    private String currentCompletionText() {
        Editable text = getText();
        int end = cursor();
        int start = tokenizer.findTokenStart(text, end);
        start = Math.max(start, prefix.length());
        return start >= end ? "" : text.subSequence(start, end).toString().trim();
    }

    /** Turns the typed text into a bubble when no suggestion is picked; a repeat's text is dropped. */
    @Override
    public void performCompletion() {
        if (getAdapter() != null && isPopupShowing() && getListSelection() != ListView.INVALID_POSITION) {
            super.performCompletion();
            return;
        }
        String typed = currentCompletionText();
        Object object = typed.isEmpty() ? null : getDefaultObject(typed);
        if (object != null && (allowDuplicates || !selectedObjects.contains(object))) {
            selectedObject = object;
            replaceText(typed);
        } else if (object != null) {
            getText().delete(Math.max(tokenizer.findTokenStart(getText(), cursor()), prefix.length()), cursor());
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object object) {
        selectedObject = object;
        return object == null ? "" : object.toString();
    }

    /** Replaces the token being typed by a bubble for selectedObject. */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        if (selectedObject == null) {
            return;
        }
        Editable editable = getText();
        int end = cursor();
        int start = Math.max(tokenizer.findTokenStart(editable, end), prefix.length());
        editable.replace(start, end, buildSpannable(selectedObject, text));
    }

    private SpannableStringBuilder buildSpannable(Object object, CharSequence text) {
        String shown = text == null || text.length() == 0 ? object.toString() : text.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(shown + ", ");
        TokenSpan span = new TokenSpan(getViewForObject(object), object);
        ssb.setSpan(span, 0, ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /** Appends a bubble for the object at the end of the text. */
    void addObject(Object object, CharSequence text) {
        if (tokenLimit != -1 && selectedObjects.size() >= tokenLimit) {
            return;
        }
        Editable editable = getText();
        int end = editable.length();
        int start = Math.max(tokenizer.findTokenStart(editable, end), prefix.length());
        editable.replace(start, end, buildSpannable(object, text));
        post(new SelectionRunnable(this, editable));
    }

    /** Removes a visible bubble together with its text. */
    void removeSpan(TokenSpan span) {
        Editable editable = getText();
        int start = editable.getSpanStart(span);
        int end = editable.getSpanEnd(span);
        if (start < 0) {
            return;
        }
        if (end < editable.length() && editable.charAt(end) == ' ') {
            end++;
        }
        editable.removeSpan(span);
        editable.delete(start, end);
    }

    /** Shows the number of hidden bubbles, or drops the count when none are hidden. */
    void refreshHiddenSpans() {
        Editable editable = getText();
        if (countSpan == null) {
            return;
        }
        int start = editable.getSpanStart(countSpan);
        if (hiddenSpans.isEmpty()) {
            if (start >= 0) {
                editable.delete(start, editable.getSpanEnd(countSpan));
                editable.removeSpan(countSpan);
            }
            countSpan = null;
            return;
        }
        countSpan.setCount(hiddenSpans.size());
        if (start >= 0) {
            editable.setSpan(countSpan, start, editable.getSpanEnd(countSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            expandSpans();
        } else {
            performCompletion();
            collapseSpans();
        }
    }

    /** Keeps the first bubble and hides the others behind a "+N" count. */
    private void collapseSpans() {
        Editable editable = getText();
        TokenSpan[] spans = editable.getSpans(0, editable.length(), TokenSpan.class);
        if (spans.length < 2 || countSpan != null) {
            return;
        }
        hidingSpans = true;
        for (int i = 1; i < spans.length; i++) {
            hiddenSpans.add(spans[i]);
            removeSpan(spans[i]);
        }
        hidingSpans = false;
        countSpan = new OverflowCountView(hiddenSpans.size(), getContext(), getCurrentTextColor(),
                (int) getTextSize(), getWidth() > 0 ? getWidth() : Integer.MAX_VALUE / 2);
        int start = editable.length();
        editable.append("+");
        editable.setSpan(countSpan, start, editable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** Puts the hidden bubbles back into the text. */
    private void expandSpans() {
        Editable editable = getText();
        if (countSpan != null) {
            int start = editable.getSpanStart(countSpan);
            if (start >= 0) {
                editable.delete(start, editable.getSpanEnd(countSpan));
            }
            editable.removeSpan(countSpan);
            countSpan = null;
        }
        hidingSpans = true;
        for (TokenSpan span : hiddenSpans) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(span.getToken().toString() + ", ");
            ssb.setSpan(span, 0, ssb.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editable.append(ssb);
        }
        hiddenSpans.clear();
        hidingSpans = false;
    }

    /** A press held on a bubble long enough calls its onLongPress. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        Editable text = getText();
        if (action == MotionEvent.ACTION_DOWN && text != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            TokenSpan[] spans = offset < 0 ? new TokenSpan[0] : text.getSpans(offset, offset, TokenSpan.class);
            pressedSpans = spans.length > 0 ? spans : null;
            if (pressedSpans != null) {
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(longPress);
            pressedSpans = null;
        }
        return super.onTouchEvent(event);
    }

    private final Runnable longPress = new LongPressRunnable(this);

    /** A bubble in the text: draws the object's view in place of its characters. */
    public class TokenSpan extends ViewSpan {
        private final Object token;

        public TokenSpan(View view, Object token) {
            super(view, getWidth() > 0 ? getWidth() : Integer.MAX_VALUE / 2);
            this.token = token;
        }

        public Object getToken() {
            return token;
        }

        /** A long press removes the bubble. */
        public void onLongPress() {
            DebugLog.logDebug(TAG, "onLongPress " + token);
            removeObject(token);
        }
    }

    /** Keeps selectedObjects in step with the bubbles added to and removed from the text. */
    final class TokenSpanWatcher implements SpanWatcher {
        @Override
        public void onSpanAdded(Spannable text, Object what, int start, int end) {
            if (what instanceof TokenSpan && !hidingSpans) {
                selectedObjects.add(((TokenSpan) what).getToken());
            }
        }

        @Override
        public void onSpanRemoved(Spannable text, Object what, int start, int end) {
            if (what instanceof TokenSpan && !hidingSpans) {
                selectedObjects.remove(((TokenSpan) what).getToken());
            }
        }

        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
        }
    }
}
