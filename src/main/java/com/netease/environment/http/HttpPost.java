/*
 * Sends an HTTP POST with a form-urlencoded body and returns the response body as one string, or
 * null when the URL is rejected or an I/O error occurs. The two-argument overload only supplies
 * default timeouts to the four-argument one. That method opens the connection, writes the body if
 * there is one, reads the reply line by line, and disconnects in the finally block whenever a
 * connection was opened. Errors are logged and saved through LogConfig rather than thrown.
 */
package com.netease.environment.http;

import com.netease.environment.config.LogConfig;
import com.netease.environment.utils.HttpUtils;
import com.netease.environment.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpPost {

    private static final String TAG = "HttpPost";
    /**
     * Values are in milliseconds: 15 s to connect and 30 s to wait on reads.
     */
    private static final int CONNECT_TIME_OUT_DEFAULT = 15 * 1000;
    private static final int READ_TIME_OUT_DEFAULT = 30 * 1000;

    public static String post(String urlString, String params) {
        return post(urlString, params, CONNECT_TIME_OUT_DEFAULT, READ_TIME_OUT_DEFAULT);
    }

    public static String post(String urlString, String params, int connectTimeOut, int readTimeOut) {
        // A URL rejected by HttpUtils.verifyURL returns null before any connection is opened.
        if (!HttpUtils.verifyURL(urlString)) {
            return null;
        }
        HttpURLConnection connection = null;
        // Stays null until reading starts, so a failure before that point also returns null.
        StringBuilder builder = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(connectTimeOut);
            connection.setReadTimeout(readTimeOut);
            //设置允许输出
            connection.setDoOutput(true);
            //设置允许输入
            connection.setDoInput(true);
            //设置请求方式为POST请求
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            //设置请求头
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "close");
            if (params != null && params.length() > 0) {
                // The length comes from the bytes, not the characters, because fixed-length mode
                // needs the exact byte count of the default-charset encoding.
                byte[] bytes = params.getBytes();
                // Must be set before getOutputStream opens the stream; null or empty params skip
                // the body entirely.
                connection.setFixedLengthStreamingMode(bytes.length);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
                bufferedOutputStream.write(bytes);
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            }
            connection.connect();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            builder = new StringBuilder();
            String line = null;
            // readLine drops line terminators, so a reply of "a\nb" comes back as "ab".
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            bufferedReader.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            LogUtils.error(TAG, e.toString());
            LogConfig.saveExceptionLog(e);
        } catch (IOException e) {
            builder = null;
            e.printStackTrace();
            LogUtils.error(TAG, e.toString());
            LogConfig.saveExceptionLog(e);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error(TAG, e.toString());
            LogConfig.saveExceptionLog(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A failure while reading returns null, not what was read so far
        return (builder == null ? null : builder.toString());
    }

}
