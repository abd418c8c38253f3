/*
 * Bridges a WebView page and native code in both directions, and adds simple HTTP request helpers.
 * The page calls ReceiveCall with a sign, a command name and params, and the call is routed to the
 * listener method for that command. Native code answers through CallBack with the same sign.
 * Native-initiated calls go through Invoke, which stores a handle under a fresh UUID sign and
 * calls ReceiveInvoke in the page. The page replies through ReceiveNotify, which runs that handle
 * and drops it. setJsCallJavaListener must be called first, because without a listener ReceiveCall
 * and ReceiveNotify do nothing; every string sent to the page passes through escapeJsString.
 */
package com.pelnolor.ssdl.channel;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.i.CallBackInterface;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyPreferencesHelper;
import com.pelnolor.ssdl.util.ToolsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JsJavaInvoke {

    // 获得自定义事件处理对象实例
    private CallBackInterface.JsCallJavaListener jsCallJavaListener = null;

    /**
     * Maps each sign created by Invoke to the handle given with it. Values are cast to BackHandle
     * in ReceiveNotify, so a backHandle of any other type would fail that cast.
     */
    private HashMap<String, Object> backHandleMap = new HashMap<String, Object>();

    // 为自定义事件监听器初始化赋值
    public void setJsCallJavaListener(CallBackInterface.JsCallJavaListener listener) {
        // Replacing the listener affects later calls only; passing null disables both ReceiveCall
        // and ReceiveNotify.
        jsCallJavaListener = listener;
    }


    //接收js发起的调用请求
    @JavascriptInterface
    public void ReceiveCall(String sign, String cmd, String params) {
        // With no listener or an empty cmd the request is dropped silently, and the page gets no
        // answer for its sign.
        if (jsCallJavaListener != null&& !TextUtils.isEmpty(cmd)) {
            // cmd must be the exact, case-sensitive name of a CmdType constant, e.g. "GetTime";
            // valueOf throws IllegalArgumentException for anything else, such as "getTime".
            CmdType cmdType = CmdType.valueOf(cmd);
            // Each case forwards sign, cmd and params unchanged, so whatever answers later through
            // CallBack can carry the page's sign back to it.
            switch (cmdType) {
                case CodeScanning:
                    jsCallJavaListener.scanner(sign, cmd, params);
                    break;
                case Photograph:
                    jsCallJavaListener.camera(sign, cmd, params);
                    break;
                case ExecuteSQL:
                    jsCallJavaListener.executeSQL(sign, cmd, params);
                    break;
                case QuerySQL:
                    jsCallJavaListener.querySQL(sign, cmd, params);
                    break;
                case Slices:
                    jsCallJavaListener.qiepianUpload(sign, cmd, params);
                    break;
                case Location:
                    jsCallJavaListener.dingwei(sign, cmd, params);
                    break;
                case DownloadInfomation:
                    jsCallJavaListener.download(sign, cmd, params);
                    break;
                case GetUserInfo:
                    LogUtils.v("SSDL", "getUserInfo");
                    jsCallJavaListener.getUserInfo(sign, cmd, params);
                    break;
                case GetTime:
                    jsCallJavaListener.getTime(sign, cmd, params);
                    break;
                case TriggerSynchronization:
                    jsCallJavaListener.triggerSyn(sign, cmd, params);
                    break;
                case SwitchAccount:
                    jsCallJavaListener.switchAccount(sign, cmd, params);
                    break;
                case RefreshWarrant:
                    jsCallJavaListener.refreshWarrant(sign, cmd, params);
                    break;
                case ModifyPassword:
                    jsCallJavaListener.modifyPassword(sign, cmd, params);
                    break;
                case ClearCache:
                    jsCallJavaListener.clearCache(sign, cmd, params);
                    break;
                case UpdateVersion:
                    jsCallJavaListener.updateVersion(sign, cmd, params);
                    break;
                case GetVersion:
                    jsCallJavaListener.getVersion(sign, cmd, params);
                    break;
                case GetPassword:
                    jsCallJavaListener.getPassword(sign, cmd, params);
                    break;
                case DownloadNotInsertDB:
                    jsCallJavaListener.downloadNotInsertDB(sign, cmd, params);
                    break;
                case UploadInformation:
                    jsCallJavaListener.UploadInformation(sign, cmd, params);
                    break;
                case GetChart:
                    jsCallJavaListener.getChart(sign, cmd, params);
                    break;
                case DecodeBase64_picture:
                    jsCallJavaListener.getBase64Picture(sign, cmd, params);
                    break;
                case DownloadPicture:
                    jsCallJavaListener.downloadPicture(sign, cmd, params);
                    break;
                case CreateQrCode:
                    jsCallJavaListener.createQrCode(sign,cmd,params);
                    break;
                case DownloadAttachment:
                    jsCallJavaListener.downloadAttachment(sign,cmd,params);
                    break ;
                case PhotoSelect :
                    jsCallJavaListener.photoSelect(sign,cmd,params);
                    break ;
                case Share:
                    jsCallJavaListener.Share(sign,cmd,params);
                    break;
                case DownloadFile:
                    jsCallJavaListener.DownloadFile(sign,cmd,params);
                    break;
                case PlayMedia:
                    jsCallJavaListener.PlayMedia(sign, cmd, params);
                    break;
                case SelectFile:
                    jsCallJavaListener.SelectFile(sign, cmd, params);
                    break;
                case PlayVideo:
                   jsCallJavaListener.PlayVideo(sign,cmd,params);
                    break;
                // Each of the 30 CmdType constants has its own case, so default is reached only if
                // a constant is added to CmdType without a matching case here.
                default:
                    break;
            }
        }

    }

    /**
     * 把结果返回给JS
     */
    public void CallBack(Object webView, String sign, String params) {
        // Any null argument makes this a no-op, so the page receives nothing for that sign.
        if (sign == null || params == null || webView == null) {
            return;
        }
        // webView is typed Object and cast here; a non-WebView argument throws ClassCastException,
        // which the catch prints instead of passing on.
        try {
            ((WebView) webView).loadUrl("javascript:window.SSDLJS.ReceiveCallBack('" + escapeJsString(sign) + "','"
                    + escapeJsString(params) + "')");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 调用JS的方法
     */
    public void Invoke(Object webView, String cmd, String params, String jsScript, Object backHandle) {
        LogUtils.v("SSDL", "进入invoke " + "webview：" + webView);
        // A fresh UUID gives each outstanding invocation its own slot in backHandleMap.
        String sign = ToolsUtils.getUUID();// 随机生成一个回调ID
        // The handle is stored before the script is loaded, so it can already be found when the
        // page answers through ReceiveNotify; it is stored even when webView is null.
        backHandleMap.put(sign, backHandle);// 回调方法加入缓存
        LogUtils.v("SSDL", "invoke... backHandleMap:" + backHandleMap + ":::backHandle:" + backHandle);
        // With a null webView nothing reaches the page and only a log line is written.
        if (webView != null) {
            LogUtils.v("SSDL", "加载webview:" + sign + ":" + cmd + ":" + params);
            ((WebView) webView).loadUrl("javascript:window.SSDLJS.ReceiveInvoke('" + escapeJsString(sign) + "','"
                    + escapeJsString(cmd) + "','" + escapeJsString(params) + "','" + escapeJsString(jsScript) + "')");
        } else {
            LogUtils.v("SSDL", "webview为空");
        }
    }

    /**
     * 将字符串转义为可放入JS单引号字符串字面量的内容
     */
    private static String escapeJsString(String value) {
        // A null value becomes the four letters null inside the quotes, so the page receives the
        // string 'null' rather than a JavaScript null.
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == ',' || c == ':') {
                sb.append(c);
            } else {
                // %04x always gives four hex digits because a char is at most 0xffff. A character
                // outside the BMP is two chars, escaped one surrogate at a time, and JavaScript
                // reads the pair back as the same character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * 收到js调用后的回调
     */
    @JavascriptInterface
    public void ReceiveNotify(String sign, String params) {
        // The listener is not used here but must be set. Without it, or with a null sign, the
        // notification is ignored and the handle stays in the map.
        if (jsCallJavaListener != null && sign != null) {
            CallBackInterface.BackHandle handle = (CallBackInterface.BackHandle) backHandleMap.get(sign);
            if (handle != null) {
                // onBack runs before removal, so each sign is answered once; a repeated
                // notification with the same sign finds nothing and is ignored.
                handle.onBack(params);
                backHandleMap.remove(sign);
            }
        }
    }

    // 加载首页
    @SuppressLint("SetJavaScriptEnabled")
    public void loadMain(WebView wv, String url) {
        // Every setting is applied before wv.loadUrl at the end, so the first page load already
        // runs with JavaScript and DOM storage enabled.
        WebSettings setting = wv.getSettings();
        setting.setJavaScriptEnabled(true);// 支持JS
        setting.setSupportZoom(true);
        setting.setUseWideViewPort(true);// 将图片调整到适合webview 的大小
        setting.setDisplayZoomControls(false);// 隐藏原生的缩放控件
        setting.setDefaultTextEncodingName("utf-8");// 设置编码格式
        setting.setCacheMode(WebSettings.LOAD_DEFAULT);// 缓存
        setting.setDomStorageEnabled(true);// 是否支持本地存储
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MB application cache limit.
        setting.setAppCacheMaxSize(1024 * 1024 * 8);
        // Reads the static AccessServer.sysContext, so it must be set before loadMain runs.
        String appCachePath = AccessServer.sysContext.getCacheDir().getAbsolutePath();// 缓存路径
        LogUtils.v("SSDL","appCachePath:" + appCachePath);
        setting.setAppCachePath(appCachePath);
        setting.setAllowFileAccess(true);// 允许访问文件
        setting.setAppCacheEnabled(true);// 启用或者禁用缓存
        wv.loadUrl(url);
    }

    /**
     * 请求接口
     */
    public static String httpClientRequest(List<NameValuePair> params, String path) {
        String result = "";
        HttpClient mHttpClient = new DefaultHttpClient();
        String webPath = "";
        // The two named paths post to the fixed SHost base with the path appended, e.g.
        // .../SHost/ExeMsgP. Any other path is appended to the base stored under the preference
        // key Url. path must not be null, since equals runs before the try and would throw outside
        // the catch.
        if (path.equals("MsgSegCmdP") || path.equals("ExeMsgP")) {
            webPath = "http://service-host.example:806/SHost/";
            Log.e("hhstag0", "进来了");
        } else {
            webPath = MyPreferencesHelper.getInstance(AccessServer.sysContext).getStringValue("Url");
        }
        LogUtils.v("SSDL", "url:" + webPath);
        HttpPost mPost = new HttpPost(webPath + path);
        // 发送json格式数据
        try {
            JSONObject oJsonObject = new JSONObject();
            // Each pair becomes one JSON field; a repeated name keeps only its last value because
            // put replaces the earlier entry.
            for (int i = 0; i < params.size(); i++) {
                oJsonObject.put(params.get(i).getName(), params.get(i).getValue());
            }
            StringEntity myEntity = new StringEntity(oJsonObject.toString(), "UTF-8");
            mPost.setEntity(myEntity);
            mPost.setHeader("Content-Type", "application/json");
            // 300000 ms is five minutes, used both for connecting and for waiting on the socket.
            mHttpClient.getParams().setIntParameter("http.socket.timeout", 300000);// 设置超时时间
            mHttpClient.getParams().setIntParameter("http.connection.timeout", 300000);// 设置超时时间
            HttpResponse response = mHttpClient.execute(mPost);
            // An empty string is returned for any non-200 status, for a 200 with no entity, and
            // for any exception, so callers cannot tell these apart from an empty body.
            if (response.getStatusLine().getStatusCode() != 200) {
                return result;
            }
            if (response.getEntity() != null) {
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            }

        } catch (Exception e) {
            LogUtils.e("SSDL", e.getMessage());
            result = "";
        } finally {
            // Runs on every exit, including the early return for a non-200 status, and shuts down
            // the client created for this call.
            mHttpClient.getConnectionManager().shutdown();
        }
        LogUtils.v("SSDL", "httpClientRequest返回:" + result);
        return result;
    }


    /**
     * 向指定URL发送GET方法的请求
     *
     * @param url   发送请求的URL
     * @param param 请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
     * @return URL 所代表远程资源的响应结果
     */
    public String Get(String url, String param) {
        String result = "";
        BufferedReader in = null;
        try {
            // param is appended as given after a '?', so it must already be URL-encoded; an empty
            // param leaves a trailing '?'.
            String urlNameString = url + "?" + param;
            URL realUrl = new URL(urlNameString);
            // 打开和URL之间的连接
            URLConnection connection = realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 建立实际的连接
            connection.connect();
            // 获取所有响应头字段
            Map<String, List<String>> map = connection.getHeaderFields();
            // 遍历所有的响应头字段
            for (String key : map.keySet()) {
                LogUtils.v("SSDL", key + "--->" + map.get(key));
            }
            // 定义 BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            // readLine strips line terminators, so a multi-line body comes back joined without
            // newlines.
            while ((line = in.readLine()) != null) {
                result += line;
            }
        } catch (Exception e) {
            // If reading fails partway, the lines read so far stay in result and are returned; if
            // the connection fails, result stays empty.
            LogUtils.e("SSDL", e.getMessage());
        }
        // 使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                LogUtils.e("SSDL", e2.getMessage());
            }
        }
        return result;
    }

    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @param url   发送请求的 URL
     * @param param 请求参数，请求参数应该是 name1=value1&name2=value2 的形式。
     * @return 所代表远程资源的响应结果
     */
    public String Post(String url, String param) {
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // setDoOutput(true) has to come before getOutputStream, and for an HTTP URL it turns
            // the request into a POST with param as the raw body.
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print(param);
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // As in Get, line breaks are dropped, and a failure partway returns whatever was
                // read before it.
                result += line;
            }
        } catch (Exception e) {
            LogUtils.e("SSDL", "发送 POST 请求出现异常！" + e.getMessage());
        }
        // 使用finally块来关闭输出流、输入流
        finally {
            try {
                // Each stream is checked separately because a failed connection can leave either
                // one unopened; out is closed before in.
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                LogUtils.e("SSDL", ex.getMessage());
            }
        }
        return result;
    }
}
