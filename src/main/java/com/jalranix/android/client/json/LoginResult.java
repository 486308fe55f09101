/*
 * Parses a login response from a Jackson stream into a LoginResult. The result holds a success
 * flag, a status code, the jsessionid text, a user id, teams, redirect and display texts, extra
 * info and a nested interface definition. valueOf walks the top-level object until it meets the
 * "result" key and fills a fresh instance from that object. It hands team entries to Team.valueOf
 * and the interface definition to InterfaceDefinitionResult.valueOf, then returns at once. Fields
 * the response omits keep their defaults: loginResult false, loginResultCode ERROR and the rest
 * null.
 */
package com.jalranix.android.client.json;

import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoginResult {

    /**
     * Constants are looked up by name through LoginResultCode.valueOf, so each name must equal the
     * incoming text exactly, including case; renaming a constant stops that code from parsing.
     */
    public static enum LoginResultCode {
        successfullyLoggedIn,
        userNotFound,
        incorrectCredentials,
        accountExpired,
        accountIsDisabled,
        accountIsDeactivated,
        accountIsDeleted,
        redirect,
        chooseUser,
        freeAppNotAllowed,
        ipNotOnWhiteList,
        passwordExpired,
        twoFaSetupRequired,
        twoFaCodeRequired,
        twoFaCodeInvalid,
		ERROR,
        SERVER_UNREACHABLE,
    }

    private static final String TAG = "LoginResult";
    /**
     * Keys read only inside the result object; USERID is "userID", which differs in case from the
     * "userid" key in the constant classes.
     */
    private static final String LOGIN_RESULT = "loginResult";
    private static final String LOGIN_RESULT_CODE = "loginResultCode";
    private static final String JSESSIONID = "jsessionid";
    private static final String USERID = "userID";
    private static final String TEAMS = "teams";
    private static final String REDIRECT = "redirect";
    private static final String DISPLAY_MESSAGE = "displayMessage";
    private static final String DISPLAY_URL = "displayURL";
    private static final String EXTRA_INFO = "extrainfo";

    private String jsessionid;
    private Long userId;
    /**
     * Together with the ERROR default below, this means a result object with neither key reads as
     * loginResult false with code ERROR.
     */
    private Boolean loginResult = false;
    private LoginResultCode loginResultCode = LoginResultCode.ERROR;
    private List<Team> teams;
    private String redirect;
    private String displayMessage;
    private String displayUrl;
    private String extraInfo;
    private InterfaceDefinitionResult interfaceDefinition;
    private static final String INTERFACE_DEFINITION = "interfaceDefinition";


    /*
     * Skips to the "result" object and reads its fields; returns null when there is none.
     */
    public static LoginResult valueOf(JsonParser jp) throws JsonParseException, IOException {
        // Expects the parser on the START_OBJECT of the whole response; each pass moves to a
        // top-level field name and then to its value.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String field = jp.getCurrentName();
            jp.nextToken();
            if ("result".equals(field)) {
                LoginResult result = new LoginResult();
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String fld = jp.getCurrentName();
                    jp.nextToken();
                    if (LOGIN_RESULT_CODE.equals(fld)) {
                        // Enum valueOf throws IllegalArgumentException for text that is no
                        // constant name, e.g. "successfullyLoggedIn" maps but
                        // "SUCCESSFULLYLOGGEDIN" throws, and nothing here catches it.
                        result.loginResultCode = LoginResultCode.valueOf(jp.getText());
                    } else if (LOGIN_RESULT.equals(fld)) {
                        result.loginResult = jp.getBooleanValue();
                    } else if (JSESSIONID.equals(fld)) {
                        result.jsessionid = jp.getText();
                    } else if (USERID.equals(fld)) {
                        // getLongValue needs a numeric token that fits in a long; any other token
                        // makes Jackson throw.
                        result.userId = jp.getLongValue();
                    } else if (TEAMS.equals(fld)) {
                        // A present teams key replaces null with a list, so an empty array yields
                        // an empty list while a missing key leaves teams null.
                        result.teams = new ArrayList<Team>();
                        // Each nextToken lands on an element's first token for Team.valueOf, which
                        // must leave the parser on that element's last token so the next call
                        // reaches the following element or END_ARRAY.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                        	Team team = Team.valueOf(jp);
					    	result.teams.add(team);
                        }
                    } else if (REDIRECT.equals(fld)) {
                        result.redirect = jp.getText();
                    } else if (DISPLAY_MESSAGE.equals(fld)) {
                        result.displayMessage = jp.getText();
                    } else if (DISPLAY_URL.equals(fld)) {
                        result.displayUrl = jp.getText();
                    } else if (INTERFACE_DEFINITION.equals(fld)) {
                    	// The parser sits on the value's first token when
                    	// InterfaceDefinitionResult.valueOf takes over, and that call consumes the
                    	// nested value.
                    	result.interfaceDefinition = InterfaceDefinitionResult.valueOf(jp);
                    } else if (EXTRA_INFO.equals(fld)) {
                        result.extraInfo = jp.getText();
                    } else {
                        Log.e(TAG, "Unrecognized field '" + fld + "'!");
                        jp.skipChildren();
                    }
                }
                // Returns as soon as the result object closes; top-level fields after it are not
                // read and the parser stays inside the outer object.
                return result;
            }
            // Skips any top-level value other than result, including whole nested objects and
            // arrays.
            jp.skipChildren();
        }
        // Reached only when the outer object ends without a result key.
        return null;
    }

    public Boolean getLoginResult() {
        return loginResult;
    }

    public void setLoginResult(Boolean loginResult) {
        this.loginResult = loginResult;
    }

    public LoginResultCode getLoginResultCode() {
        return loginResultCode;
    }

    public void setLoginResultCode(LoginResultCode loginResultCode) {
        this.loginResultCode = loginResultCode;
    }

    public String getJsessionid() {
        return jsessionid;
    }

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    public List<Team> getTeams() {
        return teams;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }
    public InterfaceDefinitionResult getInterfaceDefinition() {
    	return interfaceDefinition;
    }

    public void setInterfaceDefinition(InterfaceDefinitionResult interfaceDefinition) {
    	this.interfaceDefinition = interfaceDefinition;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }
}
