package com.selnevan.ello.activation;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The country list of the activation screens: index i is the i-th region code in alphabetical
 * order (the country spinners show it at position i + 1) with its calling code such as "+1".
 */
public final class CountryCodeUtils
{
	public static List<String> regionCodes;
	/** Calling codes by index, e.g. "+44". */
	public static List<String> countryCodes;
	/** Index by region code. */
	public static Map<String, Integer> countryCodeMap;
	public static Map<String, Integer> countryIndexMap;

	private CountryCodeUtils() {
	}

	public static synchronized void load() {
		if (regionCodes != null) {
			return;
		}
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		List<String> regions = new ArrayList<String>(new TreeSet<String>(util.getSupportedRegions()));
		List<String> codes = new ArrayList<String>();
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < regions.size(); i++) {
			codes.add("+" + util.getCountryCodeForRegion(regions.get(i)));
			map.put(regions.get(i), i);
		}
		countryCodes = codes;
		countryCodeMap = map;
		countryIndexMap = map;
		regionCodes = regions;
	}

	public static void initCountryCodes() {
		load();
	}

	public static String getRegionCodeByIndex(int index) {
		load();
		return index >= 0 && index < regionCodes.size() ? regionCodes.get(index) : null;
	}

	public static String getCountryRegionCode(int index) {
		return getRegionCodeByIndex(index);
	}

	public static String getCountryCode(int index) {
		return getRegionCodeByIndex(index);
	}

	/** The index of a region code ("GB") or of the first region with a calling code ("+44"); -1 if none. */
	public static int getIndexByCountryCode(String code) {
		load();
		if (code == null) {
			return -1;
		}
		Integer index = countryCodeMap.get(code.toUpperCase());
		if (index != null) {
			return index;
		}
		String calling = code.startsWith("+") ? code : "+" + code;
		return countryCodes.indexOf(calling);
	}

	/** The own number in national form when it parses, else as given. */
	public static String formatOwnNumber(String number) {
		if (number == null) {
			return null;
		}
		try {
			Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(number, "ZZ");
			return String.valueOf(parsed.getNationalNumber());
		} catch (NumberParseException e) {
			return number;
		}
	}
}
