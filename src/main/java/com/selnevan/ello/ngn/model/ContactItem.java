/*
 * Mutable contact-list entry with public name, account, phone and photo fields, which ItemMerger
 * can merge by phone number and which sorts by sortName.
 */
package com.selnevan.ello.ngn.model;

import android.graphics.Bitmap;

import com.ixvolia.android.contacts.common.ContactDataUtils;
import com.ixvolia.android.contacts.common.ItemMerger;
import com.selnevan.ello.ngn.utils.BaseModel;

import java.util.HashMap;
import java.util.LinkedHashSet;

public final class ContactItem extends BaseModel implements ItemMerger.Mergeable, Comparable {
  public int order;
  public LinkedHashSet<NgnPhoneNumber> numbers;
  public int version;
  public int dataType;
  public int sourceId;
  public int contactType;
  public boolean isPrimary;
  public boolean isFavorite;
  public boolean isVisible;
  public int rawId;
  public int pageCount;
  public boolean isDeleted;
  public String phoneNumber;
  public String accountName;
  public int accountType;
  public String displayName;
  public String label;
  public int dataId;
  public String familyName;
  public String givenName;
  public String suffix;
  public int groupId;
  public long lastContacted;
  public String prefix;
  public String sortName;
  public String middleName;
  public int callCount;
  public int matchCount;
  public String note;
  public Bitmap photo;
  public int rank;
  public Bitmap thumbnail;
  public HashMap<NgnPhoneNumber, ConversationEvent> numberToEvent;
  public boolean isSelected = false;
  public boolean isChecked = false;

  /**
   * Merging depends on the phoneNumber field alone: both values go to ContactDataUtils.isSameData
   * under the phone MIME type, so two items with different names but the same number count as one
   * entry; other must be a ContactItem.
   */
  @Override
  public final boolean shouldMergeWith(Object other) {
    boolean flag = false;

    flag = ContactDataUtils.isSameData("vnd.android.cursor.item/phone_v2", this.phoneNumber, "vnd.android.cursor.item/phone_v2", ((ContactItem) other).phoneNumber);
    return flag;
  }

  /**
   * Plain case-sensitive String order on sortName, so both items need a non-null sortName before
   * sorting.
   */
  @Override
  public final int compareTo(Object o) {
    ContactItem other = (ContactItem) o;
    return this.sortName.compareTo(other.sortName);
  }
}
