/*
 * Static helpers that keep string settings in a private preferences file and count the days
 * between a stored yyyy-MM-dd date and today. init must run before saveData or getData, because
 * both read the stored activity.
 */
package com.teldenix.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.cpp.AppActivity;

public class CommUtils {
	private static AppActivity m_Instanse;
	
	public static void init(AppActivity appAct) {
		m_Instanse = appAct;
	}
	
	public static void saveData(String strKey, String strValue) {
		SharedPreferences sp = m_Instanse.getSharedPreferences("SP", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor =sp.edit();
	    editor.putString(strKey, strValue);
	    // commit writes synchronously, so the value is on disk when saveData returns.
	    editor.commit();
	}
	
	public static String getData(String strKey) {
		SharedPreferences sp = m_Instanse.getSharedPreferences("SP", Context.MODE_PRIVATE);
		// A key that was never saved yields an empty string, not null.
		return sp.getString(strKey, "");
	}
	
	public static String getCurDate() {
		SimpleDateFormat  format=new SimpleDateFormat("yyyy-MM-dd"); 
		return format.format(new Date()); 
	}
	
	/**
	 * Counts whole days from strDate to today, so yesterday gives 1 and a future date gives a
	 * negative count.
	 */
	public static int getDayDiff(String strDate) 
	{ 
		SimpleDateFormat  simpleformat=new SimpleDateFormat("yyyy-MM-dd"); 
		String toDate=getCurDate(); 
		long   from   =   0;
		long   to   =   0;
		try
		{
			Date d1 = simpleformat.parse(strDate); 
			Date d2 = simpleformat.parse(toDate); 
			from = d1.getTime();   
			to = d2.getTime();
		}
		catch(ParseException pe)
		{
			// If strDate cannot be parsed, both times stay 0 and the method returns 0.
			pe.printStackTrace();
		}
		return (int)((to - from)/DateUtils.DAY_IN_MILLIS);
	} 
}
