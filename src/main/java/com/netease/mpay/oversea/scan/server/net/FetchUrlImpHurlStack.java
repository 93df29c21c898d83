/*
 * HttpURLConnection-based implementation of fetchUrlRaw: it opens a connection with the given
 * timeouts, sets the method and headers, writes any body, then reads status, body and headers into
 * a FetchUrlResponse. Failures are turned into FetchUrlException with a small integer code, which
 * ServerApiTask later maps to a localized message.
 */
package com.netease.mpay.oversea.scan.server.net;

import com.netease.mpay.oversea.scan.server.modules.request.Request;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

public class FetchUrlImpHurlStack extends FetchUrlStack {

    @Override
    protected FetchUrl.FetchUrlResponse fetchUrlRaw(int method, String url, HashMap<String, String> header, byte[] content, int connectTimeout, int readTimeout) throws FetchUrl.FetchUrlException {

        try {
            HttpURLConnection connection = openConnection(url, connectTimeout, readTimeout);

            // Only GET and POST set a method; any other value leaves the connection's default.
            if (method == Request.GET) {
                connection.setRequestMethod("GET");
            } else if (method == Request.POST) {
                connection.setRequestMethod("POST");
            }
            if (header != null && header.size() > 0) {
                for (String key : header.keySet()) {
                    connection.addRequestProperty(key, header.get(key));
                }
            }

            // A null body sends nothing and leaves output disabled.
            if (content != null) {
                connection.setDoOutput(true);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(content);
                out.close();
            }

            FetchUrl.FetchUrlResponse response = new FetchUrl.FetchUrlResponse();
            response.code = connection.getResponseCode();

            // A -1 status becomes an IOException, so it surfaces as code 3 below.
            if (response.code == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            InputStream responseStream;
            try {
                // getInputStream throws for error statuses, so the error stream is read instead to
                // keep the server's error body.
                responseStream = connection.getInputStream();
            } catch (IOException e) {
                responseStream = connection.getErrorStream();
            }

            if (responseStream != null) {
                response.content = NetUtils.inputStreamToByteArray(responseStream);
            }

            response.headers = new HashMap<>();

            // getHeaderField returns one value per name, so repeated headers collapse to a single
            // entry.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                response.headers.put(entry.getKey(), connection.getHeaderField(entry.getKey()));
            }

            return response;
        } catch (SSLException e) {
            throw handleSSLException(e);
        } catch (UnsupportedEncodingException e) {
            throw new FetchUrl.FetchUrlException(1, e.getMessage());
        } catch (ProtocolException e) {
            throw new FetchUrl.FetchUrlException(4, e.getMessage());
        } catch (IllegalAccessError e) {
            throw new FetchUrl.FetchUrlException(3, e.getMessage());
        } catch (NullPointerException e) {
            throw new FetchUrl.FetchUrlException(9, e.getMessage());
        } catch (IOException e) {
            // Codes 1, 2, 3, 4 and 9 produced here all map to the generic network message in
            // ServerApiTask's table.
            throw new FetchUrl.FetchUrlException(3, e.getMessage());
        } catch (IllegalStateException e) {
            throw new FetchUrl.FetchUrlException(2, e.getMessage());
        }
    }

    private HttpURLConnection openConnection(String url, int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        return (HttpURLConnection) connection;
    }
}
