/*
 * Builds a JSON object string by hand from a map. toString walks the entries, skips null values
 * and nests JsonUtil, Map and List-of-Map values. It writes byte arrays as "" and every other
 * value as its quoted, escaped toString text, so numbers and booleans come out as strings. unicode
 * escapes keys and values, and type is passed on to nested builders. Key order follows the map's
 * iteration order, which a HashMap does not fix.
 */
package com.lanveria.entity.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonUtil {

	private Map<String, Object> map;
	private List list;
	private int type = 0; //type == 1: escape every character below or above 0x1f as \\uXXXX
	
	public JsonUtil(List list) {
	}
	
	public JsonUtil() {
		super();
		map = new HashMap<String, Object>();
	}
	
	public JsonUtil(Map map){
		super();	
		this.map = map;
	}

	public JsonUtil(Map map, int type){
		super();	
		this.map = map;
		this.type = type;
	}

	public void put(String key,Object value){
		map.put(key, value);
	}
	
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();	
		// An empty map gives "{}" at once.
		if(map.isEmpty()) return "{}";
		stringBuilder.append("{");
		for (String str : map.keySet()) {
			Object value = map.get(str);
			// A null value drops its key entirely instead of writing null.
			if(value == null) continue;
			String valueStr = value.toString();
			String key = unicode(str);
			stringBuilder.append("\"" + key + "\":");
			if(value instanceof JsonUtil){
				stringBuilder.append(valueStr);
			}else if(value instanceof Map){
				// A nested map is serialised with the same type, so escaping stays consistent at
				// every depth.
				stringBuilder.append(new JsonUtil((Map)value, type).toString());
			}else if(value instanceof List){
				stringBuilder.append("[");
				for (Object item : (List)value) {
					// Each list item is cast to Map, so a list holding anything else throws
					// ClassCastException.
					stringBuilder.append(new JsonUtil((Map)item, type).toString());
					stringBuilder.append(",");
				}
				// Drops the comma after the last list item, if any.
				if (stringBuilder.charAt(stringBuilder.length() - 1) == ',') stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());		
				stringBuilder.append("]");
			}else if(value instanceof byte[]){
				// Byte arrays are not encoded; they always become an empty string.
				stringBuilder.append("\"\"");
			}else if(value instanceof List){
				stringBuilder.append("[");
				for (Object item : (List)value) {
					stringBuilder.append(new JsonUtil((Map)value, type).toString());
					stringBuilder.append(",");
				}
				stringBuilder.delete(stringBuilder.length(), stringBuilder.length());		
				stringBuilder.append("]");
			}else{
				// Any other value is quoted, so the Integer 5 becomes "5".
				stringBuilder.append("\"" + unicode(valueStr) + "\"");
			}
			stringBuilder.append(",");
		}
		// Drops the comma after the last pair, if any.
		if (stringBuilder.charAt(stringBuilder.length() - 1) == ',') stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
		stringBuilder.append("}");
		return stringBuilder.toString();
	}
	
	public String unicode(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '/':
				sb.append("\\/");
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;

			default:
				if (c > 0x1f && type != 1) {
					sb.append(c);
				} else {
					String hexString = Integer.toHexString(c);
					sb.append("\\u");
					// Zero padding fills the hex to four digits, for example "e9" becomes "00E9".
					for (int i = 0; i < 4 - hexString.length(); i++) {
						sb.append('0');
					}
					sb.append(hexString.toUpperCase());
				}
			}
		}

		return sb.toString();
	}
	
	public String getToUnicode(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c > 128) {
				sb.append("\\u");
				sb.append(String.format("%04x", (int) c));
			} else {
				sb.append("\\");
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
}
