/*
 * Downloads one byte range of a file into a local file and records progress in the database so the
 * range can be resumed. run registers the ThreadInfo row if absent and requests the remaining
 * bytes with an HTTP Range header. It writes the stream at that offset through a RandomAccessFile.
 * While reading, it broadcasts "ACTION_UPDATE" percentages at most every 500 ms, and it saves
 * progress and stops when the static isPause flag is set. On completion it broadcasts 100 and
 * "ACTION_DOWNLOADCOMPLETE" with the local path and sign, then deletes the row.
 */
package com.pelnolor.ssdl.thread;

import android.content.Context;
import android.content.Intent;

import com.pelnolor.ssdl.bean.FileInfo;
import com.pelnolor.ssdl.bean.ThreadInfo;
import com.pelnolor.ssdl.db.DBService;
import com.pelnolor.ssdl.services.DownLoadFileServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

//下载功能的核心代码
public class DdxcDownLoadThread extends Thread
{
    private ThreadInfo threadInfo = null;
    private DBService dbService = null;
    private FileInfo fileInfo = null;
    private Context context = null;
    private String sign = null;
    /**
     * Static and volatile, so one assignment is seen by every running instance, each checking it
     * after writing a chunk.
     */
    public static volatile boolean isPause = false;

    public DdxcDownLoadThread(ThreadInfo threadInfo, FileInfo fileInfo, Context context, DBService dbService,String sign)
    {
        this.threadInfo = threadInfo;
        this.fileInfo = fileInfo;
        this.context = context;
        this.dbService = dbService;
        this.sign = sign;
    }

    @Override
    public void run()
    {
        // 向数据库插入线程信息
        if (!dbService.isExists(threadInfo.getUrl(), threadInfo.getId()))
        {
            dbService.insertThread(threadInfo);
        }
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        InputStream is = null;
        int finished = 0;
        try
        {
            URL url = new URL(threadInfo.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestMethod("GET");
            // 设置下载位置
            int start = threadInfo.getStart() + threadInfo.getFinished();
            conn.setRequestProperty("Range", "bytes=" + start + "-"
                    + threadInfo.getEnd());
            File file = new File(DownLoadFileServices.DOWNLOADPATH,
                    fileInfo.getFileName());
            // "rwd" writes file content synchronously on each write, so bytes written before a
            // pause are on the device when progress is saved.
            raf = new RandomAccessFile(file, "rwd");
            raf.seek(start);
            Intent intent = new Intent("ACTION_UPDATE");
            Intent finishedIntent = new Intent("ACTION_DOWNLOADCOMPLETE");
            // 设置下载文件总进度
            finished = threadInfo.getFinished();
            // Only a 206 Partial Content reply is read; any other code ends the thread with no
            // broadcast and no database change.
            if (conn.getResponseCode() == 206)
            {
                is = conn.getInputStream();
                byte[] buffer = new byte[4096];
                int len = -1;
                long time = System.currentTimeMillis();
                while ((len = is.read(buffer)) != -1)
                {
                    // 写入到文件
                    raf.write(buffer, 0, len);
                    // 把下载进度发送广播
                    finished += len;
                    if (System.currentTimeMillis() - time > 500)
                    {
                        time = System.currentTimeMillis();
                        // Casting to long before multiplying keeps finished * 100 from overflowing
                        // int on files over about 21 MB; e.g. 512000 of 1024000 bytes gives 50.
                        int val = (int) ((long) finished * 100 / fileInfo.getLength());
                        // Capping at 99 leaves 100 to be sent only by the completion broadcast
                        // after the loop.
                        if (val == 100)
                        {
                            val = 99;
                        }
                        intent.putExtra("finished", val);
                        context.sendBroadcast(intent);
                    }
                    // 在下载暂停时，保存下载进度
                    if (isPause)
                    {
                        dbService.updateThread(threadInfo.getUrl(),
                                threadInfo.getId(), finished);
                        // Returning skips the completion broadcasts and deleteThread, so the row
                        // keeps the saved count; finally still closes the connection and streams.
                        return;
                    }
                }
                // 下载完成时，删除线程信息
                intent.putExtra("finished", 100);
                context.sendBroadcast(intent);
                finishedIntent.putExtra("LocalPath", new File(
                        DownLoadFileServices.DOWNLOADPATH, fileInfo
                                .getFileName()).getAbsolutePath());
                finishedIntent.putExtra("isFinished", "finish");
                finishedIntent.putExtra("sign", sign);
                context.sendBroadcast(finishedIntent);
                // The row is removed only after the whole range was read and both broadcasts were
                // sent.
                dbService.deleteThread(threadInfo.getUrl(), threadInfo.getId());
            }
        } catch (Exception e)
        {
            // Records the byte count reached when connecting, reading or writing fails; the thread
            // then ends without any broadcast.
            dbService.updateThread(threadInfo.getUrl(), threadInfo.getId(),
                    finished);
            e.printStackTrace();
        } finally
        {
            // finally runs on every path, including the pause return and the non-206 case.
            if (conn != null)
            {
                conn.disconnect();
            }
            if (is != null)
            {
                try
                {
                    is.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (raf != null)
            {
                try
                {
                    raf.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
