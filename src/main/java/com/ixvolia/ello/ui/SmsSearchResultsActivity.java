/*
 * Runs a text search over the device's conversations, SMS and MMS messages and shows the matches
 * as a sectioned list whose rows open the matching conversation. A search intent supplies the
 * query, which handleIntent trims and hands to loadMultiSearch; that method builds a fresh
 * SearchResultsAdapter and starts a MessageSearchTask. On the background thread the task adds a
 * header and rows for conversations whose display name matches, then SMS whose body matches, then
 * MMS text parts that match, through loadSmsResults, searchMmsText and loadMmsByIds, all writing
 * into the shared adapter field and matchCount. onPostExecute attaches the filled adapter, and
 * getView resolves each row's thread into a Conversation and binds it.
 */
package com.ixvolia.ello.ui;

import static com.ixvolia.ello.ui.ConversationListUtil.getCachedBitmap;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.ConversationListUtil.BitmapWorkerTask;
import com.ixvolia.ello.ui.ConversationListUtil.ViewHolder;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnContactService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.Conversation;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;

/**
 * Needs a layout that gives getListView a ListView and holds a TextView with id
 * android.R.id.empty; both are looked up once in onCreate.
 */
public class SmsSearchResultsActivity extends AppCompatListActivity {
  /**
   * Number of SMS and MMS result rows added so far; reset to zero for each search and used at the
   * end of loadMmsByIds as the message header's count.
   */
  private int matchCount;
  /**
   * Trimmed query of the current search; loadSmsResults passes this field to searchMmsText, so it
   * must be set before the task runs.
   */
  private String searchQuery;
  /**
   * One Calendar reused for every row's date, since rows are bound one at a time in getView on the
   * UI thread.
   */
  private Calendar calendar = Calendar.getInstance();
  /**
   * Filled by the search task in the background and attached to the list only in onPostExecute.
   */
  private SearchResultsAdapter adapter = null;
  TextView emptyView = null;
  ListView listView;
  /**
   * Latest started search, kept so that a new search, a back press or destroy can cancel it.
   */
  MessageSearchTask searchTask;

  @Override
  protected void onCreate(final @Nullable Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "inside onCreate SmsSearchResultsActivity");
    setContentView(R.layout.layout_search_list_view);

    listView = getListView();
    // Shown by the list only after a search finds nothing, when onPostExecute sets its text and
    // registers it as the empty view.
    emptyView = (TextView) findViewById(android.R.id.empty);

    // The launching intent is handled here; later search intents arrive through onNewIntent.
    handleIntent(this.getIntent());
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "inside onNewintent SmsSearchResultsActivity");
    super.onNewIntent(intent);
    // setIntent makes getIntent return the new search rather than the intent that first created
    // the activity.
    setIntent(intent);
    handleIntent(getIntent());
  }

  @Override
  public void onBackPressed() {
    // Cancelling stops a pending task from starting and keeps a running one from reaching
    // onPostExecute, because AsyncTask calls onCancelled instead.
    cancelSearchTask();
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Same cancel as on back press, so a search that finishes after destroy does not set an
    // adapter on this activity.
    cancelSearchTask();
    super.onDestroy();
  }

  private void handleIntent(final Intent intent) {
    DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "inside handle intent SmsSearchResultsActivity");
    // Only ACTION_SEARCH intents start a search; any other action only gets the status bar color
    // applied below.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      String query = intent.getStringExtra(SearchManager.QUERY);
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "The query = " + query);
      if (query == null) {
        // Falls back to the EXTRA_DATA_KEY extra when the intent carries no QUERY extra.
        query = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
      }

      // A query of only spaces fails this check.
      if (query != null && !query.trim().isEmpty()) {
        DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "search String is " + query.trim());
        query = query.trim();
        // Shows the up arrow; onOptionsItemSelected maps it to onBackPressed, which also cancels
        // the search.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView.setItemsCanFocus(true);
        listView.setFocusable(true);
        listView.setClickable(true);

        try {
          // Stored before the search starts because the background MMS search reads this field,
          // not the argument.
          searchQuery = query;
          loadMultiSearch(query);
        } catch (Exception e) {

          // Any exception while starting the search is only logged, so no new results are shown.
          DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "exception in loadMultSearch "+e.getMessage());

        }
      } else {
        DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "search String is null");
      }
    }
    // Runs for every intent, whether or not it started a search.
    com.ixvolia.ello.ui.AppUtils.applyStatusBarColor(this, getResources().getColor(R.color.messaging_status_bar_color));
  }

  private void loadMultiSearch(final String searchString) {
    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "enter loadMultiSearch " + searchString);
    // A new adapter, together with the query it highlights, is created for each search, and the
    // match counter starts again from zero.
    adapter = new SearchResultsAdapter(this, searchString);
    matchCount = 0;

    setTitle(getResources().getString(R.string.search_results));
    // An earlier search that is still pending or running is cancelled before the new task is
    // created, so only the newest task can reach onPostExecute.
    cancelSearchTask();
    searchTask = new MessageSearchTask(this, searchString);
    // execute runs doInBackground off the UI thread and then onPostExecute back on it.
    searchTask.execute();
    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "exit loadMultiSearch ");
  }

  private void cancelSearchTask() {
    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "cancelMessageSyncTask");
    if (searchTask != null) {
      // A FINISHED task is left alone, since cancelling it would have no effect.
      if (searchTask.getStatus() == AsyncTask.Status.RUNNING || searchTask.getStatus() == AsyncTask.Status.PENDING) {
        DebugLog.logInfo("SmartChat:SmsSearchResultsActivity",
            "MessageSearch task is not FINISHED excecution. So cancelling the task and starting fresh execution");
        // Passing true also asks for the worker thread to be interrupted.
        searchTask.cancel(true);
      }
    }

  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = true;
    // Home, the up arrow, behaves like back; other items go to the superclass and its result is
    // returned.
    switch (item.getItemId()) {
    case android.R.id.home:
      onBackPressed();
      break;
    default:
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * Builds a display Conversation for one result row from its thread id, text and time, looking up
   * the thread's addresses and, for one-address threads, the saved contact. getView calls it on
   * each bind, so each scroll repeats these lookups.
   */
  private static Conversation getConversationItem(final int threadId, final String snippet, final long timestamp) {
    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Enter getConversationitem");
    final Conversation conv = new Conversation();
    conv.snippet = snippet;
    conv.date = timestamp;
    // -1 marks no matched contact; showConversationDetailScreen passes the contact name and id
    // only when contactId is 0 or more.
    conv.contactId = -1;
    conv.threadId = threadId;

    ArrayList<NgnPhoneNumber> threadAddresses = null;
    threadAddresses = ThreadResolver.getAddressesForThread(threadId);
    if (threadAddresses != null) {
      DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "It is a group. Found size = " + threadAddresses.size());
      // More than one address makes a group: members holds the addresses in list order and
      // groupFlag is 1; a non-null members later sends clicks to the group screen.
      if (threadAddresses.size() > 1) {
        conv.members = new LinkedHashSet<>(threadAddresses);
        conv.formattedAddress = com.ixvolia.ello.ui.AppUtils.createGroupName(conv.members);

        conv.displayName = com.ixvolia.ello.ui.AppUtils.createGroupName(conv.members);
        conv.groupFlag = 1;
      } else {
        DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "Not a group");
        // A single address gives the raw number as name and phoneNumber and a formatted copy as
        // formattedAddress; the name is replaced below if a contact matches.
        conv.displayName = threadAddresses.get(0).getNumber();
        conv.phoneNumber = threadAddresses.get(0).getNumber();
        conv.formattedAddress = AppUtils.formatNumber(threadAddresses.get(0).getNumber());
      }
      NgnContactService contactService = Engine.initMediaStack().getContactService();
      // Contact lookup runs only for one-address threads and only once the contact service has
      // loaded; otherwise the row shows the number.
      if (conv.members == null && contactService.isLoaded()) {
        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "isContactService ready:  " + contactService.isLoaded());
        NgnContact ngnContact = contactService.findContact(conv.phoneNumber);
        if (ngnContact != null) {
          DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "found contact");
          conv.contactId = ngnContact.getContactId();
          // isRegistered is true only when the registration status equals 1.
          conv.isRegistered = (ngnContact.getRegistrationStatus() == 1);
          conv.displayName = ngnContact.getDisplayName();
          conv.firstName = ngnContact.getFirstName();
          conv.lastName = ngnContact.getFamilyName();
          conv.photoUri = ngnContact.getPhotoUri();
          conv.email = ngnContact.getEmail();
          conv.lookupKey = ngnContact.getLookupKey();
          conv.nativeContactId = ngnContact.getNativeId();
        } else {
          DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "ngnContact is null. It will show as non-contact");
        }
      }
    } else {
      // With no addresses the Conversation keeps only snippet, date and thread id, and displayName
      // stays null, so setAdapterView leaves the header text as it was.
      DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "IxvoliaMessagingUtil.getAddressFromThreadId is returning null");
    }
    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "exit getConversationitem");
    return conv;
  }

  /**
   * Binds one Conversation into a conversation row view, creating its ViewHolder on first use, and
   * returns the same view. The query is highlighted in the snippet for message matches and in the
   * name for conversation matches.
   */
  private View setAdapterView(final Context context, final Conversation conv, final String query, final View view,
      final SearchType type) {
    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "enter setAdapterView()");

    ViewHolder holder;

    // A view with no tag was just inflated; a tagged one passed getView's reuse check, which lets
    // through only holders whose dividerText is null.
    if (view.getTag() == null) {
      DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "no stored tag. Creating a new viewholder");
      holder = new ViewHolder();

      holder.itemLayout = (RelativeLayout) view.findViewById(R.id.conv_view_holder);
      holder.avatar = (ImageView) view.findViewById(R.id.conversation_imageView);
      holder.avatar.setVisibility(View.VISIBLE);
      holder.dateView = (TextView) view.findViewById(R.id.conversation_date_startdate);
      holder.headerView = (TextView) view.findViewById(R.id.conversation_header_tv);

      holder.snippetView = (TextView) view.findViewById(R.id.conversation_snippet);
      holder.statusIcon = (ImageView) view.findViewById(R.id.iconStatus);

      holder.bottomLine = (LinearLayout) view.findViewById(R.id.bottomline);

      holder.dividerText = null; // indicates that it can be reused to display list item
      view.setTag(holder);

    } else {
      DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "reusing the viewHolder");
      holder = (ViewHolder) view.getTag();
    }

    // Avatar
    String imgKey = String.valueOf(conv.threadId);

    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "imgKey: " + imgKey);

    // Avatars are cached by the thread id as text; for example thread 42 uses the key "42".
    Bitmap bitmap = getCachedBitmap(imgKey);
    if (bitmap == null) {
      // The ring background shows until the worker finishes; the task gets the holder so it can
      // set the image itself.
      holder.avatar.setBackgroundResource(R.drawable.avatar_with_ring);
      // Start the async task
      boolean isContactRegistered = false;
      if (conv.contactId >= 0)
        isContactRegistered = true;

      // The task receives the display name and contactId, which is -1 when no contact matched.
      new BitmapWorkerTask(holder, conv.displayName, conv.contactId, context).execute(imgKey);
    }

    // Runs on both paths: a cached bitmap is shown at once, and a null one clears any image left
    // on a reused view.
    holder.avatar.setImageBitmap(bitmap);

    if (conv.snippet != null && !conv.snippet.isEmpty()) {
      // Only SMS_TYPE rows highlight the snippet, because for them the body is what matched;
      // conversation rows matched on the name.
      if ((query != null) && (!query.isEmpty()) && (type == SearchType.SMS_TYPE)) {
        holder.snippetView.setText(com.ixvolia.ello.ui.AppUtils.highlightMatch(conv.snippet, query));
      } else {
        holder.snippetView.setText(conv.snippet);
      }
    } else {
      // Empty text clears a reused view's old snippet.
      holder.snippetView.setText("");
    }

    // date
    calendar.setTimeInMillis(conv.date);
    String dateStr = com.ixvolia.ello.ui.AppUtils.formatDisplayDateTime(calendar.getTime());
    // A date of 0 hides the date view; the date is still formatted above but not shown.
    if (0 == conv.date) {
      holder.dateView.setVisibility(View.GONE);
    } else {
      holder.dateView.setVisibility(View.VISIBLE);
      holder.dateView.setText(dateStr);
    }

    // Instance of the com.selnevan AppUtils, which supplies replaceAllNumbers; the static helpers
    // used here come from the com.ixvolia AppUtils.
    AppUtils settingsUtil = new AppUtils();

    // Friendly name
    if (conv.displayName != null && !conv.displayName.isEmpty()) {

      // Mirrors the snippet rule: only CONV_TYPE rows highlight the name, and the highlight is
      // applied after replaceAllNumbers.
      if ((query != null) && (!query.isEmpty()) && (type == SearchType.CONV_TYPE)) {
        holder.headerView.setText(com.ixvolia.ello.ui.AppUtils.highlightMatch(settingsUtil.replaceAllNumbers(conv.displayName), query));
      } else {
        holder.headerView.setText(settingsUtil.replaceAllNumbers(conv.displayName));
      }
    } else {
      // With no name the header keeps whatever text the view already had.
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Display name is null for : " + conv.phoneNumber);
    }

    return view;
  }

  /**
   * Opens the group conversation screen with the members, thread id, query to highlight and the
   * message row to scroll to, which is -1 for a conversation match. Static, so it takes the
   * caller's context; any exception is only logged.
   */
  static void showGroupConversationDetailScreen(final Context context, final Conversation conv,
      final String highlight, final long scrollToRowId) {
    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "showGroupConversationDetailScreen");
    try {
      Intent intent = new Intent(context, GroupConversationDetailFragment.class);
      // members is a Set, so it is copied into an ArrayList to travel as a parcelable list extra.
      intent.putParcelableArrayListExtra("member_list", new ArrayList<>(conv.members));
      intent.putExtra("thread_id", conv.threadId);
      intent.putExtra("highlight_str", highlight);
      intent.putExtra("scroll_to_row_id", scrollToRowId);
      context.startActivity(intent);
    } catch (Exception e) {
      DebugLog.logError("SmartChat:SmsSearchResultsActivity", "showGroupConversationDetailScreen: " + e.toString());
    }
  }

  /**
   * Opens the one-to-one conversation screen for a result; the contact name and id are added only
   * when a contact matched, while the number, thread, highlight and scroll target are added every
   * time.
   */
  void showConversationDetailScreen(final Conversation conv, final String highlight,
      final long scrollToRowId) {
    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "showConversationDetailScreen");
    try {
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "number : " + conv.phoneNumber + " threradId = "
          + conv.threadId + " search str = " + highlight + "scroll to " + scrollToRowId);
      Intent intent = new Intent(this, ConversationDetailFragment.class);
      if (conv.contactId >= 0) {
        intent.putExtra("contact_name", conv.displayName);
        intent.putExtra("contact_id", conv.contactId);
      }
      intent.putExtra("contact_number", conv.phoneNumber);
      intent.putExtra("thread_id", conv.threadId);
      intent.putExtra("highlight_str", highlight);
      intent.putExtra("scroll_to_row_id", scrollToRowId);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      DebugLog.logError("SmartChat:SmsSearchResultsActivity", "showConversationDetailScreen: " + e.toString());
    }
  }

  /**
   * Two row kinds, each with a header kind: CONV_* for conversations found by name, SMS_* for SMS
   * and MMS messages found by text.
   */
  private enum SearchType {
    SMS_TYPE, CONV_TYPE, CONV_HEADER_TYPE, SMS_HEADER_TYPE
  };

  /**
   * One list entry. Header entries use only type; message and conversation entries carry the
   * thread, the text to show, the time and the message id to scroll to.
   */
  final class SearchResult {
    int threadId;
    String body;
    SearchType type;
    long timestamp;
    long messageId;

    public SearchResult(final int threadId, final String body, final long timestamp, final long messageId,
        final SearchType type) {
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Creating searchResultsObj type SMSTYPE for thread = " + threadId + " body = "
          + body + " ts = " + timestamp);
      this.threadId = threadId;
      this.body = body;
      this.timestamp = timestamp;
      this.type = type;
      this.messageId = messageId;
    }

    /**
     * Header constructor: the other fields keep their defaults of 0 and null.
     */
    public SearchResult(final SearchType type) {
      this.type = type;
    }
  }

  /**
   * Holds results in the order they are added: the conversation header and rows, then the message
   * header and SMS and MMS rows. The two counts are shown only in the header rows.
   */
  public final class SearchResultsAdapter extends BaseAdapter {
    Context context;
    ArrayList<SearchResult> items;
    /**
     * Shown in the message header; set from the SMS cursor and replaced by matchCount whenever
     * loadMmsByIds runs.
     */
    int smsCount;
    /**
     * Shown in the conversation header; stays 0 when no conversation matched.
     */
    int conversationCount;
    String query;

    public SearchResultsAdapter(final Context context, final String query) {
      this.context = context;
      items = new ArrayList<SearchResult>();
      this.query = query;
    }

    private SearchResult getItemAt(final int i) {
      return items.get(i);
    }

    public final void setConversationCount(final int cc) {
      conversationCount = cc;
    }

    public final void addItem(final SearchResult item) {
      items.add(item);
    }

    public final void setSmsCount(final int sc) {
      smsCount = sc;
    }

    @Override
    public final int getCount() {
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Count in SearchResultsAdapter = " + items.size());
      return items.size();
    }

    @Override
    public final Object getItem(final int i) {
      return getItemAt(i);
    }

    @Override
    public final long getItemId(final int i) {
      return 0;
    }

    @Override
    public final View getView(final int i, final View convertView, final ViewGroup parent) {

      // Starts from the recycled view, which is replaced below when it can't hold this row kind.
      View view = convertView;

      final SearchResult sItem = getItemAt(i);
      if (sItem.type == SearchType.SMS_TYPE || sItem.type == SearchType.CONV_TYPE) {
        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Creating a new convertView for message type");

        // A recycled header view, whose dividerText is set, can't hold a conversation row, so a
        // new conversation layout is inflated.
        if (convertView == null || ((ViewHolder) convertView.getTag()).dividerText != null) {
          view = LayoutInflater.from(context).inflate(R.layout.list_item_conversation, parent, false);
        }

        // The Conversation is rebuilt on every bind, so thread addresses and contacts are queried
        // again each time.
        final Conversation conv = getConversationItem(sItem.threadId, sItem.body, sItem.timestamp);
        view = setAdapterView(context, conv, query, view, sItem.type);
        // open the conversation at the clicked result
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            // Threads with members go to the group screen; sItem.messageId is -1 for conversation
            // matches.
            if (conv.members != null) {
              showGroupConversationDetailScreen(context, conv, query, sItem.messageId);
            } else {
              showConversationDetailScreen(conv, query, sItem.messageId);
            }
          }
        });
      } else if (sItem.type == SearchType.CONV_HEADER_TYPE || sItem.type == SearchType.SMS_HEADER_TYPE) {
        ViewHolder holder = null;

        // Only a header view is reused for a header. The text below is set on every bind.
        if (convertView != null && ((ViewHolder) convertView.getTag()).dividerText != null) {
          DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Reusing the saved holder");
          holder = (ViewHolder) convertView.getTag();
        } else {
          DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Creating a new convertView for header type");
          view = LayoutInflater.from(context).inflate(R.layout.list_item_header_search, parent, false);

          holder = new ViewHolder();
          holder.dividerText = (TextView) view.findViewById(R.id.divider_text);

          view.setTag(holder);

        }

        int type;
        int quantity;
        // Picks the plural resource and count for this header kind; for example three matching
        // conversations use quantity 3 both to choose the plural form and as the number formatted
        // into it.
        if (sItem.type == SearchType.CONV_HEADER_TYPE) {
          type = R.plurals.search_conv_list_header;
          quantity = conversationCount;
        } else {
          type = R.plurals.search_message_list_header;
          quantity = smsCount;
        }

        holder.dividerText.setText(getResources().getQuantityString(type, quantity, Integer.valueOf(quantity)));
      } else {
        DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "why are we here? we are going to crash. the itemType is " + sItem.type);
        view = null;
      }

      return view;
    }
  }

  /**
   * Runs the three searches off the UI thread, filling the activity's adapter, then attaches that
   * adapter on the UI thread. The context is used to read string resources.
   */
  private final class MessageSearchTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String query = null;

    MessageSearchTask(final Context context, final String searchQuery) {
      this.context = context;
      query = searchQuery;
    }

    @Override
    protected Void doInBackground(final Void... params) {
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "MessageSearchTask : doInBackground");
      Cursor cursor = null;
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "conversation search for " + query);

      // Conversations are matched only on displayName, and each match needs a thread id above 0 to
      // be listed.
      ArrayList<Conversation> conversationList = Engine.initMediaStack().getConversationService().getConversationList();

      if (conversationList == null) {
        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "recent conversation list is null");
      } else {
        int count = 0;
        for (final Conversation conv : conversationList) {
          // if the display name contains the query string, it is a match.
          if (conv.displayName != null && conv.displayName.toLowerCase().contains(query.toLowerCase())) {
            // add the header only once

            if (count == 0) {
              adapter.addItem(new SearchResult(SearchType.CONV_HEADER_TYPE));
              DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "woohhoooo we found a match in conversation!");
            }

            // Read for each match; it defaults to true, which makes group messages with
            // messageType 3 show the multimedia text instead of their snippet.
            boolean isMMSSNippetEnabled = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.MMS_SNIPPET_ENABLED, true);

            // Conversations with a thread id of 0 or below are logged and skipped.
            if (conv.threadId > 0) {
              // Text snippets without an attachment: before KitKat the group rule is tested first;
              // from KitKat on, a snippet containing part/text/plain in any letter case takes
              // precedence and becomes the multimedia text.
              if (conv.snippet != null && !conv.snippet.isEmpty() && conv.attachmentType == 0) {
                DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Snippet conv.snippet != null && !conv.snippet.isEmpty()");
                if (!AppUtils.isKitKatOrLater()) {
                  DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Snippet conversationList Snippet below kitkat : " + conv.snippet);
                  if (conv.groupFlag > 0 && conv.messageType == 3) {

                    if (!isMMSSNippetEnabled) {
                      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Snippet conversationList Snippet : " + conv.snippet);
                      conv.displaySnippet = conv.snippet;
                    } else {
                      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Multimedia Snippet conversationList Snippet");
                      conv.displaySnippet = context.getResources().getString(R.string.multimedia_text);
                    }

                  } else {
                    // For example a snippet holding "Part/Text/Plain" lowercases to match and is
                    // replaced by the multimedia text.
                    if (conv.snippet.toLowerCase().contains("part/text/plain")) {
                      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Snippet conversationList Snippet plain text : " + conv.snippet);
                      conv.displaySnippet = context.getResources().getString(R.string.multimedia_text);

                    } else {
                      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity",
                          "Snippet conversationList Snippet not kitkat : " + conv.snippet);
                      conv.displaySnippet = conv.snippet;
                    }
                  }
                } else {
                  if (conv.snippet.toLowerCase().contains("part/text/plain")) {
                    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Snippet conversationList Snippet plain text : " + conv.snippet);
                    conv.displaySnippet = context.getResources().getString(R.string.multimedia_text);

                  } else {
                    if (conv.groupFlag > 0 && conv.messageType == 3) {

                      if (!isMMSSNippetEnabled) {
                        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "conversationList Snippet : " + conv.snippet);
                        conv.displaySnippet = conv.snippet;
                      } else {
                        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Multimedia Snippet conversationList Snippet");
                        conv.displaySnippet = context.getResources().getString(R.string.multimedia_text);
                      }
                    } else {
                      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity",
                          "Snippet conversationList Snippet : " + conv.snippet);
                      conv.displaySnippet = conv.snippet;
                    }
                  }
                }
              } else {
                // Empty snippet or an attachment: the multimedia text is shown, except for a group
                // message with messageType 3, the setting off, attachmentType 8 and a non-null
                // snippet, which keeps its snippet.
                if (conv.groupFlag > 0 && conv.messageType == 3) {

                  if (!isMMSSNippetEnabled && conv.attachmentType == 8
                      && conv.snippet != null) {
                    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "Snippet conversationList Snippet : " + conv.snippet);
                    conv.displaySnippet = conv.snippet;
                  } else {
                    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "conversationList Snippet  multimedia");
                    conv.displaySnippet = context.getResources().getString(R.string.multimedia_text);
                  }
                } else {
                  DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "conversationList Snippet  multimedia");
                  conv.displaySnippet = context.getResources().getString(R.string.multimedia_text);
                }
              }

              // Conversation rows use the conversation's date and -1 as message id, which is what
              // a click passes as scroll_to_row_id.
              adapter.addItem(new SearchResult(conv.threadId, conv.displaySnippet, conv.date, -1, SearchType.CONV_TYPE));
              count++;
            } else {
              DebugLog.logWarn("SmartChat:SmsSearchResultsActivity", "ThreadId is wrong==>" + conv.threadId);
            }
          }
        }
        // The header count is set only when rows were added; otherwise conversationCount stays 0.
        if (count > 0) {
          adapter.setConversationCount(count);
        }
      }

      try {

        final String[] projection = { "thread_id", "address", "body", "_id", "date" };
        String where = "body LIKE ?";
        // The query is a bound argument wrapped in %, so "lunch" becomes "%lunch%" and matches
        // anywhere in the body; a % or _ in the query still acts as a LIKE wildcard.
        final String[] selectionArgs = { "%" + query + "%" };

        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "where : " + where + " selectionArgs : " + selectionArgs);
        long start = System.currentTimeMillis();
        try {
          Uri contentUri = Uri.parse("content://sms/");
          cursor = NgnAppInfo.getContext().getContentResolver()
              .query(contentUri, projection, where, selectionArgs, "thread_id, date DESC");

          // loadSmsResults also runs the MMS search, so both fall inside this timed block.
          loadSmsResults(cursor);
        } catch (Exception e) {
          DebugLog.logError("SmartChat:SmsSearchResultsActivity", e.toString());
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        long end = System.currentTimeMillis();
        long searchTime = end - start;
        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "BENCHMARKING search query time in milliseconds = " + (searchTime));
      } catch (final Exception e) {
        DebugLog.logError("SmartChat:SmsSearchResultsActivity", "encountered exception while searching " + e.getMessage());
      } finally {
        if (cursor != null) {
          cursor.close();
          cursor = null;
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "MessageSearchTask : onPostExecute");
      // An empty adapter registers the empty view with the no-match text; the adapter is attached
      // either way.
      if (adapter.getCount() <= 0) {
        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "No matches found");
        emptyView.setText(R.string.search_no_match);
        listView.setEmptyView(emptyView);
      }
      // Attaching here, on the UI thread, is the first time the list sees the items added in the
      // background.
      setListAdapter(adapter);
      adapter.notifyDataSetChanged();
      super.onPostExecute(result);
    }

  }

  /**
   * Adds the message header and an SMS_TYPE row for each cursor row with a thread id above 0, then
   * runs the MMS text search, which happens whether or not any SMS matched.
   */
  private void loadSmsResults(final Cursor smsCursor) {

    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "loadSmsSearchResults enter");
    if (smsCursor != null && smsCursor.getCount() > 0) {
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "woohhoooo we found a match in loadSmsSearchResults!");

      final int threadIdIdx = smsCursor.getColumnIndex("thread_id");
      final int bodyIdx = smsCursor.getColumnIndex("body");
      final int messageIdIdx = smsCursor.getColumnIndex("_id");

      final int dateIdx = smsCursor.getColumnIndex("date");
      int threadId;
      long messageId;
      long timestamp;

      // The header is added only when the cursor has rows.
      adapter.addItem(new SearchResult(SearchType.SMS_HEADER_TYPE));
      SearchResult result;

      // Uses the cursor count, rows with a bad thread id included; loadMmsByIds replaces it with
      // matchCount when it runs.
      adapter.setSmsCount(smsCursor.getCount());
      while (smsCursor.moveToNext()) {
        // thread_id is read as a long and narrowed to int.
        threadId = (int) smsCursor.getLong(threadIdIdx);

        if (threadId > 0) {
          // Counts only added rows; loadMmsByIds checks it to decide whether a message header
          // already exists.
          matchCount++;
          messageId = smsCursor.getLong(messageIdIdx);
          timestamp = smsCursor.getLong(dateIdx);

          result = new SearchResult(threadId, smsCursor.getString(bodyIdx), timestamp, messageId, SearchType.SMS_TYPE);

          adapter.addItem(result);

        } else {
          DebugLog.logWarn("SmartChat:SmsSearchResultsActivity", "ThreadId is wrong==>" + threadId);
        }

      }

      long start = System.currentTimeMillis();
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "loadMMSTextSearch() Start time: " + start);

      // Passes the stored searchQuery field, not a parameter of this method.
      searchMmsText(searchQuery);
      long end = System.currentTimeMillis();
      long total = end - start;
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity",
          "loadMMSTextSearch() End time: " + end + " Time taken to excute : " + total);

    } else {
      DebugLog.logInfo("SmartChat:SmsSearchResultsActivity", "smsCursor has nothing. return.");
      long start = System.currentTimeMillis();
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "loadMMSTextSearch() Start time: " + start);

      searchMmsText(searchQuery);

      long end = System.currentTimeMillis();
      long total = end - start;
      DebugLog.logDebug("SmartChat:SmsSearchResultsActivity",
          "loadMMSTextSearch() End time: " + end + " Time taken to excute : " + total);

    }
  }

  /**
   * Scans every MMS part, reads the text of parts whose content type AttachmentInfo maps to 7, and
   * keeps those whose text contains the key, ignoring case. The matching texts and their message
   * ids are collected in the same order and passed to loadMmsByIds.
   */
  private void searchMmsText(String serchakey) {
    ArrayList<String> mms_text_list = new ArrayList<String>();
    StringBuffer mms_text_buf = new StringBuffer();
    String mPDUIDList = null;

    String partId = "";

    String templatePDUUri = "content://mms/part";

    String selection = null;
    String[] selectionArgs = null;
    String sortOrder3 = null;

    ContentResolver cr = NgnAppInfo.getContext().getContentResolver();

    Cursor nativePDUCursor = null;
    String contentType = null;
    try {
      // No selection, so the whole part table is read and the filtering happens here in Java.
      nativePDUCursor = cr.query(Uri.parse(templatePDUUri), null, selection, selectionArgs, sortOrder3);
      if (nativePDUCursor != null && nativePDUCursor.getCount() > 0 && nativePDUCursor.moveToFirst()) {

        int column_Id_desc = nativePDUCursor.getColumnIndex("_id");
        // ct holds the part's content type and mid the id of the MMS message the part belongs to.
        int column_Ct_Indx = nativePDUCursor.getColumnIndex("ct");
        int column_MId_Indx = nativePDUCursor.getColumnIndex("mid");
        do {
          partId = nativePDUCursor.getString(column_Id_desc);
          contentType = nativePDUCursor.getString(column_Ct_Indx);
          String mid = nativePDUCursor.getString(column_MId_Indx);
          String contentURI = templatePDUUri + "/" + partId;
          Uri contentUri = Uri.parse(contentURI);

          DebugLog.logDebug("SmartChat:SmsSearchResultsActivity",
              "contentType : " + contentType + " partId: " + partId + " contentURI: " + contentUri);
          // Parts of any other attachment type fall out of the switch and are ignored.
          switch (AttachmentInfo.getAttachmentType(contentType)) {
          case 7: {
            Cursor textCursor = null;
            // a part whose text can't be read is skipped
            String text = null;
            try {
              textCursor = cr.query(contentUri, null, null, null, null);

              if (textCursor != null) {
                if (textCursor.getCount() > 0) {
                  textCursor.moveToNext();
                  text = nativePDUCursor.getString(textCursor.getColumnIndex("text"));

                }
              }

            } catch (Exception e) {
              DebugLog.logError("SmartChat:SmsSearchResultsActivity", e.toString());
            } finally {
              if (textCursor != null) {
                textCursor.close();
              }
            }

            if (text != null) {
              if (mms_text_buf.length() > 0) {
                mms_text_buf.append("\n");
              }

              mms_text_buf.append(text);

              // Case-insensitive substring test, the same rule as the conversation name match.
              if (text.toLowerCase().contains(serchakey.toLowerCase())) {
                mms_text_list.add(text);
                // Builds a comma-separated id list, so matches in messages 12 and 40 give "12,40",
                // while mms_text_list holds their texts at the same positions.
                if (mPDUIDList == null) {
                  mPDUIDList = mid;
                } else {
                  mPDUIDList = mPDUIDList + "," + mid;
                }

                DebugLog.logDebug("SmartChat:SmsSearchResultsActivity",
                    "contentType : Found searchMMSText " + contentType + " partId: " + partId + " TEXT : " + text);
              }
            }

          }
            break;
          }
        } while (nativePDUCursor.moveToNext());

      }
    } catch (Exception e1) {
      DebugLog.logError("SmartChat:SmsSearchResultsActivity", e1.toString());
    } finally {
      if (nativePDUCursor != null) {
        nativePDUCursor.close();
      }
    }
    // MMS rows are loaded only when at least one part matched.
    if (mPDUIDList != null) {
      loadMmsByIds(mPDUIDList, mms_text_list);
    }

  }

  /**
   * Looks up the matched MMS messages by id and adds an SMS_TYPE row for each one with a thread id
   * above 0, then sets the message header count to matchCount.
   */
  private void loadMmsByIds(String mPDUIDList, ArrayList<String> mms_text_list) {
    int messageId;
    int threadId;
    long timestamp;
    int threadIdIdx;
    int messageIdIdx;

    DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "contentType : Found  getMMS_Text_From_PDU mPDUIDList :" + mPDUIDList);
    // The ids are inlined into an IN clause, for example "_id IN (12,40)"; they come from the
    // provider's mid column.
    String where = "_id IN (" + mPDUIDList + ")";

    Cursor nativePDUCursor = null;
    try {
      nativePDUCursor = NgnAppInfo.getContext().getContentResolver().query(Uri.parse("content://mms/"), null, where, null,
          "thread_id, date DESC");

      if (nativePDUCursor != null && nativePDUCursor.getCount() > 0 && nativePDUCursor.moveToFirst()) {
        messageIdIdx = nativePDUCursor.getColumnIndex("_id");
        threadIdIdx = nativePDUCursor.getColumnIndex("thread_id");
        int dateIdx = nativePDUCursor.getColumnIndex("date");
        String searchKey = null;
        do {
          messageId = nativePDUCursor.getInt(messageIdIdx);
          threadId = nativePDUCursor.getInt(threadIdIdx);
          // MMS dates are stored in seconds, so they are scaled to milliseconds to match SMS
          // dates.
          timestamp = nativePDUCursor.getLong(dateIdx) * 1000L;

          // The message header is added here only while no SMS or MMS row has been counted, that
          // is when loadSmsResults added none.
          if (matchCount == 0) {
            adapter.addItem(new SearchResult(SearchType.SMS_HEADER_TYPE));

          }
          if (threadId > 0) {

            // The row's text is found by the position of its id in the comma list: for "12,40" and
            // message 40, index 1 gives the second collected text.
            searchKey = mms_text_list.get(Arrays.asList(mPDUIDList.split(",")).indexOf(String.valueOf(messageId)));
            matchCount++;

            DebugLog.logDebug("SmartChat:SmsSearchResultsActivity",
                "contentType : Found  threadId :" + threadId + " timestamp: " + timestamp + " searchKey : " + searchKey
                    + " mId : " + mPDUIDList);
            // MMS rows use SMS_TYPE, so they bind, highlight and open like SMS matches.
            adapter.addItem(new SearchResult(threadId, searchKey, timestamp, messageId, SearchType.SMS_TYPE));

          } else {
            DebugLog.logWarn("SmartChat:SmsSearchResultsActivity", "ThreadId is wrong==>" + threadId);
          }

        } while (nativePDUCursor.moveToNext());
      } else {
        DebugLog.logDebug("SmartChat:SmsSearchResultsActivity", "contentType : Found  nativePDUCursor null");
      }

    } catch (Exception e) {
      DebugLog.logError("SmartChat:SmsSearchResultsActivity", e.toString());
    } finally {
      if (nativePDUCursor != null) {
        nativePDUCursor.close();
      }
    }
    // matchCount now covers both SMS and MMS rows; for example 3 SMS and 2 MMS matches show 5 in
    // the message header.
    if (adapter != null && adapter.getCount() != 0) {
      adapter.setSmsCount(matchCount);
    }
  }
}
