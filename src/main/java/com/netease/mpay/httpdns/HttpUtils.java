/*
 * Sends a GET or POST over HttpURLConnection for the HTTP DNS client, optionally using the URL and
 * connection settings from a ResolveDnsResult. request builds the query and form body with
 * buildQuery, opens the connection with openConnection and reads the whole reply with readStream.
 * Each failure becomes an HttpDnsException with a numeric code. The result carries the status
 * code, the raw body bytes and one value per header name.
 */
package com.netease.mpay.httpdns;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

public class HttpUtils {

    /**
     * Codes thrown: 1 encoding, 2 connect or illegal state, 3 other I/O, 4 empty URL or protocol
     * error, 5 unknown method, 8 TLS, 9 null pointer. Timeouts are in milliseconds, as
     * HttpURLConnection takes them. The method is compared exactly, so "get" gives code 5.
     */
    public static HttpResult request(String httpMethod, final String strUrl, HashMap<String, String> header, HashMap<String, String> params, HashMap<String, String> bodyParams, ResolveDnsResult resolveDnsResult, int connectTimeout, int readTimeout) throws HttpDnsException {
        String requestUrl = strUrl;
        if(android.text.TextUtils.isEmpty(strUrl)) throw new HttpDnsException(4, "the host is null!!!");
        // A result is resolved here only when none was passed and HTTP DNS mode is on; a result
        // with an empty url keeps the original URL.
        if(null == resolveDnsResult && HttpDns.getInstance().isHttpDnsMode() && !TextUtils.isEmpty(strUrl)){
            resolveDnsResult = HttpDns.getInstance().resolve(strUrl);
        }
        if(resolveDnsResult != null && !TextUtils.isEmpty(resolveDnsResult.url)){
            requestUrl = resolveDnsResult.url;
        }

        StringBuilder sbUrl = new StringBuilder(requestUrl);
        byte[] data = null;
        String query;
        if(httpMethod.equals("POST")){
            if(params != null){
                query = HttpUtils.buildQuery(params);
                if(!TextUtils.isEmpty(query)){
                    sbUrl.append(requestUrl.contains("?") ? "&" : "?");
                    sbUrl.append(query);
                }
            }
            if(bodyParams != null && bodyParams.size() > 0){
                try {
                    data = HttpUtils.buildQuery(bodyParams).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e){
                    throw new HttpDnsException(1, e.getMessage());
                }
            }
        } else if (httpMethod.equals("GET")){
            // For GET both maps go in the query. params are merged last, so on a shared key its
            // value wins over the one from bodyParams.
            HashMap<String,String> allParams = new HashMap<String, String>();
            if(bodyParams != null){
                allParams.putAll(bodyParams);
            }
            if(params != null){
                allParams.putAll(params);
            }
            query = HttpUtils.buildQuery(allParams);
            if(!TextUtils.isEmpty(query)){
                sbUrl.append(requestUrl.contains("?") ? "&" : "?");
                sbUrl.append(query);
            }
        } else {
            throw new HttpDnsException(5, httpMethod+" is not a valid request method");
        }
        long start = System.currentTimeMillis();

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        HttpResult result = null;
        try {
            urlConnection = HttpUtils.openConnection(sbUrl.toString(), connectTimeout, readTimeout);
            // The DNS result adjusts the connection before the method, headers or body are set.
            if(resolveDnsResult != null){
                resolveDnsResult.setSNI(urlConnection);
            }
            urlConnection.setRequestMethod(httpMethod);

            if(header != null && header.size() > 0){
                for(String key : header.keySet()){
                    urlConnection.addRequestProperty(key, header.get(key));
                }
            }

            if(data != null){
                urlConnection.setDoOutput(true);
                // The body must be written before getResponseCode, which sends the request.
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.write(data);
                out.close();
            }

            result = new HttpResult();
            result.responseCode = urlConnection.getResponseCode();
            // -1 means the reply was not valid HTTP; the IOException is mapped to code 3 below.
            if (result.responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            try {
                // getInputStream throws for error statuses such as 404, so the error stream is
                // read instead and the body holds the server's error reply rather than ending in
                // an exception.
                inputStream = urlConnection.getInputStream();
            } catch(IOException ex){
                inputStream = urlConnection.getErrorStream();
            }

            if (inputStream != null) {
                result.body = HttpUtils.readStream(inputStream);
            }

            result.headers = new HashMap<String, String>();
            // getHeaderField keeps one value per name, the last one the connection has for it, so
            // repeated headers such as Set-Cookie end up as a single value.
            for(Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()){
                result.headers.put(entry.getKey(), urlConnection.getHeaderField(entry.getKey()));
            }

        } catch(SSLException e){
            throw new HttpDnsException(8, e.getMessage());
        } catch (ConnectException e) {
            throw new HttpDnsException(2, e.getMessage());
        } catch(UnsupportedEncodingException e){
            throw new HttpDnsException(1, e.getMessage());
        } catch (ProtocolException e) {
            throw new HttpDnsException(4, e.getMessage());
        } catch (IllegalAccessError e) {
            throw new HttpDnsException(3, e.getMessage());
        } catch (NullPointerException e){
            throw new HttpDnsException(9, e.getMessage());
        } catch (IOException e) {
            throw new HttpDnsException(3, e.getMessage());
        } catch (IllegalStateException e) {
            throw new HttpDnsException(2, e.getMessage());
        } finally {
            // Closing and disconnecting run on success and on every error path, and a failing
            // close is ignored.
            if(inputStream != null){
                try {inputStream.close();} catch(Exception e){}
            }
            if(urlConnection != null){
                urlConnection.disconnect();
            }
        }

        // For the debug log the body is appended to the URL as if it were a query, so a POST log
        // line shows all parameters; start gives the time spent in milliseconds.
        String logUrl = sbUrl.toString()+ (sbUrl.toString().contains("?")
                ? (data != null ? ("&" + new String(data)) : "")
                : (data != null ? ("?" + new String(data)) : ""));
        HttpDnsLog.logDebug(logUrl + " \n " +result.responseCode+" : "+(result.body != null ? new String(result.body) : "")+"\n" +"cost:" +  (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Null or empty params give an empty string, and an unsupported charset gives null.
     */
    public static String buildQuery(HashMap<String, String> params){

        if (params == null || params.isEmpty()) return "";
        String paramsEncoding = "UTF-8";

        String query = null;
        try {
            query = buildQueryWithCharset(params, paramsEncoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        return query;
    }

    /**
     * Pairs with a null or empty value are skipped, and keys and values are form-encoded, so
     * {"q":"a b","e":""} gives "q=a+b". Pair order follows the HashMap's iteration, not insertion.
     */
    public static String buildQueryWithCharset(HashMap<String, String> params, String paramsEncoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();

        for(String key : params.keySet()){
            String value = params.get(key);
            if(TextUtils.isEmpty(value)) continue;
            if(encodedParams.length() > 0) encodedParams.append('&');
            encodedParams.append(URLEncoder.encode(key, paramsEncoding));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(value, paramsEncoding));
        }

        return encodedParams.toString();
    }

    /**
     * Caches are turned off and input is turned on. The URL's scheme decides which kind of
     * connection openConnection returns.
     */
    public static HttpURLConnection openConnection(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Reads 16 KB chunks until the end of the stream, holding the whole body in memory; the caller
     * closes the stream.
     */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        while(true) {
            int count = in.read(buffer, 0, buffer.length);
            if(count == -1) break;
            bos.write(buffer, 0, count);
        }
        bos.flush();
        return bos.toByteArray();
    }
}
