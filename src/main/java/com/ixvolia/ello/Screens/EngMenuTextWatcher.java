package com.ixvolia.ello.Screens;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Marks the settings changed on every text change. The before and after callbacks do
 * nothing.
 */
final class EngMenuTextWatcher implements TextWatcher {
  final ScreenEngMenu menu;
  
  EngMenuTextWatcher(final ScreenEngMenu aScreenEngMenu) {
    menu = aScreenEngMenu;
  }
  
  
  @Override
  public final void afterTextChanged(Editable editable) {
  }
  
  
  @Override
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }
  
  
  @Override
  public final void onTextChanged(CharSequence s, int start, int before, int count) {
    ScreenEngMenu.markSettingsChanged(menu);
  }
}
