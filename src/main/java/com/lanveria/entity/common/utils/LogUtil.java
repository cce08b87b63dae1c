/*
 * Appends timestamped lines to a daily log file in a hidden directory named after the package
 * under the SD path. initLogPath fixes the directory and file name on first use, so a process that
 * runs past midnight keeps writing to the file for the day it started.
 */
package com.lanveria.entity.common.utils;

import com.lanveria.entity.file.FileUtil;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
	private static String LOG_DIR;
	private static String LOG_FILE;
	private static void initLogPath(){
		// The directory and the file name are each computed once and then reused.
		if(LOG_DIR == null){
			LOG_DIR = FileUtil.getSDPath() + "/." + AppActivity.mActivity.getPackageName() + "/log/";
		}
		try {
			File fDir = new File(LOG_DIR);
			if(!fDir.exists()){
				fDir.mkdirs();
			}
			if(LOG_FILE == null){
				// 以当前日期命名log文件
				LOG_FILE = LOG_DIR + "log_all_"
						+ new SimpleDateFormat("yyyy_MM_dd")
								.format(new Date()) + ".log";
			}
			File fFile = new File(LOG_FILE);
			if(!fFile.exists()){
				fFile.createNewFile();
			}	
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void saveLog(String tag,String result){
		initLogPath();
		try{
			
			File logFile = new File(LOG_FILE);
			// true opens the file for appending, so earlier entries are kept.
			FileOutputStream fos = new FileOutputStream(logFile, true);
			result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " : " + result;
			// The newline goes before each entry, so the file begins with an empty line and each
			// entry starts on its own line.
			result = "\n" + result;
			try {
				fos.write((result).getBytes());
			} finally {
				// 关闭输出流
				fos.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
