/*
 * Gathers static helpers for the messaging and calling UI: bitmap and colour utilities, contact
 * and number lookups, date formatting, MMI and USSD routing, and activation settings access. Most
 * methods read or write the shared settings object obtained from Engine.initMediaStack(), so
 * persisted values such as the token-validity time, stage URLs and version-validity time link one
 * method to another. Shutdown runs through terminateApp, which stops calls, timers and activities.
 * terminateApp can also arm a main-looper exit timer whose static handler, runnable and flags are
 * later changed by setSystemExitTime and stopSystemExitTimer. The class keeps one piece of
 * instance state, the background remembered by changeItemColor between a touch-down and its
 * release.
 */
package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.CellularActivationHelper;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.incallui.TelephoneService;
import com.selnevan.ello.ApplicationInitiateReceiver;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.CellularStateMonitor;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.activation.CountryCodeUtils;
import com.selnevan.ello.activation.ServiceActivationUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.analytics.CallRecord;
import com.selnevan.ello.analytics.RecordException;
import com.selnevan.ello.logging.LoggerService;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.cache.FeatureFlags;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.media.MediaType;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.model.UnreadMessageInfo;
import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ngn.sip.NgnInviteSession;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.ContactObservable;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AvCallManager;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;
import com.selnevan.ello.ussd.GsmMmiCodeParser;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Nearly every member is static; changeItemColor and previousBackground are the only instance
 * members, so touch highlighting needs an instance while everything else is called on the class.
 */
public final class AppUtils {
    public static boolean active = false;
    /**
     * True while the exit runnable is posted on exitHandler; stopSystemExitTimer removes the
     * callback only when this is set, and terminateApp and setSystemExitTime set it after posting.
     */
    static boolean exitTimerRunning = false;
    /**
     * Set by terminateApp when a restart is requested and cleared only by stopSystemExitTimer;
     * isExitRequested exposes it.
     */
    static boolean exitRequested = false;
    /**
     * Created lazily on the main looper by terminateApp's restart path together with exitRunnable;
     * until then setSystemExitTime and stopSystemExitTimer do nothing.
     */
    static Handler exitHandler = null;
    static Runnable exitRunnable = null;
    /**
     * Evaluated once when the class is loaded, so the media stack is initialised by the first use
     * of any member of this class.
     */
    public static NgnSettings settings = Engine.initMediaStack().getSettings();
    static Intent tokenValidityIntent = new Intent("com.selnevan.ello.ALARM_TOKEN_VALIDITY_TIMER");
    /**
     * One PendingIntent built at class load with request code 0 and no flags;
     * scheduleTokenValidityTimer and terminateApp both cancel through this same object, which is
     * how a pending token alarm is replaced or removed.
     */
    private static final PendingIntent tokenValidityPendingIntent = PendingIntent.getBroadcast(NgnAppInfo.getContext(), 0, tokenValidityIntent, 0);
    //ussd control
    private static int routeOverCellularMode = 1;
    private static int routeDisabledMode = 0;
    private static int routeOverIpMode = 2;
    /**
     * Set to true whenever an MMI string is handed to the cellular dialer or to the pull-back
     * path; nothing in this class resets it.
     */
    public static boolean cellularCallRouted = false;
    /** Contact auto-sync as the carrier library last set it. */
    static boolean autoSync = false;

    /**
     * Cached by getMaterialColors on first call and returned as the same array afterwards.
     */
    private static int[] materialColors;
    /**
     * Background saved on ACTION_DOWN so changeItemColor can put it back on ACTION_UP or
     * ACTION_CANCEL; one instance holds one saved background at a time.
     */
    private Drawable previousBackground;

    /**
     * Scales each RGB channel by 0.7 and keeps alpha, truncating toward zero. Example: 0xFF804020
     * gives red 128*0.7=89.6→89, green 64*0.7=44.8→44, blue 32*0.7=22.4→22, so 0xFF592C16. The
     * Math.max with 0 never changes a value because channels start at 0 or more.
     */
    public static int darkenColor(int color) {
        float NOTIFICATION_COLOR_DEPTH_FACTOR = 0.7f;
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = Math.max((int) (red * NOTIFICATION_COLOR_DEPTH_FACTOR), 0);
        green = Math.max((int) (green * NOTIFICATION_COLOR_DEPTH_FACTOR), 0);
        blue = Math.max((int) (blue * NOTIFICATION_COLOR_DEPTH_FACTOR), 0);

        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Produces a width×height ARGB_8888 bitmap with corners rounded by a tenth of the smaller
     * side. The source is first centre-cropped to a square by resizeImage and then scaled to fill
     * the whole target rectangle, so a non-square target stretches the square crop.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int width, int height) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter getRoundedCornerBitmap width: " + width + " height : " + height);
        Bitmap output;
        int color = 0xff424242;

        Bitmap squaredBitmap = resizeImage(bitmap, 1, 1);
        output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);


        // Radius is an integer tenth of the smaller dimension, e.g. 250×120 gives 120/10 = 12 px;
        // sides under 10 px give radius 0, which leaves square corners.
        int tenthPart = 0;
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter findRadius");
        if (width > height) {
            tenthPart = (int) (height / 10);
        } else {
            tenthPart = (int) (width / 10);
        }
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Exit findRadius : tenthPart = " + tenthPart);
        float roundPx = tenthPart;
        paint.setAntiAlias(true);
        // The canvas starts fully transparent; the rounded rectangle drawn next is the opaque
        // mask, and SRC_IN then keeps bitmap pixels only where that mask has alpha, so everything
        // outside the rounded shape stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(squaredBitmap, null, rect, paint);
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Exit getRoundedCornerBitmap");
        return output;
    }

    /*
     Crops the bitmap around its centre to the given aspect ratio.
     Returns null when the resulting size is empty.
    */
    private static Bitmap resizeImage(Bitmap bitmap, int xRatio, int yRatio) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter resizeImage");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "resizeImage width : " + width + " ; height : " + height
                + " ; xRatio : " + xRatio + " ; yRatio : " + yRatio);
        int finalWidth;
        int finalHeight;
        int diff;
        // Landscape case: the target width is derived from the height; if that would exceed the
        // real width, the height is derived from the width instead. With the 1:1 ratio used here
        // finalWidth equals height, so the inner fallback is never taken. Example: 300×200 gives
        // finalWidth 200, diff (300-200)/2 = 50, finalHeight 200.
        if (width > height) {
            finalWidth = height * xRatio / yRatio;
            diff = (width - finalWidth) / 2;
            if (finalWidth > width) {
                finalHeight = width * yRatio / xRatio;
                diff = (height - finalHeight) / 2;
                finalWidth = width;
            } else {
                finalHeight = height;
            }
        } else {
            finalHeight = width * yRatio / xRatio;
            diff = (height - finalHeight) / 2;
            finalWidth = width;
        }
        // The offset is applied only on the axis that was shortened: for 300×200 this yields x=50,
        // y=0 (crop 50,0,200,200), and for 200×300 it yields x=0, y=50.
        int diffValX = (diff < width && finalWidth != width) ? diff : 0;
        int diffValY = (diff >= height || finalHeight == height) ? 0 : diff;
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "resizeImage finalWidth : " + finalWidth + " ; finalHeight : " + finalHeight
                + " diffValX : " + diffValX + " diffValY: " + diffValY);
        Bitmap resized = null;
        // A zero-sized result, such as from a bitmap with a zero dimension, skips createBitmap and
        // returns null, as the method comment says.
        if (finalWidth > 0 && finalHeight > 0) {
            resized = Bitmap.createBitmap(bitmap, diffValX, diffValY, finalWidth, finalHeight);
        }
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Exit resizeImage");
        return resized;
    }

    /**
     * Returns the whole message with the first case-insensitive occurrence of the query in bold.
     * Both strings are lowercased with Locale.US before indexOf. Example: message "Hello World",
     * query "wor" gives start 6, end 9, so "Wor" is bolded. An empty or all-whitespace query, or
     * no match, returns the message unstyled.
     */
    public static SpannableStringBuilder highlightMatch(String message, String query) {
        SpannableStringBuilder spanBuffer = new SpannableStringBuilder();
        if (query.length() > 0 && !query.trim().equals("")) {
            String str = message.toLowerCase(Locale.US);
            String match = query.toLowerCase(Locale.US);
            int start = str.indexOf(match);
            int end = start + match.length();
            // start is -1 when there is no match, so these checks pick between the bold branch and
            // the plain branch; end is start plus a non-negative length and is non-negative
            // whenever start is.
            if ((start >= 0) && (end >= 0)) {
                if (start >= 0 && end >= 0) {
                    spanBuffer.append(message);
                    spanBuffer.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, 0);
                }
            } else {
                spanBuffer = spanBuffer.append(message);
            }
        } else {
            spanBuffer = spanBuffer.append(message);
        }
        return spanBuffer;
    }



    /*
     This method returns preferred number of a contact.
     Number type has to be considered first to get the desired number
    */
    public static ConversationDetailFragment.IntStringPair selectPreferredNumber(List<NgnPhoneNumber> numberList) {
        String OtherNum = null;
        String MobileNum = null;
        String WorkNum = null;
        String HomeNum = null;
        ConversationDetailFragment.IntStringPair pair = null;


        if (numberList != null) {
            for (NgnPhoneNumber phnum : numberList) {
                if (phnum != null) {
                    // Non-primary numbers are skipped in this first pass; they count only if no
                    // primary number of any type is found.
                    if (phnum.isPrimary()) {
                        if (phnum.getTypeCode() == 2) {
                            if (MobileNum == null) {
                                MobileNum = phnum.getNumber();
                            } else {
                                // A later number replaces the kept one only if it sorts lower,
                                // e.g. "+1222" replaces "+1999"; this makes the choice independent
                                // of list order.
                                if (MobileNum.compareTo(phnum.getNumber()) > 0) {
                                    MobileNum = phnum.getNumber();
                                }
                            }
                        } else if (phnum.getTypeCode() == 1) {
                            if (HomeNum == null) {
                                HomeNum = phnum.getNumber();
                            } else {
                                if (HomeNum.compareTo(phnum.getNumber()) > 0) {
                                    HomeNum = phnum.getNumber();
                                }
                            }
                        } else if (phnum.getTypeCode() == 3) {
                            if (WorkNum == null) {
                                WorkNum = phnum.getNumber();
                            } else {
                                if (WorkNum.compareTo(phnum.getNumber()) > 0) {
                                    WorkNum = phnum.getNumber();
                                }
                            }
                        } else {
                            if (OtherNum == null) {
                                OtherNum = phnum.getNumber();
                            } else {
                                if (OtherNum.compareTo(phnum.getNumber()) > 0) {
                                    OtherNum = phnum.getNumber();
                                }
                            }
                        }
                    }
                } else {
                    DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "phnum is NULL :: Contacts are being deleted / updated..");
                }
            }
        } else {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "numberList is NULL :: Contacts are being deleted / updated..");
        }


        // Type priority is applied here, not during the scan: a primary type-1 number beats a
        // primary number of any type-4-bucket code even if the latter appears first.
        if (MobileNum != null) {
            pair = new ConversationDetailFragment.IntStringPair(2, MobileNum);
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Found smart chat user with MOBILE");
        } else if (HomeNum != null) {
            pair = new ConversationDetailFragment.IntStringPair(1, HomeNum);
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Found smart chat user with HOME");
        } else if (WorkNum != null) {
            pair = new ConversationDetailFragment.IntStringPair(3, WorkNum);
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Found smart chat user with WORK");
        } else if (OtherNum != null) {

            pair = new ConversationDetailFragment.IntStringPair(4, OtherNum);

            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Found smart chat user with OTHERS");
        } else {
            // Reached only when every variable above is still null, so this second pass starts
            // from empty slots and the same priority and smallest-string rules apply to all
            // non-null numbers.
            if (numberList != null) {
                for (NgnPhoneNumber phnum : numberList) {
                    if (phnum != null) {
                        if (phnum.getTypeCode() == 2) {
                            if (MobileNum == null) {
                                MobileNum = phnum.getNumber();
                            } else {
                                if (MobileNum.compareTo(phnum.getNumber()) > 0) {
                                    MobileNum = phnum.getNumber();
                                }
                            }
                        } else if (phnum.getTypeCode() == 1) {
                            if (HomeNum == null) {
                                HomeNum = phnum.getNumber();
                            } else {
                                if (HomeNum.compareTo(phnum.getNumber()) > 0) {
                                    HomeNum = phnum.getNumber();
                                }
                            }
                        } else if (phnum.getTypeCode() == 3) {
                            if (WorkNum == null) {
                                WorkNum = phnum.getNumber();
                            } else {
                                if (WorkNum.compareTo(phnum.getNumber()) > 0) {
                                    WorkNum = phnum.getNumber();
                                }
                            }
                        } else {
                            if (OtherNum == null) {
                                OtherNum = phnum.getNumber();
                            } else {
                                if (OtherNum.compareTo(phnum.getNumber()) > 0) {
                                    OtherNum = phnum.getNumber();
                                }
                            }
                        }
                    } else {
                        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "phnum is NULL ::: Contacts are being deleted / updated..");
                    }
                }
            } else {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "numberList is NULL ::: Contacts are being deleted / updated..");
            }

            if (MobileNum != null) {
                pair = new ConversationDetailFragment.IntStringPair(2, MobileNum);
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Found user with MOBILE");
            } else if (HomeNum != null) {
                pair = new ConversationDetailFragment.IntStringPair(1, HomeNum);
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Found user with HOME");
            } else if (WorkNum != null) {
                pair = new ConversationDetailFragment.IntStringPair(3, WorkNum);
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Found user with WORK");
            } else if (OtherNum != null) {
                pair = new ConversationDetailFragment.IntStringPair(4, OtherNum);
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Found user with OTHERS");
            } else {
                DebugLog.logWarn("SmartChat:IxvoliaAppUtils", "This case should not come as at least one number would be present");
            }
        }
        return pair;
    }

    /*
      This method returns ContactItem for the desired name
    */
    public static ContactItem findContactByName(String searchedName) {
        ContactItem contactItem = null;
        List<NgnContact> contactsObservable = Engine.initMediaStack().getContactService().getAllContacts();
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "start time binary search: " + System.currentTimeMillis());
        boolean found = false;
        for (NgnContact ngnContact : contactsObservable) {
            if (ngnContact.getDisplayNameByOrder().toUpperCase().equals(searchedName.toUpperCase())) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", " Displayname : " + ngnContact.getDisplayNameByOrder().toUpperCase() + " starts with : " + searchedName.toUpperCase());
                found = true;
            }
            // found is never reset, but the method returns on the first iteration where it becomes
            // true, so only that contact is used.
            if (found) {
                contactItem = new ContactItem();
                contactItem.rank = 15;
                contactItem.sortName = ngnContact.getDisplayNameByOrder();
                // The number comes from getNumberFromContact, which returns null for a contact
                // without numbers.
                contactItem.phoneNumber = AppUtils.getNumberFromContact(ngnContact);
                contactItem.dataType = ngnContact.getContactId();
                contactItem.photo = ngnContact.getPhoto();

                return contactItem;
            }
        }
        return contactItem;
    }

    /**
     * Returns the SSID of the current Wi-Fi connection with surrounding double quotes removed, or
     * null when there is no active network or no WifiInfo.
     */
    public static String getConnectedWifiSsid() {
        ConnectivityManager connManager = (ConnectivityManager) NgnAppInfo.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        NetworkInfo.DetailedState detailedState;
        if (activeNetwork != null) {
            detailedState = activeNetwork.getDetailedState();
            WifiManager manager = (WifiManager) SmartChatApplication.getContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null) {
                // Only on devices matched by isGalaxyS3 must the active network be Wi-Fi,
                // CONNECTED and available before the SSID is returned; on other devices the SSID
                // is read without checking the active network's type.
                if (com.selnevan.ello.ui.util.AppUtils.isGalaxyS3()) {
                    DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "S3 device" + Build.MODEL.toLowerCase());
                    if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "getRegistationStaus: detailedState : " + detailedState);

                        if (detailedState == NetworkInfo.DetailedState.CONNECTED && activeNetwork.isAvailable()) {
                            //Do nothing
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
                return FeaturesUtil.removeDoubleQuotes(wifiInfo.getSSID());
            }
        }
        return null;
    }

    /*
         This method is used to print intent extras
    */
    public static String dumpIntentExtras(Intent incomingIntent) {
        String exra_msg = "";
        Bundle bundle = incomingIntent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", key + "=" + bundle.get(key) + "|");
                exra_msg += key + "=" + bundle.get(key) + "|";
            }
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Dumping Intent end, Extra String = " + exra_msg);
        }

        return exra_msg;
    }

    /*
    This method returns number of a contact.*/
    private static String getNumberFromContact(NgnContact contact) {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", " Enter getNumberFromContact");

        String returnNumber = null;
        List<NgnPhoneNumber> numbers = contact.getPhoneNumbers();
        if (numbers.size() > 1) {
            for (NgnPhoneNumber phoneNumber : numbers) {
                // A null number ends the loop early, keeping whatever the previous iteration
                // produced, or null if it was the first.
                if (phoneNumber.getNumber() == null) {
                    DebugLog.logInfo("SmartChat:IxvoliaAppUtils", " phoneNumber.getNumber() is null");
                    break;
                }
                String number = phoneNumber.getNumber();
                // Types other than HOME, WORK and MOBILE are only logged; they still become the
                // result.
                if (phoneNumber.getType() != NgnPhoneNumber.PhoneNumberType.HOME
                        && phoneNumber.getType() != NgnPhoneNumber.PhoneNumberType.WORK
                        && phoneNumber.getType() != NgnPhoneNumber.PhoneNumberType.MOBILE) {
                    DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "contact type is not valid");
                }
                returnNumber = ProviderUtil.normalizePhoneNumber(PhoneNumberUtils.formatNumber(number));
            }
        } else if (!numbers.isEmpty()) {
            NgnPhoneNumber phone = contact.getPhoneNumbers().get(0);
            returnNumber = phone.getNumber();
        }
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Return getNumberFromContact:" + returnNumber);
        return returnNumber;
    }

    /**
     * This method returns a string formed with the last six digits of all the contact numbers present in the
     * <code>ArrayList</code> (the whole number when it is shorter), with its characters sorted.
     */
    public static String buildSortedColorKey(ArrayList<String> contactList) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "getAppendedSortedStringForColor ");
        StringBuilder appendedString = new StringBuilder();

        Collections.sort(contactList);
        for (String eachContact : contactList) {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Printing Contact " + eachContact);
            String tmp = "";
            tmp = tmp + eachContact;
            // tmp is the contact string (or "null" for a null entry, through string
            // concatenation), so it is never null here; strings shorter than six characters are
            // appended whole.
            if (tmp != null && tmp.length() >= 6) {
                // get the last six digits of contact only
                appendedString.append(tmp.substring(tmp.length() - 6));
            } else {
                appendedString.append(tmp);
            }
        }
        char[] chars = appendedString.toString().toCharArray();
        Arrays.sort(chars);
        String sortedAppendedString = new String(chars);
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Concatenated Sorted String = " + sortedAppendedString);
        return sortedAppendedString;
    }


    /*
        This method returns the display date and time of a date
     */
    public static String formatDisplayDateTime(Date chatDate) {
        SimpleDateFormat formatDate = new SimpleDateFormat();
        char[] order = android.text.format.DateFormat.getDateFormatOrder(NgnAppInfo.getContext());
        int i = 0;
        // The bound i <= 0 means only order[0] is examined.
        for (i = 0; i <= 0; i++) {
            if (order[i] == 'y') {
                formatDate = new SimpleDateFormat("EEE, yyyy, MMM d");
            } else if (order[i] == 'M') {
                formatDate = new SimpleDateFormat("EEE, MMM d, yyyy");
            } else if (order[i] == 'd') {
                formatDate = new SimpleDateFormat("EEE, d MMM, yyyy");
            }
        }

        SimpleDateFormat formatTime = new SimpleDateFormat();
        // 24-hour devices get "HH:mm"; otherwise "h:mm a" with the AM/PM markers replaced by
        // lowercase "am" and "pm".
        if (DateFormat.is24HourFormat(NgnAppInfo.getContext())) {
            formatTime = new SimpleDateFormat("HH:mm");
        } else {
            formatTime = new SimpleDateFormat("h:mm a");
            DateFormatSymbols symbols = formatTime.getDateFormatSymbols();
            symbols.setAmPmStrings(new String[]{"am", "pm"});
            formatTime.setDateFormatSymbols(symbols);
        }

        String finalString = formatDate.format(chatDate) + ", " + formatTime.format(chatDate);
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "getDisplayDateTime : " + finalString);
        return finalString;
    }

    /**
     * Names a group after its first member in the set's iteration order and, when
     * AppLibRegistry.appLib is set, formats R.string.more_user with that name and the count of
     * remaining members. Example: four members give format arguments (name, 3). A null set returns
     * null. The set must hold at least one member, since iter.next() is called unconditionally.
     */
    public static String createGroupName(LinkedHashSet<NgnPhoneNumber> memberList) {
        String groupName = null;
        String result = null;
        if (null != memberList) {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "createGroupNameFromMemberList : memberList.size() : " + memberList.size());
            int totalCount = memberList.size();
            HashMap<NgnPhoneNumber, List<Integer>> contacts = Engine.initMediaStack()
                    .getContactService().getNumberMap();
            Iterator<NgnPhoneNumber> iter = memberList.iterator();
            List<Integer> ctlist;
            int cid;
            NgnPhoneNumber phnum;
            phnum = iter.next();
            ctlist = contacts.get(phnum);
            // A number absent from the contact number map falls back to the display name from the
            // ui.util AppUtils helper, and then to the raw number.
            if (ctlist == null) {
                if (com.selnevan.ello.ui.util.AppUtils.getContactDisplayName(phnum.getNumber()) != null) {
                    groupName = com.selnevan.ello.ui.util.AppUtils.getContactDisplayName(phnum.getNumber());
                } else {
                    groupName = phnum.getNumber();
                }
            } else {
                // When the number maps to contacts, only the first contact id is used; if that
                // contact is no longer found the name becomes null, which the format step then
                // renders as "null".
                Iterator<Integer> ctiter = ctlist.iterator();
                cid = ctiter.next();
                NgnContact ct = Engine.initMediaStack()
                        .getContactService().getContactById(cid);
                if (ct != null) {
                    groupName = ct.getDisplayNameByOrder();
                } else {
                    groupName = null;
                }
            }
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "createGroupNameFromMemberList totalCount : " + totalCount);
            if (null != AppLibRegistry.appLib) {
                result = NgnAppInfo.getContext().getResources().getString(R.string.more_user);
                groupName = String.format(result, new Object[]{groupName, Integer.valueOf(totalCount - 1)});
            }
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "createGroupNameFromMemberList groupName : " + groupName);
        }
        return groupName;
    }

    /**
     * Arms one RTC alarm for the token-validity broadcast. A scheduleTime of 0 computes now plus
     * TOKEN_VALIDITY seconds and persists that absolute time so restoreTokenValidityTimer can
     * re-arm it later. Any other value is taken as an absolute wall-clock time in milliseconds.
     * Example: a validity of 3600 gives now + 3,600,000 ms.
     */
    public static void scheduleTokenValidityTimer(long scheduleTime) {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter startActivationTokenValidityTimer");
        AlarmManager alarmManager = (AlarmManager) NgnAppInfo.getContext().getSystemService(Context.ALARM_SERVICE);
        long triggerAtTime = 0;
        if (scheduleTime == 0) {
            triggerAtTime = System.currentTimeMillis() + (Engine.initMediaStack().getSettings().getLong(ConfigKeys.TOKEN_VALIDITY, ConfigKeys.DEFAULT_TOKEN_VALIDITY))
                    * 1000L;
            Engine.initMediaStack().getSettings().putLongWithFlag(ConfigKeys.TOKEN_VALIDITY_TIME, triggerAtTime, true);
        } else {
            triggerAtTime = scheduleTime;
        }
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "validityTokenTimer : " + triggerAtTime);
        // Cancelling the shared PendingIntent first guarantees only one token alarm is pending
        // after rescheduling.
        alarmManager.cancel(tokenValidityPendingIntent);
        // When targetsMarshmallowOrLater holds, setExactAndAllowWhileIdle is used so the alarm can
        // fire at its time even in idle mode; otherwise plain set is used. RTC does not wake the
        // device.
        if (com.selnevan.ello.ui.util.AppUtils.targetsMarshmallowOrLater()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, triggerAtTime, tokenValidityPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, triggerAtTime, tokenValidityPendingIntent);
        }
    }

    /**
     * From API 21 on, lets the window draw the system bar background and sets the status bar to
     * the colour darkened by darkenColor; on older versions it does nothing.
     */
    public static void applyStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(darkenColor(color));
        }
    }

    /**
     * Stores the installed package's versionCode under APP_VERSION, or 0 if the package info
     * cannot be read, then calls reset() on the settings object.
     */
    public static void storeAppVersion(Context context) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter addAppVersioninPersistence");
        int appVersion = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError("SmartChat:IxvoliaAppUtils", "Error found:  " + e);
        }
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Putting AppVersion " + appVersion + " in Persistence");
        Engine.initMediaStack().getSettings().putInt(ConfigKeys.APP_VERSION, appVersion);
        Engine.initMediaStack().getSettings().reset();
    }

    /**
     * Shows an MMI message through SCTransparentActivity, passing the string resource ID as
     * "mmi_msg". NEW_TASK is needed because the context may not be an Activity, and CLEAR_TASK
     * replaces whatever task that activity was in.
     */
    private static void showMmiAlert(Context context, int resourceID) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "start showMMIAlertDialog  ");
        Intent in_sc_alert = new Intent(context, SCTransparentActivity.class);
        in_sc_alert.putExtra("is_mmi_alert_msg", true);
        in_sc_alert.putExtra("mmi_msg", resourceID);
        in_sc_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(in_sc_alert);
    }

    /**
     * Opens the doze-mode permission screen with the given launch type as the "LaunchType" extra,
     * in a new task so a non-Activity context can start it.
     */
    public static void showPermissionRequestDozeModeScreen(Context context, String launchType) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "showPermissionRequestDozeModeScreen : launchType : " + launchType);
        Intent in_permission = new Intent(context, AppPermissionsDozeModeRequestScreen.class);
        in_permission.putExtra("LaunchType", launchType);
        in_permission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in_permission);
    }

    /**
     * Routes a dialled MMI string by a routing mode read from settings: MMI_ROUTING_SUPPORTED_CODE
     * when the parser recognises the code, MMI_ROUTING_OTHER_CODE otherwise, both defaulting to 0
     * (disabled). Both branches handle the modes the same way, differing only in the key read.
     */
    public static void routeMmiCommand(Context context, String ContentToDial, GsmMmiCodeParser mmiParser) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter handleMMICommandRouting");
        if (mmiParser.isSupportedCode()) {
            int mmiCmdRouting = Engine.initMediaStack().getSettings().getInt(ConfigKeys.MMI_ROUTING_SUPPORTED_CODE, 0);
            if (mmiCmdRouting == routeOverCellularMode) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "mmiCmdRouting is set to routeOverCellular");
                // For cellular routing, no cellular service shows the no-service alert; with
                // pull-back enabled the command is handed to RegistrationRulesUtil; otherwise the
                // dialer is started directly.
                if (!CellularStateMonitor.serviceAvailable) {
                    showMmiAlert(context, R.string.ertc_no_service);
                } else if (RegistrationRulesUtil.isPullBackEnabled()) {
                    cellularCallRouted = true;
                    RegistrationRulesUtil.onMMICommandStarted(ContentToDial, false);

                } else {
                    routeOverCellularNetwork(ContentToDial, false);
                }

            } else if (mmiCmdRouting == routeDisabledMode) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "ussd: mmiCmdRouting is set to disabled");
                showMmiAlert(context, R.string.ussd_call_not_supported);
            } else if (mmiCmdRouting == routeOverIpMode) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "mmiCmdRouting is set over IP");
                routeOverIp(context, ContentToDial, mmiParser);
            }

        } else {
            int mmiCmdRouting = Engine.initMediaStack().getSettings().getInt(ConfigKeys.MMI_ROUTING_OTHER_CODE, 0);
            if (mmiCmdRouting == routeOverCellularMode) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "mmiCmdRouting is set to routeOverCellular");
                if (!CellularStateMonitor.serviceAvailable) {
                    showMmiAlert(context, R.string.ertc_no_service);
                } else if (RegistrationRulesUtil.isPullBackEnabled()) {
                    cellularCallRouted = true;
                    RegistrationRulesUtil.onMMICommandStarted(ContentToDial, false);
                } else {
                    routeOverCellularNetwork(ContentToDial, false);
                }

            } else if (mmiCmdRouting == routeDisabledMode) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "ss: mmiCmdRouting is set to disabled");
                showMmiAlert(context, R.string.ussd_call_not_supported);
            } else if (mmiCmdRouting == routeOverIpMode) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "mmiCmdRouting is set over IP");
                routeOverIp(context, ContentToDial, mmiParser);
            }
        }
    }

    /**
     * Shuts the app's services down only when permissions were denied, or when service activation
     * is done and either pull-back is off, the user finished the default-SMS setup or the app is
     * the default SMS app; in every other case it only logs. isReboot chooses between arming a
     * restart and disabling the start-up receiver.
     */
    public static void terminateApp(Context context, boolean isReboot, boolean isPermDenied) {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter terminateApp() appRestart : " + isReboot + " permDenied : " + isPermDenied);
        boolean isUserConfDefaultSMSSettingsDone = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.USER_DEFAULT_SMS_DONE, false);
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "isUserConfDefaultSMSSettingsDone : " + isUserConfDefaultSMSSettingsDone);
        if (isPermDenied || (ServiceActivationUtil.isServiceActive(context) &&
                (!RegistrationRulesUtil.isPullBackEnabled() || isUserConfDefaultSMSSettingsDone || com.selnevan.ello.ui.util.AppUtils.isDefaultSmsApp2()))) {
            // Order matters: active calls are disconnected and the media stack stopped before
            // timers and alarms are cancelled and UI activities closed.
            NetworkService.changePending = false;
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter disconnectAllActiveCalls");
            Intent intent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_DISCONNECT_ALL_CALLS");
            intent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
            SmartChatApplication.getContext().startService(intent);
            Engine.initMediaStack().stop();

            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "stopAllPendingTimers()");
            RegistrationRulesUtil.stopRssiPolling();
            IxvoliaTimerHandler.getInstance().manageHystersisTimer(false);
            FeatureFlags.AlarmHandler.stopRegRetryTimer();
            FeatureFlags.AlarmHandler.stopSubscribeRefreshTimer();
            FeatureFlags.AlarmHandler.stopDefaultMessagingTimer();
            // manageSmsSoctimer(false, 0) is called twice, and only the first result is stored in
            // socTimerRunning.
            RegistrationRulesUtil.socTimerRunning = IxvoliaTimerHandler.getInstance().manageSmsSoctimer(false, 0);
            IxvoliaTimerHandler.getInstance().manageSmsSoctimer(false, 0);
            FeatureFlags.AlarmHandler.stopStackStopTimer();
            FeatureFlags.AlarmHandler.stopCWAlarmTimer();
            FeatureFlags.AlarmHandler.stopIpsecDPDTimer();
            RegistrationRulesUtil.hysteresisRunning = IxvoliaTimerHandler.getInstance().manageIPCHystersisTimer(false);
            RegistrationRulesUtil.stopMmsDownloadTimer();
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "In stopAllPendingTimers, All timers stopped");

            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter stopActivationTokenValidityTimer");
            ((AlarmManager) NgnAppInfo.getContext().getSystemService(Context.ALARM_SERVICE)).
                    cancel(tokenValidityPendingIntent);

            Engine.initMediaStack().getSettings().putLongWithFlag(ConfigKeys.TOKEN_VALIDITY_TIME, 0, true);

            IxvoliaTimerHandler.getInstance().removePendingMessages();

            // Each screen is started with CLEAR_TASK and the "EXIT" extra, which clears its task;
            // the messaging screens are handled only when an app host is registered.
            if (AppLibRegistry.getAppHost() != null) {
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "terminateMessagingAppActivities()");

                Intent launcherIntent = new Intent(context, MessagesLauncher.class);
                launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launcherIntent.putExtra("EXIT", true);
                context.startActivity(launcherIntent);

                Intent convListIntent = new Intent(context, ConversationLists.class);
                convListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                convListIntent.putExtra("EXIT", true);
                context.startActivity(convListIntent);

                Intent convDetailIntent = new Intent(context, ConversationDetailFragment.class);
                convDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                convDetailIntent.putExtra("EXIT", true);
                context.startActivity(convDetailIntent);
            }

            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "terminateWifiCallingAppActivities()");
            Intent wifiCallingLauncher = new Intent(context, WiFiCallingLauncher.class);
            wifiCallingLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            wifiCallingLauncher.putExtra("EXIT", true);
            context.startActivity(wifiCallingLauncher);

            // isOpCodeAvailable is computed after creating the CarrierRules instance and is not
            // used further in this method.
            CarrierRules.getInstance();
            boolean isOpCodeAvailable = CarrierRules.isCarrierSupported();
            Intent wifiCallingSettingsIntent = new Intent(context, WiFiCallingSettingsScreen.class);
            wifiCallingSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            wifiCallingSettingsIntent.putExtra("EXIT", true);
            context.startActivity(wifiCallingSettingsIntent);

            Intent settingsScreenIntent = new Intent(context, SettingsScreen.class);
            settingsScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            settingsScreenIntent.putExtra("EXIT", true);
            context.startActivity(settingsScreenIntent);

            Intent loggerServiceIntent = new Intent(context, LoggerService.class);
            boolean isLoggerServiceStopped = NgnAppInfo.getContext().stopService(loggerServiceIntent);
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "isLoggerServiceStopped: " + isLoggerServiceStopped);

            // On restart keep the initiate receiver enabled, otherwise disable it
            if (isReboot) {
                NgnAppInfo.getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(NgnAppInfo.getContext(),
                                ApplicationInitiateReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                // Start an 8 second system exit timer.
                exitRequested = true;
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "runSystemExitTimer");
                // The handler and SystemExitTimerTask runnable are created once and reused, so a
                // later setSystemExitTime or stopSystemExitTimer acts on this same pending
                // runnable.
                if (exitHandler == null) {
                    exitHandler = new Handler(Looper.getMainLooper());
                    exitRunnable = new SystemExitTimerTask();
                }
                long appTerminateInterval = 8 * 1000;
                exitHandler.postDelayed(exitRunnable, appTerminateInterval);
                exitTimerRunning = true;
                IxvoliaTimerHandler.getInstance().manageAppRestartTimer();
            } else {
                NgnAppInfo.getContext().getPackageManager().setComponentEnabledSetting(new ComponentName(NgnAppInfo.getContext(),
                                ApplicationInitiateReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            // After the restart or disable step, a deactivated app has its registration status set
            // to STATUS_DEACTIVATED_UNTIL_REINSTALL.
            if (RegistrationRulesUtil.appDeactivated) {
                RegistrationRulesUtil.setCurrentRegStatus(RegistrationRulesUtil.RegStatus.STATUS_DEACTIVATED_UNTIL_REINSTALL);
            }
        } else {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Service Activation not done/User Settings for Default App not done. Do not Terminate App. Return from here");
        }
    }

    /**
     * Wraps the drawable with DrawableCompat, tints it and installs it as the background. Padding
     * is read before and written back after, because setBackground can replace a view's padding
     * with the drawable's own. A null view or drawable only logs.
     */
    public static void setAndTintViewBackground(View view, Drawable drawable, int color) {
        if (view != null && drawable != null) {
            int left = view.getPaddingLeft();
            int top = view.getPaddingTop();
            int right = view.getPaddingRight();
            int bottom = view.getPaddingBottom();
            Drawable newBgnd = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(newBgnd, color);
            view.setBackground(newBgnd);
            view.setPadding(left, top, right, bottom);
        } else {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "setAndTintViewBackground returning because either view or background was null.");
        }
    }

    /**
     * Turns web addresses, email addresses, phone numbers and map addresses in the view's text
     * into clickable links.
     */
    public static void linkifyText(TextView regNudgeView) {
        Linkify.addLinks(regNudgeView, Linkify.ALL);
    }

    /**
     * Starts ACTION_CALL with the MMI string as a tel: URI; Uri.encode escapes '#' so it is not
     * read as a URI fragment. b_fromWifi is only logged. The call needs the CALL_PHONE permission
     * and a new task because the application context is used.
     */
    public static void routeOverCellularNetwork(String ContentToDial, boolean b_fromWifi) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter routeOverCellularNetwork number: " + ContentToDial + " retryOverCellular: " + b_fromWifi);
        cellularCallRouted = true;
        Intent mmi_tel = new Intent(Intent.ACTION_CALL);
        mmi_tel.setData(Uri.parse("tel:" + Uri.encode(ContentToDial)));
        mmi_tel.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NgnAppInfo.getContext().startActivity(mmi_tel);
    }

    /**
     * Creates a CellularActivationHelper with the retry flag and executes the request task it
     * returns; a null task means no request is sent.
     */
    public static void startCellularOrTrustedConfigPull(boolean allowRetry) {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter handleConfigPullForCellularOrTrustedMode");
        CellularActivationHelper cellularActivationHelper = new CellularActivationHelper(NgnAppInfo.getContext());
        cellularActivationHelper.setAllowRetry(allowRetry);
        CellularActivationHelper.CellularActivationRequestTask cellularActivationRequestTask =
                cellularActivationHelper.createRequestTask();
        if (cellularActivationRequestTask != null) {
            cellularActivationRequestTask.execute();
        }
    }

    /**
     * Returns true as soon as any entry has photoId equal to 1, and false for an empty set or when
     * none does.
     */
    public static boolean containsLockedMessage(HashSet<ContactDetails> contactDetails) {
        boolean ret = false;
        for (ContactDetails current : contactDetails) {
            int pid = current.photoId;

            if (pid == 1) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "isContainsLockedMessage TRUE");
                ret = true;
                return ret;
            }
        }
        return ret;
    }

    /**
     * Concatenates the numbers in the set's iteration order and maps that string to a palette
     * colour through getColorForKey, so the same members in another order can give another colour.
     */
    public static int getGroupProfileColorCode(LinkedHashSet<NgnPhoneNumber> phones) {
        String appendPhones = "";
        if (phones != null && phones.size() > 0) {
            for (NgnPhoneNumber phone : phones) {
                appendPhones += phone.getNumber();
            }
        } else {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "getGroupProfileColorCode: phones list is empty. Why am I called?");
        }
        return getColorForKey(appendPhones);
    }

    /**
     * Normalises the searched number by removing whitespace and every non-digit, then restoring a
     * leading '+' if the input had one. Example: "+1 (555) 010-2000" becomes "+15550102000". It
     * then looks for a stored number equal to that string exactly.
     */
    public static ContactItem findContactByNumber(String searchedNumber) {
        ContactItem contactItem = null;
        String numberSearched = null;
        numberSearched = searchedNumber;
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "replaceExtraInput: numberSearched >" + numberSearched + "<");
        String temp = numberSearched.replaceAll("\\s", "");
        String temp2 = temp.replaceAll("\\D+", "");
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "replaceExtraInput: returning temp >" + temp2 + "<");

        if (numberSearched.startsWith("+")) {
            temp2 = "+" + temp2;
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "replaceExtraInput: after adding plus >" + temp2 + "<");
        }

        ContactObservable<NgnContact> contactsObservable = Engine.initMediaStack()
                .getContactService().getContactCache();
        // The contact cache is locked while a sorted list of its contacts is walked, so the cache
        // is not changed by other threads that lock it during the scan.
        synchronized (contactsObservable) {
            NgnContact contact;

            List<NgnContact> sorted = com.selnevan.ello.ui.util.AppUtils.sortContacts(contactsObservable.getContacts());
            Iterator<NgnContact> iterate = sorted.iterator();

            // The scan does not stop on a match, so when several contacts hold the number, the
            // last one in sorted order is returned; contacts with id 0 or below are skipped. No
            // match returns null.
            while (iterate.hasNext()) {

                contact = iterate.next();
                boolean match = false;
                if (contact.getContactId() > 0) {
                    List<NgnPhoneNumber> numbers = contact.getPhoneNumbers();
                    Iterator<NgnPhoneNumber> it = numbers.iterator();
                    NgnPhoneNumber pn;
                    while (it.hasNext()) {
                        pn = it.next();
                        if (pn.getNumber().equals(temp2)) {
                            match = true;
                            break;
                        }
                    }
                }
                if (match) {
                    // Yes, we have a match
                    contactItem = new ContactItem();
                    contactItem.rank = 20;
                    contactItem.dataType = contact.getContactId();
                    contactItem.phoneNumber = AppUtils.getNumberFromContact(contact);
                    DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "searchForNumber added 2 >" + contactItem.phoneNumber + "<");
                    DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "searchsnippet for numberDialed : " + contactItem.accountName);
                    contactItem.sortName = contact.getDisplayNameByOrder();
                }


            }
            return contactItem;
        }
    }


    /**
     * Non-interrogation codes are sent as an IP call; interrogation codes go to the cellular path
     * with the same checks routeMmiCommand uses. isSupportedOper is read but not used here.
     */
    private static void routeOverIp(Context context, String ContentToDial, GsmMmiCodeParser mmiParser) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter handleRoteOverIP");
        CarrierRules.getInstance();
        boolean isSupportedOper = CarrierRules.isUssdRoutedOverIp();

        if (!mmiParser.isInterrogationCode()) {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "mmiCmd is not Interrogate");

            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter routeUSSDCalloverIP");
            try {
                long sessionId;
                String finalNumber = null;
                boolean clirFlag = false;
                // Temporary CLIR codes have "*31#" and "#31#" removed before calling, e.g.
                // "#31#5550100" dials "5550100"; a "#31#" prefix also sets
                // AvCallManager.roveOutPending. The TelephoneService then receives the number and
                // session ID to place the call.
                if (mmiParser.isClirCode()) {
                    DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Temporary CLIR is processing");
                    if (ContentToDial.startsWith("#31#")) {
                        AvCallManager.roveOutPending = true;
                    }
                    finalNumber = String.format("%s", ContentToDial.replace("*31#", "").replace("#31#", ""));
                    sessionId = AvCallManager.makeCall2(finalNumber, MediaType.Audio, false);
                    clirFlag = true;
                } else {
                    // Other codes are sent with the USSD flag true, and a progress dialog is shown
                    // that carries the code and the session ID so it can follow the session.
                    DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "showUSSDProgressBarDialog called");
                    sessionId = AvCallManager.makeCall2(ContentToDial, MediaType.Audio, true);
                    DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter showUSSDProgressBarDialog");
                    Intent in_sc_alert = new Intent(context, SCTransparentActivity.class);
                    in_sc_alert.putExtra("is_ussd_progress_dialog", true);
                    in_sc_alert.putExtra("mmi_msg", ContentToDial);
                    in_sc_alert.putExtra("com.selnevan.ello.ussd_sessionid", sessionId);
                    in_sc_alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(in_sc_alert);

                }
                if (clirFlag == true) {
                    Intent in = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
                    in.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", finalNumber);
                    in.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
                    in.setClass(SmartChatApplication.getContext(), TelephoneService.class);
                    SmartChatApplication.getContext().startService(in);
                }
                //call ended and log it
                int networkCallType = NetworkService.getNetworkCallType();
                CellularStateMonitor.updateRoamingState();
                boolean isNotDefaultSmsApp = false;
                long callref = AnalyticsUtil.onCallStarted(CallRecord.CallDirection.USSD, isNotDefaultSmsApp, networkCallType, 0);
                try {
                    AnalyticsUtil.MessageDirection direction = AnalyticsUtil.MessageDirection.MO;
                    AnalyticsUtil.onCallEnd2(callref, "NORMAL", 0, 0);
                } catch (RecordException rEx) {
                    rEx.printStackTrace();
                }
            } catch (Exception e) {
                DebugLog.logError("SmartChat:IxvoliaAppUtils", "Error in routing Ussd Call over IP: " + e);
                showMmiAlert(context, R.string.ussd_call_not_supported);
            }
        } else {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "mmiCmd is Interrogate");
            // In the pull-back branch cellularCallRouted is not set here, unlike routeMmiCommand;
            // routeOverCellularNetwork sets it itself.
            if (!CellularStateMonitor.serviceAvailable) {
                showMmiAlert(context, R.string.ertc_no_service);
            } else if (RegistrationRulesUtil.isPullBackEnabled()) {
                RegistrationRulesUtil.onMMICommandStarted(ContentToDial, false);
            } else {
                routeOverCellularNetwork(ContentToDial, false);
            }
        }
    }

    public static boolean isExitRequested() {
        return exitRequested;
    }

    /** Same agent string as the SIP stack sends, so the MMSC sees one client. */
    public static String getUserAgent() {
        return String.format("IxvoliaUA/%s", NgnAppInfo.getVersionName());
    }

    /**
     * Stores the flag in the static autoSync field; no other code in this class reads it.
     */
    public static void setAutoSync(boolean enabled) {
        autoSync = enabled;
    }

    /** A delay of 0 or less stops a pending system-exit timer; otherwise it is armed again. */
    public static void setSystemExitTime(long delay) {
        if (delay <= 0) {
            stopSystemExitTimer();
        } else if (exitHandler != null && exitRunnable != null) {
            exitHandler.removeCallbacks(exitRunnable);
            exitHandler.postDelayed(exitRunnable, delay);
            exitTimerRunning = true;
        }
    }

    /**
     * Only while the media stack is started: as default SMS app, it sums unread counts over all
     * conversations (e.g. 2 and 3 give 5) and returns the notification helper's result; otherwise
     * it refreshes without a count and returns false.
     */
    public static boolean refreshWifiCallingNotification(Context context) {
        boolean notify = false;
        if (Engine.initMediaStack().isStarted()) {

            if (com.selnevan.ello.ui.util.AppUtils.isDefaultSmsApp2()) {
                ArrayList<UnreadMessageInfo> list = Engine.initMediaStack().getMessagingService().getUnreadMessages();
                int sum = 0;
                if (Engine.initMediaStack().getMessagingService().hasUnreadMessages()) {
                    for (UnreadMessageInfo messageInfo : list) {
                        sum += messageInfo.unreadCount;
                    }
                }
                notify = WiFiCallingHelper.refreshNotification(context, sum);
            } else {
                WiFiCallingHelper.refreshNotification(context);
            }
        }
        return notify;
    }

    /**
     * Returns a palette index, not a colour. The numbers are concatenated in set order and hashed;
     * Java's % keeps the sign, so the result is in (-length, length) and negation maps it into [0,
     * length). Example: hash -17 with a 5-colour palette gives -2, then 2.
     */
    public static int computeNameBucket(LinkedHashSet<NgnPhoneNumber> phones) {
        int index = 0;
        StringBuffer nameBuffer = new StringBuffer();
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "nameBuffer=>");
        for (NgnPhoneNumber phone : phones) {
            nameBuffer.append(phone.getNumber());

        }
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "nameBuffer=>" + nameBuffer);
        index = nameBuffer.toString().hashCode() % com.selnevan.ello.ui.util.AppUtils.getColorPalette().length;
        if (index < 0) {
            index = index * -1;
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "index=>" + index);
        } else {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "index=>" + index);
        }


        return index;
    }

    /**
     * Acts only while the timer is marked running: removes the pending exit runnable and clears
     * both the running and exit-requested flags.
     */
    public static void stopSystemExitTimer() {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "stopSystemExitTimer");
        if (exitHandler != null && exitRunnable != null && exitTimerRunning) {
            exitHandler.removeCallbacks(exitRunnable);
            exitTimerRunning = false;
            exitRequested = false;
        }
    }

    /**
     * Accepts one optional leading '+' followed by one or more ASCII digits. Example: "+4420" is
     * valid; "+", "++1", "12-3" and null are not.
     */
    public static boolean isValidNumber(String number) {
        boolean isValid = false;
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "isValidNumber : number : " + number);
        /* Allow a leading plus sign */
        if (number != null && number.startsWith("+")) {
            number = number.substring(1);
        }

        if (number != null) {
            if (!number.matches("[0-9]+")) {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "number chars : " + number + " regex : [0-9]+");
            } else {
                isValid = true;
            }
        }
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "isValidNum : " + isValid);
        return isValid;
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
     * callers must handle a null bitmap.
     */
    public static Bitmap loadBitmapFromFile(String picturePath) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "getBitmapFromFile :  picturePath : " + picturePath);
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        return (bitmap);
    }

    /**
     * Reads SELF_URI, falling back to a built-in default when unset. A sip: URI keeps the text
     * after the last "sip:" and cuts it at the first '@', e.g. "sip:+15550100@host" gives
     * "+15550100". A tel: URI keeps the text after the last "tel:" and cuts at the first '"',
     * returning without the '@' step. Anything else is cut at '@' only.
     */
    public static String getSelfNumber() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter getSelfNumber()");
        String uri = Engine.initMediaStack().
                getSettings().getString(ConfigKeys.SELF_URI, "sip:+12345@voip.example");
        String number;
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter getNumberFromUri() : uri : " + uri);
        if (uri.contains("sip:")) {
            number = uri.substring(uri.lastIndexOf("sip:") + 4);
        } else if (uri.contains("tel:")) {
            number = uri.substring(uri.lastIndexOf("tel:") + 4);
            if (number.contains("\"")) {
                number = number.substring(0, number.indexOf("\""));
            }
            return number;
        } else {
            number = uri;
        }

        if (number.contains("@")) {
            number = number.substring(0, number.indexOf("@"));
        }
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "number : " + number);
        return number;
    }

    /**
     * With no sessions or no connected session, a new audio call is started and its ID sent to the
     * TelephoneService. With a connected session, that session is put on hold and marked
     * HOLD_INPROGRESS, and the service receives session ID 0 with the number.
     */
    public static void routeCallOverWifi(String numDialed) {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "routeCallOverWiFi : phoneNumber : " + numDialed);

        long sessionId = 0;
        com.selnevan.ello.ui.util.AppLibRegistry.getAppHost();
        long activeSessionId = AvSession.getConnectedSessionId();
        boolean avSessionExists = AvSession.getSessionCount() > 0;
        if (!avSessionExists || activeSessionId <= 0) {
            sessionId = AvCallManager.makeCall2(numDialed, MediaType.Audio, false);

        } else {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Active session id: " + activeSessionId);
            AvSession ss = AvSession.getSessionById(activeSessionId);
            if (ss != null) {
                ss.hold();
                ss.setState(NgnInviteSession.CallState.HOLD_INPROGRESS);
            }
        }

        Intent callServiceIntent = new Intent("com.ixvolia.ello.incallui.TelephoneService.ACTION_PLACE_MO_CALL");
        callServiceIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_NUMBER", numDialed);
        callServiceIntent.putExtra("com.ixvolia.ello.incallui.TelephoneService.EXTRA_SESSIONID", sessionId);
        callServiceIntent.setClass(SmartChatApplication.getContext(), TelephoneService.class);
        SmartChatApplication.getContext().startService(callServiceIntent);

    }


    public static boolean isWifiCallingPrefOn() {
        boolean status;
        status = Engine.initMediaStack().
                getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
        return status;
    }

    /**
     * Re-arms the token alarm at the absolute time persisted by scheduleTokenValidityTimer; a
     * stored 0 means no alarm is pending. A time already in the past is still passed to
     * AlarmManager, which fires past alarms promptly.
     */
    public static void restoreTokenValidityTimer() {
        long timerValue = Engine.initMediaStack().getSettings().getLong(ConfigKeys.TOKEN_VALIDITY_TIME, 0);
        if (timerValue > 0) {
            scheduleTokenValidityTimer(timerValue);
        }
    }


    public static void appendOpTrialCode(String opId) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter appendOpTrialCode");

        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "  appendOpTrailCode oprID: " + opId);
        String httpGetUrl1 = getServiceActivationUrlStage1();
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "  appendOpTrialCode httpGetUrl1 : " + httpGetUrl1);
        String httpGetUrl2 = getServiceActivationUrlStage2();
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "  appendOpTrialCode httpGetUrl2 : " + httpGetUrl2);

        String modifiedUrl1 = "";
        if (httpGetUrl1.startsWith("https:")) {
            modifiedUrl1 = httpGetUrl1.replace("https://", "https://" + opId);
        } else {
            modifiedUrl1 = httpGetUrl1.replace("http://", "http://" + opId);
        }

        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "ModifiedURL1 : " + modifiedUrl1);
        Engine.initMediaStack().getSettings().putStringWithFlag(ConfigKeys.STAGE1_URL, modifiedUrl1, true);

        String modifiedUrl2 = "";
        if (httpGetUrl2.startsWith("https:")) {
            modifiedUrl2 = httpGetUrl2.replace("https://", "https://" + opId);
        } else {
            modifiedUrl2 = httpGetUrl2.replace("http://", "http://" + opId);
        }

        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "ModifiedURL2 : " + modifiedUrl2);
        Engine.initMediaStack().getSettings().putStringWithFlag(ConfigKeys.STAGE2_URL, modifiedUrl2, true);
    }

    /**
     * Maps a string to a palette colour using the absolute value of its hashCode modulo the
     * palette length, as in computeNameBucket. An unset or empty palette gives the value 1 instead
     * of a palette colour. Equal keys always give equal colours.
     */
    public static int getColorForKey(String keyValue) {
        int colorForKey;
        if (com.selnevan.ello.ui.util.AppUtils.getColorPalette() == null || com.selnevan.ello.ui.util.AppUtils.getColorPalette().length == 0) {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "MaterialDesign color codes are not initialized. returning standard 1");
            colorForKey = 1;
        } else {
            int index = keyValue.hashCode() % com.selnevan.ello.ui.util.AppUtils.getColorPalette().length;
            if (index < 0) {
                index = index * -1;
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "index=>" + index);
            } else {
                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "index=>" + index);
            }
            colorForKey = com.selnevan.ello.ui.util.AppUtils.getColorPalette()[index];
        }
        return colorForKey;
    }

    /**
     * If the stored absolute version-validity time is still ahead and a validity check is pending,
     * the timer is restarted for the remaining interval and the pending flag is cleared. If the
     * time has passed or was never stored (0), another configuration pull is triggered at once. A
     * future time without the pending flag does nothing.
     */
    public static void handleVersionValidityOnRestart() {
        long absoluteTimertime = getAbsoluteVersionTime();
        if (absoluteTimertime > System.currentTimeMillis()) {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "isAppRestartedHandleVersionValidity");

            if (Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.VERSION_VALIDITY_PENDING, false)) {

                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Starting verValTimer");

                ConfigPullOnVersion.getInstance();
                long validityIntervalTime = ConfigPullOnVersion.getVersionValidityInterval(absoluteTimertime);
                IxvoliaTimerHandler.getInstance().manageActivationVersionValidityTimer(validityIntervalTime);


                DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "setToNewValHandleVersionValidity");

                Engine.initMediaStack().getSettings().putBooleanWithFlag(ConfigKeys.VERSION_VALIDITY_PENDING, false, true);
                Engine.initMediaStack().getSettings().reset();
            }
        } else {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "timer expired...!");
            ConfigPullOnVersion.getInstance().triggerOtherConfigPull();
        }

    }

    /**
     * Returns a palette index from the number as normalised by NgnPhoneNumber, hashing only its
     * last six characters when it has at least six, so numbers with the same ending share a
     * colour. A null input returns 0.
     */
    public static int getUniqueColorIndex(String contactNumber) {
        int index = 0;


        if (contactNumber != null) {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "getUniqColorCode=> contactNumber" + contactNumber);
            NgnPhoneNumber phn = null;
            phn = new NgnPhoneNumber("" + contactNumber);
            String phoneNum = phn.getNumber();

            if (phoneNum != null && phoneNum.length() >= 6) {
                // get the last six digits of contact only
                index = (phoneNum.substring(phoneNum.length() - 6)).hashCode() % com.selnevan.ello.ui.util.AppUtils.getColorPalette().length;
            } else {
                index = phoneNum.hashCode() % com.selnevan.ello.ui.util.AppUtils.getColorPalette().length;
            }
            if (index < 0) {
                index = index * -1;
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "index=>" + index);
            } else {
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "index=>" + index);
            }

        } else {
            index = 0;
        }
        return index;
    }

    /**
     * Same timing rule as handleVersionValidityOnRestart but without the pending-flag check: a
     * future stored time restarts the timer for the time left, otherwise a config pull is
     * triggered.
     */
    public static void restartConfigPullForRemainingTime() {
        long absoluteTimerTime = getAbsoluteVersionTime();
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "restartConfigPullForRemainingTime");
        if (absoluteTimerTime > System.currentTimeMillis()) {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Starting verValTimer  for remaining Time");
            ConfigPullOnVersion.getInstance();
            long validityIntervalTime = ConfigPullOnVersion.getVersionValidityInterval(absoluteTimerTime);
            IxvoliaTimerHandler.getInstance().manageActivationVersionValidityTimer(validityIntervalTime);
        } else {
            DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "timer expired...!");
            ConfigPullOnVersion.getInstance().triggerOtherConfigPull();
        }
    }

    public static String stripProtocolFromUrl() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "extractProtocolFromURL");
        String url = getServiceActivationUrlStage1();

        String strippedUrl = "";
        if (StringUtils.isEmpty(url)) {
            return strippedUrl;
        }
        if (url.startsWith("http://")) {
            strippedUrl = url.substring("http://".length());
        } else if (url.startsWith("https://")) {
            strippedUrl = url.substring("https://".length());
        } else {
            strippedUrl = url;
        }
        return strippedUrl;
    }

    /**
     * Keeps only characters for which Character.isDigit holds, e.g. "a1-2b3" gives "123"; this
     * also accepts non-ASCII Unicode digits.
     */
    public static String extractDigits(String input) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (Character.isDigit(ch)) {
                result.append(ch);
            }
        }

        return result.toString();
    }

    public static String getServiceActivationUrlStage1() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "getServiceActivationURLStage1");

        NgnSettings setting = Engine.initMediaStack().getSettings();
        // OPR_MODE is read here only for the log line.
        String httpGetUrl = setting.getString(ConfigKeys.STAGE1_URL, "");
        String opModePref = setting.getString(ConfigKeys.OPR_MODE, "");
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "stage1Url " + httpGetUrl + " oprMode " + opModePref);
        return httpGetUrl;
    }

    public static String getServiceActivationUrlStage2() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "getServiceActivationURLStage2");

        String httpPostUrl = Engine.initMediaStack().getSettings().
                getString(ConfigKeys.STAGE2_URL, "");
        return httpPostUrl;
    }

    public static String getServiceActivationOprCode() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "getServiceActivationOprCode");

        // When an app host is registered and ready, the stored operator code is cleared before it
        // is read, so the method returns "" in that case.
        if (AppLibRegistry.getAppHost() != null && AppLibRegistry.getAppHost().isReady()) {
            Engine.initMediaStack().getSettings().putString(ConfigKeys.SERVICE_ACTIVATION_OPR_CODE, "");
            Engine.initMediaStack().getSettings().reset();
        }
        String oprId = Engine.initMediaStack().getSettings().getString(ConfigKeys.SERVICE_ACTIVATION_OPR_CODE, "");

        return oprId;
    }

    public static String getServiceActivationPlmn() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter getServiceActivationPLMN");

        String serviceActivationPlmn = Engine.initMediaStack().getSettings().getString(ConfigKeys.SERVICE_ACTIVATION_PLMN, "");

        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", " serActPLMN: " + serviceActivationPlmn);
        return serviceActivationPlmn;
    }

    public static String getServiceActivationOprMode() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "getServiceActivationOprMode");

        String oprModePref = Engine.initMediaStack().getSettings().
                getString(ConfigKeys.OPR_MODE, "");
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "  getServiceActivationOprMode : " + oprModePref);
        return oprModePref;
    }

    public static String getPreferredActivationMode() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "getPreferredActivationMode");
        String actMode = Engine.initMediaStack().getSettings().
                getString(ConfigKeys.PREFERRED_ACTIVATION_MODE, "");
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "  getPreferredActivationMode : " + actMode);
        return actMode;
    }

    public static String getCountryCodeOrDefault() {
        String countryCode;
        // The calling code of the configured region, without its "+", e.g. "44" for GB.
        int index = CountryCodeUtils.getIndexByCountryCode(NgnPhoneNumber.getCountryCode());
        // A region not found in the table gives index -1, and the method then falls back to "1".
        String cc = index < 0 ? null : CountryCodeUtils.countryCodes.get(index).substring(1);
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Cc = " + cc);
        if (null == cc) {
            countryCode = "1";
        } else {
            countryCode = cc;
        }
        return countryCode;
    }

    public static String getConfigurationCountryCode() {
        String configCountryCode;
        configCountryCode = NgnPhoneNumber.getCountryCode();
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "getConfigurationCountryCode configCountryCode = " + configCountryCode);
        return configCountryCode;
    }


    public static String buildPhase1Url() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter appendPhase1URLProtocol");

        String protocol = Engine.initMediaStack().getSettings().getString(ConfigKeys.PHASE1_PROTOCOL, "");
        String url = stripProtocolFromUrl();
        if (StringUtils.isEmpty(url)) {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "  appendPhase1URLProtocol Returned null");
            return null;
        } else {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "  appendPhase1URLProtocol : " + protocol + "://" + url);
            return (protocol + "://" + url);
        }
    }

    /**
     * Built from the same scheme-less stage-1 URL as buildPhase1Url; only the protocol setting
     * read differs.
     */
    public static String buildPhase2Url() {
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "Enter appendPhase2URLProtocol");

        String protocol = Engine.initMediaStack().getSettings().getString(ConfigKeys.PHASE2_PROTOCOL, "");
        String url = stripProtocolFromUrl();
        if (StringUtils.isEmpty(url)) {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "  appendPhase2URLProtocol Returned null");
            return null;
        } else {
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "  appendPhase2URLProtocol : " + protocol + "://" + url);
            return (protocol + "://" + url);
        }
    }

    /**
     * Loads R.array.androidcolors once and returns the cached array on later calls.
     */
    public static int[] getMaterialColors() {

        if (materialColors == null) {
            materialColors = NgnAppInfo.getContext().getResources().getIntArray(R.array.androidcolors);
        }
        return materialColors;
    }

    /**
     * Gives touch feedback: ACTION_DOWN saves the current background and shows the row selector,
     * and ACTION_UP or ACTION_CANCEL restores the saved one. Other actions, and a null view, leave
     * the background unchanged. API 16 and above use setBackground, older versions
     * setBackgroundDrawable.
     */
    public final void changeItemColor(View view, MotionEvent event, Context context) {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "changeItemColor:" + event.getAction() + " prevBgColor:" + previousBackground);
        Resources resources = context.getResources();
        if (null != view) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                previousBackground = view.getBackground();
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(resources.getDrawable(R.drawable.row_selector));
                } else {
                    view.setBackgroundDrawable(resources.getDrawable(R.drawable.row_selector));
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(previousBackground);
                } else {
                    view.setBackgroundDrawable(previousBackground);
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (Build.VERSION.SDK_INT >= 16) {
                    view.setBackground(previousBackground);
                } else {
                    view.setBackgroundDrawable(previousBackground);
                }
            }
        }
    }


    /**
     * Returns true only when both the Wi-Fi calling settings menu and engineering menu flags are
     * set and at least one of the three cellular RATS flags is true; every flag defaults to false.
     */
    public static boolean isRatsEnabledOverCellular() {
        boolean retValue = false;
        boolean wifiCallingSettingsMenuPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_SETTINGS_MENU, false);
        boolean wifiCallingEngMenuPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENG_MENU, false);
        DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "wifiCallingSettingsMenuPrefs : " + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs);
        if (wifiCallingSettingsMenuPrefs && wifiCallingEngMenuPrefs) {
            if (Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.RATS_CELLULAR_C, false) ||
                    Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.RATS_CELLULAR_B, false) ||
                    Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.RATS_CELLULAR_A, false)) {
                retValue = true;
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "isRatsEnabledOverCellular=>true");
            } else {
                retValue = false;
                DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "isRatsEnabledOverCellular=>false");
            }
        } else {
            retValue = false;
            DebugLog.logInfo("SmartChat:IxvoliaAppUtils", "isRatsEnabledOverCellular=>false");
        }
        return retValue;
    }

    /**
     * Reads the absolute version-validity time, in the same millisecond clock as
     * System.currentTimeMillis as its callers compare it; 0 when never stored, which both callers
     * treat as expired.
     */
    private static long getAbsoluteVersionTime() {
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "Enter getAbsoluteTimeVersionVal");

        long absoluteTimeVersionVal = Engine.initMediaStack().getSettings().
                getLong(ConfigKeys.VERSION_VALIDITY_ABSOLUTE_TIME, 0);
        DebugLog.logDebug("SmartChat:IxvoliaAppUtils", "absolute_Time for verVal : " + absoluteTimeVersionVal);
        return absoluteTimeVersionVal;
    }

}
