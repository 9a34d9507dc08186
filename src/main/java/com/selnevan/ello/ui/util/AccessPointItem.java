/*
 * Holds a name and an enabled flag that are set once in the constructor, which logs both; the two
 * getters return them, and nothing here changes them later.
 */
package com.selnevan.ello.ui.util;

import com.selnevan.ello.debug.DebugLog;

public final class AccessPointItem
{
  private String name;
  private boolean enabled;
  
  public AccessPointItem(String name, boolean enabled)
  {
    DebugLog.logInfo("SmartChat:AccessPointItem", name + " : " + enabled);
    this.name = name;
    this.enabled = enabled;
  }
  
  public final String getName()
  {
    return this.name;
  }
  
  public final boolean getEnabled()
  {
    return this.enabled;
  }

}
