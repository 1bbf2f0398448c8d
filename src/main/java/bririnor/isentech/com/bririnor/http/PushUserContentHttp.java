package bririnor.isentech.com.bririnor.http;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

import bririnor.isentech.com.bririnor.util.DeviceInfo;
import bririnor.isentech.com.bririnor.util.Logger;
import bririnor.isentech.com.bririnor.util.PrefsUtils;

/**
 * 将用户看到的内容上传到服务器，这是PUSH的过程
 */
public class PushUserContentHttp extends BaseHttpClient {
    private Context context;
    private final int requestType = StatusCodes.requestOther;
    private final String saveTemplateUrl = "http://s.adplatform.example/adv/app/saveTemplate.do";
    private final String logTag = "pushUserContent";
    /**
     * This is the throttle window used by shouldPost, 10 seconds.
     */
    private final long minPostIntervalMs = 10 * 1000L;

    public PushUserContentHttp(Context c) {
        this.context = c;
    }

    /**
     * 判断是否需要上传
     */
    public boolean shouldPost() {
        // A stored time below 10000 (e.g. 0, never posted) always allows a post. Otherwise a post
        // is skipped within 10 s either way. The abs covers a clock set backwards. Last post at T:
        // now at T+8000 skips, T+12000 posts.
        boolean shouldDo = true;
        long lastPostTime = PrefsUtils.getContentLastPost();
        if (lastPostTime >= minPostIntervalMs) {
            long interval = Math.abs(System.currentTimeMillis() - lastPostTime);
            if (interval <= minPostIntervalMs) {
                Logger.verbose(logTag, "not need post:" + interval);
                shouldDo = false;
            }
        }
        return shouldDo;
    }

    public AsyncHttpClient getCallback() {
        return newClient();
    }

    /**
     * 字符串分割使用英文的逗号.备注了一些设备信息
     */
    public void postUserContents(ArrayList<String> contents) {
        if (!shouldPost()) {
            Logger.verbose("PushUserAdContentHttp", "not need post");
            return;
        }
        String joinStr = joinContents(contents);
        // joinStr is null for null or empty contents. The null check runs first, so size() is
        // never called on null.
        if (joinStr == null || contents.size() == 0) {
            Logger.verbose(logTag, "not need post,because contents  is null");
            return;
        }
        allowConcurrent = false;
        // 使用Get 方式
        StringBuilder builder = new StringBuilder();
        // The URL has the form saveTemplate.do?content=deviceId,model,brand,androidId:item1,item2,
        // with the value URL-encoded.
        builder.append(saveTemplateUrl).append("?").append("content").append("=");
        builder.append(Uri.encode(appendDeviceInfo(null).append(joinStr).toString()));// 将所有的内容放在这里，便于查询
        Logger.verbose(logTag, builder.toString());
        super.request(context, requestType, getCallback(), builder.toString(),
                null, false);
    }

    private StringBuilder appendDeviceInfo(StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        DeviceInfo info = DeviceInfo.getInstance();
        String id = info.getDeviceId();
        // A null device id becomes empty, so the value then starts with ",". The other fields are
        // appended as given.
        id = id == null ? "" : id;
        sb.append(id).append(",");
        sb.append(info.getModel()).append(",");
        sb.append(info.getBrand()).append(",");
        sb.append(info.getAndroidId()).append(":");
        return sb;
    }

    /**
     * 将其内容用逗号拼合
     */
    public String joinContents(ArrayList<String> contents) {
        String joinStr = null;
        if (contents != null && contents.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (String content : contents) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(content);
            }
            joinStr = builder.toString();
        }
        return joinStr;
    }

    @Override
    protected void onSuccess(int statusCode, Header[] headers,
            String rawJsonData, JSONObject response) {
        // The post time is stored only on success, so after a failure the next call is not
        // throttled.
        PrefsUtils.markContentPosted();
        dispatchResult(requestType, null);
        // The context is released only after success.
        this.context = null;
    }

    /**
     * 不做特殊处理，不做处理
     */
    @Override
    protected void onTimeout() {

    }

    @Override
    protected void onNetworkFailure(int statusCode, Header[] headers,
            Throwable throwable, String rawJsonData, JSONObject errorResponse,
            boolean selfSend) {
        // The post time is not stored here, so a retry can post at once.
        dispatchResult(requestType, null);
    }

    @Override
    protected void onFailure(int statusCode, Header[] headers,
            Throwable throwable, String rawJsonData, JSONObject errorResponse) {
        dispatchResult(requestType, null);
    }

}
