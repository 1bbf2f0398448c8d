/*
 * Sends GET requests through AsyncHttpClient and passes results to listeners keyed by an int
 * typeCode. request appends parameters and common fields, skips a duplicate when allowConcurrent
 * is false, and records the url in the static run list. It then arms a 5000 ms local timeout and
 * sends the request with the host swapped for an HttpDns address. responseHandler cancels the
 * timeout and routes each reply to the subclass's abstract callbacks. A subclass then calls
 * dispatchResult, which clears the run-list entry and notifies listeners. runList, listeners, the
 * version fields and the DNS service are static and shared by all instances; currentUrl and the
 * handler belong to one instance.
 */
package bririnor.isentech.com.bririnor.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.entry.ResultParams;
import bririnor.isentech.com.bririnor.util.Logger;

/**
 * 描述：基础http请求封装
 */
public abstract class BaseHttpClient  {
    private final String tag="BaseAsyncHttpClient";
    protected final String tagRunlist="runlist";
    /**
     * Urls in flight per typeCode, stored as they were after appendParams and before buildUrl
     * added the common fields. Shared by every client instance and created lazily.
     */
    public static SparseArray<ArrayList<String>> runList;
    /**
     * The CopyOnWriteArrayList lets dispatchResult iterate while a listener adds or removes
     * itself. Null until the first addListener, and set back to null when the last listener is
     * removed.
     */
    protected static SparseArray<CopyOnWriteArrayList<ResultListener>> listeners;

    /**
     * Gates most of the verbose logging; the failure log in onFailure and the dispatchResult start
     * and end logs print regardless.
     */
    protected boolean debug =true;
    /**
     * 是否延时发送请求
     */
    private boolean delayedSend =false;
    /**
     * When true, canStartRequest always allows the request. When false, a request whose url is
     * already listed in runList under the same typeCode is dropped.
     */
    protected boolean allowConcurrent = true;
    /**
     * Delay before the local MESSAGE_TIMEOUT fires onTimeout. It is shorter than the client's
     * 15000 ms timeouts, so onTimeout can fire while the HTTP call is still running.
     */
    protected final int defaultTimeout = 5000;
    /** 本地控制超时消息 */
    private final int MESSAGE_TIMEOUT = 5;
    /** 本地控制超时消息(延时发请求消息) */
    private final int MESSAGE_DELAYED_REQUEST = 6;

    /** 连接超时时间 */
    private final int connectTimeout = 60000;
    /** Set the default socket timeout (SO_TIMEOUT) in milliseconds */
    private final int socketTimeout = 60000;
    private int delayMs = 4000;
    /**
     * Filled from PackageInfo by getVersionName and cached for all instances; buildUrl sends them
     * as ver_name and ver_value.
     */
    private static String versionName ="";
    private static int versionCode = 0;
    /**
     * Created by initDns on the first resolveDns call and reused afterwards.
     */
    private static HttpDnsService dnsResolver;
    /**
     * Url of the latest request after buildUrl. baseUrl and removeFromRunList read it to find the
     * run-list entry to drop, and the response logs print it. While it is empty, removeFromRunList
     * drops every entry of the typeCode.
     */
    private String currentUrl = "";


    /**
     * 创建Client对象
     */
    protected AsyncHttpClient newClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        // setTimeout sets both the connect and socket timeouts to 15000 ms; the response timeout
        // is set separately on the next line.
        client.setTimeout(15000);
        client.setResponseTimeout(15000);
        // Up to 3 retries, with 800 ms between attempts.
        client.setMaxRetriesAndTimeout(3, 800);
        return client;
    }

    protected abstract void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, JSONObject response) ;

    /**
     * 连接失败，如：连接超时,SocketException,
     */
    protected abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse) ;

    /**
     * 请求失败回调
     */
    protected abstract void onNetworkFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse, boolean showMessage) ;

    /**
     * 本地超时消息回调
     */
    protected abstract void onTimeout();

    protected void showMessage(String des) {
        MyApplication.getInstance().showToast(des);
    }
    protected String buildUrl(Context context, String url){
        final StringBuilder b = new StringBuilder(url);
        //get方法要有signnature
        b.append(url.contains("?")?"&":"?");
        b.append("isApple").append("=").append(0);
        // The version is read once and then reused. If reading fails, the fields stay empty and 0,
        // and the lookup runs again on the next call.
        if (TextUtils.isEmpty(versionName)) {
            getVersionName(context);
        }
        b.append("&").append("ver_name").append("=").append(versionName);
        b.append("&").append("ver_value").append("=").append(versionCode);
        b.append("&").append("app_type").append("=").append("routerads");

        final long timestamp = System.currentTimeMillis();
        if(timestamp>0){
            b.append("&").append("timestamp").append("=").append(timestamp);
            String signature=null;
            // Only the timestamp string is signed. If signing throws, the exception is printed and
            // the url goes out without the signnature field.
            try {
                signature =bririnor.isentech.com.bririnor.crypto.Signer.sign(String.valueOf(timestamp));
                b.append("&").append("signnature").append("=").append(signature);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b.toString();

    }
    /**
     * 拼接参数
     */
    protected String appendParams(String url, HashMap<String, String> params) {
        String rs = url;
        if (params != null && params.size()!=0) {
            //url有 ？或者&结尾的，忽略
            StringBuilder sb = new StringBuilder(url);
            if (!url.contains("?")) {
                sb.append("?");
            } else {
                if (!url.endsWith("&")) {
                    sb.append("&");
                }
            }

            for (String key :params.keySet()) {
                sb.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
            }
            rs = sb.toString();
            //去掉结尾的&
            if (rs.endsWith("&")) {
                rs = rs.substring(0, rs.length()-1);
            }

        }
        return rs;
    }

    /**
     * The duplicate check runs on the parameterised url before the common fields are added,
     * because the timestamp and signature would make every built url unique. The run-list entry is
     * added before buildUrl, so on the failure paths below only a dispatchResult call from the
     * subclass releases it.
     */
    protected void request(Context context, int typeCode, AsyncHttpClient client, String url, HashMap<String, String> params, boolean showLoadingDialog) {
        url = appendParams(url,params);
        //串行控制，正在运行，返回
        if(!canStartRequest(typeCode, url)){
            if(debug){
                Log.v(tagRunlist,typeCode+"  isRUnning");
            }
            return;
        }else{
            if(debug){
                Log.v(tagRunlist,typeCode+"  goto Runing");
            }
            //记录正在运行
            addToRunList(url,typeCode);
        }
        final String requestUrl;
        try {
            url = buildUrl(context, url);
            if (url == null) {
                onNetworkFailure(9997, null, new Throwable("out of date, uid =null"), "out of date, uid =null", null, true);
                return;
            }

            requestUrl =url;

        } catch (Exception e) {
            e.printStackTrace();
            if(debug)
            {
                Log.e(tag,e.getMessage());
            }
            // Any exception while building the url is reported as status 99998 with showMessage
            // true. That flag keeps CheckVersionHttp from showing its server-error toast.
            onNetworkFailure(99998,null,new Throwable("HTTP_REQUEST_ERROR"),"HTTP_REQUEST_ERROR",null,true);
            return;
        }

        // Stored after buildUrl, so it keeps the hostname rather than the HttpDns address; baseUrl
        // later strips the common fields from it.
        currentUrl =url;
        if(debug){
            Log.w(tag,typeCode+"-"+System.currentTimeMillis()+",doGet.url = "+requestUrl);
        }
        //请求超时的消息
        handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT,defaultTimeout);
        if(delayedSend){
            Message m=new Message();
            m.what=MESSAGE_DELAYED_REQUEST;
            m.obj=requestUrl;
            handler.sendMessageDelayed(m, delayMs);
        }else{
            // The url sent has its host replaced by the resolved IP, while currentUrl keeps the
            // hostname. Every response goes to this instance's one responseHandler.
            client.get(context, resolveDns(requestUrl), responseHandler);
        }
    }



    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance. Clients
     * must therefore be created on a thread with a Looper, such as the main thread, and onTimeout
     * runs on that thread.
     */
    private Handler handler= new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==MESSAGE_TIMEOUT){
                onTimeout();
            }
        }
    };

    /**
     * parseResponse turns the body into a JSONObject. The Object-typed callbacks cast the result
     * and forward it to the JSONObject overloads below.
     */
    private BaseJsonHttpResponseHandler<JSONObject> responseHandler = new BaseJsonHttpResponseHandler() {
        @Override
        protected Object parseResponse(String jsonDataString, boolean isFailure) throws JSONException {
            return parseJson(jsonDataString,isFailure);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseStr, Object response) {
            // Inside this anonymous class the call resolves to its own, more specific JSONObject
            // overload, not to BaseHttpClient's abstract method, so the timeout is cancelled
            // first.
            onSuccess(statusCode, headers, responseStr, (JSONObject) response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,Throwable throwable, String rawJsonData, Object errorResponse) {
            onFailure(statusCode, headers,throwable, rawJsonData, (JSONObject) errorResponse);
        }

        /**
         * 利用jsonParse的回调记录接收服务器返回的时间
         */
        protected JSONObject parseJson(String jsonString, boolean isFailure) throws JSONException{
            if(debug){
                Log.d(tag, "time end = "+System.currentTimeMillis());
            }
            // A body that is not a JSON object makes this constructor throw JSONException.
            return  new JSONObject(jsonString);
        }

        public void onSuccess(int statusCode, Header[] headers, String responseStr, JSONObject response) {
            // Removes every queued MESSAGE_TIMEOUT of this instance, including those armed by
            // other overlapping requests, so onTimeout does not fire after a reply.
            handler.removeMessages(MESSAGE_TIMEOUT);
            if(debug)
                Log.v(tag,"-->onSuccess.statusCode = "+statusCode+" ,url ="+currentUrl+" ,rawjsonResponse "+responseStr);
            BaseHttpClient.this.onSuccess(statusCode, headers, responseStr, response);

        }

        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse) {
            handler.removeMessages(MESSAGE_TIMEOUT);
            Log.v(tag, "-->fail onNetworkFailure.statusCode = " + statusCode + " ,url =" + currentUrl + ", " + rawJsonData);

            //status为0且response没有status时,判断底层网络是否断开连接
            if (statusCode == 0 && (errorResponse == null || !errorResponse.has(JsonKeys.statusKey))) {
                new NetworkStateChecker(MyApplication.getInstance()) {
                    @Override
                    public void onPingError(){
                        BaseHttpClient.this.onFailure(statusCode, headers, throwable, rawJsonData, errorResponse);
                        if(debug)
                            Log.v(tag, "-->fail onNetworkFailure.statusCode = " + statusCode + " ,url =" + currentUrl + ", " + rawJsonData);
                    }

                    @Override
                    public void onPingSuccess() {
                        if(debug)
                            Log.v(tag, "-->fail onNetworkAvailable.statusCode = " + statusCode + " ,url =" + currentUrl + ", " + rawJsonData);
                        onNetworkFailure(statusCode, headers, throwable, rawJsonData, errorResponse, false);
                    }


                };
            } else {
                if(debug)
                    Log.v(tag, "-->fail onNetworkFailure.statusCode = " + statusCode + " ,url =" + currentUrl + "," + rawJsonData);
                // A reply with a non-zero HTTP status, or a body carrying a status field, goes
                // straight to onNetworkFailure with showMessage false.
                onNetworkFailure(statusCode, headers, throwable, rawJsonData, errorResponse, false);
            }
        }


    };

    private String resolveDns(String url) {
        // The DNS service is created lazily from the application context on the first request.
        if (dnsResolver == null) {
            initDns(MyApplication.getInstance());
        }
        try {
            URL u = new URL(url);
            String ip = dnsResolver.getIpByHostAsync(u.getHost());
            if (debug) {
                Log.w(tag, "httpDnsParse ip = " + ip);
            }
            // When no address comes back, the url keeps its hostname.
            if (!TextUtils.isEmpty(ip)) {
                // String.replace swaps every occurrence of the host text, including any copy
                // inside the path or query.
                url = url.replace(u.getHost(), ip);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Logger.warn(tag, "httpDnsParse url = "+url);
        }
        return url;
    }


    /**
     * 是否可以开始请求
     */
    protected boolean canStartRequest(int typeCode, String url) {
        return allowConcurrent || !isRunning(tag, typeCode, url);
    }

    /**
     * 添加回调
     */
    public synchronized static void addListener(int typeCode, ResultListener listener){
        // Null listeners are ignored, and a listener already registered for the typeCode is not
        // added twice. Both this method and removeListener lock on the class object.
        if(listener!=null){
            if(listeners==null)
                listeners=new SparseArray<CopyOnWriteArrayList<ResultListener>>();

            if(listeners.get(typeCode)==null){
                CopyOnWriteArrayList<ResultListener> temp=new CopyOnWriteArrayList<ResultListener>();
                listeners.put(typeCode,temp);
            }

            if(!listeners.get(typeCode).contains(listener))
                listeners.get(typeCode).add(listener);
        }
    }

    /**
     * 移除
     * @param typeCode 某个异步请求ID
     */
    public synchronized static void removeListener(int typeCode,ResultListener listener) {
        if(listeners!=null&&listeners.get(typeCode)!=null){
            if(listeners.get(typeCode)!=null){
                if(listeners.get(typeCode).contains(listener))
                    listeners.get(typeCode).remove(listener);

                // An emptied list is dropped. Once no typeCode is left, the map is set back to
                // null and addListener recreates it.
                if(listeners.get(typeCode).size()==0)
                    listeners.remove(typeCode);
            }

            if(listeners.size()==0){
                listeners.clear();
                listeners=null;
            }
        }
    }


    /**
     * 通知监听者处理
     * @param typeCode 某个子类的请求ID
     * @param dataModel 子类的需要的对象
     */
    protected void dispatchResult(final int typeCode, final ResultParams dataModel){
        Log.w(tag, "httpEnd: start " + typeCode);
        // The run-list entry is released before listeners run, so a listener can start the same
        // request again without being refused.
        removeFromRunList(typeCode);
        if (listeners != null&&listeners.get(typeCode)!=null) {
            final CopyOnWriteArrayList<ResultListener> list = listeners.get(typeCode);
            if (debug)
                Log.w(tag,typeCode+" -"+"size = "+ (list == null ? 0 : list.size()));
            // Listeners run synchronously on the calling thread, in registration order, over a
            // snapshot of the list.
            for (ResultListener listener : list) {
                if (listener != null) {
                    listener.onResult(typeCode, dataModel);
                }
            }
        }
        Log.w(tag, "httpEnd: start end" + typeCode);
    }

    /**
     * 网络处理回调
     */
    public interface ResultListener {
        //返回监听的typeCode,返回值
        void onResult(int typeCode, ResultParams dataModel);
    }

    private synchronized void addToRunList(String url, int typeCode) {
        if (runList == null) {
            runList = new SparseArray<ArrayList<String>>();
        }
        ArrayList<String> list = runList.get(typeCode);
        if (null == list) {
            list = new ArrayList<>();
        }
        // The same url can be listed more than once when allowConcurrent let it start twice.
        list.add(url);
        // Needed when the list was just created; an existing list is simply stored again.
        runList.put(typeCode, list);
        if (debug) {
            Log.v(tagRunlist, "addToRunList: " + typeCode + " size =" + list.size());
        }
    }

    /**
     * 请求结束，从运行列表中移除
     * @param typeCode 某个类的请求ID
     */
    protected synchronized void removeFromRunList(final int typeCode){
        if (runList == null || runList.get(typeCode) == null) {
            return;
        }
        // With no recorded url the entry cannot be matched, so every url of the typeCode is
        // dropped.
        if (TextUtils.isEmpty(currentUrl)) {
            runList.remove(typeCode);
            return;
        }

        ArrayList<String> list = runList.get(typeCode);
        boolean multipleUrls = list.size() > 1;

        if (multipleUrls) {
            String url = baseUrl();
            for (String u : list) {
                if (u.equals(url)) {
                    list.remove(u);
                    break;
                }
            }
        } else {
            list.clear();
            list = null;
            runList.remove(typeCode);
        }
        if (debug) {
            Log.v(tagRunlist, "removeRunList " + typeCode + " size =" + (list == null ? "null" : list.size()));
        }

    }

    /** 当前请求url去掉公共参数后的部分 */
    private String baseUrl() {
        String url = null;
        if (currentUrl == null) {
            url = null;
        } else {
            int charAt = currentUrl.indexOf("isApple") - 1;
            // Below 1 covers a missing isApple (-1 - 1 = -2); in that case the whole url is kept.
            if (charAt < 1) {
                url = currentUrl;
            } else {
                url = currentUrl.substring(0, charAt);
            }
        }
        return url;
    }

    protected boolean isRunning(String tag, int typeCode, String url) {
        boolean rs = false;
        // Returns true only when this exact url string is listed under typeCode; a null or empty
        // url never counts as running.
        if (runList != null && !TextUtils.isEmpty(url)) {
            if (runList.size() > 0) {
                if (runList.get(typeCode) != null) {
                    ArrayList<String> list = runList.get(typeCode);
                    if (list == null) {
                        return false;
                    }
                    // An empty list is pruned, and an emptied map reset to null, before answering
                    // false.
                    if (list.size() == 0) {
                        runList.remove(typeCode);
                        if (runList.size() == 0) {
                            runList = null;
                        }
                        return false;
                    }
                    if (debug) {
                        Log.d(tagRunlist, "isRunning " + typeCode + " size = " + list.size());
                    }
                    for (String u : list) {
                        if (url.equals(u)) {
                            rs = true;
                            if (debug) {
                                Log.v(tagRunlist, "equal: " + u);
                            }
                            break;
                        } else {
                            if (debug) {
                                Log.d(tagRunlist, "isRunning1: " + u);
                                Log.d(tagRunlist, "isRunning2: " + url);
                            }
                        }
                    }
                } else {
                    rs = false;
                }
            } else {
                rs = false;
                runList = null;
            }
        }
        return rs;
    }

    private static void initDns(Context context) {
        // Registers the HttpDns service and asks it to pre-resolve two fixed hosts.
        dnsResolver = HttpDns.getService(context, "YOUR_HTTPDNS_ACCOUNT_ID");

        final ArrayList<String> hosts = new ArrayList<>(Arrays.asList("http://s.adhost.example", "http://nhs.adhost.example"));
        dnsResolver.setPreResolveHosts(hosts);
        dnsResolver.setExpiredIPEnabled(true);
    }

    public String getVersionName(Context context) {
        // A cached name is returned only when it is longer than 3 characters. A shorter one, such
        // as 1.0, is read again from PackageInfo on every call.
        if (!TextUtils.isEmpty(versionName) && versionName.length() > 3) {
            return versionName;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if (packInfo != null) {
                versionCode = packInfo.versionCode;
                versionName = packInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 处理错误状态，提示错误信息
     */
    public boolean handleError(String url, int typeCode, int status) {
        String apiName = MyApplication.extractFileName(url);
        // Always returns true. The -2147483644 code, which CheckVersionHttp passes on a parse
        // failure, is only logged. 1000 and -1000 show a server-error toast, and any other status
        // shows a generic failure toast with the api name.
        switch (status) {
            case -2147483644:
                Logger.error(tag,apiName +"(解析数据发生错误) ");
                break;
            case 1000:
            case -1000:
                showMessage(apiName + ",status:" + status + ",服务器错误");
                break;
            default:
                showMessage("请求失败" + apiName + ",status:" + status);
                break;
        }
        return true;
    }
}
