/*
 * Checks for an app update at the url from MyApplication.getUpdateUrl and reports to listeners
 * under StatusCodes.requestVersion. checkVersion stores userAsked as param 0 of a fresh
 * ResultParams, registers the listener and turns concurrency off, so an identical check is dropped
 * while one is running. Each callback fills the result's data list by position and ends in
 * dispatchResult, so listeners must read the items by index in the order built below. userAsked
 * decides whether failures show toasts.
 */
package bririnor.isentech.com.bririnor.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import bririnor.isentech.com.bririnor.MyApplication;
import bririnor.isentech.com.bririnor.entry.ResultParams;

/**
 * 版本更新
 */
public  class CheckVersionHttp extends  BaseHttpClient{
    protected ResultParams result;
    private final int typeCode=StatusCodes.requestVersion;
    private String url;
    private Context context;

    public CheckVersionHttp(Context context) {
        this.context = context;
    }

    public AsyncHttpClient createClient(){
        return newClient();
    }

    public void checkVersion(boolean userAsked, ResultListener listener) {

        // Replaced on every call, so the callbacks always fill the latest one.
        result = new ResultParams(typeCode);
        result.addParam(userAsked);

        addListener(typeCode, listener);
        allowConcurrent = false;

        url = MyApplication.getInstance().getUpdateUrl();
        super.request(context,typeCode, createClient(), url, null, false);
    }


    @Override
    protected void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, JSONObject response) {
        try {
            result.setSuccess(true);
            int status = response.getInt(JsonKeys.statusKey);
            result.addData(status);
            result.addData(rawJsonResponse);
            // Data order is status, then raw body. For status 1, oldIsOK and update_url follow;
            // for 250, a fixed 1 and update_url follow, each case adding updateContent when
            // present. -1 adds nothing more, and any other status goes to handleError.
            if(status==1) {
                result.addData(response.getInt("oldIsOK"));
                result.addData(response.getString("update_url"));
                if(response.has("updateContent"))
                    result.addData(response.getString("updateContent"));
            }else if(status==250){
                result.addData(1);
                result.addData(response.getString("update_url"));
                if(response.has("updateContent"))
                    result.addData(response.getString("updateContent"));
            }else if(status==-1){

            }else{
                handleError(url, typeCode, status);
            }

            dispatchResult(typeCode, result);
        }catch (JSONException e){
            // Items added before the failing read stay in place, so the -2147483644 marker can
            // come after status and raw body.
            result.setSuccess(false);
            result.addData(-2147483644);
            handleError(url, typeCode, -2147483644);
            dispatchResult(typeCode, result);
            e.printStackTrace();
        }
    }

    @Override
    protected void onNetworkFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse, boolean showMessage) {
        result.setSuccess(false);
        boolean userAsked =result.getParam(0)!=null?(boolean)result.getParam(0):false;
        // The server-error toast appears only when the user asked and showMessage is false; the
        // 99998 url-building failure passes true.
        if(!showMessage)
        {
            if(userAsked){
                MyApplication.getInstance().showServerErrorToast(statusCode, url, rawJsonData);
            }
        }
        result.addData(-2147483646);
        dispatchResult(typeCode, result);
    }

    @Override
    protected void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse) {
        // When the user did not ask, the disconnect is reported only through the -2147483645 data
        // item.
        boolean userAsked =result.getParam(0)!=null?(boolean)result.getParam(0):false;
        result.setSuccess(false);
        if (userAsked) {
            MyApplication.getInstance().showNetworkDisconnectToast();
        }
        result.addData(-2147483645);
        dispatchResult(typeCode, result);
    }

    @Override
    protected void onTimeout() {

    }


}
