package com.ixvolia.ello.Screens;

import android.content.DialogInterface;

import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Stores the picked index as USSD_CMD_ROUTING. The item order therefore fixes what each stored
 * number means.
 */
final class DialogChoiceAuListener implements DialogInterface.OnClickListener {
  final ScreenEngMenu menu;
  final NgnSettings config;

  DialogChoiceAuListener(ScreenEngMenu aScreenEngMenu, NgnSettings aConfig) {
    menu = aScreenEngMenu;
    config = aConfig;
  }

  @Override
  public final void onClick(final DialogInterface dialog, final int which) {
    config.putInt(ConfigKeys.USSD_CMD_ROUTING, which);
    config.reset();
    dialog.dismiss();
  }
}
