package com.lanveria.entity.common.utils;

import com.lanveria.texaspoker.LanveriaApp;

public class ConfigUtil {
	
	/**  
	* 定义宽，高，横坐标，纵坐标比例
	*/
	public static int getW(int value) {
	    return getX(value);
	}
	public static int getH(int value) {
	    return getY(value);
	}
	private static int getX(int value,int designWidth)
	{
	    // This maps a value from a design size of designWidth onto the screen width, rounding half
	    // away from zero so negative values mirror positive ones. For example, a 1920 screen with
	    // designWidth 1280 turns 100 into 150.
	    value = value >= 0 ? (int) ((float)LanveriaApp.getApplication().getScreenWidth()/designWidth*value+0.5) : -(int) ((float)LanveriaApp.getApplication().getScreenWidth()/designWidth*(-value)+0.5);
	    return value;
	}
	private static int getY(int value,int designHeight)
	{
	    value = value >= 0 ? (int) ((float)LanveriaApp.getApplication().getScreenHith()/designHeight*value+0.5) : -(int) ((float)LanveriaApp.getApplication().getScreenHith()/designHeight*(-value)+0.5);
	    return value;
	}
	
	public static int getX(int value)
	{
	    // The base design size is 1280x720. The HD variants use 800x480.
	    value = getX(value,1280);
	    return value;
	}
	public static int getHDX(int value)
	{
	    value = getX(value,800);
	    return value;
	}
	public static int getY(int value)
	{
	    value = getY(value,720);
	    return value;
	}
	public static int getHDY(int value)
	{
	    value = getY(value,480);
	    return value;
	}
	
	/**
	 * Any parse failure, including a null string, returns def.
	 */
	public static float getFloat(String str, float def)
	{
	    try {
	        return Float.parseFloat(str);
	    } catch (Exception e) {
	    }
	    return def;
	}
	
	public static  float getFloat(String str)
	{
	    float defaultValue = 0.0f;
	    return getFloat(str, defaultValue);
	}
}
