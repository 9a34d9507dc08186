package com.ixvolia.ello.ui;

import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.selnevan.ello.ngn.model.NgnPhoneNumber;

/**
 * <p>
 * A {@code PhoneNumberFormattingWatcher} formats phone number input as the
 * user types, using an as-you-type formatter for the given region.
 * </p>
 * <p>
 * This class implements {@link TextWatcher} so that it can be attached to a
 * text field with {@code addTextChangedListener}.
 */
public final class PhoneNumberFormattingWatcher
    implements TextWatcher {
  private boolean selfChanging = false;
  private boolean deleting;

  private com.google.i18n.phonenumbers.AsYouTypeFormatter formatter;

  /**
   * Use a {@link PhoneNumberFormattingWatcher} for the default country.
   */
  public PhoneNumberFormattingWatcher() {
    this(NgnPhoneNumber.getCountryCode());
  }

  /**
   * Create a {@link PhoneNumberFormattingWatcher} for a specific region.
   */
  public PhoneNumberFormattingWatcher(String locale) {
    // A null region throws at once.
    if (locale == null) {
      throw new IllegalArgumentException();
    }

    formatter = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getAsYouTypeFormatter(locale);
  }

  /**
   * rememberPos chooses which formatter call is used. It is true only for the last non-separator
   * at or before the cursor.
   */
  private String formatChar(char c, boolean rememberPos) {
    String result;
    if (rememberPos) {
      result = formatter.inputDigitAndRememberPosition(c);
    } else {
      result = formatter.inputDigit(c);
    }
    return result;
  }

  private static boolean hasSeparator(CharSequence text, int start, int count) {
    for (int i = start; i < start + count; i++) {
      if (!PhoneNumberUtils.isNonSeparator(text.charAt(i))) {
        return true;
      }
    }
    return false;
  }

  public final synchronized void afterTextChanged(Editable text) {
    if (deleting) {
      // Formatting stays off until the text has been cleared.
      deleting = text.length() != 0;
      return;
    }

    if (selfChanging) {
      return;
    }

    // Feed every non-separator into the formatter, remembering the cursor
    // position.
    int len = text.length();
    // Each non-separator is passed on only once the next one is found, so the last one is handled
    // after the loop. For "55-12" with the cursor after "55", curPos is 1 and the second 5 carries
    // the flag. A cursor at 0 gives curPos -1, so no character carries the flag.
    char lastNonSeparator = 0;
    int curPos = Selection.getSelectionEnd(text) - 1;
    boolean curPosFound = false;
    String s = null;
    formatter.clear();
    for(int i = 0; i < len; i++) {
        char c = text.charAt(i);
        if (PhoneNumberUtils.isNonSeparator(c)) {
            if (lastNonSeparator != 0) {
                s = formatChar(lastNonSeparator, curPosFound);
                curPosFound = false;
            }
            lastNonSeparator = c;
        }
        if (i == curPos) curPosFound = true;
    }

    if (lastNonSeparator != 0) {
        s = formatChar(lastNonSeparator, curPosFound);
    }

    // s stays null when the text has no non-separators, and the text is then left as typed.
    if (s != null) {
      int curPos1 = formatter.getRememberedPosition();

      // Ignore the change events caused by our own replace.
      selfChanging = true;
      text.replace(0, text.length(), s, 0, s.length());
      // The cursor is moved only if the Editable holds exactly the formatted string after the
      // replace; otherwise the cursor is left where the replace put it.
      if (s.equals(text.toString())) {
        Selection.setSelection(text, curPos1);
      }
      selfChanging = false;
    }
  }

  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    if (selfChanging || deleting) return;
    if (count <= 0) return;

    deleting = hasSeparator(s, start, count);
  }

  public final void onTextChanged(CharSequence s, int start, int before, int count) {
    if (selfChanging || deleting) return;
    if (count <= 0) return;

    deleting = hasSeparator(s, start, count);
  }
}
