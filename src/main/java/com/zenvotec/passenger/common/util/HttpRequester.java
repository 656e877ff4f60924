/*
 * Derives a set of service endpoint URLs from one base address and posts JSON bodies to them.
 * setUrl rewrites every public static URL field together, so it must run before any of them is
 * read; before that they are null, and baseURL and URL_meiYa are empty. doPost goes through the
 * one shared instance to getData, which builds a fresh client for each request, sends the JSON as
 * the POST body and hands back the response text or null. The URL fields are plain mutable
 * statics, so a later setUrl call changes them for every caller at once.
 */
package com.zenvotec.passenger.common.util;

import com.zenvotec.passenger.common.application.YXApplication;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpRequester {
    /**
     * setUrl swaps this segment for SUFFIX_LOAD_IMG to get the upload address: a base ending in
     * /vn-taxi-api/ yields one ending in /vn-fss/upload, with no trailing slash. A base that lacks
     * the segment is copied unchanged.
     */
    public static final String SUFFIX = "/vn-taxi-api/";
    public static final String SUFFIX_LOAD_IMG = "/vn-fss/upload";
    /**
     * getURL returns this field, which stays empty until setUrl runs.
     */
    public static String baseURL = "";//全局地址
    public static String URL_meiYa = "";//专用地址

    public static String upCurGpsURL;//4.1 上传乘客端经纬度给后台
    public static String callInfoURL;//4.6 乘客端下单
    public static String registerURL;//5.3 用户登录
    public static String getVehPositionURL;//4.9 查看车位置信息
    public static String assessURL;//4.8 乘客端获取空闲车辆信息
    public static String getOrderStateURL;//5.1 乘客端获取订单状态信息
    public static String cancelCallURL;//5.9 乘客端取消订单
    public static String getOrderInfoURL;//5.2 获取历史订单信息
    public static String versionURL;//4.10 版本更新
    public static String getBreakRecordURL;
    public static String getHisOrderListURL;//5.4 获取历史订单列表
    public static String getCurrentServerURL;//5.12 获取城市url
    public static String getDiZhiURL;//4.14获取常用地址
    public static String threeCalls;//4.5三次未接听订单
    public static String complain;//5.13投诉
    public static String getUserOfService;//5.15 获取客服电话
    public static String updatePassengerInfo;//乘客端修改用户信息
    public static String getPassengerInfo;//乘客端获取用户信息
    public static String getCarInfoByLpn;//乘客端获取车辆信息
    public static String callAssignOrder;//乘客端下指派订单
    public static String getVehTaxiMeterConfig;//计价规则
    public static String payByICBC;
    public static String upLoadImg;//上传图片

    //专用接口
    public static String baseGetCurrentServerURL;//5.12 获取城市url
    /**
     * Created when the class loads, so getInstance needs no locking and never returns null.
     */
    private static HttpRequester ourInstance = new HttpRequester();

    /**
     * Each endpoint is the base plus a relative path, so url must end with a slash: a base ending
     * in /vn-taxi-api/ gives /vn-taxi-api/call/version.do, while a base without the slash would
     * run the two segments together.
     */
    public static void setUrl(boolean isDedicatedUrl, String url) {
        baseURL = url;
        upCurGpsURL = baseURL + "call/upCurGps.do";
        callInfoURL = baseURL + "call/callInfo.do";
        registerURL = baseURL + "call/register.do";
        getVehPositionURL = baseURL + "call/getVehPosition.do";
        assessURL = baseURL + "call/assess.do";
        getOrderStateURL = baseURL + "call/getOrderState.do";
        cancelCallURL = baseURL + "call/cancelCall.do";
        getOrderInfoURL = baseURL + "call/getOrderInfo.do";
        versionURL = baseURL + "call/version.do";
        getBreakRecordURL = baseURL + "call/getBreakRecord.do";
        getHisOrderListURL = baseURL + "call/getHisOrderList.do";
        getCurrentServerURL = baseURL + "call/getServerUrlByCity.do";
        getDiZhiURL = baseURL + "call/getUsuallyAddress.do";
        threeCalls = baseURL + "call/threeCalls.do";
        complain = baseURL + "call/complain.do";
        getUserOfService = baseURL + "call/getUserOfService.do";
        updatePassengerInfo = baseURL + "call/updatePassengerInfo.do";
        getPassengerInfo = baseURL + "call/getPassengerInfo.do";
        getCarInfoByLpn = baseURL + "call/getCarInfoByLpn.do";
        callAssignOrder = baseURL + "call/callAssignOrder.do";
        getVehTaxiMeterConfig = baseURL + "call/getVehTaxiMeterConfig.do";
        payByICBC = baseURL + "call/payByICBC.do";
        upLoadImg = baseURL.replace(SUFFIX,SUFFIX_LOAD_IMG);

        // This runs only when both isDedicatedUrl and YXApplication.isHuangGai are true. Otherwise
        // URL_meiYa and baseGetCurrentServerURL keep their previous values, which are empty or null
        // on the first call.
        if (isDedicatedUrl && YXApplication.isHuangGai) {
            URL_meiYa = url;
            baseGetCurrentServerURL = URL_meiYa + "call/getServerUrlByCity.do";
        }
    }

    public static HttpRequester getInstance() {
        return ourInstance;
    }

    private HttpRequester() {
    }

    /**
     * Returns the body on 200 and a fixed message on 404. It returns null on any other status or
     * on any exception, including a null data, so callers must handle null. A new client is
     * created on every call and shut down before it returns.
     */
    private String getData(JSONObject data, String url) {

        HttpResponse httpResponse = null;
        String result = null;

        /* 发出HTTP request */
        HttpClient httpClient = new DefaultHttpClient();
        try {
            /**建立HTTPost对象**/
            HttpPost httpRequest = new HttpPost(url);
            httpRequest.addHeader("accept", "*/*");
            httpRequest.addHeader("Content-Type",
                    "application/json");
            httpRequest.addHeader("connection", "Keep-Alive");
            httpRequest.addHeader("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            // Both the connect and the read timeout are 10000 ms; when either expires the client
            // throws, the catch below prints the trace and the method returns null.
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, 10000);

            // The JSON object's text is sent as the body, encoded as UTF-8 to match the
            // application/json header set above.
            httpRequest.setEntity(new StringEntity(data.toString(), HTTP.UTF_8));

            httpResponse = httpClient.execute(httpRequest);
            /* 若状态码为200 ok */
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                /* 取出回应字串 */
                result = EntityUtils.toString(httpResponse.getEntity());
            } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                // This fixed text is not JSON, so a caller that parses the result must expect it
                // as well as null.
                result = "找不到服务器";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success and after any exception, releasing the connections of the client
            // made for this one call.
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Runs on the calling thread and blocks until a response arrives or a timeout expires, so
     * callers must invoke it off the UI thread.
     */
    public static String doPost(JSONObject data, String url) {
        return HttpRequester.getInstance().getData(data, url);
    }

    /**
     * Returns the base last passed to setUrl, or the empty string before the first call.
     */
    public static String getURL() {
        return baseURL;
    }

}
