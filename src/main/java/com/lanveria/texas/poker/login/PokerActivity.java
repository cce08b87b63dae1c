/*
 * Runs the Turkish poker game as an Android activity built on Game. onCreate forces the "tr"
 * locale, fetches the Facebook login, invite and checkout manager singletons, passes the app id
 * with uid "0" to AdmobileManager.push, and only then publishes itself in a static field. Activity
 * results go to both Facebook callback managers, and to checkout only for its request code, before
 * the superclass sees them. Back presses close an open pay view; otherwise the default back
 * handling runs. Before Lua loads, device details are stored under "system_info"/"device_details".
 */
package com.lanveria.texas.poker.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.lanveria.activity.Game;
import com.lanveria.ad.AdmobileManager;
import com.lanveria.emulator.EmulatorUtils;
import com.lanveria.entity.common.utils.GameSetting;
import com.lanveria.entity.core.KeyDispose;
import com.lanveria.entity.login.FBInviteManager;
import com.lanveria.entity.login.FBLoginManage;
import com.lanveria.fbtr.R;
import com.lanveria.made.AppActivity;
import com.lanveria.texas.poker.pay.PayManager;
import com.lanveria.texas.poker.pay.checkout.CheckoutManager;

import java.util.HashMap;
import java.util.Locale;

public class PokerActivity extends Game {

	/**
	 * Null until the first onCreate finishes, because it is assigned only after the managers
	 * exist.
	 */
	public static PokerActivity mpokerActivity;

	private FBLoginManage mFBLoginManage = null;
    private FBInviteManager mFBInviteManager = null;
    private CheckoutManager mCheckOutManager = null;
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Set before any resource lookup below, so strings read after this point follow the forced
	    // locale.
	    this.getResources().getConfiguration().locale =  new Locale("tr");		
	    
        mFBLoginManage = FBLoginManage.GetInstance(this);        
        mCheckOutManager =CheckoutManager.getInstance(this);        
        mFBInviteManager =FBInviteManager.getInstance(this);
        
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("fb_appId", this.getResources().getString(R.string.facebook_appId));
	    map.put("uid", "0");
	    AdmobileManager.push(this, map, 1);
	    
	    mpokerActivity = this;
	}

	private void createDesktopShortcut() {		
		// The flag is stored before the broadcast, so the shortcut is requested at most once while
		// the setting persists, even if the broadcast has no effect.
		if (!GameSetting.getBoolean(GameSetting.CREATE_SHORTCUT, false)) { 
			GameSetting.putBoolean(GameSetting.CREATE_SHORTCUT, true);	
			Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
			shortcutIntent.putExtra("duplicate", false); 
			Intent intent = new Intent(getApplicationContext(), getClass());
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.push);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			sendBroadcast(shortcutIntent);
		}
	}
		
	@Override
	protected void onResume() {
	    super.onResume();	   
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The checkout manager is released after the superclass teardown.
		mCheckOutManager.onDestroy();
	}

	@Override
	public void onBackPressed() {
		FrameLayout frameLayout = getContainView();
		// getChildAt returns null for an index with no child, so a missing pay view falls through
		// to the default back handling.
		View view = frameLayout.getChildAt(PayManager.mPayViewIndex);
		if(view == null){
			super.onBackPressed();
		}else{
			// Close the pay view and pass the back key on to the game
			view.setVisibility(View.GONE);
			frameLayout.removeViewAt(PayManager.mPayViewIndex);
			KeyDispose keyDispose = new KeyDispose();
			// The back key still reaches the game's own key handling after the pay view is closed.
			keyDispose.dispatch(KeyEvent.KEYCODE_BACK);
		}		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both Facebook managers receive every result and filter it themselves; only checkout is
        // gated by the request code below.
        if (mFBLoginManage != null) {
        	mFBLoginManage.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        
        if(mFBInviteManager != null){
        	 mFBInviteManager.getCallBackManager().onActivityResult(requestCode, resultCode, data);
        }
               
        // Result of the checkout purchase flow
        if(requestCode == 5201314){
        	mCheckOutManager.onActivityResult(requestCode, resultCode, data);
	       }
        
        super.onActivityResult(requestCode, resultCode, data);      
    }
    
    @Override
    protected void OnBeforeLuaLoad() {  
    	 super.OnBeforeLuaLoad(); 
    	 // Reads the static Game.mGame rather than this activity.
    	 String deviceInfo = EmulatorUtils.getDeviceDetails(Game.mGame);  
    	 Log.d("deviceInfo", deviceInfo);
    	 AppActivity.dict_set_string("system_info", "device_details", deviceInfo);
    }
}
