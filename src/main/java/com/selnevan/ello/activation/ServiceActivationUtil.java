/*
 * Static helpers for service activation: downloading a file into app storage, extracting one-time
 * passwords and MSISDNs, formatting phone numbers for display, and checking network, SIM and
 * activation state. Activation state lives in the media stack settings as the primary and
 * secondary stored IMSI, the activation version and the config-pull error flag.
 * isServiceActivationComplete, isServiceActive and isSimNotChanged read that state, and
 * deactivateService clears the primary IMSI. Phone formatting runs formatMsisdnForAlert through
 * getRegionCode, stripPhoneFormatting and E.164 conversion, then either dash insertion or
 * formatNumberForRegion. Country list positions are passed around 1-based and turned into 0-based
 * positions before lookup.
 */
package com.selnevan.ello.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceActivationUtil
{
    /**
     * Result of checkInternetConnectivity; that method returns only ICT_CONNECTED or ICT_FAILED,
     * so ICT_CAPTIVE_PORTAL is not produced there.
     */
    public enum InternetConnectivity
    {
        ICT_CONNECTED,
        ICT_FAILED,
        ICT_CAPTIVE_PORTAL
    };
    
    private final static String TAG = "ServiceActivationUtil";
    
    public static String text = "";
    
    /**
     * Cache for getIndexFromCountryCode, where -1 means not yet looked up. Methods with a
     * countryCodeIndex parameter shadow this field and do not change it.
     */
    private static int countryCodeIndex = -1;

    /**
     * Fetches the URL and writes the body to fileName under the app's files directory, returning
     * that full path, or null when the URL is empty or malformed or reading fails with an
     * IOException. An existing file at that path is overwritten, because FileOutputStream
     * truncates it.
     */
    public static String downloadFile(Context downloadToContext, String Certurl, String fileName)
    {
        String returnMsg = null;
        try
        {
            URL url = null;
            byte[] buf;
            int ByteRead;
            DebugLog.logDebug("SmartChat:"+TAG, "Enter DownloadFile Certurl: "+Certurl+ " filename: "+fileName);
            try
            {
                // An empty URL skips the download entirely and the method returns null without
                // throwing.
                if(!Certurl.isEmpty())
                {
                    url = new URL(Certurl);

                    URLConnection ucon = url.openConnection();
                    // Both timeouts are 2000 ms, so a slow server ends in a
                    // SocketTimeoutException, which the IOException branch turns into a null
                    // result.
                    ucon.setConnectTimeout(2000);
                    ucon.setReadTimeout(2000);
                    ucon.setAllowUserInteraction(false);
                    ucon.setDoOutput(false);
                    DataInputStream dataInSt = new DataInputStream(ucon.getInputStream());
                    OutputStream os = null;
                    try
                    {

                    // The path is set before the file is opened and copied. An IOException
                    // while writing resets it to null, so no partial file path is returned.
                    returnMsg =   downloadToContext.getFilesDir().getPath()+"/"+fileName;

                    //writing to the file
                    os = new BufferedOutputStream(new FileOutputStream(returnMsg));
                    buf = new byte[100000];

                    // Copies in chunks of up to 100000 bytes until read returns -1 at end of
                    // stream; only the count actually read is written, so the last partial chunk
                    // is not padded.
                    while ((ByteRead = dataInSt.read(buf)) != -1)
                    {
                        os.write(buf,0,ByteRead);
                        DebugLog.logDebug("SmartChat:"+TAG, "DownloadFile output written to path :"+returnMsg);
                    }

                    os.flush();
                    }
                    finally
                    {
                        // The nested finally closes the output first and still closes the input if
                        // closing the output throws.
                        try
                        {
                            if (os != null)
                                os.close();
                        }
                        finally
                        {
                            dataInSt.close();
                        }
                    }
                }
            }

            catch (MalformedURLException e)
            {
                DebugLog.logError("SmartChat:"+TAG, "MalformedURLException "+e.getMessage());
                e.printStackTrace();
            }
            catch (FileNotFoundException e)
            {
                DebugLog.logError("SmartChat:"+TAG, "FileNotFoundException "+e.getMessage());
                e.printStackTrace();
            }
            catch (IOException e)
            {
                DebugLog.logError("SmartChat:"+TAG, "IOException "+e.getMessage());
                returnMsg = null;
                e.printStackTrace();
            }
        }
        finally
        {
            DebugLog.logDebug("SmartChat:"+TAG, "DownloadFile Certurl: Finally");
        }
        return returnMsg;
    }

    /**
     * Prefers the country found in the number itself. The countryCodeIndex parameter is a 1-based
     * fallback where 0 or less means none, and it is turned into a 0-based position. For example,
     * a number with no recognizable prefix and countryCodeIndex 3 reads the region at position 2.
     * The result is upper-cased, or null when neither source gives one.
     */
    public static String getRegionCode (String number,int countryCodeIndex)
    {
        String countryCode;

        int idx = PhoneNumberParser.findCountryIndex(number);

        if(idx >= 0)
        {
            countryCode = CountryCodeUtils.getRegionCodeByIndex(idx);
        }
        else if(countryCodeIndex > 0)
        {
            countryCode = CountryCodeUtils.getRegionCodeByIndex(countryCodeIndex-1);
        }
        else
            countryCode = null;

        return (countryCode != null) ? countryCode.toUpperCase() : null;
    }

     /**
      * Returns the part of message after the msgFormatInput prefix, matching the prefix
      * case-insensitively but keeping the rest in its original case. For prefix "code:" and
      * message "CODE:4821" the result is "4821". A message equal to the prefix yields an empty
      * string, and one that does not start with it yields null.
      */
     public static String extractOneTimePassword(String message, String msgFormatInput)
    {
        DebugLog.logDebug("SmartChat:"+TAG, "Enter Extract Code");

        String oneTimePassword = null;

        if(message == null || msgFormatInput == null)
        {
            DebugLog.logDebug("SmartChat:"+TAG, "returning null because either message is null or msgFormatInput is null");
            return null;
        }

        if(!message.toLowerCase().startsWith(msgFormatInput.toLowerCase()))
        {
            DebugLog.logDebug("SmartChat:"+TAG, "returning null because either message "+message+" does not contain either standard format "+msgFormatInput);
            return null;
        }

        int msgLength = msgFormatInput.length();

        DebugLog.logDebug("SmartChat:"+TAG, "Checking for OTP PWD in message at : "+msgLength);

        oneTimePassword = message.substring(msgLength);

        DebugLog.logDebug("SmartChat:"+TAG, "oneTimePassword extracted");

        return oneTimePassword;
    }

    /**
     * Numbers starting with '+' are returned unchanged. Others are reduced to digits and cut to
     * their last 9 digits for a local deployment, or their last 10 otherwise. For example, "(012)
     * 345-6789" gives "0123456789" when not local and "123456789" when local. Input with fewer
     * digits than required comes back as all the digits found.
     */
    public static String extractMsisdn(String completeNumber, boolean isLocalDeployment)
    {
        DebugLog.logDebug("SmartChat:"+TAG, "Enter getMsisdn completeNumber: "+completeNumber);

        String msisdn = completeNumber;

        if (msisdn == null)
        {
            return null;
        }

        if (msisdn.startsWith("+"))
        {
            return msisdn;
        }

        int msisdnLength;
        if (isLocalDeployment)
        {
            msisdnLength = 9; 
        }
        else
        {
            msisdnLength = 10;
           
        }

        // The \D+ pattern removes every non-digit, including spaces, dashes, parentheses and
        // letters.
        msisdn = msisdn.replaceAll("\\D+", "");
        DebugLog.logDebug("SmartChat:"+TAG, "Digits only from MSISDN : "+msisdn);
        if ( msisdn.length() >= msisdnLength) 
        {
            msisdn = msisdn.substring(msisdn.length() - msisdnLength);
            DebugLog.logDebug("SmartChat:"+TAG, "Extracted MSISDN portion : "+msisdn);
        } 
        else 
        {
            DebugLog.logDebug("SmartChat:"+TAG, "MSISDN length <10 : "+msisdn);
        }

        return msisdn;
    }

    /**
     * Deletes dashes in place. The index advances only when nothing was removed, because a
     * deletion shifts the next character into position i. With "1--2", both dashes go and "12"
     * remains.
     */
    private static void removeDashes(Editable str)
    {
        DebugLog.logInfo("SmartChat:"+TAG, "Enter removeDashes");
        int i = 0;

        while (i < str.length())
        {
            char c = str.charAt(i);

            /* if a dash is found, delete it */
            if (c == '-')
            {
                str.delete(i, i + 1);
            }
            else
            {
                i++;
            }
        }
    }

    /**
     * True only when the stored activation version differs from the not-activated marker, no
     * config-pull access error is flagged, and at least one of the primary or secondary stored
     * IMSI is non-empty. Unlike isServiceActive, it does not compare the stored values with the
     * current SIM.
     */
    public static boolean isServiceActivationComplete()
    {
        DebugLog.logInfo("SmartChat:"+TAG, "Enter isServiceActivationComplete");
        boolean isActive=false;
        final NgnSettings config = Engine.initMediaStack().getSettings();
        String activationVer = config.getString(ConfigKeys.ACTIVATION_VERSION,"");
        boolean isErrorInConfigPull = config.getBoolean(ConfigKeys.CONFIG_PULL_ACCESS_ERROR, false);

        DebugLog.logDebug("SmartChat:"+TAG, "activationVer : "+activationVer + " isConfigPullAccessError : "+isErrorInConfigPull);

       
        if(false == activationVer.equals(String.valueOf(ConfigKeys.NOT_ACTIVATED_VERSION))&& !isErrorInConfigPull)
        {
            String savedIMSI =  Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_IMSI, "");

            String storedSecondaryImsi = Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_SECONDARY_IMSI, "");


            //If all are blank then the service is not completed activation.
            if ((savedIMSI.equalsIgnoreCase("")) && (storedSecondaryImsi.equalsIgnoreCase("")))
            {
                DebugLog.logInfo("SmartChat:"+TAG, "Exit return value  false isServiceActivationComplete");
                isActive = false;
            }
            else
            {
                DebugLog.logDebug("SmartChat:"+TAG, "Service isServiceActivationComplete isActive : "+true+" complete");
                isActive = true;
            }
        }
        return isActive;
    }

    /**
     * Any non-zero value of the system setting counts as on; SettingNotFoundException reaches the
     * caller when the setting is absent.
     */
    public static boolean isAirplaneModeOn(Context context) throws Settings.SettingNotFoundException
    {
        DebugLog.logInfo("SmartChat:"+TAG, "Enter isAirplaneModeOn");
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 0;
    }

    /**
     * Valid means non-null, at most four characters long and accepted by Integer.parseInt. "0421"
     * passes, "12a" and the empty string fail parsing, and "12345" fails on length without being
     * parsed. parseInt accepts a sign, so "-12" also passes.
     */
    public static boolean isAccessCodeValid(String accessCode)
    {
        DebugLog.logInfo("SmartChat:"+TAG, "Enter isAccessCodeValid ");

        boolean isAccessCodeValid=false;
        if(null != accessCode)
        {
            try
            {
                if (accessCode.length() <= 4)
                {
                    Integer.parseInt(accessCode);
                    isAccessCodeValid = true;
                }
            }
            catch (NumberFormatException nfe)
            {
                isAccessCodeValid = false;
            }
        }

        return isAccessCodeValid;
    }

    /**
     * A null context falls back to the application context from NgnAppInfo. Only the active
     * network's isConnected state is checked; no request is sent, so reachability beyond the link
     * is not tested.
     */
    public static InternetConnectivity checkInternetConnectivity(Context context)
    {
        DebugLog.logInfo("SmartChat:"+TAG, "Enter isInternetConnectivity");
        Context contextvalue = null;
        boolean isConn=false;

        if(null == context)
        {
            contextvalue = NgnAppInfo.getContext();
        }
        else
            contextvalue =context;

        ConnectivityManager connMgr = (ConnectivityManager)
                contextvalue.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (null != networkInfo)
        {
            DebugLog.logInfo("SmartChat:"+TAG, "isInternetConnectivity details: "+networkInfo.toString());
        }

        if(null == networkInfo)
        {
            DebugLog.logInfo("SmartChat:"+TAG, "InternetConnectivity FAILED : No Active Network");
            return InternetConnectivity.ICT_FAILED;
        }

        if (networkInfo.isConnected())
        {
            DebugLog.logInfo("SmartChat:"+TAG, "isInternetConnectivity details: "+networkInfo.toString());
            networkInfo.toString();
            DebugLog.logInfo("SmartChat:"+TAG, "isInternetConnectivity return connected");
            isConn = true;
        }
            
        if(isConn) 
            return InternetConnectivity.ICT_CONNECTED;
        return InternetConnectivity.ICT_FAILED;
    }

    /**
     * Drops spaces, dashes and parentheses and keeps every other character, including '+' and
     * letters, so "+1 (234) 567-8901" becomes "+12345678901". Null or empty input gives the empty
     * string.
     */
    public static String stripPhoneFormatting(String phoneNumber)
    {
        String strPhoneNum = "";

        if( phoneNumber != null && !(phoneNumber.equals("")) )
        {
            for (int i = 0; i < phoneNumber.length(); i++)
            {
                if ((phoneNumber.charAt(i) != ' ' && phoneNumber.charAt(i) != '-')
                        && phoneNumber.charAt(i) != '(' && phoneNumber.charAt(i) != ')')
                {
                    strPhoneNum = strPhoneNum + phoneNumber.charAt(i);
                }
            }
        }

        return strPhoneNum;
    }

    /**
     * Builds a display form of the number for a 1-based country position. It looks up the dialing
     * code at position countryCodeIndex-1 and derives the region code with getRegionCode. An
     * all-digit stripped number is then turned into E.164. The result gets dashes inserted for
     * region "be" and otherwise goes through formatNumberForRegion.
     */
    public static String formatMsisdnForAlert(String completeNumber,int countryCodeIndex)
    {
        DebugLog.logInfo("SmartChat:"+TAG, "Enter getMsisdnForAlert");
        boolean isCanadaRegion = false;
        String strPhoneNumWithoutSymbols = null;

        DebugLog.logDebug("SmartChat:"+TAG, " selectedIndex: "+countryCodeIndex);
        // The parameter shadows the static cache field; from here on it holds the 0-based list
        // position.
        countryCodeIndex = countryCodeIndex-1;

        DebugLog.logDebug("SmartChat:CountryCodes", "Enter getCountryCodeByIndex index : "+countryCodeIndex);
        String countryCode;
        if(countryCodeIndex > CountryCodeUtils.countryCodes.size())
        {
            countryCode = null;
        }
        else
        {
            DebugLog.logDebug("SmartChat:CountryCodes", "CountryCode ::"+CountryCodeUtils.countryCodes.get(countryCodeIndex));
            countryCode = CountryCodeUtils.countryCodes.get(countryCodeIndex);
        }
        DebugLog.logDebug("SmartChat:"+TAG, " countryCode: "+countryCode);

        // Adding 1 back gives getRegionCode the 1-based value it expects, which it turns into the
        // same list position again.
        String countryRegionCode = getRegionCode(completeNumber, countryCodeIndex+1);
        DebugLog.logDebug("SmartChat:"+TAG, " countryRegionCode: "+countryRegionCode);

        // getRegionCode can return null, and equalsIgnoreCase is called on its result directly, so
        // callers must pass a number or position that resolves to a region.
        if(countryRegionCode.equalsIgnoreCase("be"))
        {
            isCanadaRegion = true;
        }

        DebugLog.logDebug("SmartChat:"+TAG, "Enter getNumberInE164Format completeNumber : "+completeNumber+" coutryCode : "+countryCode+" coutryRegionCode : "+countryRegionCode);
        String numberInE164Format = null;
        if(completeNumber != null && countryCode != null)
        {
            numberInE164Format = stripPhoneFormatting(completeNumber);
            // A stripped number with any non-digit, such as a leading '+', is kept as stripped and
            // skips conversion; an all-digit number goes on to E.164 conversion.
            if(!numberInE164Format.matches("[0-9]+"))
            {
                DebugLog.logDebug("SmartChat:"+TAG, "1.1 Cannot parse numberToFormat returning.., "+numberInE164Format);
            }
            else if(!numberInE164Format.startsWith("+"))
            {
                DebugLog.logDebug("SmartChat:"+TAG, "isRegionCodeForCountry : regionCode : "+countryRegionCode);
                // these regions get the country code prefixed directly
                boolean isRegionCodeForCountry = !(countryRegionCode.equalsIgnoreCase("XG") || countryRegionCode.equalsIgnoreCase("AQ")
                        || countryRegionCode.equalsIgnoreCase("XV") || countryRegionCode.equalsIgnoreCase("XT")
                        || countryRegionCode.equalsIgnoreCase("XS") || countryRegionCode.equalsIgnoreCase("MI")
                        || countryRegionCode.equalsIgnoreCase("GS") || countryRegionCode.equalsIgnoreCase("XP")
                        || countryRegionCode.equalsIgnoreCase("XN"));
                // For the listed codes, the dialing code is joined in front of the stripped
                // digits. Every other region goes through AppUtils.toE164Number with the original,
                // unstripped number.
                if(isRegionCodeForCountry)
                {
                    numberInE164Format = AppUtils.toE164Number(completeNumber, countryRegionCode);
                }
                else
                {
                    DebugLog.logDebug("SmartChat:"+TAG, "getE164NumberForRegionCode : number : "+numberInE164Format+" countryCode : "+countryCode+" regionCode : "+countryRegionCode);
                    numberInE164Format = countryCode + numberInE164Format;
                    DebugLog.logDebug("SmartChat:"+TAG, "e164Number : "+numberInE164Format);
                }
            }
        }

        if(true == isCanadaRegion)
        {
            if(null != numberInE164Format)
            {
                // The length test below uses numberInE164Format as it was before dash removal, and
                // values shorter than 12 are returned as they were, dashes included.
                SpannableStringBuilder s = new SpannableStringBuilder();
        /* clear the string */
                s.clear();
        /* insert the formatted value */
                s.append(numberInE164Format);
        /* remove the dashes of the formatted value */
                removeDashes(s);
        /* if length of the unformatted value is < 12, do nothing,
         otherwise add dashes */
                if (numberInE164Format.length() < 12)
                {
                    return numberInE164Format;//no need for formatting
                }
                // Dashes go in at positions 3, 7, 10 and 13, each counted after the previous
                // insert, so "+12345678901" becomes "+12-345-67-89-01".
                s.insert(3, "-");
                s.insert(7, "-");
                s.insert(10, "-");
                s.insert(13, "-");
                strPhoneNumWithoutSymbols = s.toString();
            }
        }
        else
        {
            if(numberInE164Format!=null)
            {
                DebugLog.logDebug("SmartChat:"+TAG, "numberInE164Format is Not null");
                strPhoneNumWithoutSymbols = formatNumberForRegion(numberInE164Format, countryRegionCode);
            }
            else
            {
                DebugLog.logDebug("SmartChat:"+TAG, "numberInE164Format is null");
                // When no E.164 form was produced, the raw input is formatted instead;
                // formatNumberForRegion returns "" for null or empty input.
                strPhoneNumWithoutSymbols = formatNumberForRegion(completeNumber, countryRegionCode);
            }
        }
        return strPhoneNumWithoutSymbols;
    }


    /**
     * Returns "" for null or empty input without touching countryRegionCode. Otherwise
     * countryRegionCode must be non-null, since it is upper-cased before being passed to
     * AppUtils.reformatStringWithCountry.
     */
    public static String formatNumberForRegion(String strPhoneNumWithoutSymbols, String countryRegionCode)
    {
        String formatNumberForRegion = "";
        if( strPhoneNumWithoutSymbols != null && !(strPhoneNumWithoutSymbols.equals("")) )
        {
            formatNumberForRegion = new AppUtils().reformatStringWithCountry(strPhoneNumWithoutSymbols,countryRegionCode.toUpperCase());
        }
        
        return formatNumberForRegion;

    }

    /**
     * Clears only the primary stored IMSI through putStringWithFlag. A stored secondary IMSI
     * stays, so isServiceActive and isSimNotChanged can still match it afterwards.
     */
    public static void deactivateService()
    {
        DebugLog.logInfo("SmartChat:"+TAG, "Enter deactivateService");
        Engine.initMediaStack().getSettings().putStringWithFlag(ConfigKeys.STORED_IMSI, "",true);
    }

    /**
     * Returns at most the first four characters of Build.MANUFACTURER; shorter names are returned
     * whole.
     */
    public static String getTerminalVendor()
    {
        String vendor = android.os.Build.MANUFACTURER;
        DebugLog.logDebug("SmartChat:"+TAG, "Manufature Name = "+vendor);
        if(vendor.length() > 4)
        {
            vendor = vendor.substring(0,4);
        }

        DebugLog.logDebug("SmartChat:"+TAG, "terminal_vendor = "+vendor);
        return vendor;
    }

    /**
     * Decides activation against the SIM now present. No stored IMSI gives false, and a null
     * context also leaves the result false. An unreadable SIM, meaning a null subscriber ID on
     * slot 0, counts as active. Otherwise the SIM must pass CarrierCapabilities.isValidSim and its
     * IMSI must equal one of the stored values, or the result is false.
     */
    public static boolean isServiceActive(Context context)
    {
        DebugLog.logInfo("SmartChat:"+TAG, "isServiceActive");
        boolean isActive = false;

        String savedIMSI = Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_IMSI, "");
        String storedSecondaryImsi = Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_SECONDARY_IMSI, "");
        DebugLog.logInfo("SmartChat:"+TAG, "storedImsi : "+savedIMSI+ " storedSecondaryImsi : "+storedSecondaryImsi);
        
        if (savedIMSI.equalsIgnoreCase("") && storedSecondaryImsi.equalsIgnoreCase(""))
        {
            DebugLog.logInfo("SmartChat:"+TAG, "No activated IMSI. Service is not activated.");
            isActive = false;
        }
        else if(context != null)
        {
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context); 
            String presentImsi = telephonyInfo.getSubscriberId(0);

            if (null == presentImsi)
            {
                DebugLog.logDebug("SmartChat:"+TAG, "SIM is not readable. return true ");
                isActive = true;
            }
            else
            {
                DebugLog.logDebug("SmartChat:"+TAG, "imsi is : "+presentImsi);
                if(AppLibRegistry.CarrierCapabilities.isValidSim())
                {
                    isActive = savedIMSI.equals(presentImsi) || storedSecondaryImsi.equals(presentImsi);
                    DebugLog.logDebug("SmartChat:"+TAG, "Service activation isActive : "+isActive);
                }
               
            }
        }
        return isActive;
    }

    /**
     * True only when the JSON has errorCode exactly "101" and a message equal, ignoring case, to
     * "Device is not supported". Null, empty or malformed JSON gives false, and so does a missing
     * key, because getString then throws JSONException.
     */
    public static boolean isDeviceBlacklisted(String errorResponse)
    {
        DebugLog.logDebug("SmartChat:"+TAG, "Enter isJSONContainingBlackListMsg jsonString: "+errorResponse);
        boolean isDeviceBlacklisted = false;

        if ((null == errorResponse) || (errorResponse.isEmpty()))
        {
            DebugLog.logDebug("SmartChat:"+TAG, "isJSONContainingBlackListMsg isDeviceBlacklisted: "+isDeviceBlacklisted);
            return isDeviceBlacklisted;
        }

        try
        {
            JSONObject jsonString = new JSONObject(errorResponse);
            String errorCode = jsonString.getString("errorCode");
            DebugLog.logDebug("SmartChat:"+TAG, "errorCode: "+errorCode);

            String errormsg = jsonString.getString("message");
            DebugLog.logDebug("SmartChat:"+TAG, "message: "+errormsg);

            if((null != errorCode) && errorCode.equals("101")
                    && (null != errormsg) && errormsg.equalsIgnoreCase("Device is not supported"))
            {
                isDeviceBlacklisted = true;
            }
        }
        catch (JSONException e)
        {
            DebugLog.logError("SmartChat:"+TAG, "JSONException error: "+e.getMessage());
        }

        DebugLog.logDebug("SmartChat:"+TAG, "isJSONContainingBlackListMsg isDeviceBlacklisted: "+isDeviceBlacklisted);
        return isDeviceBlacklisted;

    }

    /**
     * Looks the index up once and keeps it in the static field, so later calls return the cached
     * value whatever code is passed. A lookup result of -1 leaves the field at its
     * not-yet-looked-up value, so the next call tries again.
     */
    public static int getIndexFromCountryCode(String countryCode)
    {

        DebugLog.logDebug("SmartChat:"+TAG, "Enter getIndexFromCountryCode countryCode: "+countryCode+" countryCodeIndex: "+countryCodeIndex);

        if(-1 == countryCodeIndex)
        {
            countryCodeIndex =  CountryCodeUtils.getIndexByCountryCode(countryCode);
        }
        DebugLog.logDebug("SmartChat:"+TAG, "Exit getIndexFromCountryCode countryCodeIndex: "+countryCodeIndex);
        return countryCodeIndex;
    }

    /**
     * CDMA phones are never reported as missing a SIM. On other phones the SIM counts as absent
     * when slot 0 has no subscriber ID or CarrierCapabilities.isValidSim rejects it.
     */
    public static boolean isSimAbsent(Context context)
    {
        boolean isSIMAbsent = false;
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context); 

        int phoneType = telephonyInfo.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
        {
            DebugLog.logInfo("SmartChat:"+TAG, "checkSimAbsent  phone sim mode is CDMA");
        }
        else
        {
            String imsi = telephonyInfo.getSubscriberId(0);
            if(imsi==null || (!AppLibRegistry.CarrierCapabilities.isValidSim()))
            {

                DebugLog.logInfo("SmartChat:"+TAG, "SIM IMSI null/invalid SIM");
                isSIMAbsent = true;
            }
        }
        return isSIMAbsent;
    }

    /**
     * CDMA phones and an unreadable SIM both give true. With a readable IMSI, the result is false
     * when no IMSI is stored, and otherwise true only if the IMSI equals the primary or secondary
     * stored value.
     */
    public static boolean isSimNotChanged(Context context)
    {
        DebugLog.logInfo("SmartChat:"+TAG, "Enter checkSimNotChanged");

        boolean isSimNotChanged = false;
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context); 

        int phoneType = telephonyInfo.getPhoneType();

        if (phoneType == TelephonyManager.PHONE_TYPE_CDMA)
        {
            isSimNotChanged = true; 
            DebugLog.logInfo("SmartChat:"+TAG, "checkOnSimChange  phone sim mode is CDMA");
        }
        else
        {
            String imsi = telephonyInfo.getSubscriberId(0);
            if(imsi==null)
            {
                isSimNotChanged = true; 
                DebugLog.logInfo("SmartChat:"+TAG, "SIM imsi null in checkOnSimChange so always true ,go to stand alone mode"); 
            } 
            else
            {
                String storedImsi = Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_IMSI, "");
                String storedSecondaryImsi = Engine.initMediaStack().getSettings().getString(ConfigKeys.STORED_SECONDARY_IMSI, "");

                DebugLog.logInfo("SmartChat:"+TAG, "imsi : "+imsi+ " stored IMSI : "+storedImsi+ " storedSecondaryImsi : "+storedSecondaryImsi);

                if (storedImsi.equalsIgnoreCase("") && storedSecondaryImsi.equalsIgnoreCase(""))
                {
                    DebugLog.logWarn("SmartChat:"+TAG, "checkOnSimChange stored IMSI from CONFIG is empty");
                    isSimNotChanged = false;
                }
                else
                {
                    isSimNotChanged = imsi != null && (storedImsi.equals(imsi) || storedSecondaryImsi.equals(imsi));

                    DebugLog.logInfo("SmartChat:"+TAG, "Exit checkSimNotChanged");
                }
            }
        }
        return isSimNotChanged;
    }
    
    /**
     * Builds the result from the first two and the ninth and tenth characters of the device ID,
     * joined by a fixed infix. The device ID, or its fallback when null, must have at least 10
     * characters, or substring throws StringIndexOutOfBoundsException.
     */
    public static String deriveKey(Context context)
    {
        String Key = null;
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context); 
        String imei = telephonyInfo.getDeviceIdBySlotId();
        DebugLog.logDebug("SmartChat:"+TAG, "imei = "+imei);
        
        if (imei == null)
        {
            imei = "352762050050532";
        }
        
        String key1 = imei.substring(0,2);
        String key2 = imei.substring(8,10);
        Key = key1 + "BLu:" + key2;
        DebugLog.logDebug("SmartChat:"+TAG, "key derived");
        return Key;
    }


}
