package com.selnevan.ello.analytics;

import android.database.Cursor;
import android.net.Uri;

import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.debug.DebugLog;

public final class DatabaseColumns {
	public static String getColumnSummary() {
		String smsColumns = "SMS =" + dumpSmsColumns();
		DebugLog.logInfo("SmartChat:DatabaseColumn", "smsColumnsFinalString " + smsColumns);
		String mmsColumns = "MMS =" + dumpSmsColumns();
		DebugLog.logInfo("SmartChat:DatabaseColumn", "mmsColumnsFinalString " + mmsColumns);
		String finalStr = smsColumns + ";" + mmsColumns;
		return finalStr;
	}

	/**
	 * Returns "|" followed by each column name and a "|", e.g. "|_id|address|" for two columns.
	 * Names are appended only when the cursor has a first row, so an empty table gives just "|".
	 * No columns gives null. Any exception, such as a null cursor or a refused query, is logged
	 * and gives "" instead.
	 */
	private static String dumpSmsColumns() {
		String finalStr = "";
		Cursor cursor = null;
		try {
			DebugLog.logInfo("SmartChat:DatabaseColumn", "Logging Sms");
			Uri message = Uri.parse("content://sms/");
			cursor = NgnAppInfo.getContext().getContentResolver().query(message, null, null, null, null);
			String[] columns = cursor.getColumnNames();
			if (null != columns && 0 < columns.length) {
				finalStr = "|";
				DebugLog.logDebug("SmartChat:DatabaseColumn", "total number of rows = " + cursor.getCount());
				// only the first row is dumped
				if (cursor.moveToNext()) {
					DebugLog.logDebug("SmartChat:DatabaseColumn", "------------  " + message +
							"  row#  " + 0 + " -------------");

					for (String name : columns) {
						int index = cursor.getColumnIndex(name);
						int type = cursor.getType(index);
						if (type == Cursor.FIELD_TYPE_INTEGER) {
							DebugLog.logDebug("SmartChat:DatabaseColumn", "type = I " + name + " = " + cursor.getInt(index));
						} else if (type == Cursor.FIELD_TYPE_STRING) {
							DebugLog.logDebug("SmartChat:DatabaseColumn", "type = S " + name + " = " + cursor.getString(index));
						} else if (type == Cursor.FIELD_TYPE_FLOAT) {
							DebugLog.logDebug("SmartChat:DatabaseColumn", "type = F " + name + " = " + cursor.getFloat(index));
						} else if (type == Cursor.FIELD_TYPE_BLOB) {
							DebugLog.logDebug("SmartChat:DatabaseColumn", "type = B " + name + " is a BLOB");
						} else if (type == Cursor.FIELD_TYPE_NULL) {
							DebugLog.logDebug("SmartChat:DatabaseColumn", "type = NULL " + name + " is a NULL");
						}
						finalStr = finalStr + name + "|";
					}
				}
			} else {
				DebugLog.logInfo("SmartChat:DatabaseColumn", "Could not read columns");
				finalStr = null;
			}
			DebugLog.logInfo("SmartChat:DatabaseColumn", "Sms table is printed");
		} catch (Exception e) {
			DebugLog.logError("SmartChat:DatabaseColumn", e.toString());
			finalStr = "";
		} finally {
			// The cursor is closed on every path, including after an exception.
			if (cursor != null) {
				cursor.close();
			}
		}
		return finalStr;
	}
}
