/*
 * Builds Apache HttpClient instances and sends raw byte bodies to a device's app POST endpoint.
 * createHttpClient is also used by FirmwareDownloader. postData creates a new client for each call
 * and returns the response body only on status 200.
 */
package com.jaltatia.tpplc.net;

import android.util.Log;

import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpHelper {

    private static final String TAG = "HttpHelper";

    /**
     * @return 返回平台信息
     */
    private static String getPlatformName() {
        return "Android";

    }

    /**
     * @return 一个新的带特定参数的org.apache.http.client.HttpClient实例
     */
    public static HttpClient createHttpClient(int connectionTimeout, int socketTimeout) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // The user agent is the fixed platform name, "Android".
        HttpProtocolParams.setUserAgent(params, getPlatformName());

        // Stored among the client parameters rather than added to each request as a header.
        params.setParameter("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        // Both timeouts are in milliseconds, as the callers pass them.
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);

        return new DefaultHttpClient(params);
    }

    private static HttpPost createPost(String url, String cookie) {
        HttpPost post = new HttpPost(url);
        post.setHeader("Cookie", cookie);

        return post;
    }

    @SneakyThrows
    public static byte[] postData(String host, byte[] data, int connectionTimeout, int socketTimeout) throws IOException {
        byte[] result = null;

        String url = "http://" + host + "/userRpm/appPost";
        HttpClient client = createHttpClient(connectionTimeout, socketTimeout);
        // Every request carries an empty Cookie header.
        HttpPost post = createPost(url, "");

        // Execute HTTP Post Request
        try {
            if (!StringUtils.isEmpty(host) && null != data && data.length > 0) {
                post.setEntity(new ByteArrayEntity(data));
                HttpResponse response = client.execute(post);
                if (response != null) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    Logger.info(TAG, "statusCode: " + statusCode);

                    if (HttpStatus.SC_OK == statusCode) {
                        // Reads the whole response body into memory.
                        result = EntityUtils.toByteArray(response.getEntity());
                    }
                } else {
                    Log.e(TAG, "response null...");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        
        return result;
    }

}
