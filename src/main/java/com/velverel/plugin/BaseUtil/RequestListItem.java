/*
 * Holds one plugin request (request code, function id, an opaque plugin parameter and JSON params)
 * and routes its result back through PluginUtils asynchronously.
 */
package com.velverel.plugin.BaseUtil;

import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;

public class RequestListItem {
    int requestCode;
    int func;
    Object pluginParam;
    JSONObject params;
    public RequestListItem(int curRequestCode, int curFunc, Object pluginParam, JSONObject params){
        requestCode = curRequestCode;
        func = curFunc;
        this.pluginParam = pluginParam;
        this.params = params;
    }

    public void result(int resultCode, String returnInfo){
    	// A negative request code suppresses delivery, so such requests never report a result.
    	if(requestCode >= 0)
    		PluginUtils.onPluginResultAsync(requestCode, resultCode, returnInfo);
    }
    
    public int getRequestCode(){
    	return requestCode;
    }

    public int getFunc(){
    	return func;
    }
    
    public Object getPluginParam(){
    	return pluginParam;
    }

    public JSONObject getParams(){
    	return params;
    }

} // end of class RequestListItem
