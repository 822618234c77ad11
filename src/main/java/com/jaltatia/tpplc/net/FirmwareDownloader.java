/*
 * Fetches a firmware zip over HTTP into the cache folder FIRMWARE, named after the expected MD5,
 * and reports to one optional listener. downloadFirmware sends a conditional GET with a stored
 * ETag. A 304 with a cached file whose MD5 still matches ends at once; otherwise the body is
 * streamed to disk and hashed. While streaming, a Timer thread reads the shared counters bytesRead
 * and totalLength and passes a percent to onProgress. Each path through downloadFirmware ends by
 * calling onFinished when a listener is set.
 */
package com.jaltatia.tpplc.net;

import android.content.Context;
import android.text.TextUtils;

import com.jaltatia.tpplc.core2.FirmwareInfo;
import com.jaltatia.tpplc.core2.PageChangeListener;
import com.jaltatia.tpplc.util.FileMd5;
import com.jaltatia.tpplc.util.SecurePrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads a firmware zip to cacheDir/FIRMWARE/<md5>.zip and reuses a cached copy through ETag.
 * Progress goes to onProgress(percent) and the end result to onFinished(1 or 0).
 */
public class FirmwareDownloader {

    /**
     * May stay null; every report is guarded, so nothing is sent without a listener.
     */
    private PageChangeListener listener;

    /**
     * The download thread writes this counter and the timer task reads it to compute the percent.
     */
    private int bytesRead = 0;
    /**
     * Stays 0 until a 200 response is read, and is negative when the length is unknown; the timer
     * reports nothing in either case.
     */
    private long totalLength = 0;
    /**
     * Period between progress reports in milliseconds; the first report comes 100 ms after the
     * timer starts.
     */
    private long updateIntervalMs = 300;
    private Timer progressTimer;

    /**
     * Creates at most one timer per download; a second call while one exists does nothing.
     */
    private void startProgressTimer(){
        if(null == progressTimer) {
            progressTimer = new Timer();
            progressTimer.schedule(new DownloadProgressTask(), 100, updateIntervalMs);
        }
    }

    /**
     * Compares canonical paths, so ".." or links in the name can't resolve outside the folder. The
     * appended separator stops a sibling such as FIRMWARE2 from passing the prefix test. An
     * IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void closeStream(FileOutputStream fos) throws IOException {
        fos.flush();
        if(null != fos) {
            fos.close();
        }
    }
    /**
     * Drops the reference as well as cancelling, so a later startProgressTimer can create a fresh
     * timer.
     */
    private void stopProgressTimer(){
        if(null != progressTimer) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public void setListener(PageChangeListener listener) {
        this.listener = listener;
    }

    public void downloadFirmware(FirmwareInfo config, Context context) {
        try {
            // Resets the counters so the timer does not start from the previous download's
            // numbers.
            totalLength = 0; bytesRead = 0;

            // 5 s to connect and 15 s socket read timeout.
            HttpClient client = HttpHelper.createHttpClient(5 * 1000, 15 * 1000);
            HttpGet get = new HttpGet(config.getUrl());

            // One ETag is kept per expected MD5, so each firmware build has its own validator;
            // with none stored, a plain GET is sent.
            String eTag = SecurePrefs.getInstance().getString("TPLINK_FIRMWARE_ETAG_" + config.getMd5(), "");
            if( !TextUtils.isEmpty(eTag) ) {
                get.setHeader("If-None-Match", eTag);
            }

            HttpResponse response = client.execute(get);
            String zipFolder = context.getCacheDir() + "/FIRMWARE/";

            File folder = new File(zipFolder);
            if(!folder.exists()){
                folder.mkdirs();
            }
            // The file name comes from server data, so it is checked to stay inside the folder
            // before anything is read or written.
            File zipFile = new File(folder, config.getMd5() + ".zip");
            if (!isInsideFolder(folder, zipFile)) {
                throw new IOException("Invalid firmware file name");
            }


            int statusCode = response.getStatusLine().getStatusCode();

            // A 304 only counts when the cached file exists and still hashes to the expected MD5;
            // then no bytes are downloaded and success is reported.
            if(HttpStatus.SC_NOT_MODIFIED == statusCode && zipFile.exists() && FileMd5.getFileMd5(zipFile).equalsIgnoreCase(config.getMd5())) {
                if(null != listener){
                    listener.onFinished(1);
                }
                return;
            }else if(HttpStatus.SC_NOT_MODIFIED == statusCode) {
                // The server says unchanged but the local copy is missing or corrupt, so the
                // request is repeated without If-None-Match to get a full body.
                response = client.execute(new HttpGet(config.getUrl()));
                statusCode = response.getStatusLine().getStatusCode();
            }

            if (HttpStatus.SC_OK == statusCode) {

                // Only the first ETag header is stored, replacing any earlier value for this MD5.
                Header[] headers = response.getHeaders("ETag");
                if (headers.length > 0) {
                    SecurePrefs.getInstance().putString("TPLINK_FIRMWARE_ETAG_" + config.getMd5(), headers[0].getValue());
                }

                HttpEntity entity = response.getEntity();
                // getContentLength returns a negative value when the length is unknown; no percent
                // is reported then.
                totalLength = entity.getContentLength();

                InputStream is = entity.getContent();
                FileOutputStream fos = null;
                if (is != null) {
                    // Periodic reports start only once there is a body to stream.
                    startProgressTimer();

                    fos = new FileOutputStream(zipFile);
                    byte[] buf = new byte[1024];

                    int ch;
                    // read returns -1 at the end of the stream; each chunk of up to 1024 bytes is
                    // written and then counted for the timer.
                    while ((ch = is.read(buf)) != -1) {
                        fos.write(buf, 0, ch);
                        bytesRead += ch;
                    }
                }
                closeStream(fos);
                // A truncated or altered download is deleted and reported as failed.
                if (!config.getMd5().equalsIgnoreCase(FileMd5.getFileMd5(zipFile))) {
                    zipFile.delete();
                    throw new IOException("Firmware MD5 mismatch");
                }

                if(null != listener){
                    listener.onFinished(1);
                }
                stopProgressTimer();
            } else {
                // Any other status, including a 304 on the repeated request, is reported as
                // failure and the file is left untouched.
                if(null != listener){
                    listener.onFinished(0);
                }
            }
        }catch(Exception e){
            // Every exception, including the path check and the MD5 mismatch above, ends here as
            // failure, and the timer is stopped.
            e.printStackTrace();
            if (null != listener) {
                listener.onFinished(0);
            }
            stopProgressTimer();
        }
    }
    private class DownloadProgressTask extends TimerTask{
        @Override
        public void run() {
            // Example: 512000 of 1024000 bytes gives 0.5 × 100 = 50. The guard below skips the
            // report while totalLength is not positive.
            int percent = (int)(((float)bytesRead / (float)totalLength) * 100);

            if(null != listener && totalLength > 0){
                listener.onProgress(percent);
            }
        }
    }
}
