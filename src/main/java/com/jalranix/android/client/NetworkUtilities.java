/*
 * Sends HTTP requests to the app's server through one shared, lazily built DefaultHttpClient and
 * turns the responses into model updates, JSON objects, strings, streams or saved files. Every
 * request path first assigns maybeCreateHttpClient's result back to httpClient and tags the
 * request with addAndroidHeaders, which carries client, app and protocol version information.
 * doAPIRequest is the central model-driven path: it maps HTTP status codes onto
 * Model.NetworkResultType, fills cache metadata through processCacheResault and parseHeaders, and
 * counts failures in networkExceptionCounter, rebuilding the client after three. The session
 * travels as a JSESSIONID cookie taken from LoginModel when the client is built. The asynchronous
 * variants run the blocking calls on new threads and report through the callback interfaces
 * declared here.
 */
package com.jalranix.android.client;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HeaderElement;
import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpException;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpResponseInterceptor;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.NoHttpResponseException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.entity.GzipDecompressingEntity;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;
import ch.boye.httpclientandroidlib.client.protocol.RequestAcceptEncoding;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.conn.ConnectTimeoutException;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.cookie.Cookie;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.InputStreamBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.impl.cookie.BasicClientCookie;
import ch.boye.httpclientandroidlib.impl.cookie.DateParseException;
import ch.boye.httpclientandroidlib.impl.cookie.DateUtils;
import ch.boye.httpclientandroidlib.message.AbstractHttpMessage;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.protocol.HTTP;
import ch.boye.httpclientandroidlib.protocol.HttpContext;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.byarger.exchangeit.EasySSLSocketFactory;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.cache.CacheResult;
import com.jalranix.android.model.LoginModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {

	/**
	 * Receives the outcome of clientApiCallAsync on its worker thread, not the UI thread: either
	 * the parsed JSON (which may be null after a failed re-login) with a null exception, or a null
	 * object with the exception that was thrown.
	 */
	public interface ClientApiCallAsyncCallback {
		public void clientApiCallAsyncCallback(final JSONObject jo, Exception e);
	}
	
	private static final String TAG = "NetworkUtilities";
	
	public static boolean doOfflineSync = true;
	public static boolean doSyncOnMobileNW = false;

    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_AJAX = "ajax";
    /**
     * Base User-Agent value; addAndroidHeaders appends a capability suffix to it, while
     * downloadStream adds it a second time without the suffix.
     */
    private static final String HEADER_USER_AGENT_VALUE = "android-native";
    
    public static final String HEADER_MOBILE_APP = "X-Mobile-App-Response";
    
    public static final String HEADER_PROTOCOL_VERSION = "X-Native-Protocol-Version";
    public static final String HEADER_NATIVE_APP_VERSION = "X-Native-App-Version";
    
	public static final String HEADER_PROTOCOL_VERSION_MINIMUM = "Protocol-Version-Minimum";
    
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String HEADER_ENCODING_GZIP = "gzip";
    public static final String HEADER_CAPABILITIES = "X-Native-Capabilities";
    public static final String PARAM_JSESSIONID = "jsessionid";
    public static final String PARAM_UPDATED = "timestamp";
    public static final String USER_AGENT = "android-native";
    /**
     * Used by maybeCreateHttpClient as both the connect timeout and the socket read timeout, so a
     * request can block for 30 000 ms in each phase.
     */
    public static final int REGISTRATION_TIMEOUT = 30 * 1000; // ms
    /**
     * An atomic integer counter, which increases every time a network exception occurs during request execution.
     * Cleared after each successful execution. Once it reaches 3, the HttpClient is shut down and recreated
     * on the next request.
     */
    public static AtomicInteger networkExceptionCounter = new AtomicInteger(0);

    /**
     * Shared by every request method; each one replaces it with maybeCreateHttpClient's result
     * before executing, and doAPIRequest sets it to null after repeated errors so that the next
     * call builds a new client.
     */
    public static DefaultHttpClient httpClient = null;

    /**
     * These directive names are compared against lower-cased, split Cache-Control tokens in
     * parseHeaders.
     */
    private static final String NO_STORE = "no-store";
    private static final String MAX_AGE = "max-age";
	private static final String NO_CACHE = "no-cache";
	
	public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    
	/**
	 * basic server call for JSON calls
	 * @param command client API command, with or without the "/clientapi/" prefix
	 * @param param request parameters
	 * @return the JSON response, or null if the call still failed after a re-login
	 */
	public static final JSONObject clientApiCall(final String command, Map<String, String> param) throws Exception {
        // When the caller passes a map, that same map is used and gains the "rnd" entry below.
        if(param == null) {
			param = new HashMap<String, String>();
		}
		
		/* add random value */
		param.put("rnd", Long.toString(Math.round(Math.random()*100000 + System.currentTimeMillis())));
        
		// Accepts commands either way: "users" becomes serverUrl + "/clientapi/users", while
		// "/clientapi/users" is appended unchanged.
		String fullurl = Model.serverUrl + (command.startsWith("/clientapi/") ? command : "/clientapi/"+command);
		Log.d(TAG, fullurl);
		
		// Despite the variable name, this is a POST whose parameters go in a form-encoded body.
		final HttpPost httpget = new HttpPost(fullurl);
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		
		addAndroidHeaders(httpget);
		
		// Always true here because a null map was replaced above.
		if (param != null) {
			Iterator<String> it = param.keySet().iterator();
			while (it.hasNext()) {
				final String key = it.next();
				nvps.add(new BasicNameValuePair(key, param.get(key)));
			}
		}
		
		UrlEncodedFormEntity entity;
		
		try {
			entity = new UrlEncodedFormEntity(nvps);
		} catch (final UnsupportedEncodingException e) {
			// The encoding is treated as always available, so a failure is surfaced as an Error
			// instead of a checked exception.
			throw new AssertionError(e);
		}
		httpget.setEntity(entity);
		
		JSONObject jo = null;
		// Allows at most two sends of the same request. When checkErrorCodeAndTryLogin reports an
		// error and tries to log in again, the loop repeats. A second error response makes the
		// method return null.
		for(int i = 0; i < 2; i++) {
			httpClient = maybeCreateHttpClient(httpClient);
			
			// Transport exceptions are thrown straight to the caller and are not counted in
			// networkExceptionCounter.
			final HttpResponse httpresponse = httpClient.execute(httpget);

			InputStream contentStream = null;
			try {
				final HttpEntity responseEntity = httpresponse.getEntity();
				contentStream = responseEntity.getContent();
				final String data = IOUtils.toString(contentStream);
				// Any non-JSON body makes the JSONObject constructor throw, and that exception
				// propagates to the caller.
				jo = new JSONObject(data);
				if(!LoginModel.checkErrorCodeAndTryLogin(jo)) {
					return jo;
				}
			} finally {
				contentStream.close();
			}
		}
		
		return null;
		
	}
	
	/**
	 * Starts a new thread for each call. Every exception from clientApiCall, including JSON parse
	 * errors, reaches the callback as its second argument.
	 */
	public static final void clientApiCallAsync(final String command, final Map<String, String> parameters, final ClientApiCallAsyncCallback callback) {
		new Thread() {

			@Override
			public void run() {
				super.run();
				try {
					JSONObject jo = clientApiCall(command, parameters);
					callback.clientApiCallAsyncCallback(jo, null);
				} catch (Exception e) {
					callback.clientApiCallAsyncCallback(null, e);
				}
				
			}}.start();
		
	}

    /**
     * Builds a client only when passed null and otherwise returns the argument unchanged. The
     * parameter shadows the static field, so callers must assign the result back. The synchronized
     * keyword serialises construction across the class.
     */
    private static synchronized DefaultHttpClient maybeCreateHttpClient(DefaultHttpClient httpClient) {
        if (httpClient == null) {
            SchemeRegistry particularClientRegistry = new SchemeRegistry();
            particularClientRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

            // Model.isAcceptCertFromDomain() chooses EasySSLSocketFactory for https; otherwise the
            // platform default SSLSocketFactory is used. The choice is fixed until the client is
            // rebuilt.
            if (Model.isAcceptCertFromDomain())
                particularClientRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
            else
                particularClientRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
            HttpParams httpParams = new BasicHttpParams();

            // Turns off Expect: 100-continue, so POST bodies are sent immediately without waiting
            // for an interim server response.
            httpParams.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "utf-8");
            HttpConnectionParams.setConnectionTimeout(httpParams, REGISTRATION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, REGISTRATION_TIMEOUT);
            PoolingClientConnectionManager connManager = new PoolingClientConnectionManager(particularClientRegistry);
            // At most four pooled connections per route; further concurrent requests to the same
            // host wait for a connection to be released, which is why responses must be consumed
            // or aborted.
            connManager.setDefaultMaxPerRoute(4);

            httpClient = new DefaultHttpClient(connManager, httpParams);
            // RequestAcceptEncoding advertises compressed responses. The interceptor below wraps a
            // gzip-encoded entity so that every caller reads plain bytes.
            httpClient.addRequestInterceptor(new RequestAcceptEncoding());
            httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
                public void process(final HttpResponse response, final HttpContext context) throws HttpException,
                        IOException {
                    final HttpEntity entity = response.getEntity();
                    if (entity == null)
                        return;
                    final Header encheader = entity.getContentEncoding();
                    if (encheader == null)
                        return;
                    final HeaderElement[] codecs = encheader.getElements();
                    for (int i = 0; i < codecs.length; i++) {
                        // The first gzip codec found replaces the entity and stops the scan; other
                        // encodings are passed through untouched.
                        if (codecs[i].getName().equalsIgnoreCase(HEADER_ENCODING_GZIP)) {
                            response.setEntity(new GzipDecompressingEntity(entity));
                            return;
                        }
                    }
                }
            });
            // The session cookie is seeded only when the client is built, so a JSESSIONID obtained
            // later reaches requests only after a rebuild or through the server's own Set-Cookie.
            httpClient.getCookieStore().addCookie(getCoocies());
        }
        return httpClient;
    }

    /**
     * Scopes the cookie to the host of Model.serverUrl with path "/" so it is sent on every path
     * there. Returns null when there is no login model, no login result or no jsessionid.
     */
    private static Cookie getCoocies() {
        final Uri uri = Uri.parse(Model.serverUrl);
        final String domain = uri.getHost();
        Cookie jsessionid = null;
        LoginModel lm = LoginModel.getLoginModel();
        if((lm != null) && (lm.getLoginResult() != null) && (lm.getLoginResult().getJsessionid() != null)) {
	        jsessionid = new BasicClientCookie("JSESSIONID", lm.getLoginResult().getJsessionid());
        	((BasicClientCookie)jsessionid).setDomain(domain);
            ((BasicClientCookie)jsessionid).setPath("/");
        	Log.d(TAG, "syncCookie for domain: " + domain);
        }
        return jsessionid;
    }

    /**
     * Runs one model request synchronously and reports everything through the model: its
     * NetworkResultType, processNetworkResult, tryAgain and setRequestForCancel. No exception is
     * thrown to the caller except Errors.
     */
    public static void doAPIRequest(Model model, Map<String, String> optionalHeaders) {
        // Ensure the HttpClient is created.
        HttpRequestBase method = null;
        httpClient = maybeCreateHttpClient(httpClient);
        try {
        	// Login requests are sent as form POSTs; every other model is sent as a GET with a
        	// query string.
        	if (model instanceof LoginModel) {
        		method = prepareHttpPost(model, optionalHeaders);
        	} else {
        		method = prepareHttpGet(model, optionalHeaders);
        	}
            // Null means the URL was empty or request preparation failed. The finally block still
            // runs on this return and passes the null method to setRequestForCancel.
            if (method == null) {
                model.setNetworkResultType(Model.NetworkResultType.SC_ERROR);
                return;
            }

            Log.d(TAG, "starting request: " + method.getURI().toString());
            HttpResponse response = httpClient.execute(method);
            // Called right after execute returns and before the status is examined, so it runs for
            // every response, whatever its status.
            model.finnishRequest();
            
            int httpStatusCode = response.getStatusLine().getStatusCode();
            Log.d(TAG, "[" + httpStatusCode + "] " + method.getURI().toString());
            
            // Checked before the status switch, so even a 200 whose Protocol-Version-Minimum
            // exceeds Model.protocolVersion yields SC_PROTOCOL_UPGRADE, and its body is only
            // drained below.
            if(needUpgradeProtocol(response)) {
            	model.setNetworkResultType(Model.NetworkResultType.SC_PROTOCOL_UPGRADE);
            	return;
            } else {
	            switch (httpStatusCode) {
	                case HttpStatus.SC_OK:
	                    model.setNetworkResultType(Model.NetworkResultType.SC_OK);
	                    process200StatusResult(response, method, model);
	                    break;
	
	                case HttpStatus.SC_NOT_MODIFIED:
	                    model.setNetworkResultType(Model.NetworkResultType.SC_NOT_MODIFIED);
	                    model.processNetworkResult(null);
	                    break;
	
	                case HttpStatus.SC_UNAUTHORIZED:
	                	// The client API path is cleared before re-login. On success only tryAgain
	                	// is set and processNetworkResult is not called, leaving the caller to
	                	// repeat the request.
	                	Model.clientApiPath = null;
	                	if (LoginModel.tryLoginAfterUnauthorized()) {
	                        model.tryAgain.set(true);
	                	} else {
	                        model.setNetworkResultType(Model.NetworkResultType.SC_UNAUTHORIZED);
	                        model.processNetworkResult(null);
	                	} 
	                    break;
	
	                case HttpStatus.SC_NOT_FOUND:
                        model.setNetworkResultType(Model.NetworkResultType.SC_NOT_FOUND);
                        model.processNetworkResult(null);
                        break;
	
	                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                        model.setNetworkResultType(Model.NetworkResultType.SC_SERVER_DOWN);
                        model.processNetworkResult(null);
	                    break;
	
	                default:
	                    model.setNetworkResultType(Model.NetworkResultType.SC_ERROR);
	                    model.processNetworkResult(null);
	                    break;
	            }
            }

            try {
                // Draining the entity returns the connection to the pool. After a 200 the stream
                // has already been closed by process200StatusResult.
                EntityUtils.consume(response.getEntity());
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            // The counter resets only after a response was fully handled, so isolated failures
            // between successes never reach the rebuild threshold.
            networkExceptionCounter.set(0);
        } catch (final ClientProtocolException e) {
            Log.e(TAG, "ClientProtocolException " + e.getMessage());
            networkExceptionCounter.incrementAndGet();
            method.abort();
            model.setNetworkResultType(Model.NetworkResultType.SC_ERROR);
        } catch (SSLException ssl) {
            if (ssl.getCause() instanceof CertificateException) {
                Log.e(TAG, "CertificateException " + ssl.getCause().getMessage());
                model.setNetworkResultType(Model.NetworkResultType.SSLException);
            } else if (ssl instanceof SSLPeerUnverifiedException) {
                Log.e(TAG, "SSLPeerUnverifiedException " + ssl.getMessage());
                model.setNetworkResultType(Model.NetworkResultType.SSLException);
            } else {
                ConnectivityManager connMgr = (ConnectivityManager) Model.app.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable()) {
                    // Сначала логирую
                    Log.e(TAG, model.getAPIUrl() + " " + ssl.getClass().getName() + "SSLException " + ssl.getMessage() + " " + connMgr.toString());
                    networkExceptionCounter.incrementAndGet();
                    model.setNetworkResultType(Model.NetworkResultType.SC_ERROR);
                }
            }
            method.abort();
            // This increment applies to every SSL failure, so an SSL error with an active network
            // adds two to the counter.
            networkExceptionCounter.incrementAndGet();
        } catch (ConnectTimeoutException e) {
            Log.e(TAG, model.getAPIUrl() + " " + e.getClass().getName() + " " + e.getMessage());
            networkExceptionCounter.incrementAndGet();
            model.setNetworkResultType(Model.NetworkResultType.SC_UNREACHABLE);
            method.abort();
        } catch (NoHttpResponseException e) {
            Log.e(TAG, "Request aborted!");
            networkExceptionCounter.incrementAndGet();
            method.abort();
        } catch (IOException e) {
            ConnectivityManager connMgr = (ConnectivityManager) Model.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the failure is neither counted nor reported through the
            // result type.
            if (connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable()) {
                Log.e(TAG, model.getAPIUrl() + " " + e.getClass().getName() + " " + e.getMessage() + " " +  connMgr.toString());
                networkExceptionCounter.incrementAndGet();
                model.setNetworkResultType(Model.NetworkResultType.SC_ERROR);
            }
            method.abort();
        } catch (IllegalStateException e) {
            Log.e(TAG, model.getAPIUrl() + " " + e.getClass().getName() + " " + e.getMessage());
            // Forces the counter to 3 so that the finally block rebuilds the client during this
            // same call.
            networkExceptionCounter.getAndSet(3);
            model.setNetworkResultType(Model.NetworkResultType.SC_ERROR);
            method.abort();
        } catch (Exception e) {
            Log.e(TAG, "Exception " + e.getMessage());
            networkExceptionCounter.incrementAndGet();
            model.setNetworkResultType(Model.NetworkResultType.SC_ERROR);
            method.abort();
        }
        finally {
            model.setRequestForCancel(method);

            // compareAndSet covers the exact threshold, and the second test covers jumps past it:
            // with the counter at 2, an SSL failure adds two, giving 4, which still triggers the
            // reset.
            if (networkExceptionCounter.compareAndSet(3, 0) || networkExceptionCounter.get() > 3) {
                networkExceptionCounter.set(0);
                Log.w(TAG, "Resetting HttpClient due to many network errors");
                if (httpClient != null && httpClient.getConnectionManager() != null) {
                    // Shutting down the connection manager closes its pooled connections before
                    // the field is cleared for a rebuild.
                    httpClient.getConnectionManager().shutdown();
                }
                httpClient = null;
            }
        }
    }
    
    /**
     * Returns true when the server's Protocol-Version-Minimum header exceeds
     * Model.protocolVersion; for example, a header of "5" with version 4 gives true. A non-numeric
     * value throws NumberFormatException, which doAPIRequest reports as SC_ERROR.
     */
    private static boolean needUpgradeProtocol(HttpResponse response) {
    	final String minVersion = getHeaderFieldValue(response.getAllHeaders(), HEADER_PROTOCOL_VERSION_MINIMUM);
    	if(minVersion != null) {
    		int version = Integer.parseInt(minVersion);
    		if(Model.protocolVersion.intValue() < version) {
    			return true;
    		}
    	}
    	return false;
    }


    /**
     * Does nothing when the 200 response has no entity, so processNetworkResult is not called in
     * that case.
     */
    private static void process200StatusResult(HttpResponse response, HttpRequestBase method, Model model)
            throws IllegalStateException, IOException{
        final HttpEntity entity = response.getEntity();

        if (entity != null) {
            // The cache metadata is attached to the model before the body is read, so
            // processNetworkResult can already use it.
            processCacheResault(response, model);

            final InputStream is = response.getEntity().getContent();
            try {
                model.processNetworkResult(is);
            } finally {
                // A MediaModel that was cancelled while reading gets its request aborted, which
                // drops the connection instead of draining the rest of the stream. The flag is
                // then cleared for the next request.
                if (model instanceof MediaModel) {
                	MediaModel player = (MediaModel) model;
                	if (player.isCancelling()) {
                		method.abort();
                		player.setCancelling(false);
                	}
                }
                IOUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Builds a CacheResult from the entity headers and parseHeaders and stores it on the model.
     * parseHeaders' no-store result is not examined here.
     */
    private static void processCacheResault(HttpResponse response, Model model) {
        final HttpEntity entity = response.getEntity();
        final Header contentEncoding = entity.getContentEncoding();
        final Header contentType = entity.getContentType();

        CacheResult cr = new CacheResult();
        cr.setHttpStatusCode(response.getStatusLine().getStatusCode());
        cr.setEncoding(contentEncoding != null ? contentEncoding.getValue() : null);
        cr.setMimeType(contentType != null ? contentType.getValue() : null);
        cr.setContentLength(entity.getContentLength());

        
        
        parseHeaders(cr, response.getAllHeaders());

        model.setCacheResult(cr);

        // Stores the ETag under "if-none-match" in the model's header map. prepareHttpGet sends
        // that header only when the cached file exists.
        model.getHeaders().put("if-none-match", cr.getETag());
    }


    /**
     * Returns null when the URL is missing or blank, or when any step throws an Exception. A
     * NullPointerException from getAPIUrl is logged and treated as a missing URL. The
     * AssertionError is an Error, so it escapes both this catch and doAPIRequest's.
     */
    private static HttpPost prepareHttpPost(Model model,
                                        Map<String, String> optionalHeaders) throws AssertionError {
		HttpPost method = null;
	    try {
	    	String url = null;
	    	try{
	    		url = model.getAPIUrl();
	    	}catch(NullPointerException e){
	    		Log.e(TAG, e.getMessage());
	    	}
	        if (url == null || "".equals(url.trim())) {
	            return null;
	        }

	        method = new HttpPost(url);
	
	        // add parameters
	        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	
	        Map<String, String> params = model.getParameters();
	
	        if (params != null) {
	            Iterator<String> it = params.keySet().iterator();
	
	            while (it.hasNext()) {
	                final String key = it.next();
	                nvps.add(new BasicNameValuePair(key, params.get(key)));
	            }
	        }
	
	        UrlEncodedFormEntity entity;
	        try {
	            entity = new UrlEncodedFormEntity(nvps);
	        } catch (final UnsupportedEncodingException e) {
	            throw new AssertionError(e);
	        }
	        method.setEntity(entity);
	        // The form entity's Content-Type is also added explicitly as a request header.
	        method.addHeader(entity.getContentType());
	
	        addAndroidHeaders(method);
	
	        // Optional headers are appended after the Android headers; addHeader adds a second
	        // header instead of replacing one with the same name.
	        if (optionalHeaders != null) {
	        	Iterator<String> it = optionalHeaders.keySet().iterator();
	            while (it.hasNext()) {
	                final String key = it.next();
	                method.addHeader(key, optionalHeaders.get(key));
	            }
	        }
	    } catch (Exception ex) {
	        Log.e(TAG, "prepareHttpPost: " + model.getAPIUrl());
	        method = null;
	    }
	    return method;
	}

    private static HttpGet prepareHttpGet(Model model,
			Map<String, String> optionalHeaders) throws AssertionError {
		HttpGet method = null;
		try {
			String url = null;
			try {
				url = model.getAPIUrl();
			} catch (NullPointerException e) {
				Log.e(TAG, e.getMessage());
			}
			if (url != null && !"".equals(url.trim())) {

				// add parameters
				final List<NameValuePair> nvps = new ArrayList<NameValuePair>();

				Map<String, String> params = model.getParameters();

				if (params != null) {
					Iterator<String> it = params.keySet().iterator();

					while (it.hasNext()) {
						final String key = it.next();
						nvps.add(new BasicNameValuePair(key, params.get(key)));
					}
				}

				// Encodes the parameters as UTF-8 in map iteration order; for example, {q: "a b"}
				// gives "q=a+b", and the URL becomes url + "?q=a+b". An empty result leaves the
				// URL without "?".
				String urlParams = URLEncodedUtils.format(nvps, "UTF-8");
				String fullUrl = "".equals(urlParams) ? url : url + "?"
						+ urlParams;

				method = new HttpGet(fullUrl);

				addAndroidHeaders(method);

				if (optionalHeaders != null) {
					Iterator<String> it = optionalHeaders.keySet().iterator();
					while (it.hasNext()) {
						final String key = it.next();

						// The conditional header is skipped when the cached file is absent, so the
						// server never answers 304 for content that is not on disk.
						if (key.equals("if-none-match")) {
							File file = model.getCacheFileIdentificator()
									.getFile();
							if (file == null || !file.exists()) {
								continue;
							}
						}

						method.addHeader(key, optionalHeaders.get(key));
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "prepareHttpPost: " + model.getAPIUrl());
			method = null;
		}
		return method;
	}

    /**
     * Every request carries the User-Agent "android-native-CAP:CAP_SPEN", ajax and mobile-app
     * markers, the app's versionName, the current Model.protocolVersion (the same value
     * needUpgradeProtocol compares against) and the capability string "PEN".
     */
    private static void addAndroidHeaders(AbstractHttpMessage method) {
    	String cap = "-CAP:";
    	cap += "CAP_SPEN";
		final String appVersion = AndroidApplication.versionName;
		method.addHeader(HEADER_USER_AGENT, HEADER_USER_AGENT_VALUE + cap);
		method.addHeader(HEADER_AJAX, "true");
		method.addHeader(HEADER_MOBILE_APP, "true");
		method.addHeader(HEADER_NATIVE_APP_VERSION, appVersion);
		method.addHeader(HEADER_PROTOCOL_VERSION, Integer.toString(Model.protocolVersion.intValue()));
		method.addHeader(HEADER_CAPABILITIES, "PEN");
	}
    
    /**
     * Header names are compared case-insensitively. The first match wins, and null means the
     * header is absent.
     */
    private static String getHeaderFieldValue(Header[] headers, String currentHeader) {
    	for(Header header : headers) {
    		if(header.getName().equalsIgnoreCase(currentHeader)) {
    			return header.getValue();
    		}
    	}
    	return null;
    }

    /**
     * Fills the cache information (expiry, last modified, ETag) of {@code cr} from the response headers.
     * @param cr cache result to fill
     * @return false if the response must not be stored ({@code no-store}), true otherwise
     */
    private static boolean parseHeaders(CacheResult cr, Header[] headers) {
        // The HTTP spec says that if both a max-age directive and an expires header are present,
        // the max-age directive must override the expires header.
        String mimeType = "";

        // -1 marks the expiry as still undecided; the fallback heuristics at the end run only
        // while it is -1.
        cr.setExpires(-1);

        // Get the expires header first as a fallback if cache-control is not present
        String expires = getHeaderFieldValue(headers, "Expires");
        if (expires != null) {
            try {
                try {
                    cr.setExpires(DateUtils.parseDate(expires).getTime());
                } catch (DateParseException e) {
                    // The date parse failure is rewrapped so that the single outer catch handles
                    // both kinds of bad date.
                    throw new IllegalArgumentException(e);
                }
            } catch (IllegalArgumentException ex) {
                // Take care of the odd "-1" and "0" input
                if (!"-1".equals(expires) && !"0".equals(expires)) {
                    Log.e(TAG, "illegal expires: " + expires);
                } else {
                    // "0" is a fairly common value, so there's no need to warn
                    cr.setExpires(0);
                }
            }
        }

        String lastModified = getHeaderFieldValue(headers, "Last-Modified");
        if (lastModified != null) {
            cr.setLastModified(lastModified);
        }

        String etag = getHeaderFieldValue(headers, "ETag");
        if (etag != null) {
            cr.setEtag(etag);
        }

        String cacheControl = getHeaderFieldValue(headers, "Cache-Control");
        if (cacheControl != null) {
            cacheControl = cacheControl.toLowerCase();

            // Splits on spaces, commas and semicolons; "max-age=60, no-cache" gives "max-age=60",
            // "" and "no-cache". Empty tokens match nothing, and later directives overwrite the
            // expiry set by earlier ones.
            final String[] directives = cacheControl.split("[ ,;]");

            for (int i = 0; i < directives.length; i++) {
                // no-store returns at once, leaving whatever Expires, Last-Modified and ETag
                // values were already written into cr.
                if (NO_STORE.equals(directives[i])) {
                    return false;
                }

                if (NO_CACHE.equals(directives[i])) {
                    cr.setExpires(0);
                } else if (directives[i].startsWith(MAX_AGE)) {
                    // Accepts both "max-age=60" and "max-age:60". Requested at time T, max-age=60
                    // gives T + 60000.
                    int separator = directives[i].indexOf('=');
                    if (separator < 0) {
                        separator = directives[i].indexOf(':');
                    }
                    if (separator > 0) {
                        String s = directives[i].substring(separator + 1);
                        try {
                            long sec = Long.parseLong(s);
                            // Don't change anything if there is an illegal negative value
                            if (sec >= 0) {
                                cr.setExpires(System.currentTimeMillis() + 1000*sec);
                            }
                        } catch (NumberFormatException ex) {
                            // The value "1d" is accepted as one day (86400000 ms). Any other
                            // non-numeric value makes the response stale at once.
                            if ("1d".equals(s)) {
                                cr.setExpires(System.currentTimeMillis() + 86400000);
                            } else {
                                Log.e(TAG, "exception in parseHeaders for max-age:" + directives[i].substring(separator + 1));
                                cr.setExpires(0);
                            }
                        }
                    }
                }
            }
        }

        String pragma = getHeaderFieldValue(headers, "Pragma");

        if (NO_CACHE.equals(pragma)) { // has to be lowercase
            cr.setExpires(0);
        }

        // Applies only when no header decided the expiry. A 301 never expires, a 302 or 307
        // expires immediately, and otherwise the age since Last-Modified is used when that header
        // is present.
        if (cr.getExpires() == -1) {
            if (cr.getHttpStatusCode() == 301) {  // Moved Permanently
                cr.setExpires(Long.MAX_VALUE);
            } else if (cr.getHttpStatusCode() == 302 || cr.getHttpStatusCode() == 307) {
                // Found  /  Temporary Redirect
                cr.setExpires(0);
            } else if (cr.getLastModified() == null) {
                if (!mimeType.startsWith("text/html")) {
                    // Setting expire to the next day
                    cr.setExpires(System.currentTimeMillis() + 86400000L);
                } else {
                    cr.setExpires(0);
                }
            } else {
                // If Last-Modified cannot be parsed, this default of one day ahead makes the
                // difference negative, so the expiry becomes one day from now.
                long lastmod = System.currentTimeMillis() + 86400000L;
                try {
                    try {
                        lastmod = DateUtils.parseDate(cr.getLastModified()).getTime();
                    } catch (DateParseException e) {
                        e.printStackTrace();
                    }
                } catch (IllegalArgumentException ex) {
                    Log.e(TAG, "illegal lastModified: " + cr.getLastModified());
                }

                long difference = System.currentTimeMillis() - lastmod;
                // The expiry is 20% of the age since the last change; content last modified ten
                // days ago expires two days from now.
                if (difference > 0) {
                    // 20% of time since last update
                    cr.setExpires(System.currentTimeMillis() + (difference / 5));
                } else {
                    // Last modified time is in the future, use it as expires time
                    cr.setExpires(lastmod);
                }
            }
        }
        return true;
    }

    /**
     * Synchronous GET that returns true only for status 200. The body is always discarded.
     * Failures are counted, but only doAPIRequest checks the counter and rebuilds the client.
     */
    public static boolean doGet(final String url) {
		Log.d(TAG, url);
		final HttpGet httpget = new HttpGet(url);

		addAndroidHeaders(httpget);

		httpClient = maybeCreateHttpClient(httpClient);

		try {
			Log.d(TAG, "GET " + url);

			final HttpResponse httpresponse = httpClient.execute(httpget);
			
			Log.d(TAG, "GET finished " + url);

			if (httpresponse != null) {
				int statuscode = httpresponse.getStatusLine().getStatusCode();

				final HttpEntity entity = httpresponse.getEntity();
				EntityUtils.consume(entity);

				if(statuscode == HttpStatus.SC_OK) {
					return true;
				}

			}
		} catch (final Exception e) {
			Log.e(TAG, "" + e.getMessage());
			httpget.abort();
			networkExceptionCounter.incrementAndGet();
		}
		return false;
	}

    /**
     * process receives the body text, the MIME type and the declared charset, or null when none is
     * declared. relogined is called after a 401 response triggered a login attempt.
     */
    public static interface GethtmlAsync {
    	public void process(String html, String mimetype, String charset);
		void relogined();
    }

    /**
     * Always returns false at once; results arrive only through the callback on a new thread. The
     * same request is sent up to three times. A 401 triggers a login before the next attempt, and
     * other non-200 statuses are drained and retried. The first exception stops the loop without
     * any callback, and so do three failed attempts.
     */
    public static boolean doGetAcync(final String url, final GethtmlAsync async) {

		Runnable r = new Runnable() {
			public void run() {
				Log.d(TAG, url);
				final HttpGet httpget = new HttpGet(url);

				addAndroidHeaders(httpget);

				httpClient = maybeCreateHttpClient(httpClient);
				for(int i = 0; i < 3; i++) {
					try {
						Log.d(TAG, "GET " + url);
	
						final HttpResponse httpresponse = httpClient.execute(httpget);
						
						Log.d(TAG, "GET finished " + url);
	
						if (httpresponse != null) {
							int statuscode = httpresponse.getStatusLine().getStatusCode();
	
							final HttpEntity entity = httpresponse.getEntity();

							switch(statuscode) {
							case HttpStatus.SC_OK:
								// Requires a Content-Type header. Its first element gives the MIME
								// type and charset, so "text/html; charset=UTF-8" yields
								// "text/html" and "UTF-8".
								final HeaderElement contentTypeElement = entity.getContentType().getElements()[0];
								final NameValuePair charsetParam = contentTypeElement.getParameterByName("charset");
								async.process(IOUtils.toString(entity.getContent()), contentTypeElement.getName(), charsetParam != null ? charsetParam.getValue() : null);
								return;
							case HttpStatus.SC_UNAUTHORIZED:
								EntityUtils.consume(entity);
								LoginModel.tryLoginAfterUnauthorized();
								async.relogined();
								break;
							default:
								EntityUtils.consume(entity);
								break;
							}
	
						}
					} catch (final Exception e) {
						Log.e(TAG, "" + e.getMessage());
						httpget.abort();
						networkExceptionCounter.incrementAndGet();
						return;
					}
				}
			}
			
		};
		new Thread(r).start();
		return false;
	}

    /**
     * Requests the given URL.
     *
     * @param url The URL to download
     * @return {@link HttpEntity} Http entity of the response, or null if there is none or the request failed.
     *
     */
    private static HttpEntity downloadFile(String url) {
        try {
            httpClient = maybeCreateHttpClient(httpClient);
            HttpGet httpGet = new HttpGet(url);

            addAndroidHeaders(httpGet);

            HttpResponse response = httpClient.execute(httpGet);
            
            final HttpEntity entity = response.getEntity();

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                EntityUtils.consume(entity);
                return null;
            }

            if (entity != null) {
                    return entity;
            }

        } catch (Exception e) {
            // we should notify the caller we can't download the file
            Log.e(TAG, "Cannot download file from server " + url);
        }

        return null;
    }

    /**
     * Convenience form: shows notifications, saves to the default download folder and has no
     * completion callback.
     */
    public static void downloadFileAsync(final Context context, final String url, final String extension, final String title) {
    	downloadFileAsync(context, url, extension, title, true, null, null);
    }

    public static interface DownloadFileAsyncInterface {
    	void fileDownloaded(Uri fileUri);
    }

    /**
     * Does all its work on a new thread. Toasts go through a Handler on the main looper, and
     * notifications come from the worker thread.
     */
    public static void downloadFileAsync(final Context context, final String url, final String extension, final String title, final boolean showNotification, final File downloadFolder, final DownloadFileAsyncInterface callback) {

		Runnable r = new Runnable() {
			public void run() {
	    		final Handler handler = new Handler(context.getMainLooper());
	
				// The default folder is a directory under the external storage root whose name
				// comes from a string resource.
				File dir = downloadFolder != null? downloadFolder :
					new File(Environment.getExternalStorageDirectory().getAbsolutePath(), context.getResources().getString(R.string.downloadFolderName));
				
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast waitToast = Toast.makeText(context, context.getString(R.string.info_could_not_save), Toast.LENGTH_SHORT);
							waitToast.show();
						}
					});
					return;
				}
				dir.mkdirs();
				File file = new File(dir, title);
				int i = 1;
				// Picks the first unused name: if "report.pdf" exists it tries "report (1).pdf",
				// then "report (2).pdf". A name with no dot, or whose only dot is at index 0, gets
				// the suffix at the end, as in "notes (1)".
				while(file.exists()) {
					String currentTitle = title;
					int lastDot = title.lastIndexOf(".");
					if (lastDot > 0) {
						currentTitle = currentTitle.substring(0, lastDot) + " (" + i + ")" + title.substring(lastDot);
					} else {
						currentTitle = currentTitle + " (" + i + ")";
					}
					file = new File(dir, currentTitle);
					i++;
				}
				try {
					// Creates the chosen file up front; a failure here is only logged, and writing
					// is attempted anyway.
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
	
				NotificationManager mManager = null;
				int currId = 0;
				int icon = 0;
				PendingIntent contentIntent = null;
				NotificationCompat.Builder mBuilder = null;
				if (showNotification) {
					// The progress notification uses currId; the completion and failure
					// notifications each take a fresh id after currId is cancelled.
					currId = AndroidApplication.getNextNotificationId();
					icon = R.drawable.notification_icon;
					mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
				}
	
				try {
					// The url is first treated as a local path: an existing file is copied
					// directly, and anything else is downloaded over HTTP.
					File localFile = new File(url);
					if (localFile.exists()) {
						FileUtils.copyFile(localFile, file);
					} else {
						downloadFromServer(mManager, file, url, context, title, contentIntent, currId);
					}

					if (showNotification) {
						mManager.cancel(currId);
						int completeId = AndroidApplication.getNextNotificationId();
						Intent filteredIntent = Util.createFilteredChooser(context, android.content.Intent.ACTION_VIEW, Uri.fromFile(file), extension, context.getString(R.string.dialog_open_with));
						// If no chooser can be built for the extension, the notification keeps the
						// intent that opens MainActivity.
						if (filteredIntent != null) {
							contentIntent = PendingIntent.getActivity(context, completeId, filteredIntent, 0);
						}
			    		mManager.notify(completeId, 
			    				new NotificationCompat.Builder(context).
			    				setSmallIcon(icon).
			    				setContentTitle(context.getString(R.string.info_download_complete)).
			    				setContentText(context.getString(R.string.info_downloaded_open)).
			    				setContentIntent(contentIntent).build());
					}
	
					if (callback!= null) {
						callback.fileDownloaded(Uri.fromFile(file));
					}
	
				} catch(Exception e) {
					if(showNotification) {
						mManager.cancel(currId);
						mBuilder = new NotificationCompat.Builder(context).setSmallIcon(icon).setContentIntent(contentIntent).setContentTitle(context.getString(R.string.info_download_failed));
						int failId = AndroidApplication.getNextNotificationId();
						mManager.notify(failId, mBuilder.build());
					}
					Log.i(context.toString(), e.getMessage());
				}
			}};
			
			Thread t = new Thread(r);
			t.start();
	   }

    /**
     * Streams the response body into the file and updates the progress notification when mManager
     * is not null. Every failure is rethrown as a RuntimeException for the caller's catch,
     * including the NullPointerException raised when downloadFile returns null.
     */
    private static void downloadFromServer(NotificationManager mManager, File file, String url, Context activity, String title, PendingIntent contentIntent, int currId ) {
    	RemoteViews contentView = new RemoteViews(activity.getPackageName(),
    	           R.layout.progressnotification);
    	try {
			OutputStream os = new FileOutputStream(file);
			
		    HttpEntity entity = downloadFile(url);
	
		    long contentLength = entity.getContentLength();
	
		    // Reads in chunks of 40960 bytes.
		    byte[] buffer = new byte[10 * 4096];
	
		    int rd;
	
		    boolean done = false;
			
		    NotificationCompat.Builder mBuilder = null;
		    
		    if (mManager != null) {
				mBuilder = new NotificationCompat.Builder(activity).setSmallIcon(R.drawable.notification_icon).
					setContentTitle(activity.getString(R.string.info_downloading, title)).
					setContentText(activity.getString(R.string.info_download_in_progress)).
					setContentIntent(contentIntent).
					setTicker(activity.getString(R.string.info_downloading, title));
			
				mManager.notify(currId, mBuilder.build());
	
				contentView.setTextViewText(R.id.text2, title);
		    }
		
		    long lastPercent = -1;
		    
		    long totalRead = 0;
		    int percent;
			InputStream is = entity.getContent();
			try {
				while(!done) {
					// Sleeps 10 ms before each read, which slows the copy; an interrupt surfaces
					// as a failed download.
					Thread.sleep(10);
				    if((rd = is.read(buffer)) < 0) {
				    	done = true;
				    } else {
				    	os.write(buffer, 0, rd);
				
				    	totalRead += rd;
				    	
				    	if (mManager != null) {
					    	// Progress is totalRead * 100 / contentLength; 20480 of 81920 bytes
					    	// gives 25. The notification is updated only when the whole percentage
					    	// increases.
					    	percent = (int) (totalRead * 100 / contentLength);
					    	if (percent > lastPercent) {
					    	    int progress = percent;
						    	mManager.notify(currId, mBuilder.setContentText(activity.getString(R.string.downloading_progress, progress)).setContentText(null).setContentText(activity.getString(R.string.downloading_progress, progress)).setProgress(100, progress, false).build());
						    	lastPercent = percent;
					    	}
					    }
				    }
				}
			} finally {
				// Closing the content stream also releases the pooled connection.
				is.close();
			}
			
		    os.flush();
		    os.close();
    	} catch(Exception e) {
    		throw new RuntimeException(e);
    	}
	}

	/**
     * Executes a GET request for the given URL and returns the response.
     *
     * @param url - URL to be downloaded.
     * @return {@link HttpResponse} of the request, or null if the request failed.
     */
    public static HttpResponse downloadStream(String url) {
        Log.d(TAG, "download url: " + url);
        final HttpGet method = new HttpGet(url);
        addAndroidHeaders(method);
        // Adds a second User-Agent header without the capability suffix, so both values are sent.
        method.addHeader(HEADER_USER_AGENT, HEADER_USER_AGENT_VALUE);
        HttpResponse response = null;
        try {
            httpClient = maybeCreateHttpClient(httpClient);
            Log.d(TAG, "starting download");
            response = httpClient.execute(method);
            Log.d(TAG, "downloaded");
        } catch (final ClientProtocolException e) {
            Log.e(TAG, "Error downloading", e);
        } catch (final IOException e) {
            Log.e(TAG, "Error downloading", e);
        }
        return response;
    }
    
    /**
     * Posts a multipart upload to serverUrl + clientApiPath + "/file:upload", using "/clientapi"
     * when no path is set. A 200 returns the open response stream, which the caller must close to
     * free the connection; other statuses are drained and return null. Exceptions propagate to the
     * caller.
     */
    public static InputStream uploadFile(String rcID, String folderID,
    		String filename, boolean makeUnique, InputStreamBody input) throws UnsupportedEncodingException, IOException, ClientProtocolException {
        String uri = String.format("%1$s%2$s/file:upload", Model.serverUrl, Model.clientApiPath != null? Model.clientApiPath : "/clientapi");
        HttpPost httpost = new HttpPost(uri);
        addAndroidHeaders(httpost);
        
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName(HTTP.UTF_8));
        entity.addPart("rcID", new StringBody("" + rcID));
        entity.addPart("folderID", new StringBody("" + folderID));
        entity.addPart("makeUnique", new StringBody(Boolean.toString(makeUnique)));
        // Only the filename part is declared as UTF-8 text/plain; the identifier parts use
        // StringBody's default charset.
        entity.addPart("filename", new StringBody(filename, "text/plain", Charset.forName(HTTP.UTF_8)));
        entity.addPart("partData", input);

        httpost.setEntity(entity);
        httpost.removeHeaders(HTTP.CONTENT_LEN);

		httpClient = maybeCreateHttpClient(httpClient);
		final HttpResponse httpresponse = httpClient.execute(httpost);

		if (httpresponse != null) {
			int statuscode = httpresponse.getStatusLine().getStatusCode();
			switch(statuscode) {
			case HttpStatus.SC_OK:
				return httpresponse.getEntity().getContent();
			}
		}
		EntityUtils.consume(httpresponse.getEntity());
		return null;
    }
}
