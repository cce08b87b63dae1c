/*
 * Parses a string of entries of the form "##key#:value" into a static lookup table, where
 * getString returns "" for a missing key or before initString has run.
 */
package com.lanveria.entity.widget;

import java.util.HashMap;

public class GameString {
	private static HashMap<String,String> strMap;
	
	public static void initString(String strRes){
		strMap = new HashMap<String,String>();
		if(strRes==null || "".equals(strRes.trim())){
			return ;
		}
		String[] all = strRes.split("##");
		if(all.length>0){
			// Starts at 1, so any text before the first "##" is ignored. Entries that do not split
			// into exactly two parts are skipped.
			for(int i=1;i<all.length;i++){
				String[] item = all[i].split("#:");
				if(item.length==2){
					strMap.put(item[0], item[1]);
				}
			}
		}
	}
	
	public static String getString(String key){
		if(strMap == null){
			return "";
		}
		if(strMap.get(key) == null){
			return "";
		}
		return strMap.get(key);
	}
}
