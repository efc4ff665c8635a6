/*
 * Bridges commands from the plugin host to the TalkingDataGA analytics SDK. The constructor reads
 * the app and channel ids from the main activity's resources, so PluginUtils must already hold
 * that activity when it builds this plugin. onLifeCycle starts the SDK once on Create and forwards
 * Pause and Resume. sendCommand unpacks a JSON command and routes it by callKey to one reporting
 * method. The account object is kept between calls.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.helper.MoYuLog;
import com.velverel.zclash.R;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginTalkingData implements InterfacePlugin{
	private final static String TAG_TALKING_DATA = "PluginTalkingData";
	/**
	 * Guards PluginTalkingDataInit so TalkingDataGA.init runs at most once, even if Create arrives
	 * again.
	 */
	private boolean inited = false;
	/**
	 * Set by the first setUserInfos call and reused by every later one.
	 */
	private TDGAAccount mAccount = null;
	private Activity mContext = null;
	private String appId;
	private String channelId;
	private int curRequestCode = -1;

	public PluginTalkingData(){
		// Returns null until PluginUtils.onCreate has run, and the next line would then throw.
		mContext = PluginUtils.getInstance().getMainActivity();
		appId = mContext.getResources().getString(R.string.talking_data_app_id);
		channelId = mContext.getResources().getString(R.string.talking_data_channel_id);
	}
	
	
	@Override	
	public String getPluginInfo() {
		return TAG_TALKING_DATA;
	}

	@Override
	public void setDebugMode(boolean isDebug) {
	}

	@Override
	public void changeConfigs(JSONObject config){
	}

	@Override
	public int getPluginFunc()
	{return 8;}
	
	public void PluginTalkingDataInit(){
		if(inited == false) {
			inited = true;
			TalkingDataGA.init(mContext, appId, channelId);
		}
	}
	
	@Override
	public void onLifeCycle(ActivityLifeCycle lc, Bundle otherParam) {
		switch (lc) {
		case Create:
			PluginTalkingDataInit();
			MoYuLog.i("PluginTalkingDataInit");
			break;
		case Pause:
			TalkingDataGA.onPause(mContext);
			MoYuLog.i("TalkingDataGA.onPause(mContext);");
			break;
		case Resume:
			TalkingDataGA.onResume(mContext);
			MoYuLog.i("TalkingDataGA.onResume(mContext);");
			
			break;
		case Destroy:
			break;
		default:
			break;
	}
	}

	@Override
	public void sendCommand(int requestCode, int func, JSONObject params) {
		// Only function 3 is handled, and requestCode is not used. A missing or non-integer
		// callKey throws JSONException, which is printed and drops the command.
		if(func == 3) {
			try {
				int callKey = params.getInt("callKey");
				// callKey 0 to 5 select user info, reward, purchase, use, mission and custom
				// event. For example, {"callKey":2,"item":"gem","itemNumber":3,"itemPrice":1.5}
				// reports a purchase of 3 gem at 1.5.
				switch (callKey) {
				case 0:
					setUserInfos(params);
					break;
				case 1:
					onReward(params);
					break;
				case 2:
					onPurchase(params);
					break;
				case 3:
					onUse(params);
					break;
				case 4:
					onGameTask(params);
					break;
				case 5:
					onEvent(params);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public void setUserInfos(JSONObject params) {
		String uid = null;
		String sid = null;
		// A missing aType leaves "type7" in place, and because getString throws first, level is
		// then never read and stays 0.
		String aType = "type7";
		int level = 0;
		try {
			// optString yields an empty string rather than null for a missing uid or sid.
			uid = params.optString("uid");
			sid = params.optString("sid");
			aType = params.getString("aType");
			level = params.getInt("level");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TDGAAccount account = mAccount;
	      // Only the first call creates and configures the account. Later calls ignore uid, sid
	      // and aType and only update the level.
	      if (mAccount == null) {
	          account = TDGAAccount.setAccount(uid);
	          mAccount = account;
	          account.setGameServer(sid);
	          // An aType not matched here leaves the account type unset.
	          switch(aType) {
	              case "Anonymous":
	                  account.setAccountType(TDGAAccount.AccountType.TYPE3);
	                  break;
	              case "facebook":
	                  account.setAccountType(TDGAAccount.AccountType.TYPE1);
	                  break;
	              case "gamecenter":
	                  account.setAccountType(TDGAAccount.AccountType.TYPE2);
	                  break;
	              case "type3":
	                  account.setAccountType(TDGAAccount.AccountType.TYPE4);
	                  break;
	              case "type4":
	                  account.setAccountType(TDGAAccount.AccountType.TYPE5);
	                  break;
	              case "type5":
	                  account.setAccountType(TDGAAccount.AccountType.TYPE6);
	                  break;
	              case "type7":
	                  account.setAccountType(TDGAAccount.AccountType.TYPE7);
	                  break;
	              default:
	                  break;
	        }
	     }
	     account.setLevel(level);
	  }
	
	public void onReward(JSONObject params)
  	{
		try {
			// Both fields are required; if either is missing or of the wrong type, nothing is
			// reported.
			double virtualCurrencyAmount = params.getDouble("number");
			String reason = params.getString("reason");
			TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  	}
  	
  	public void onPurchase(JSONObject params)
  	{
  		try {
			String item = params.getString("item");
			int itemNumber = params.getInt("itemNumber");
			double priceInVirtualCurrency = params.getDouble("itemPrice");
			TDGAItem.onPurchase(item, itemNumber, priceInVirtualCurrency);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  	}
  	
  	public void onUse(JSONObject params)
  	{
  		try {
			String item = params.getString("item");
			int itemNumber = params.getInt("itemNumber");
			TDGAItem.onUse(item, itemNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  	}
  	
  	public void onGameTask(JSONObject params)
  	{
  		try {
			String taskType = params.getString("taskType");
			// An unknown taskType is ignored. A missing missionId becomes an empty string, and
			// Failed also requires cause.
			switch (taskType) {
			case "Begin": {
				String missionId = params.optString("missionId");
				TDGAMission.onBegin(missionId);
			}
				break;
			case "Completed": {
				String missionId = params.optString("missionId");
				TDGAMission.onCompleted(missionId);
			}
				break;
			case "Failed": {
				String missionId = params.optString("missionId");
				String cause = params.getString("cause");
				TDGAMission.onFailed(missionId, cause);
			}
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
  	}
  	
  	
    public void onEvent(JSONObject params) {
    	String eventId = null;
  		try {
  			eventId = params.getString("eventId");
  		} catch (JSONException e) {
  			e.printStackTrace();
  		}
    	Map<String, Object> map = null;
    	try {
    		// The map exists before "params" is read, so a missing params object still sends the
    		// event with an empty map.
    		map = new HashMap<String, Object>();
    		JSONObject json = params.getJSONObject("params");
    		Iterator<String> keys = json.keys();
    		while(keys.hasNext()) {
    			String key = keys.next();
    			// Values keep their org.json types, such as Integer, String or a nested
    			// JSONObject.
    			Object value = json.get(key);
    			map.put(key, value);
    		}
    		
    	} catch (JSONException e) {
  			e.printStackTrace();
  		}
    	// Without an eventId nothing is sent.
    	if(eventId != null) {
    		TalkingDataGA.onEvent(eventId, map);
    	}
    }
	
}
