/*
 * Downloads a file over HTTP into a local file, resuming with Range requests after stream failures
 * and reporting total size and progress to an UpdateHelper. download runs the whole transfer on
 * the caller's thread, while cancel, possibly called from another thread, sets a volatile flag
 * that the loop polls before connecting, after the response code and after each chunk. download
 * appends to the target file, makes at most four connection attempts, deletes the file when the
 * loop ends without success, and reports the failure reason through the first slot of errorHolder.
 * openConnection4 can rewrite the host before opening, and prepareFile runs chmod on the file and
 * its parent before writing starts.
 */
package com.alvabex.android.tv.update;

import android.content.Context;

import com.bytedance.common.utility.Logger;
import com.alvabex.android.common.businesslib.common.app.settings.AppSettings;
import com.alvabex.android.common.businesslib.common.network.NetHostUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载器实现
 */
public class UpdateDownloader
{
    final UpdateHelper updateHelper;
    final Context context;
    
    /**
     * Written by cancel and read by the download loop; volatile so the loop sees the change
     * without locking.
     */
    volatile boolean canceled;

    /**
     * When the host-replace setting is enabled, the URL is rewritten through
     * NetHostUtils.resolveUrl and opened; if building or opening the rewritten URL throws, the
     * original URL is opened instead.
     */
    private static URLConnection openConnection4(URL url) throws IOException {
        URLConnection connection = null;
        String urlTemp = url.toString();
        if (AppSettings.getInstance().enableUrlReplaceHost.enable()) {
            urlTemp = NetHostUtils.resolveUrl(urlTemp, 0);
            try {
                connection = new URL(urlTemp).openConnection();
            }
            catch (Exception e){
                connection = url.openConnection();
            }
        } else {
            connection = url.openConnection();
        }
        return connection;
    }
    
    public UpdateDownloader(final UpdateHelper helper, final Context context) {
        this.updateHelper = helper;
        this.context = context;
        canceled = false;
    }
    
    /**
     * Only sets the flag; a running download notices it at its next check, so a blocked read first
     * completes or hits its 6000 ms timeout.
     */
    public void cancel() {
        canceled = true;
    }

    /**
     * Returns true only when the last attempt finished reading and the byte count matches
     * Content-Length, or no length was known because the response was chunked. errorHolder may be
     * null or empty; otherwise it receives the last recorded error, which can be left over from an
     * earlier retry even when true is returned.
     */
    boolean download(String urlStr, final String tmpFile, final boolean forceUpdate, final Exception[] errorHolder) {
        // 准备文件
        final byte[] data = new byte[4096];
        FileOutputStream fos = null;
        
        int retryCount = 0;
        // Total bytes written across all attempts; because the file is appended to, it is also the
        // Range offset for the next attempt.
        int downloadedBytes = 0;
        
        HttpURLConnection connection = null;
        int urlContentLength = 0;
        // Most recent failure reason; each later failure overwrites it, and the finally block
        // copies it out.
        Exception connected=null;
        
        boolean success = false;
        
        // 开始下载
        try {
            File file = new File(tmpFile);

            prepareFile(file);
            fos = new FileOutputStream(file, true);
            
            // Only an IOException from getResponseCode or a failure opening or reading the stream
            // continues the loop; every other outcome breaks, and each pass after the cancel check
            // counts toward the limit of four.
            while (retryCount < 4) {
                connection = (HttpURLConnection) openConnection4(new URL(urlStr));
                
                connection.setInstanceFollowRedirects(true);
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                
                if (canceled) {
                    connected = new RuntimeException("DownLoad Canceled");
                    break;
                }
                retryCount++;
                
                // Example: after 10240 bytes arrive and a read fails, the next attempt requests
                // bytes=10240- and must receive 206.
                if (downloadedBytes > 0) {
                    connection.addRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                }
                
                // 尝试连接
                int responseCode;
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    // With the network off, a retry cannot help, so the loop stops; otherwise the
                    // connection is dropped and the next attempt starts.
                    if (!UpdateHelper.getDepend().isNetworkOn()) {
                        connected = new IOException("Network Unavailable +" + e.getMessage());
                        break;
                    }
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                    connected = new IOException("IOException when getting ResponseCode for " + urlStr
                            + " : " + e.getMessage());
                    continue;
                } catch (Exception e) {
                    connected = e;
                    break;
                }
                if (canceled) {
                    connected = new RuntimeException("DownLoad Canceled");
                    break;
                }

                // The first attempt needs 200; a resumed attempt needs 206, because a full 200
                // body would be appended after bytes already written.
                if (downloadedBytes == 0 && responseCode != HttpURLConnection.HTTP_OK
                        || downloadedBytes > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    connected = new RuntimeException("download failed with code "+ responseCode);
                    break;
                }
                
                // Only the first response fixes the size: a parsed Content-Length, or -1 when
                // Transfer-Encoding is present. A response with neither header, or with a
                // non-chunked encoding, is rejected. The size is saved through updateHelper before
                // any data is read.
                if (downloadedBytes == 0) {
                    String transEnc = connection.getHeaderField("Transfer-Encoding");
                    transEnc = (transEnc == null) ? null : transEnc;
                    String length = null;
                    if (transEnc == null) {
                        length = connection.getHeaderField("Content-Length");
                        if (length != null)
                            urlContentLength = Integer.parseInt(length);
                    } else {
                        urlContentLength = -1;
                    }
                    if (length == null && (transEnc == null || !"chunked".equalsIgnoreCase(transEnc))) {
                        connected = new RuntimeException("download failed with can not know content length, give up");
                        break;
                    }
                    updateHelper.saveDownloadInfo(urlContentLength, "", forceUpdate);
                }
                
                InputStream input = null;
                IOException readInputStreamException = null;
                boolean readSuccess = true;
                // 写入失败、超出大小或取消时为 true，本次下载直接失败
                boolean aborted = false;
                //开始读取信息流
                try {
                    // Failing to open the stream is handled like a read failure: readSuccess false
                    // skips the read loop and the attempt is retried below, unless the network is
                    // off.
                    input = connection.getInputStream();
                } catch (IOException e) {
                    if (!UpdateHelper.getDepend().isNetworkOn()) {
                        connected = new IOException("Network Unavailable");
                        break;
                    }
                    Logger.d("Downloader", "IOException when getting enttity for " + urlStr + ": " + e);
                    readInputStreamException = new IOException("IOException when getting enttity for " + urlStr + ": " + e.getMessage());
                    readSuccess = false;
                }
                
                // Each chunk of up to 4096 bytes is counted, appended, checked against the cap and
                // the cancel flag, then reported as progress.
                while (readSuccess) {
                    int read;
                    try {
                        if ((read = input.read(data)) == -1) 
                            break;
                    } catch (IOException e) {
                        readInputStreamException = new IOException("read failed: " + e.getMessage());
                        readSuccess = false;
                        break;
                    }
                    downloadedBytes += read;
                    try {
                        fos.write(data, 0, read);
                    } catch (Exception e) {
                        connected = new Exception("can not write data: "+ e.getMessage());
                        aborted = true;
                        break;
                    }
                    
                    // The cap is 52,428,800 bytes and is checked after writing, so up to one extra
                    // chunk reaches the file before the abort.
                    if (downloadedBytes > 50 * 1024 * 1024) {
                        //Max apk size is 50M
                        connected = new RuntimeException(
                                "exceed max_apk_size: " + downloadedBytes);
                        aborted = true;
                        break;
                    }
                    
                    if (canceled) {
                        connected = new RuntimeException("DownLoad Canceled");
                        aborted = true;
                        break;
                    }
                    updateHelper.updateProgress(downloadedBytes, urlContentLength);
                }
                
                // Write failure, size cap or cancel ends the download without another attempt.
                if (aborted) {
                    connection.disconnect();
                    break;
                }
                
                // The input is closed and the loop head reconnects, resuming from downloadedBytes.
                if (readInputStreamException != null) {
                    try {
                        if (input != null) {
                            input.close();
                        }
                    }catch (Exception e){
                        
                    }
                    connection.disconnect();
                    connected = readInputStreamException;
                    continue ;
                }

                // 判断是否正常下载完成
                success = urlContentLength <= 0 || urlContentLength == downloadedBytes;
                // Example: Content-Length 1000 with 1000 bytes received succeeds; 998 bytes fails
                // as a mismatch; with a chunked length of -1, any count succeeds.
                if (!success) {
                    connected = new RuntimeException("content length mismatch");
                }
                connection.disconnect();
                break;
            }
            
            // Closed before a possible delete; setting fos to null keeps the finally block from
            // closing it again.
            fos.close();
            fos = null;
            if (!success) {
                // 删除下载的文件
                file.delete();
            }
        } catch (Exception e) {
            // Reached by exceptions outside the per-step handlers, such as a malformed URL, a
            // connection that is not HTTP, or an unparsable Content-Length; the file is not
            // deleted on this path.
            success = false;
            connected = new Exception("download exception: "+ e.getMessage());
        } finally {
            if (errorHolder != null && errorHolder.length > 0 && connected != null)
                errorHolder[0] = connected;

            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (Exception e) {
            
            }
            try {
                if(connection != null){
                    connection.disconnect();
                    connection = null;
                }
            } catch (Exception e) {
            }
        }
        return success;
    }


    /**
     * Runs chmod 755 on the parent directory, then on the file, before it is opened; failures are
     * ignored and the download goes ahead.
     */
    private void prepareFile(File f) {
        File parent = f.getParentFile();
        if (parent != null) {
            chmodFile(parent);
        }
        chmodFile(f);
    }
    
    /**
     * Starts a chmod process and waits for it; an IOException is ignored, an interrupt restores
     * the thread's interrupt flag, and a started process is destroyed in finally.
     */
    private void chmodFile(File f){
        String[] cmd = {"chmod", "755", f.getPath()};
        ProcessBuilder processBuilder = new ProcessBuilder(cmd);
        Process process = null;
        try {
            process = processBuilder.start();
            process.waitFor();
        }catch (IOException e){
        
        }catch (InterruptedException e){
            Thread.currentThread().interrupt();
        }finally {
            if (process != null) {
                process.destroy();
            }
        }
    }
}
