package com.ixvolia.ello.Screens;

import android.content.DialogInterface;

import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * The selected index is saved unchanged as SUPPSERV_CMD_ROUTING, so reordering the items changes
 * the stored meanings.
 */
final class DialogChoiceAvListener implements DialogInterface.OnClickListener {
  final ScreenEngMenu menu;
  final NgnSettings config;

  DialogChoiceAvListener(ScreenEngMenu aScreenEngMenu, NgnSettings aConfig) {
    menu = aScreenEngMenu;
    config = aConfig;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    config.putInt(ConfigKeys.SUPPSERV_CMD_ROUTING, which);
    config.reset();
    dialog.dismiss();
  }
}
