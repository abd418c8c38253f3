/*
 * Probes a remote file on a background thread and creates a local file of the same size before any
 * data is fetched. run opens a GET connection to the FileInfo URL and reads the reported content
 * length. It then makes the download directory if needed and sizes the file to that length.
 * Finally it stores the length back into the shared FileInfo and hands it to the Handler as
 * message 0.
 */
package com.pelnolor.ssdl.thread;

import android.os.Handler;

import com.pelnolor.ssdl.bean.FileInfo;
import com.pelnolor.ssdl.services.DownLoadFileServices;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class InitDownLoadThread extends Thread
{
    private FileInfo fileInfo;
    private Handler  handler;
    
    public InitDownLoadThread(FileInfo fileInfo, Handler handler)
    {
        super();
        this.fileInfo = fileInfo;
        this.handler = handler;
    }
    
    @Override
    public void run()
    {
        HttpURLConnection connection = null;
        RandomAccessFile randomAccessFile = null;
        try
        {
            URL url = new URL(fileInfo.getUrl());
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setRequestMethod("GET");
            // Stays -1 unless the reply is 200, so any other status, or a reply with no length,
            // returns below without messaging the handler.
            int length = -1;
            if (connection.getResponseCode() == 200)
            {
                length = connection.getContentLength();
            }
            if (length <= 0)
            {
                return;
            }
            File dir = new File(DownLoadFileServices.DOWNLOADPATH);
            if (!dir.exists())
            {
                dir.mkdirs();
            }
            // 在本地创建文件
            File file = new File(dir, fileInfo.getFileName());
            // Mode rwd writes content changes straight to the device; setLength then gives the
            // file its full size at once, e.g. 1048576 bytes for a 1 MiB reply.
            randomAccessFile = new RandomAccessFile(file, "rwd");
            randomAccessFile.setLength(length);
            fileInfo.setLength(length);
            handler.obtainMessage(0, fileInfo).sendToTarget();// 通知初始化完毕
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after the early return too, so the file and connection are released on every
            // path.
            try
            {
                if (randomAccessFile != null)
                {
                    randomAccessFile.close();
                }
                if (connection != null)
                {
                    connection.disconnect();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
}
