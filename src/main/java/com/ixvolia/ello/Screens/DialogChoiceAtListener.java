package com.ixvolia.ello.Screens;

import android.content.DialogInterface;

import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * The chosen item index itself becomes MMI_CMD_ROUTING, so the item order defines the stored
 * values.
 */
final class DialogChoiceAtListener implements DialogInterface.OnClickListener {
  final ScreenEngMenu menu;
  final NgnSettings config;

  DialogChoiceAtListener(ScreenEngMenu aScreenEngMenu, NgnSettings aConfig) {
    menu = aScreenEngMenu;
    config = aConfig;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    config.putInt(ConfigKeys.MMI_CMD_ROUTING, which);
    config.reset();
    dialog.dismiss();
  }
}
