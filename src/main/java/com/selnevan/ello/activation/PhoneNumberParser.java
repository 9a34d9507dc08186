package com.selnevan.ello.activation;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Finds the country of a number typed in international form (+ and calling code), as an index
 * into CountryCodeUtils; -1 when the number carries no country.
 */
public final class PhoneNumberParser
{
	private PhoneNumberParser() {
	}

	public static int findCountryIndex(String number) {
		if (number == null) {
			return -1;
		}
		String trimmed = number.trim();
		if (trimmed.startsWith("00")) {
			trimmed = "+" + trimmed.substring(2);
		}
		if (!trimmed.startsWith("+")) {
			return -1;
		}
		try {
			PhoneNumberUtil util = PhoneNumberUtil.getInstance();
			String region = util.getRegionCodeForNumber(util.parse(trimmed, "ZZ"));
			if (region == null || "ZZ".equals(region)) {
				return -1;
			}
			return CountryCodeUtils.getIndexByCountryCode(region);
		} catch (NumberParseException e) {
			return -1;
		}
	}

	public static int getCountryIndex(String number) {
		return findCountryIndex(number);
	}

	public static int parseCountryIndex(String number) {
		return findCountryIndex(number);
	}

	public static int parse(String number) {
		return findCountryIndex(number);
	}
}
