/*
 * Reads and writes string values in one private SharedPreferences file named by sp_name, and every
 * typed getter and setter below goes through read and write under its own key. write stores
 * value.toString() and treats null as removal. read returns null when the key is absent or access
 * fails. Failures are printed rather than thrown.
 */
package com.pelsaro.and.vote.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
	
	private static final String sp_name="liuliu.xml";
	
	public static void write(Context c, String key, Object value) {
		try {
			// Null deletes the key, which is how LoginInfo.logout clears its three fields.
			if(value==null) {
				remove(c, key);
				return;
			}
			SharedPreferences sp = c.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString(key, value.toString());
			// apply saves asynchronously, but the new value is visible to read at once.
			ed.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String read(Context c, String key) {
		try {
			SharedPreferences sp = c.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
			return sp.getString(key, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static void remove(Context c, String key) {
		try {
			SharedPreferences sp = c.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.remove(key);
			ed.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static final String key_autoGetTask="autoGetTask";
	public static String getAutoGetTask(Context c){
		return read(c,key_autoGetTask);
	}

	public static void setAutoGetTask(Context c,Object value){
		write(c,key_autoGetTask, value);
	}

	private static final String key_isVoteVedioVisited="isVoteVedioVisited";
	/**
	 * Missing or blank text yields 0, and text that is not an integer is caught and also yields 0.
	 * Example: "2" gives 2 and "x" gives 0.
	 */
	public static int getIsVoteVedioVisited(Activity a) {
		int n=0;
		try {
			String s = read(a,key_isVoteVedioVisited);
			if (AppUtil.isNotBlank(s)) {
				n = Integer.valueOf(s);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return n;
	}

	public static void setIsVoteVedioVisited(Activity a, Object value) {
		write(a,key_isVoteVedioVisited, value);
	}


	private static final String key_isReadIncomeInfo="isReadIncomeInfo";
	public static int getIsReadIncomeInfo(Activity a) {
		int n=0;
		try {
			String s = read(a,key_isReadIncomeInfo);
			if (AppUtil.isNotBlank(s)) {
				n = Integer.valueOf(s);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return n;
	}

	public static void setIsReadIncomeInfo(Activity a, Object value) {
		write(a,key_isReadIncomeInfo, value);
	}
	private static final String key_priceScope="min_max";
	/**
	 * Blank stored text is reported as null, the same as an absent key.
	 */
	public static String getPriceScope(Context c){
		String s=read(c, key_priceScope);
		return AppUtil.isBlank(s)?null:s;
	}

	public static void setPriceScope(Activity a, Object value) {
		write(a, key_priceScope, value);
	}
	private static final String key_share_type="share_type";
	public static String getShareType(Activity a){
		String s=read(a, key_share_type);
		// Defaults to "1" when nothing non-blank is stored.
		return AppUtil.isBlank(s)?"1":s;
	}

	public static void setShareType(Activity a, Object value) {
		write(a, key_share_type, value);
	}
	private static final String key_first_all_tasks="first_all_tasks";
	public static String getFirstAllTasks(Activity a){
		String s=read(a, key_first_all_tasks);
		// Returns only a flag: "0" when nothing non-blank is stored, otherwise "1" whatever the
		// stored text is.
		return AppUtil.isBlank(s)?"0":"1";
	}

	public static void setFirstAllTasks(Activity a, Object value) {
		write(a, key_first_all_tasks, value);
	}

	private static final String key_push_token="push_token";
	public static void setPushToken(Context context, String deviceToken) {
		SharedPreferences sp = context.getSharedPreferences(sp_name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key_push_token, deviceToken);
		// commit writes synchronously, unlike the apply used in write.
		editor.commit();
	}
	public static String getPush_token(Activity a) {
		String s = read(a, key_push_token);
		// An absent or blank token comes back as "" rather than null.
		return AppUtil.isBlank(s)?"":s;
	}
}
