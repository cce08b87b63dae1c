/*
 * Handles push notification reporting, the stored registration id and opening the app's store
 * page. pushNotify parses mid, api and url from JSON and reports them with an HTTP GET. The
 * PushNotify query value joins the stored ruleId, a 0, the current time, api, the app version and
 * mid with "|". ruleId is cleared afterwards. getRegId copies a saved registration id into the
 * system_info dictionary. gotoGPMarket opens the store app or the web page, depending on whether
 * com.android.vending is installed.
 */
package com.lanveria.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lanveria.activity.Game;
import com.lanveria.entity.common.utils.GameSetting;
import com.lanveria.entity.http.HttpRequest;
import com.lanveria.made.AppActivity;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class C2dmManager {

	public void pushNotify(String callbackId, String param) {
		String mid;
		String api;
		String url;
		
		try {
			JSONObject jsonObject = new JSONObject(param);
			mid = jsonObject.getString("mid");
			api = jsonObject.getString("api");
			url = jsonObject.getString("url");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		pushNotify(api, mid, url);
	}
	
	public void getRegId(String callbackId, String param) {
		String regId = GameSetting.getString(
                 "gcm_registered_id", "");
		
		 // Skips ids of length 0 or 1, which covers the empty default.
		 if(regId.length() > 1)
		 {
			 AppActivity.dict_set_string("system_info", "push_clientid",regId);
		 }
	}

	public void gotoGPMarket(String callbackId, String param) {
		Intent intent = new Intent();
		String url;
		String pakName = AppActivity.mActivity.getApplication().getPackageName();
		if(isInstallGP(Game.mGame))
		{
			// The market scheme is sent directly to the store app's browser activity, and NEW_TASK
			// lets it open as its own task.
			String to = "market://details?id=" + pakName;
			intent.setData(Uri.parse(to));
			intent.setAction(Intent.ACTION_VIEW);  
			intent.setClassName("com.android.vending","com.android.vending.AssetBrowserActivity"); 
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		}
		else
		{
			url = "https://play.google.com/store/apps/details?id=" + pakName;
			intent.setData(Uri.parse(url));
			intent.setAction(Intent.ACTION_VIEW);
		}
		Game.mGame.startActivity(intent);
	}

	private static void pushNotify(String api, String mid, String url) {
		if (api == null || mid == null || url == null) {
			return;
		}

		PackageManager packageManager = Game.mGame.getPackageManager();
		String version;
		try {
			version = packageManager.getPackageInfo(AppActivity.mActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A null version is appended by StringBuilder as the text "null".
			version = null;
		}

		url += "?PushNotify=";
		StringBuilder sb = new StringBuilder();
		sb.append(GameSetting.getString("ruleId", ""));
		sb.append("|");
		sb.append(0);
		sb.append("|");
		sb.append(System.currentTimeMillis());
		sb.append("|");
		sb.append(api);
		sb.append("|");
		sb.append(version);
		sb.append("|");
		sb.append(mid);

		// The joined fields are URL-encoded as one value, so the "|" separators reach the server
		// intact inside the query.
		url += URLEncoder.encode(sb.toString());

		reportingC2DM(url);
		// ruleId is cleared after the request is started, so the next report sends an empty first
		// field unless it is stored again.
		GameSetting.putString("ruleId", "");
	}
	
	   private static void reportingC2DM(String url) {
	        HttpRequest.httpGet(url);
	    }
	   
	   public static boolean isInstallApp(Context context, String pkg) {  
		    // A linear scan of every installed package name that returns true on the first exact
		    // match.
		    List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);  
		    for (int i = 0; i < installedPackages.size(); i++) {  
		        PackageInfo info = installedPackages.get(i);  
		        if (pkg.equals(info.packageName)) {  
		            return true;  
		        }  
		    }  
		    return false;  
		}
	   
	   private boolean isInstallGP(Context context)
	   {
		   return isInstallApp(context, "com.android.vending");
	   }
}
