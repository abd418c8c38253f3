/*
 * Checks with the server whether the app needs an update and reports the result to the caller's
 * Handler. The request sends only the app version and device type. run posts the UpdateSoftware
 * command through HttpProvider.requestExeCmdP. When MCValue is "1", it saves the returned app URL,
 * change notes, version name and force flag to preferences; otherwise it sends a no-update or
 * connection-error message.
 */
package com.pelnolor.ssdl.thread;

import android.content.Context;
import android.os.Handler;

import com.pelnolor.ssdl.AccessServer;
import com.pelnolor.ssdl.bean.MCResult;
import com.pelnolor.ssdl.net.HttpProvider;
import com.pelnolor.ssdl.util.LogUtils;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 判断app是否需要更新
 */
public class UpdateApkThread2 extends Thread
{
    private Context mcontext;
    private Handler mhandler;
    private String  mobileVer;
    private String  mobileType;
    
    public UpdateApkThread2(Context mcontext, Handler mhandler, String mobileVer, String mobileType)
    {
        super();
        this.mcontext = mcontext;
        this.mhandler = mhandler;
        this.mobileVer = mobileVer;
        this.mobileType = mobileType;
    }
    
    @Override
    public void run()
    {
        super.run();
        JSONObject jo = new JSONObject();
        try
        {
            jo.put("MobileVer", mobileVer);
            jo.put("MobileType", mobileType);
        }
        catch (JSONException e)
        {
            LogUtils.e("SSDL", e.getMessage());
        }
        MCResult mcResult =
            HttpProvider.requestExeCmdP("CRM_Common", "1", "UpdateSoftware", jo.toString(), "");
        // A false MCState is reported as a connection error, the same message a bad reply body
        // gives below.
        if (mcResult.isMCState())
        {
            if (mcResult.getMCValue().equals("1"))
            {
                JSONObject appInfo;
                try
                {
                    // MCMsg must hold the reply body as a String for this cast; it is parsed as a
                    // JSON object of app details.
                    appInfo = new JSONObject((String)mcResult.getMCMsg());
                    // Each value is stored as soon as it is read, so a missing later key keeps the
                    // earlier ones and 4110 is sent.
                    MyPreferencesHelper.getInstance(mcontext.getApplicationContext())
                        .setUpString("AppURL", appInfo.getString("AppUrl"));
                    // Like AppUrl saved as AppURL above, the next keys are renamed: AppContent to
                    // UpdateContent and VersionName to newVersionName, while IfForceUpdate keeps
                    // its name.
                    MyPreferencesHelper.getInstance(mcontext.getApplicationContext())
                        .setUpString("UpdateContent", appInfo.getString("AppContent"));
                    MyPreferencesHelper.getInstance(mcontext.getApplicationContext())
                        .setUpString("newVersionName", appInfo.getString("VersionName"));
                    MyPreferencesHelper.getInstance(mcontext.getApplicationContext())
                        .setUpString("IfForceUpdate", appInfo.getString("IfForceUpdate"));
                    mhandler.sendEmptyMessage(AccessServer.Message_UpdateAPK);// 确认更新
                }
                catch (JSONException e)
                {
                    LogUtils.e("SSDL", e.getMessage());
                    mhandler.sendEmptyMessage(AccessServer.Message_NetConnectError);// 访问失败了
                }
            }
            else
            {
                // Any MCValue other than "1" means no update is needed and leaves the stored
                // preferences untouched.
                mhandler.sendEmptyMessage(AccessServer.Message_NotUpdateAPK);// 此版本已为最新,不需升级
            }
        }
        else
        {
            mhandler.sendEmptyMessage(AccessServer.Message_NetConnectError);// 访问失败了
        }
    }
    
}
