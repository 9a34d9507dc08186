/*
 * Binds contact search results to rows that show an avatar and the contact name or phone number.
 * The matched part is split into before, match and after pieces. The item's rank chooses the text
 * layout: 15 means a name match, 20 a number match, and any other value shows the plain name. The
 * avatar is the rounded contact photo, a letter avatar when the name starts with an ASCII letter,
 * or a coloured default avatar. A click on a row's content reaches the constructor's AdHocCallback
 * through SearchDetailsClickListener.
 */
package com.ixvolia.ello.ui;

import com.ixvolia.ello.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvolia.ello.ui.bubble.BitmapImageView;
import com.ixvolia.ello.ui.bubble.ColorAvatarView;
import com.ixvolia.ello.ui.bubble.LetterAvatarView;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.LinkedHashMap;

public final class SearchResultAdapter extends ArrayAdapter<ContactItem> {

	/**
	 * Shared by all instances and reassigned by each constructor call.
	 */
	private static int[] colors;
	/**
	 * This is applied to a one-character string, so it matches exactly when that character is an
	 * ASCII letter. "A" matches, while "1" and "É" do not.
	 */
	private String letterPattern = ".*[a-zA-Z]+.*";
	private Context context;
	private AppUtils appUtils;
	/**
	 * Package-visible so that SearchDetailsClickListener can call it.
	 */
	AdHocMessageFragment.AdHocCallback callback;
	boolean discoveryEnabled;

	/**
	 * Holds a BitmapLruCache, which is ordered by access and keeps at most six bitmaps.
	 */
	private LinkedHashMap<Integer, Bitmap> bitmapCache;

	public SearchResultAdapter(Context context, AdHocMessageFragment.AdHocCallback cb) {
		super(context, R.layout.conversation_list_row);
		this.context =context;
		DebugLog.logDebug("SmartChat:FeaturesUtil", "Enter isDiscoveryFeatureSupported");
		// The discovery engineering-menu flag is read only here, with true as the default. Later
		// configuration changes do not reach this adapter.
		boolean discoveryEngMenuPrefs = Engine.getInstance().getConfigurationService()
				.getBoolean(ConfigKeys.DISCOVERY_ENG_MENU, true);
		DebugLog.logDebug("SmartChat:FeaturesUtil", "discoveryEngMenuPrefs : " + discoveryEngMenuPrefs);
		this.discoveryEnabled = discoveryEngMenuPrefs;
		this.bitmapCache = new BitmapLruCache(this);
		DebugLog.logDebug("SmartChat:AddHocMessageListAdapter", "AllConversationAdapter()");
		this.callback = cb;
		colors = com.ixvolia.ello.ui.AppUtils.getMaterialColors();
		this.appUtils = new AppUtils();
	}

	@Override
	public View getView(int pos, View row, ViewGroup parent) {
		DebugLog.logDebug("SmartChat:AddHocMessageListAdapter", "getView()");
		ViewHolder viewHolder;
		// New rows are inflated and their views looked up once. Recycled rows get their holder
		// back from the tag.
		if (row == null) {
			//Create a view
			row = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.conversation_list_row, parent, false);

			//Create our view holder
			viewHolder = new ViewHolder();
			viewHolder.contentLayout = (LinearLayout) row.findViewById(R.id.conversation_row_comm_alias);
			viewHolder.avatarView = (ImageView) row.findViewById(R.id.conversation_row_icon);
			viewHolder.touchTarget = (LinearLayout) row.findViewById(R.id.conversation_row_touch);
			viewHolder.prefixText = (TextView) row.findViewById(R.id.conversation_row_search_str1);
			viewHolder.matchText = (TextView) row.findViewById(R.id.conversation_row_search_str2);
			viewHolder.suffixText = (TextView) row.findViewById(R.id.conversation_row_search_str3);
			viewHolder.nameText = (TextView) row.findViewById(R.id.conversation_row_placeholder);
			viewHolder.numberPrefix = (TextView) row.findViewById(R.id.conversation_row_num_str1);
			viewHolder.numberMatch = (TextView) row.findViewById(R.id.conversation_row_num_str2);
			viewHolder.numberSuffix = (TextView) row.findViewById(R.id.conversation_row_num_str3);
			viewHolder.labelText = (TextView) row.findViewById(R.id.conversation_row_label);

			//Set the holder to the view
			row.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)row.getTag();
		}

		ContactItem message = getItem(pos);

        if(message.photo != null) {
             Bitmap photoBitmap= message.photo;
             // The item's dataType is used as the cache key.
             int contactId = message.dataType;
             DebugLog.logDebug("SmartChat:AddHocMessageListAdapter","Enter getCachedMessageItem contactId ="+contactId);
             Bitmap avatar = bitmapCache.get(contactId);
             // On a cache miss the photo is rounded at its full width and height. Either way the
             // result becomes the item's thumbnail and is drawn through a BitmapImageView into the
             // row's bitmap.
             if(avatar == null)
            	 avatar = com.ixvolia.ello.ui.AppUtils.getRoundedCornerBitmap(photoBitmap, photoBitmap.getWidth(),photoBitmap.getHeight());
            message.thumbnail = avatar;
            BitmapImageView bitmapImageView = new BitmapImageView(context);
            bitmapImageView.setImageBitmap(avatar);
            viewHolder.avatarView.setImageBitmap(bitmapImageView.createBitmap(bitmapImageView));
            
        } else if(message.displayName.substring(0,1).matches(letterPattern)) {
            // The name starts with a letter, so a one-letter circle avatar is built, coloured with
            // the item's version field. The letter comes from the name after
            // appUtils.replaceAllNumbers.
            LetterAvatarView letterAvatarView = new  LetterAvatarView(context);
    		letterAvatarView.setLettersNumber(1);
    		letterAvatarView.setLetterSize(25);
    		letterAvatarView.setShapeType(LetterAvatarView.ShapeType.CIRCLE);
    		//Background of view
    		letterAvatarView.setBackground(context.getResources().getDrawable(R.drawable.message_default_avatar));
    		letterAvatarView.setShapeColor(message.version);
    		letterAvatarView.setLetter(appUtils.replaceAllNumbers(message.displayName));
            viewHolder.avatarView.setImageBitmap(letterAvatarView.createBitmap(letterAvatarView));
            
        } else {
        // For any other first character, the default avatar drawable becomes the thumbnail and is
        // tinted through ColorAvatarView using the item's version.
        BitmapDrawable drawable = (BitmapDrawable)NgnAppInfo.getContext().getResources().getDrawable(R.drawable.message_default_avatar);
        message.thumbnail = drawable.getBitmap();
        ColorAvatarView colorAvatarView= new  ColorAvatarView(context);
        colorAvatarView.setImageBitmap(drawable.getBitmap());
        colorAvatarView.setColor(message.version);
        viewHolder.avatarView.setImageBitmap(colorAvatarView.createBitmap(colorAvatarView, 300));
         }		
		
		
		// The background and touch listener are set again on every bind because the row may be
		// recycled from another item.
		row.setBackgroundColor(getContext().getResources().getColor(R.color.white));
		
		// Setting an onTouchListener for debugging purposes
		viewHolder.touchTarget.setOnTouchListener(new TouchLogListener(this));
		// Clear old views
		viewHolder.nameText.setText("");
		// All eight text views are cleared so that any view a branch below leaves unfilled stays
		// empty. This matters for recycled rows and for SearchDetailsClickListener, which joins
		// the three number views.
		viewHolder.prefixText.setText("");
		viewHolder.matchText.setText("");
		viewHolder.suffixText.setText("");
		viewHolder.numberPrefix.setText("");
		viewHolder.numberMatch.setText("");
		viewHolder.numberSuffix.setText("");
		viewHolder.labelText.setText("");
		
		if(message.rank == 15) {
			DebugLog.logDebug("SmartChat:AddHocMessageListAdapter"," eventType 15");
			
			// It is contact match, so set Content layout to visible and name text view to invisible
			viewHolder.contentLayout.setVisibility(View.VISIBLE);
			viewHolder.nameText.setVisibility(View.GONE);

			viewHolder.prefixText.setVisibility(View.VISIBLE);
			viewHolder.matchText.setVisibility(View.VISIBLE);
			viewHolder.suffixText.setVisibility(View.VISIBLE);

			// accountName holds the searched text, which is located in the display name.
			String searchStr = message.accountName;
			String name = message.displayName;

			DebugLog.logVerbose("SmartChat:AddHocMessageListAdapter", "searchSnippet= " + searchStr + " displayname =" + name + "startIndex =" + 0 + "snippet len" + searchStr.length());

			// The search ignores case, but the pieces are cut from the name itself, so the
			// original case is shown. For example, name "Johnson" with search "jo" gives start 0,
			// match "Jo" and suffix "hnson".
			int start = name.toUpperCase().indexOf(searchStr.toUpperCase());
			if (start == 0) {
				// At start of name, no need for empty str1
				int end = searchStr.length();
				String prefix = name.substring(0, end);
				viewHolder.matchText.setText(prefix);

				end = name.length();
				String suffix = name.substring(searchStr.length(), end);
				viewHolder.suffixText.setText(suffix);

				DebugLog.logDebug("SmartChat:AddHocMessageListAdapter", "snippet at first place str1 = " + prefix + " &str2 = " + suffix + "start =" + searchStr.length() + " end=" + end + " number = " + message.phoneNumber);
			} else {
				if (searchStr.charAt(0) ==' ') {
					// snippet starts with space
					DebugLog.logInfo("SmartChat:AddHocMessageListAdapter", "snippet start with space");
				}

				// Name "Ann Jones" with search "jon" gives start 4, prefix "Ann " and match "Jon".
				// Since 4+3+1=8 is within length 9, the suffix is "es". With "Ann Jo" and "jo",
				// 4+2+1=7 exceeds 6, so the suffix keeps its cleared empty text.
				String prefix = name.substring(0, start);
				if (prefix.length() > 0 ){
					viewHolder.prefixText.setText(prefix);

					String midStr = name.substring(start, start + searchStr.length());
					String suffix = null;
					if ((start + searchStr.length() + 1) <= name.length()) {
						// Middle string found
						viewHolder.matchText.setText(midStr);
						suffix = name.substring(start + searchStr.length(), name.length());
						if (suffix != null && suffix.length() > 0 ) {
							// Need to have non null suffix
							viewHolder.suffixText.setText(suffix);
						} else {
							viewHolder.suffixText.setText("");
						}
					} else {
						// No middle string, so just set the text
						viewHolder.matchText.setText(midStr);
					}
					DebugLog.logDebug("SmartChat:AddHocMessageListAdapter", "snippet at middle place str1= " + prefix + " str2=" + midStr + "&str3" + suffix + " number = " + message.phoneNumber);
				}
			}

			// The whole phone number goes into the first number view, and the match view stays
			// visible but empty. A click therefore rebuilds exactly this number.
			viewHolder.numberPrefix.setText(message.phoneNumber);
			viewHolder.labelText.setText(message.label);
			viewHolder.numberPrefix.setVisibility(View.VISIBLE);
			viewHolder.numberMatch.setVisibility(View.VISIBLE);
			viewHolder.numberSuffix.setVisibility(View.GONE);
		} else if(message.rank == 20) {
			// It is number host match, so set Content layout to visible and name text view to visible
			// Displaying contact name of the host
			DebugLog.logInfo("SmartChat:AddHocMessageListAdapter"," Received Event type 20");

			viewHolder.contentLayout.setVisibility(View.VISIBLE);

			viewHolder.prefixText.setVisibility(View.GONE);
			viewHolder.matchText.setVisibility(View.GONE);
			viewHolder.suffixText.setVisibility(View.GONE);

			viewHolder.numberPrefix.setVisibility(View.GONE);
			viewHolder.numberMatch.setVisibility(View.GONE);
			viewHolder.numberSuffix.setVisibility(View.GONE);

			viewHolder.nameText.setVisibility(View.VISIBLE);
			viewHolder.nameText.setText(message.displayName);

			// For rank 20, accountName holds digits matched within phoneNumber. Every piece starts
			// hidden, and only the pieces used are shown again.
			String matchStr = message.accountName;
			String hostNum = message.phoneNumber;
			if (hostNum.contentEquals(matchStr)) {
				// Full number
				DebugLog.logInfo("SmartChat:AddHocMessageListAdapter", " snippet has full number");
				viewHolder.numberMatch.setVisibility(View.VISIBLE);
				viewHolder.numberMatch.setText(hostNum);
			} else {
				// The search is case-sensitive. With "5551234", "555" gives match "555" and suffix
				// "1234", and "512" gives prefix "55", match "512" and suffix "34". With "234" the
				// suffix is empty.
				int start = hostNum.indexOf(matchStr);
				if (start == 0) {
					// At start of number, no need for empty num1
					String num2 = hostNum.substring(matchStr.length());

					DebugLog.logInfo("SmartChat:AddHocMessageListAdapter", " snippet Matched first digits num1:" + matchStr + " num2:" + num2);
					viewHolder.numberMatch.setText(matchStr);
					viewHolder.numberSuffix.setText(num2);

					viewHolder.numberMatch.setVisibility(View.VISIBLE);
					viewHolder.numberSuffix.setVisibility(View.VISIBLE);
				} else {
					String num1 = hostNum.substring(0, start);
					if (num1.length() > 0) {
						String num2 = hostNum.substring(start, start + matchStr.length());
						DebugLog.logInfo("SmartChat:AddHocMessageListAdapter", " snippet Matched middle digits num1:" + num1 + " num2:" + num2);
						viewHolder.numberPrefix.setText(num1);
						viewHolder.numberPrefix.setVisibility(View.VISIBLE);

						if (start + matchStr.length() <= hostNum.length()) {
							String num3 = hostNum.substring(start + matchStr.length(), hostNum.length());
							viewHolder.numberMatch.setText(num2);
							viewHolder.numberMatch.setVisibility(View.VISIBLE);

							if (num3 !=null && num3.length() > 0) {
								DebugLog.logInfo("SmartChat:AddHocMessageListAdapter", " snippet Matched middle digits num3:" + num3);
								viewHolder.numberSuffix.setText(num3);
							} else {
								DebugLog.logInfo("SmartChat:AddHocMessageListAdapter", " snippet Matched middle digits to end");
								viewHolder.numberSuffix.setText("");
							}
							viewHolder.numberSuffix.setVisibility(View.VISIBLE);
						} else {
							DebugLog.logDebug("SmartChat:AddHocMessageListAdapter", "snippet at middle place num1= " + num1 + " num2 : " + num2 + " &num3 : "+ (String) null);
							viewHolder.matchText.setText(num2);
							// No second match string, so put in first but set to empty
							viewHolder.suffixText.setText("");
						}

						DebugLog.logVerbose("SmartChat:AddHocMessageListAdapter", "snippet at middle place num1= " + viewHolder.prefixText.getText().toString() + " num2 : "+
							viewHolder.matchText.getText().toString() + " &num3 : " + viewHolder.suffixText.getText().toString());
					}
				}
			}
		} else {
			DebugLog.logDebug("SmartChat:AddHocMessageListAdapter", " no eventType ");

			// Not a search match, so show only the name
			viewHolder.contentLayout.setVisibility(View.VISIBLE);

			viewHolder.prefixText.setVisibility(View.GONE);
			viewHolder.matchText.setVisibility(View.GONE);
			viewHolder.suffixText.setVisibility(View.GONE);
			viewHolder.nameText.setVisibility(View.VISIBLE);
			viewHolder.nameText.setText(message.displayName);
		}
		
		// A new listener is built on every bind and replaces the previous item's listener, so the
		// click reports this row's current item.
		viewHolder.contentLayout.setOnClickListener(new SearchDetailsClickListener(this,viewHolder,message));
		return row;
	}




	@Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(bitmapCache != null){
            synchronized (bitmapCache) {
                bitmapCache.clear();
            }
        }
    }



	/**
	 * Holds the child views of one row, looked up once after inflation and kept in the row's tag.
	 * SearchDetailsClickListener reads the number views from it.
	 */
	public static final class ViewHolder{
		LinearLayout contentLayout;
		ImageView avatarView;
		LinearLayout touchTarget;
		TextView prefixText;
		TextView matchText;
		TextView suffixText;
		TextView numberPrefix;
		TextView numberMatch;
		TextView numberSuffix;
		TextView nameText;
		TextView labelText;
	}
}
