/*
 * Two contracts link the page bridge to the hosting screen. JsCallJavaListener receives each page
 * command with the caller's sign, the command name and its raw argument string. BackHandle
 * receives the page's reply to a call made into it. The screen returns the same sign with its
 * answer, as BaseChannelActivity's callbackJs does.
 */
package com.pelnolor.ssdl.i;

/** Callbacks between the page's bridge (JsJavaInvoke) and the screen that runs its commands. */
public interface CallBackInterface {

    /** Answer to a call the page was sent through JsJavaInvoke.Invoke. */
    interface BackHandle {
        /**
         * args is the page's reply, passed as a string.
         */
        void onBack(String args);
    }

    /** One method a page command (CmdType). */
    interface JsCallJavaListener {
        /**
         * In every method, sign identifies the call for the answer, cmd is the command name as
         * received, and args is the raw argument string left for the method to parse.
         */
        void scanner(String sign, String cmd, String args);

        void camera(String sign, String cmd, String args);

        void executeSQL(String sign, String cmd, String args);

        void querySQL(String sign, String cmd, String args);

        void qiepianUpload(String sign, String cmd, String args);

        void dingwei(String sign, String cmd, String args);

        void download(String sign, String cmd, String args);

        void getUserInfo(String sign, String cmd, String args);

        void getTime(String sign, String cmd, String args);

        void triggerSyn(String sign, String cmd, String args);

        void switchAccount(String sign, String cmd, String args);

        void refreshWarrant(String sign, String cmd, String args);

        void modifyPassword(String sign, String cmd, String args);

        void clearCache(String sign, String cmd, String args);

        void getVersion(String sign, String cmd, String args);

        void getPassword(String sign, String cmd, String args);

        void downloadNotInsertDB(String sign, String cmd, String args);

        void UploadInformation(String sign, String cmd, String args);

        void getChart(String sign, String cmd, String args);

        void getBase64Picture(String sign, String cmd, String args);

        void downloadPicture(String sign, String cmd, String args);

        void createQrCode(String sign, String cmd, String args);

        void downloadAttachment(String sign, String cmd, String args);

        void photoSelect(String sign, String cmd, String args);

        void Share(String sign, String cmd, String args);

        void DownloadFile(String sign, String cmd, String args);

        void PlayMedia(String sign, String cmd, String args);

        void SelectFile(String sign, String cmd, String args);

        void PlayVideo(String sign, String cmd, String args);

        void updateVersion(String sign, String cmd, String args);
    }
}
