/*
 * Performs HTTP requests with Apache HttpClient and reuses stored ETags so unchanged resources are
 * not fetched again. downloadFile and getStream build a GET or POST with getHttpRequest and add
 * If-None-Match from the ETag that PreferenceUtil holds under the caller's key. They run the
 * request on a fresh client from getHttpClient and store the response's ETag on a 200. A 304 is
 * accepted only when an ETag was sent; it and every other non-200 status otherwise raise
 * HttpStatusException.
 */
package com.norvolin.tvlib.utils;

import android.text.TextUtils;
import android.util.Log;

import com.norvolin.tvlib.generic.TvApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Download file utils.
 * 
 */
public class FileDownloadUtil {

    private static final String HDR_LAST_MODIFIED = "Last-Modified";

    private static final String HDR_IF_MODIFIED_SINCE = "If-Modified-Since";

    private static final String ETAG = "ETag";

    private static final String IF_NONE_MATCH = "If-None-Match";

    private static final String ENCODING_UTF_8 = "UTF-8";

    /**
     * Both limits are 60 s: one for opening the connection, one for waiting on data from the
     * socket.
     */
    private static final int CONNECTION_TIMEOUT = 60000;

    private static final int SOCKET_TIMEOUT = 60000;

    public static boolean downloadFile(String url, Map<String, String> getParams,
            Map<String, String> postParams, File tmp, String key) throws IOException {
        Log.d("FileDownloadUtil", "downloadFile: " + url);
        // A null or empty ETag for this key means no If-None-Match header is sent.
        String ETag = PreferenceUtil.getETag(key);

        HttpRequestBase request = getHttpRequest(url, getParams, postParams);
        SetRequestTag(ETag, request);

        HttpResponse response = getHttpClient().execute(request);

        StatusLine statusLine = response.getStatusLine();
        if (statusLine == null) {
            throw new IOException("statusLine is null!");
        }

        boolean result;
        int statusCode = statusLine.getStatusCode();
        switch (statusCode) {
            case HttpStatus.SC_OK: {
                HttpEntity ent = response.getEntity();
                OutputStream out = new FileOutputStream(tmp);
                try {
                    // The body goes to tmp, and the file is closed even if writing fails.
                    ent.writeTo(out);
                } finally {
                    out.close();
                }
                ent.consumeContent();

                // GetTag yields null when the response lacks an ETag, and that null is what gets
                // stored.
                PreferenceUtil.setETag(key, GetTag(response));
                result = true;
                break;
            }
            // Without a stored ETag a 304 is unexpected, so control falls through to default and
            // throws.
            case HttpStatus.SC_NOT_MODIFIED: {
                if (!TextUtils.isEmpty(ETag)) {
                    result = false;
                    break;
                }
            }
            default:
                throw new HttpStatusException(statusCode);
        }
        return result;
    }

    /**
     * @param url
     * @param getParams
     * @param postParams
     * @param key
     * @return InputStream or null, if resource was not modified (304)
     * @throws IOException
     */
    public static InputStream getStream(String url, Map<String, String> getParams,
            Map<String, String> postParams, String key) throws IOException {
        Log.d("FileDownloadUtil", "getStream: " + url);
        InputStream result;
        String ETag = PreferenceUtil.getETag(key);
        HttpRequestBase request = getHttpRequest(url, getParams, postParams);
        // Asks for compressed bodies; only a gzip Content-Encoding is unwrapped below, and other
        // encodings are returned as received.
        request.setHeader("Accept-Encoding", "compress, gzip");
        SetRequestTag(ETag, request);

        HttpResponse response = getHttpClient().execute(request);

        StatusLine statusLine = response.getStatusLine();
        if (statusLine == null) {
            throw new IOException("statusLine is null!");
        }

        int statusCode = statusLine.getStatusCode();
        switch (statusCode) {
            case HttpStatus.SC_OK: {
                // The new ETag is stored before the caller has read the body.
                PreferenceUtil.setETag(key, GetTag(response));
                
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                InputStream in = response.getEntity().getContent();
           
                if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) 
                    in = new GZIPInputStream(in);
                
                // The caller owns this open stream on the live response entity and must close it.
                result = in;

                break;
            }

            // Same rule as in downloadFile: a 304 means not modified only if an ETag was sent.
            case HttpStatus.SC_NOT_MODIFIED: {
                if (!TextUtils.isEmpty(ETag)) {
                    result = null;
                    break;
                }
            }
            default:
                throw new HttpStatusException(statusCode);
        }
        
        return result;
    }

    public static HttpClient getHttpClient() {
        // A new client is made on every call, with the app's user agent, redirects that revisit a
        // URL allowed, both timeouts, and the application proxy when one is set.
        HttpClient client = new DefaultHttpClient();

        HttpParams httpParams = client.getParams();
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT, TvApplication.getUserAgent());
        httpParams.setBooleanParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);

        HttpHost proxy = TvApplication.getInstance().getProxy();

        if (proxy != null) {
            Log.d("FileDownloadUtil", "getHttpClient: proxy = " + proxy.toHostString());
            httpParams.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        return client;
    }

    public static HttpRequestBase getHttpRequest(String url, Map<String, String> getParamsMap,
            Map<String, String> postParamsMap) throws IOException {
        Log.d("FileDownloadUtil", "getHttpRequest: " + url);

        HttpRequestBase request;
        try {
            URI originalUri = new URI(url);
            // Query parameters already in url are kept and the entries from getParamsMap are
            // appended after them, even when a name repeats; e.g. a query a=1 plus {b=2} becomes
            // a=1&b=2.
            List<NameValuePair> getParams = new ArrayList<NameValuePair>(URLEncodedUtils.parse(originalUri, ENCODING_UTF_8));

            if (getParamsMap != null)
                for (Map.Entry<String, String> me : getParamsMap.entrySet()) {
                    getParams.add(new BasicNameValuePair(me.getKey(), me.getValue()));
                }

            // The URI is rebuilt from its parts with the query re-encoded as UTF-8; port and
            // fragment are carried over.
            URI uri = URIUtils.createURI(originalUri.getScheme(), originalUri.getHost(),
                    originalUri.getPort(), originalUri.getPath(), URLEncodedUtils.format(getParams,
                            ENCODING_UTF_8), originalUri.getFragment());

            // A non-null postParamsMap, even an empty one, makes a POST with a UTF-8 form body;
            // otherwise the request is a GET.
            if (postParamsMap != null) {
                List<NameValuePair> postParams = new ArrayList<NameValuePair>(postParamsMap.size());
                for (Map.Entry<String, String> me : postParamsMap.entrySet())
                    postParams.add(new BasicNameValuePair(me.getKey(), me.getValue()));

                HttpPost post = new HttpPost(uri);
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParams, ENCODING_UTF_8);
                post.setEntity(entity);
                request = post;
            } else
                request = new HttpGet(uri);

        } catch (URISyntaxException e) {
            // A malformed URL is reported as an IOException with the syntax error as its cause, so
            // callers handle one exception type.
            IOException ioException = new IOException("getStream failed because of URISyntaxException:");
            ioException.initCause(e);
            throw ioException;
        }

        return request;
    }

    /**
     * Adds If-None-Match only for a non-empty tag, so a first request goes out unconditional.
     */
    public static void SetRequestTag(String ETag, HttpMessage Request) {
        if (!TextUtils.isEmpty(ETag)) {
            Request.setHeader(IF_NONE_MATCH, ETag);
        }
    }

    /**
     * Returns null for a missing or empty ETag header, and downloadFile and getStream store that
     * value.
     */
    public static String GetTag(HttpMessage Msg) {
        Header hdr = Msg.getFirstHeader(ETAG);
        if (hdr != null) {
            String value = hdr.getValue();
            if (value.length() > 0)
                return value;
        }
        return null;
    }

    /**
     * Same rule for If-Modified-Since: a null or empty time string adds no header.
     */
    public static void SetRequestModified(String strTime, HttpMessage Request) {
        if (!TextUtils.isEmpty(strTime)) {
            Request.setHeader(HDR_IF_MODIFIED_SINCE, strTime);
        }
    }

    /**
     * Returns the first Last-Modified value, or null when it is missing or empty.
     */
    public static String GetLastModified(HttpMessage Msg) {
        Header hdr = Msg.getFirstHeader(HDR_LAST_MODIFIED);
        if (hdr != null) {
            String value = hdr.getValue();
            if (value.length() > 0)
                return value;
        }
        return null;
    }

    public static class HttpStatusException extends IOException {

        /**
         * A status other than 200, or a 304 that came without a stored ETag.
         */
        public final int HttpStatus;

        public HttpStatusException(int HttpStatus) {
            super("statusCode is not HTTP_OK: " + HttpStatus);
            this.HttpStatus = HttpStatus;
        }
    }
}
