/*
 * Runs in-app purchases through an IabHelper and a remote order and verification server, handled
 * one queued request at a time. changeConfigs stores the keys, urls and product ids, then creates
 * the helper on the UI thread. Setup completion, sendCommand and each async callback call doWorks,
 * which moves one RequestListItem from workList into workingItem and starts its step. A purchase
 * runs through four stages in order: generate an invoice, launch the purchase flow, verify with
 * the server, then consume, and each stage queues the next. workingItem is also the busy flag:
 * doWorks waits while it is set, and each finishing callback clears it and calls doWorks again.
 */
package com.velverel.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.CafeUtil.IabHelper;
import com.velverel.plugin.util.IabResult;
import com.velverel.plugin.util.Inventory;
import com.velverel.plugin.util.Purchase;
import com.velverel.plugin.util.SkuDetails;
import com.velverel.plugin.helper.MoYuLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  谷歌钱包支付
 *
 */
public class PluginCafe implements InterfacePlugin,
        IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Internal stage codes stored in RequestListItem. They are separate from the func values
     * sendCommand accepts, where 0 starts a purchase and 3 asks for the price list.
     */
    private static final int Func_GetItems = 1;
    private static final int Func_Purchase = 2;
    private static final int Func_Verify = 3;
    private static final int Func_Consume = 4;

    private String key = null;
    private String verifyUrl = null;
    private String generateUrl;
    private int clientId;
    private List<String> products ;
    private Map<String,String> productNames = new HashMap<>();
    /**
     * The single request in progress; null means idle. Callbacks compare it with an item captured
     * earlier to ignore results that no longer belong to the current work.
     */
    private RequestListItem workingItem = null;
    private IabHelper iabHelper = null;
    /**
     * Cached inventory from the last successful query; null forces the next GetItems to query the
     * helper again.
     */
    private Inventory productInv = null;
    /**
     * Set when a purchase request is accepted and cleared when its invoice step fails or its
     * purchase flow ends. While it is set, a second purchase is refused with code 2.
     */
    private boolean inPurchase = false;
    /**
     * False until setup succeeds; while it is false, doWorks fails every item except Verify.
     */
    private boolean serviceConnected = false;
    private static final String PayFunc = "google";

    /**
     * Pending requests in arrival order; doWorks polls them from the head.
     */
    private  Queue<RequestListItem> workList = new ConcurrentLinkedQueue<>();

    /**
     * 初始化谷歌钱包 iabHelper，判断密钥密钥，认证服务器地址是否已经接收到
     */
    private void initIabHelper() {
        // Runs only once both the secret and verifyUrl are known and no helper exists, so repeated
        // changeConfigs calls never create a second helper. The queued Init request has code -1
        // and a non-null param, so after setup it triggers a full inventory query whose answer
        // goes to no caller.
        if ((key != null) && (verifyUrl != null) && (iabHelper == null)) {
            RequestListItem newRequest = new RequestListItem(-1, Func_GetItems, "Init", null);
            workList.add(newRequest);
            Context context = PluginUtils.getInstance().getMainActivity();
            iabHelper = new IabHelper(context, key);
            iabHelper.enableDebugLogging(true);
            iabHelper.startSetup(this);
        }
    }


    /**
     *
     * 获取谷歌钱包支付方式
     */
    private void answerSkuList() {
        // Internal requests with code -1 only refresh the inventory; only caller requests receive
        // the price list. workingItem is cleared in every case so doWorks can move on.
        if (workingItem != null && workingItem.getRequestCode() >= 0) {
            try {

                JSONObject priceDict = new JSONObject();

                // Example: products [p1, p2], productNames {p1: gold}, and details only for p1
                // priced 0.99 give {"NEW_ENGINE_gold":"0.99","p2":""}. With no inventory, an empty
                // object is still reported as success.
                if (productInv != null) {
                    for (String pname : products) {
                        SkuDetails product = productInv.getSkuDetails(pname);
                        String pkey = pname;
                        if(productNames.containsKey(pname)){
                            pkey = productNames.get(pname);
                        }
                        if (product != null) {
                            priceDict.put("NEW_ENGINE_"+pkey, product.getPrice());
                        } else {
                            priceDict.put(pkey, "");
                        }
                    }
                }
                workingItem.result(ResultType.eResultSuccess, priceDict.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                workingItem.result(ResultType.eResultFail, null);
            }
        }
        workingItem = null;
    }


    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // A failed purchase is reported as a failure. When no inventory is cached, or the response
        // is 7, a fresh query is queued so onQueryInventoryFinished can find any owned purchase
        // and send it for verification.
        if (result.isFailure()) {
            if(workingItem != null){
                workingItem.result(ResultType.eResultFail, null);
            }
            // 7: item already owned
            if ((productInv == null)||(result.getResponse() == 7)){
                RequestListItem newRequest = new RequestListItem(-1, Func_GetItems, null, null);
                workList.add(newRequest);
            }
        }else{
            if(workingItem != null){
                // The Verify item keeps the caller's request code and params, so the caller
                // finally receives the outcome of verification.
                RequestListItem newRequest = new RequestListItem(workingItem.getRequestCode(), Func_Verify, info, workingItem.getParams());
                workList.add(newRequest);
            }
        }
        // Releases the purchase guard and frees the queue, whichever way the flow ended.
        inPurchase = false;
        workingItem = null;
        doWorks();
    }


    /**
     * 请求商品列表返回
     * @param result
     * 请求结果
     * @param inv
     * 请求商品列表工作队列
     * */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // A failed query drops the cache, so the next GetItems queries again.
        if (result.isFailure()) {
            productInv = null;
        } else {
            productInv = inv;
        }
        if (productInv != null){
            for(String pname : products){
                Purchase pur = productInv.getPurchase(pname);
                // Each owned purchase is queued for server verification with code -1 and erased
                // from the cached inventory, so the cache no longer lists it.
                if (pur != null)   {     //need to comfirm billing
                    RequestListItem newRequest = new RequestListItem(-1, Func_Verify, pur, null);
                    workList.add(newRequest);
                    productInv.erasePurchase(pur.getSku());
                }
            }
        }
        // Answers the GetItems request that started this query, then resumes the queue, which now
        // also holds any verifications just added.
        answerSkuList();
        doWorks();
    }

    /**
     * 初始化谷歌支付结束
     * @param result
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        if(!result.isSuccess()){
            // Billing unavailable and response 4 report result code 1, the same code sendCommand
            // uses when no helper exists; other failures report a plain failure.
            if ((result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) || (result.getResponse() == 4)){
                if (workingItem != null)
                    workingItem.result(1, null);
            }else{
                if (workingItem != null)
                    workingItem.result(ResultType.eResultFail, null);
            }
            // With the service marked disconnected, the doWorks call below fails every queued item
            // except Verify.
            serviceConnected = false;
            workingItem = null;
        }else{
            serviceConnected = true;
        }
        doWorks();
    }

    /**
     *页面跳转/请求接口调用之后的返回执行接口
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to the helper so a purchase flow started in doWorks can finish
        // through onIabPurchaseFinished. This needs the helper that initIabHelper creates.
        iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置日志调试，暂未使用
     */
    @Override
    public void setDebugMode(boolean debug) {
        // empty now.
    }



    @Override
    public int getPluginFunc() {
        return 9;
    }


    @Override
    public String getPluginInfo() {
        return "Bried: Android Google Wallet Plugin; PluginVersion:1.0; SDK Version:3.0; Platform:Android; Programmer:sam";
    }

    /**
     *
     * 配置需要的参数
     * @param params
     * 参数，json格式
     */
    @Override
    public void changeConfigs(JSONObject params) {
        if(params != null){
            try{
                // Each key is optional and replaces the stored value only when present.
                if (params.has("secret")) {
                    key = params.getString("secret");
                }
                if (params.has("verifyUrl")) {
                    verifyUrl = params.getString("verifyUrl");
                }
                if (params.has("generateUrl")) {
                    generateUrl = params.getString("generateUrl");
                }
                if(params.has("products")){
                    // Product ids replace the previous list. productNames is read only together
                    // with products, maps ids by position, and falls back to the id itself:
                    // products [a, b, c] with names [A] give {a: A, b: b, c: c}. When products
                    // arrive without productNames, the old name map is kept.
                    JSONArray jlist = params.getJSONArray("products");
                    products = new ArrayList<>();
                    for(int i=0;i<jlist.length();++i){
                        products.add(jlist.getString(i));
                    }
                    if (params.has("productNames")) {
                        JSONArray jnames = params.getJSONArray("productNames");
                        productNames.clear();
                        for (int i = 0; i < products.size(); ++i) {
                            if (i >= jnames.length()) {
                                productNames.put(products.get(i), products.get(i));
                            }else {
                                productNames.put(products.get(i), jnames.getString(i));
                            }
                        }
                    }
                }
                if(params.has("clientId")){
                    clientId = params.getInt("clientId");
                }
                // The helper is created on the UI thread. This does nothing until both the secret
                // and verifyUrl have arrived, which may take several calls.
                PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initIabHelper();
                    }
                });
            }catch(Exception e){
                // A malformed value stops reading the remaining keys, and the helper is then not
                // set up by this call.
                e.printStackTrace();
            }
        }
    }


    /**
     * 交给game_core执行
     * 谷歌钱包开启直接支付功能，请求服务器获取认证接口，生成订单
     * @param requestCode
     * @param func
     * @param params
     */
    @Override
    public void sendCommand(int requestCode, int func, JSONObject params) {
        MoYuLog.i("func:" + func + params+"iabhelper"+iabHelper);
        // Until the helper exists, every command fails asynchronously with code 1.
        if(iabHelper == null){
            PluginUtils.onPluginResultAsync(requestCode, 1, null);
        }else{
            if (func == 0){
                // Only one purchase may run at a time. The flag is cleared when the invoice step
                // fails or when the purchase flow ends.
                if (inPurchase){
                    //cannot purchase two items simultaneously
                    MoYuLog.i("func:" + func + params+"iabhelper"+inPurchase);
                    PluginUtils.onPluginResultAsync(requestCode, 2, null);
                    return ;
                }
                inPurchase = true;
                RequestListItem newRequest = new RequestListItem(requestCode, Func_Purchase, null, params);
                workList.add(newRequest);
            }
            else if (func == 3){
                // The non-null Init param makes doWorks run a full inventory query when nothing is
                // cached.
                RequestListItem newRequest = new RequestListItem(requestCode, Func_GetItems, "Init", null);
                workList.add(newRequest);
            }
            // Other func values queue nothing, but the queue is still resumed.
            doWorks();
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {

    }


    /**
     * 工作列表
     */
    private void doWorks(){
        // Takes items until one starts asynchronous work. Items that finish at once, by being
        // rejected or answered from the cache, leave workingItem null, so the loop goes on to the
        // next.
        while(workingItem == null){
            workingItem = workList.poll();
            if (workingItem != null){
                // Verify is exempt, so a purchase that was already paid can still be confirmed
                // with the server while the billing service is down.
                if (((serviceConnected == false) && (workingItem.getFunc() != Func_Verify))) {
                    workingItem.result(ResultType.eResultFail, null);
                    workingItem = null;
                    continue;
                }
                if(workingItem.getFunc() == Func_GetItems){
                    if (productInv != null){
                        answerSkuList();
                        continue;
                    }else{
                        PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // workingItem is read when the runnable runs. The first argument
                                // is true only for items with a non-null param, such as Init
                                // requests.
                                iabHelper.queryInventoryAsync(workingItem.getPluginParam() != null, products, PluginCafe.this);
                            }
                        });
                    }
                }else if (workingItem.getFunc() == Func_Purchase){
                    // Captured so the HTTP callback can tell whether it still belongs to the
                    // current work item.
                    final RequestListItem myWorkItem = workingItem;
                    PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            TaskCallback listener = new TaskCallback() {
                                @Override
                                public void onTaskCallback(boolean success, String returnInfo) {
                                    MoYuLog.i("success:" + success + returnInfo);
                                    if(workingItem == myWorkItem) {
                                        if (success){
                                            try{
                                                String extraString;
                                                String productId = null;
                                                // The generate server may reply with a JSON object
                                                // holding invoice and an optional product, or with a
                                                // bare invoice string. Either way the invoice is
                                                // wrapped as {"invoice":"..."} and passed as the
                                                // purchase's developer payload, which the Verify
                                                // step reads back.
                                                if (returnInfo.startsWith("{")){
                                                    JSONObject jsonRet = new JSONObject(returnInfo);
                                                    if(jsonRet.has("product")){
                                                        productId = jsonRet.getString("product");
                                                    }
                                                    extraString = String.format("{\"invoice\":\"%s\"}", jsonRet.getString("invoice"));
                                                }else{
                                                    extraString = String.format("{\"invoice\":\"%s\"}", returnInfo);
                                                }
                                                // When the reply names no product, the caller's
                                                // product parameter is used.
                                                if(productId == null){
                                                    productId = workingItem.getParams().getString("product");
                                                }
                                                // The request code registered with PluginUtils sends
                                                // the activity result back to this plugin's
                                                // onActivityResult.
                                                int requestCode = PluginUtils.getInstance().registerRequestCode(PluginCafe.this, 1010);
                                                iabHelper.launchPurchaseFlow(PluginUtils.getInstance().getMainActivity(),
                                                        productId,
                                                        requestCode,
                                                        PluginCafe.this,
                                                        extraString);
                                                // Returns with workingItem still set;
                                                // onIabPurchaseFinished later clears it and resumes
                                                // the queue.
                                                return ;
                                            }catch(Exception e){
                                                // Any parse or launch error, including a missing
                                                // invoice field, fails the request.
                                                workingItem.result(ResultType.eResultFail, "{\"reason\":\"JSON error!\"}");
                                                workingItem = null;
                                            }
                                        }else{
                                            workingItem.result(ResultType.eResultFail, returnInfo);
                                            workingItem = null;
                                        }
                                        // Reached only when no purchase flow was launched, so the
                                        // purchase guard is released here.
                                        inPurchase = false;
                                        doWorks();
                                    }
                                }
                            };
                            HttpRequestTask task = new HttpRequestTask(generateUrl, listener);
                            // The order request is built from clientId, the pay function name and
                            // the caller's params.
                            task.setGenerateParams(clientId, PayFunc, workingItem.getParams());
                            task.execute();
                        }
                    });
                }else if (workingItem.getFunc() == Func_Verify){
                    final RequestListItem myWorkingItem = workingItem;
                    PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Does nothing if another item has taken the working slot before this
                            // runnable ran.
                            if (myWorkingItem == workingItem) {
                                final Purchase purchase = (Purchase) workingItem.getPluginParam();
                                TaskCallback listener = new TaskCallback() {
                                    @Override
                                    public void onTaskCallback(boolean success, String returnInfo) {
                                        // The purchase is erased from the cache whatever the
                                        // outcome, so the cached inventory stops listing it.
                                        if (productInv != null) {
                                            productInv.erasePurchase(purchase.getSku());
                                        }
                                        if (success) {
                                            // Only a reply of exactly "success" counts as
                                            // verified. Any completed reply still queues a
                                            // Consume, so a rejected purchase is consumed too.
                                            // Only an HTTP failure leaves the purchase unconsumed,
                                            // so the next inventory query can find it again.
                                            if ("success".equals(returnInfo)) {
                                                workingItem.result(ResultType.eResultSuccess, null);
                                            } else {
                                                workingItem.result(ResultType.eResultFail, null);
                                            }
                                            RequestListItem newRequest = new RequestListItem(-1, Func_Consume, purchase, null);
                                            workList.add(newRequest);
                                        } else {
                                            workingItem.result(ResultType.eResultFail, returnInfo);
                                        }
                                        workingItem = null;
                                        doWorks();
                                    }
                                };
                                HttpRequestTask task = new HttpRequestTask(verifyUrl, listener);
                                Map<String, String> myParams = new HashMap<>();
                                myParams.put("clientId", String.valueOf(clientId));
                                myParams.put("func", PayFunc);
                                myParams.put("signature", purchase.getSignature());
                                myParams.put("response", purchase.getOriginalJson());
                                // The developer payload decides how the order is identified: by
                                // the invoice set in the generate step, or otherwise by roleId and
                                // sid sent as uid and sid. A payload that is not a JSON object
                                // sends neither.
                                String info = purchase.getDeveloperPayload();
                                try {
                                    JSONObject jsonObject = new JSONObject(info);
                                    if (jsonObject.has("invoice")) {
                                        // {"invoice":"%s"}
                                        myParams.put("invoice", jsonObject.optString("invoice"));
                                    } else {
                                        myParams.put("uid", jsonObject.optString("roleId"));
                                        myParams.put("sid", jsonObject.optString("sid"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                task.setParams(myParams);
                                task.execute();
                            }
                        }
                    });
                }else if(workingItem.getFunc() == Func_Consume){
                    PluginUtils.getInstance().getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IabHelper.OnConsumeFinishedListener listener = new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    // The consume result is not checked; the item is cleared and
                                    // the queue resumed either way.
                                    workingItem = null;
                                    doWorks();
                                }
                            };
                            Purchase purchase = (Purchase) workingItem.getPluginParam();
                            iabHelper.consumeAsync(purchase, listener);
                        }
                    });
                }
                // An item that started asynchronous work stays in workingItem and ends the loop;
                // its callback resumes the queue later.
                break;
            }else{
                break;
            }
        }
    }
}
