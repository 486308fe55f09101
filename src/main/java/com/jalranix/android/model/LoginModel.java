/*
 * Logs the user in and keeps the latest LoginResult in one shared instance, stored in the
 * soft-reference map under a fixed key. In loadModel, one thread at a time reads the server url
 * from preferences and posts credentials, client info, language, device id and an optional
 * two-factor code. The request repeats while processNetworkResult flags a redirect, and other
 * callers block until that load ends. A successful reply updates the interface model and stores
 * the session id as a JSESSIONID cookie for the server host. Static helpers re-run the login, up
 * to three times, when a JSON reply reports notLoggedIn.
 */
package com.jalranix.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.client.json.LoginResult;
import com.jalranix.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model to load and retrieve {@link LoginResult} data from a server.
 * 
 * Use {@link #getLoginModel()} to get an instance of this model.
 * 
 * @see {@link Model}
 */
public class LoginModel extends Model {
	private static final String LOG_TAG = LoginModel.class.getSimpleName();
	/**
	 * Device languages outside this list are replaced by plain "en"; listed ones are sent with
	 * their country part.
	 */
	private static final List<String> supportedLanguages = new ArrayList<String>(Arrays.asList("en","de", "it", "fr"));
	
	public static final String PARAM_USERNAME  = "username";
	public static final String PARAM_PASSWORD  = "password";
	public static final String PARAM_USERID  = "userid";
	public static final String PARAM_CLIENT_TYPE = "clientType";
	public static final String PARAM_CLIENT_VERSION = "clientVersion";
	public static final String PARAM_LANGUAGE = "language";
	public static final String PARAM_GUID = "uid";
	public static final String PARAM_2FA = "twofacode";

	/**
	 * Starts as an empty LoginResult, so isLoadedInMemory can be called before any login.
	 */
	private LoginResult loginResult = new LoginResult();
	/**
	 * Sent as the twofacode parameter only when non-empty.
	 */
	private String twoFACode;

	public static LoginModel getLoginModel() {
		// clear invalid instances
		clearInvalidInstances();
		
		// A fixed key means all callers share one login model while its soft reference survives.
		String identifier = "logininfo-";
		LoginModel model = null;
		SoftReference<Model> wrModel = instances.get(identifier);

		if (wrModel != null) {
			model = (LoginModel)wrModel.get();
		}

		if (model == null) {
			model = new LoginModel();
			instances.put(identifier, new SoftReference<Model>(model));
			Log.d(TAG, "Loading new model: " + identifier);
		}

		return model;
	}
	
	public LoginResult getLoginResult() {
		return this.loginResult;
	}

	public void setLoginResult(LoginResult result) {
		this.loginResult = result;
		setChanged();
	}
	
	@Override
	public String getAPIUrl() {
		// With the default path, a server url S gives S + "/clientapi/user:login"; after a
		// redirect, the redirect's path replaces "/clientapi".
		final String loginUrl = String.format("%1$s%2$s/user:login", serverUrl, (clientApiPath != null) ? clientApiPath : "/clientapi");
		
		return loginUrl;
	}

	@Override
	public boolean isLoadedInMemory() {
		return this.loginResult.getInterfaceDefinition() != null && this.loginResult.getJsessionid() != null ;
	}
	
	@Override
	public boolean loadModel() {
		// make sure only one model load operation is running at the same time
		if (loading.compareAndSet(false, true)) {
			
			if (connectionState.isDataConnectionAvailable() && Util.checkCredentials()) {
				// Preset to failure, so a request that never updates these values reports the
				// login as failed.
				this.modelResultType = ModelResult.ERROR;
				this.networkResultType = NetworkResultType.SC_UNREACHABLE;

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());						
				// Read again on every load, which discards any host or path taken from a redirect
				// in an earlier load.
				serverUrl = sharedPref.getString("pref_soonr_serverurl", app.getString(R.string.serverUrl));
				clientApiPath = "/clientapi";

				// A redirect sets tryAgain and returns; compareAndSet consumes the flag and
				// repeats the request with the new serverUrl and clientApiPath.
				do{
					Log.d(TAG, "Logging in: " + getAPIUrl());
					loadModelFromNetwork();	//Login-Process occurs here
				} while (tryAgain.compareAndSet(true, false));
			}

			// Cleared before signalling under the lock, so the waiting threads' loop condition
			// sees false when they wake.
			loading.set(false);

			// release all threads which are waiting for the load model operation to finish
			try {
				loadingLock.lock();
				waitingForFinishLoad.signalAll();
			} finally {
				loadingLock.unlock();
			}
		} 
		else {
			try {
				loadingLock.lock();
				// Rechecks the flag after each wake-up, so a thread continues only once the load
				// has really ended.
				while (loading.get()) {
					Log.w(TAG, "Waiting for another thread to load LoginModel");
					waitingForFinishLoad.await();
				}
			} catch (InterruptedException e) {
				// An interrupt stops the wait early; the method still notifies observers and
				// returns true.
				Log.w(TAG,	"Interrupted waiting for another thread to finish load LoginModel");
			} finally {
				loadingLock.unlock();
			}
		}
		
		// Both the loading thread and waiting threads notify LOAD_FINISHED and return true
		// whatever the outcome, so callers must check getModelResultType.
		setChanged();
		notifyObservers(UpdateType.LOAD_FINISHED);
		
		return true;
	}
	
	@Override
	public void processCacheResult() {
		// cannot handle any cache for loginResult
		return;
	}

	@Override
	public void processNetworkResult(InputStream is) {
		super.processNetworkResult(is);
		
		LoginResult result = null;
		
		if (tryAgain.compareAndSet(true, false))
			return;
		
		switch (this.networkResultType) {
		
			case SSLException:
				modelResultType = ModelResult.ERROR;
				break;
				
			case SC_UNREACHABLE:
				// Recorded on the current loginResult, which keeps its other fields.
				loginResult.setLoginResultCode(LoginResult.LoginResultCode.SERVER_UNREACHABLE);
				modelResultType = ModelResult.ERROR;
				break;
			
			case SC_OK:		
			
			// reset the error counter
			networkErrorCounter = 0;
			try {	
				JsonFactory f = new JsonFactory();
					
				JsonParser parser =  f.createJsonParser(is);
				// Moves the parser onto the first token before LoginResult.valueOf reads from it.
				parser.nextToken();
					
				result = LoginResult.valueOf(parser);
				
				parser.close();
				
				// The field is replaced on every parse; a null result is stored as an empty result.
				loginResult = (result != null) ? result : new LoginResult();
				
				if (result == null) {
					modelResultType = ModelResult.ERROR;
					// A missing result ends the login attempt without another pass in loadModel's loop.
					tryAgain.set(false);
					return;
				}
				
				if (result.getLoginResult()) {
					
					// setLoginResult also marks the model changed for the final notification in
					// loadModel.
					setLoginResult(result);
					
					if (clientApiPath == null) {
						clientApiPath = "/clientapi";
					}
					
					// get the interface definition and save it to the InterfaceModel. 
					// this can be done directly here, because 
					// getInterfaceDefinition() returns an already parsed object.
					if (cacheEnabled && result.getInterfaceDefinition() != null 
							&& result.getInterfaceDefinition().getBaseUrls() != null) {

						// The definition from the login reply is pushed to the interface model
						// only when caching is on and base URLs are present.
						InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
						ifModel.updateResult(result.getInterfaceDefinition());
					}
					
					syncCookie(Model.app, result.getJsessionid());
					
					modelResultType = ModelResult.SUCCESS;
					
					break;
				}
				else if (result.getRedirect() != null) {	
					Log.d(TAG, "Login Redirect: " + result.getRedirect());
					Uri u = Uri.parse(result.getRedirect());

					if (u.isAbsolute()) {
						Uri current = Uri.parse(serverUrl);
						// When the current server uses https, a redirect to another scheme is
						// refused and the login fails.
						if ("https".equalsIgnoreCase(current.getScheme()) && !"https".equalsIgnoreCase(u.getScheme())) {
							Log.w(TAG, "Login redirect to a non-https location ignored: " + result.getRedirect());
							modelResultType = ModelResult.ERROR;
							break;
						}
						serverUrl = String.format("%1$s://%2$s", u.getScheme(), u.getAuthority());
					}

					clientApiPath = u.getPath();
					// The return skips the clear at the end, so loadModel's loop sends the request
					// again.
					tryAgain.set(true);
					
					return;
				} 
			
				// A rejected login without redirect clears the user id, so the next request omits
				// the userid parameter.
				setUserId(null);
				modelResultType = ModelResult.ERROR;
				break;

			} catch (IllegalStateException e) {
				modelResultType = ModelResult.ERROR;
				e.printStackTrace();
			} catch (IOException e) {
				modelResultType = ModelResult.ERROR;
				e.printStackTrace();
			}
			break;

			default:
				// Any other network result type is reported as a generic error.
				setNetworkResultType(NetworkResultType.SC_ERROR);
				modelResultType = ModelResult.ERROR;
				break;
		}
		tryAgain.set(false);
	}
	
	@Override
	public Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		
		parameters.put(PARAM_USERNAME, username);
		parameters.put(PARAM_PASSWORD, password);
		
		// A null or blank user id is left out of the request.
		if (getUserId() != null && !"".equals(getUserId().trim())) {
			parameters.put(PARAM_USERID, getUserId());
		}
		
		// set device Info
		Locale locale = Locale.getDefault(); // this returns language_COUNTRY
		// For locale de_CH, "de_CH" is sent; for ja_JP, the language is not supported and "en" is
		// sent.
		String languageCountry = locale.toString();
		String language = locale.getLanguage();
		if (supportedLanguages.contains(language) == false) {
			languageCountry = Locale.ENGLISH.getLanguage();
		}
		parameters.put(PARAM_CLIENT_TYPE, clientType);
		parameters.put(PARAM_CLIENT_VERSION, AndroidApplication.versionName);
		parameters.put(PARAM_LANGUAGE, languageCountry);
		parameters.put(PARAM_GUID, getGuid());

		if (twoFACode != null && !twoFACode.isEmpty()) {
			parameters.put(PARAM_2FA, twoFACode);
		}

		Log.d(TAG, "username: " + username + " userid: " + getUserId() + " guid: " + getGuid());
		return parameters;
	}
	
	@Override
	public String getDefinitionType() {
		return "Login";
	}

	@Override
	public String getDefinitionId() {
		return this.username;
	}
	
	/**
	 * Returns false when the reply has no "error" key. An errorCode containing notLoggedIn
	 * triggers a re-login and returns its outcome, and any other code raises
	 * IllegalAccessException carrying that code.
	 */
	public static final boolean checkErrorCodeAndTryLogin(JSONObject jsonObj) throws JSONException, IllegalAccessException {
		// check all json responses for errors
	    if (jsonObj.has("error")) {
	    	JSONObject error = jsonObj.getJSONObject("error");
	    	
	    	if (error.getString("errorCode").contains("notLoggedIn")) {
	    		
	    		return tryLoginAfterUnauthorized();
	    	}
	    	else {
	    		throw new IllegalAccessException(error.getString("errorCode"));
	    	}
	    }

	    return false;
	}
	
	/**
	 * Stops on missing credentials, lost connection, incorrect credentials, success, or after
	 * three failed attempts; each attempt blocks in loadModel until the load ends.
	 */
	public static boolean tryLoginAfterUnauthorized() {
		boolean loginSuccessful = false;
		final int MAX_RETRIES = 3;
		int errorCounter = 0;
		
		// try to log in again, up to MAX_RETRIES times
		while (Util.checkCredentials() && connectionState.isDataConnectionAvailable() && errorCounter < MAX_RETRIES) {
			Log.w(TAG, "Try to autologin after seasion timeout");
			LoginModel loginModel = getLoginModel();
			loginModel.loadModel();
			LoginResult loginResult = loginModel.getLoginResult();
			
			// Incorrect credentials end the loop at once, because retrying with the same
			// credentials cannot succeed.
			if (loginResult.getLoginResult() != null && loginResult.getLoginResult() == false && loginResult.getLoginResultCode() == LoginResult.LoginResultCode.incorrectCredentials) {
				Log.w(TAG, "incorrectCredentials when loading model");
				break;
			}			

			if (getLoginModel().getModelResultType() == ModelResult.SUCCESS) {
				Log.w(TAG, "Login succesfull");
				loginSuccessful = true;
				break;
			}
			
			errorCounter++;
		}
		
		return loginSuccessful;
	}

	@Override
	public void invalidateModel(boolean reloadDataImmediately) {
		// no cache for the login model
	}
	
	public static void syncCookie(Context ctx, String sessionId){
		CookieSyncManager.createInstance(ctx); //instance of a CookieSyncManager is created
		CookieManager cookieManager = CookieManager.getInstance(); //Handles the cookies internally
		
		// retrieve domain for supplied server url
		Uri serverUri = Uri.parse(serverUrl);
		// Only the host is used as the cookie domain, so a port in the server url is dropped.
		String domain = serverUri.getHost();
		
		String cookieString = "JSESSIONID="+sessionId+"; Domain="+domain+"; Path=/;";

		// Uses the static serverUrl, which may have been changed by a redirect during this login.
		cookieManager.setCookie(serverUrl, cookieString); // write the cookie
		
		CookieSyncManager.getInstance().sync(); // flushes the cookie to the persistent store
		
		// the session cookie itself is not logged
		Log.i(LOG_TAG, "syncCookie: cookie synced for " + domain);
	}

	public String getTwoFACode() {
		return this.twoFACode;
	}

	public void setTwoFACode(String twoFACode) {
		this.twoFACode = twoFACode;
	}
}
