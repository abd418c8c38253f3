/*
 * An adapter that implements each JsCallJavaListener method as a no-op, so a subclass overrides
 * only the commands its screen serves. A command with no override does nothing and sends nothing
 * back, so the page waiting on that sign gets no answer. A method added to the interface needs a
 * matching empty method here to keep subclasses compiling without changes.
 */
package com.pelnolor.ssdl.i;

/** Empty defaults for every page command, so a listener overrides the ones it serves. */
public abstract class JsCallJavaAbstract implements CallBackInterface.JsCallJavaListener {

    /**
     * The empty bodies ignore all three arguments, including the sign the page waits on.
     */
    @Override
    public void scanner(String sign, String cmd, String args) {
    }

    @Override
    public void camera(String sign, String cmd, String args) {
    }

    @Override
    public void executeSQL(String sign, String cmd, String args) {
    }

    @Override
    public void querySQL(String sign, String cmd, String args) {
    }

    @Override
    public void qiepianUpload(String sign, String cmd, String args) {
    }

    @Override
    public void dingwei(String sign, String cmd, String args) {
    }

    @Override
    public void download(String sign, String cmd, String args) {
    }

    @Override
    public void getUserInfo(String sign, String cmd, String args) {
    }

    @Override
    public void getTime(String sign, String cmd, String args) {
    }

    @Override
    public void triggerSyn(String sign, String cmd, String args) {
    }

    @Override
    public void switchAccount(String sign, String cmd, String args) {
    }

    @Override
    public void refreshWarrant(String sign, String cmd, String args) {
    }

    @Override
    public void modifyPassword(String sign, String cmd, String args) {
    }

    @Override
    public void clearCache(String sign, String cmd, String args) {
    }

    @Override
    public void getVersion(String sign, String cmd, String args) {
    }

    @Override
    public void getPassword(String sign, String cmd, String args) {
    }

    @Override
    public void downloadNotInsertDB(String sign, String cmd, String args) {
    }

    @Override
    public void UploadInformation(String sign, String cmd, String args) {
    }

    @Override
    public void getChart(String sign, String cmd, String args) {
    }

    @Override
    public void getBase64Picture(String sign, String cmd, String args) {
    }

    @Override
    public void downloadPicture(String sign, String cmd, String args) {
    }

    @Override
    public void createQrCode(String sign, String cmd, String args) {
    }

    @Override
    public void downloadAttachment(String sign, String cmd, String args) {
    }

    @Override
    public void photoSelect(String sign, String cmd, String args) {
    }

    @Override
    public void Share(String sign, String cmd, String args) {
    }

    @Override
    public void DownloadFile(String sign, String cmd, String args) {
    }

    @Override
    public void PlayMedia(String sign, String cmd, String args) {
    }

    @Override
    public void SelectFile(String sign, String cmd, String args) {
    }

    @Override
    public void PlayVideo(String sign, String cmd, String args) {
    }

    /**
     * Calling super from an override adds nothing, since every default here is empty.
     */
    @Override
    public void updateVersion(String sign, String cmd, String args) {
    }
}
