/*
 * Downloads web pages as text over HTTP through one shared, pooled Apache HttpClient, or
 * alternatively through a plain java.net URLConnection. The static block builds the client and its
 * connection manager once, before any method can run. downLoadContentWithAgent and setProxy both
 * use that shared client, so a proxy set through setProxy applies to every later download made by
 * downLoadContentWithAgent. getHTML uses neither the pool nor the proxy settings.
 */
package com.lorvetro.android.findbook;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParamBean;

public final class HtmlDownLoadUtil {

    /**
     * You should create only one HttpClient instance and reuse it for all of
     * your requests. This is more efficient than creating and destroying client
     * instances for every request.
     */

    private static DefaultHttpClient httpclient;

    /**
     * Thread-safe pool created once in the static block and handed to httpclient, so concurrent
     * callers of downLoadContentWithAgent share its connections.
     */
    private static ThreadSafeClientConnManager connectionManager;

    private static Object mutex = HtmlDownLoadUtil.class.toString() + "_MUTEX";

    private static int processedCount = 0;

    private static long startOfPeriod = 0;
    private static long lastFetchTime = 0;
    private static long politenessDelay = 200;
    static {
        /** 初始化连接参数 */
        // Create and initialize HTTP parameters
        HttpParams params = new BasicHttpParams();
        // 设置http协议版本为http1.1版本
        HttpProtocolParamBean paramsBean = new HttpProtocolParamBean(params);
        // These protocol settings live in the shared params, so every request from httpclient uses
        // HTTP/1.1 and utf-8 as its content charset.
        paramsBean.setVersion(HttpVersion.HTTP_1_1);
        // 设置Http content的编码为utf-8
        paramsBean.setContentCharset("utf-8");
        // 当发送http请求之前，浏览器首先会发送http协议头到服务器端，如果这个协议不正确并且服务器端不会同意接收该协议
        // 在必要的情况下，服务器端也可以拒绝接收该协议.设定为false的话，可以节约带宽
        paramsBean.setUseExpectContinue(false);
        // 伪装浏览器
        params.setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)");
        // 设置socket建立连接后默认读取的超时时间
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 600 * 1000);
        // 设置建立连接的超时时间
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 300 * 1000);
        // 设定http会自动对http的地址跳转
        HttpClientParams.setRedirecting(params, true);
        // Create connection manager which will be used to maintain a pool of
        // connections
        ConnPerRouteBean connPerRouteBean = new ConnPerRouteBean();
        // 设置每个路由的最大链接个数
        connPerRouteBean.setDefaultMaxPerRoute(100);
        // The per-route limit equals the total limit of 100, so requests to one single host may
        // occupy the whole pool.
        ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRouteBean);
        // 设置最大的链接个数（所有路由的链接个数之和）
        ConnManagerParams.setMaxTotalConnections(params, 100);
        // 指定Scheme(协议类型,如http:80,https:443),并关联对应的socketFactory
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the plain "http" scheme on port 80 is registered with the connection manager.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // 创建ConnectionManger
        connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        // 创建HttpClient对象
        httpclient = new DefaultHttpClient(connectionManager, params);
    }

    /**
     * Fetches url with the shared client and decodes the body with charset. It returns the page
     * text on 200, the string "status code:404" on 404, "Failed: " plus the status line and url
     * for any other status, and null when an exception is thrown.
     */
    public static String downLoadContentWithAgent(String url, String charset) {
        /**
         * Used to read the contents of the downloaded page
         */
        StringBuilder contentString = new StringBuilder(2048);
        String result = "";
        InputStream is = null;
        HttpGet httpget = null;
        HttpEntity entity = null;

        try {
            // 访问目标url，获取连接返回对象
            httpget = new HttpGet(url);
            // 执行httpget， 获取服务器端返回数据流
            HttpResponse response = httpclient.execute(httpget);
            // 获取返回的数据流
            entity = response.getEntity();
            // 判断请求返回的状态，如果是200，表明请求成功， 404表示页面没有找到，其他的如500等表示服务器错误
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 获取entity返回的数据流
                is = entity.getContent();
                // 按charset指定的编码读取entity返回的流
                BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
                // 将entity返回的html数据存放到StringBuilder对象中
                String line;
                // Lines are re-joined with "\n", so "\r\n" endings become "\n" and the result
                // always ends with a newline when the body has any line.
                while ((line = br.readLine()) != null) {
                    contentString.append(line).append("\n");
                }
                br.close();
                is.close();
                result = contentString.toString();
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                result = "status code:" + response.getStatusLine().getStatusCode();
            } else {
                result = "Failed: " + response.getStatusLine().toString() + ", while fetching " + url;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This runs even after the return in the try block; consumeContent drains the entity
            // so its pooled connection can be reused, and abort releases the request when no
            // entity was obtained.
            try {
                if (entity != null) {
                    entity.consumeContent();
                } else if (httpget != null) {
                    httpget.abort();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when an exception was caught, so null means failure rather than an empty
        // page.
        return null;
    }

    /**
     * Reads url through URLConnection with its own User-Agent, bypassing the shared client, its
     * pool, timeouts and proxy, and returns null on any exception.
     */
    public static String getHTML(String url, String encode) {
        String strLine = "";
        String totalStr = "";
        BufferedReader br = null;
        try {
            URL pageUrl = new URL(url);
            URLConnection connect = pageUrl.openConnection();
            connect.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            DataInputStream dis = new DataInputStream(connect.getInputStream());
            br = new BufferedReader(new InputStreamReader(dis, encode));
            while ((strLine = br.readLine()) != null) {
                // Lines are concatenated with no separator, so line breaks in the page are
                // dropped.
                totalStr += strLine;
            }
            return totalStr;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * @Description：通过设置相应的Content-Type->值--->文件类型。来识别不同的文件
     */
    private static boolean isBinary(String typeValue) {
        // True when the Content-Type value contains any of these substrings; "hlvhd" already
        // contains "hlv". A null value throws NullPointerException.
        return typeValue.contains("image") || typeValue.contains("swf") || typeValue.contains("flv")
                || typeValue.contains("mp4") || typeValue.contains("f4v") || typeValue.contains("hlv")
                || typeValue.contains("hlvhd") || typeValue.contains("hd2");
    }

    public static void setProxy(String proxyHost, int proxyPort) {
        HttpHost proxy = new HttpHost(proxyHost, proxyPort);
        // Stored in the shared client's params, so it affects every later downLoadContentWithAgent
        // call until changed.
        httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    public static void setProxy(String proxyHost, int proxyPort, String username, String password) {
        // Credentials are scoped to this proxy host and port only, then the proxy itself is set by
        // the two-argument overload.
        httpclient.getCredentialsProvider().setCredentials(new AuthScope(proxyHost, proxyPort),
                new UsernamePasswordCredentials(username, password));
        setProxy(proxyHost, proxyPort);
    }
}
