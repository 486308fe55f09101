/*
 * Drives the sign-in screen: it takes a username and password, puts them into the shared Model,
 * and runs a LoadModelTask against the singleton LoginModel, which this activity observes.
 * update() receives the outcome and routes it either to dialogs built in onCreateDialog
 * (certificate acceptance, server message, team choice, two-factor code, failure) or to
 * processLoginResult. processLoginResult saves the credentials and then opens MainActivity or
 * returns RESULT_OK to the caller. Observers are attached in onResume and removed in onPause, and
 * connection-state changes switch between the form and an offline notice. The running task,
 * visible dialog id, tutorial state and chosen team survive configuration changes through a
 * LoginActivityOrientationChangeModel that onCreate reads back.
 */
package com.jalranix.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.task.AsyncTaskEx;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.R;
import com.jalranix.android.adapters.TeamAdapter;
import com.jalranix.android.adapters.TutorialPagerAdapter;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.json.LoginResult;
import com.jalranix.android.client.json.LoginResult.LoginResultCode;
import com.jalranix.android.client.json.Team;
import com.jalranix.android.model.ConnectionState;
import com.jalranix.android.model.LoginActivityOrientationChangeModel;
import com.jalranix.android.model.LoginModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.tasks.LoadModelTask;
import com.jalranix.android.util.Util;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginActivity extends SherlockFragmentActivity implements Observer {

    /**
     * Intent extra keys. When both PARAM_USERNAME and PARAM_PASSWORD arrive, onCreate logs in at
     * once without the user pressing the button.
     */
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_USER_ID = "userid";
    public static final String PARAM_PASSWORD = "password";

    /**
     * Static, so it is shared by every instance of this activity. processLoginResult holds it
     * while it checks whether the team chooser is already recorded as visible.
     */
    private static Object accountChooserLock = new Object();

    /**
     * Ids passed to onCreateDialog and kept in visibleDialog. The switch there only knows these
     * values, so any other id builds no dialog and returns null.
     */
    private static final int DIALOG_LOGIN_UNSUCCESSFUL = 1;
    private static final int DIALOG_TEAM_CHOOSER = 2;
    private static final int DIALOG_CERT_ACCEPT = 3;
    private static final int DIALOG_SERVER_MESSAGE = 4;
    private static final int DIALOG_PROGRESS_ID = 0;
    private static final int DIALOG_2FA_SETUP = 5;
    private static final int DIALOG_2FA_REQUIRE = 6;
    private static final int DIALOG_2FA_INVALID = 7;
    private static final int DIALOG_ENTER_PASSWORD = 8;
    
    /**
     * Request code for the mobile sign-up page. onActivityResult matches on it to fill in the new
     * username.
     */
    private static final int SIGNUP_RESULT = 0;

    private static final String LOG_TAG = "LoginActivity";

    private LoginModel loginModel;

    private Button loginButton;
    private Button freeTrial;
    private Button forgotPassword;
    private Button cancelButton;

    /**
     * Id of the last dialog onCreateDialog actually built, or -1 when none. It is saved across
     * configuration changes, and processLoginResult reads it to avoid a second team chooser.
     */
    private int visibleDialog = -1;

    /**
     * The dialog currently shown, replaced on every onCreateDialog call. The 2FA and password text
     * watchers cast this field to reach the positive button, so they act on whichever dialog it
     * holds at that moment.
     */
    Dialog dialog = null;

    private EditText usernameText;
    private EditText passwordText;

    private LinearLayout progressInfoPanel;
    private RelativeLayout loginForm;
    private TextView onlineStateErrorView;

    private Handler handler;
    
    /**
     * Set by submitLoginForm so that Enter on the keyboard and the button cannot start two logins
     * at once. Only an invalid form or update() for a LoginModel notification clears it again.
     */
    private AtomicBoolean loggingIn = new AtomicBoolean(false);

    // Variables for async task
    private LoadModelTask loginTask;
    private AndroidApplication app;
    /**
     * True until the user leaves the tutorial. It is carried through configuration changes so the
     * switcher can be flipped back to the login form.
     */
    private boolean showTutorial = true;

    
    private ViewSwitcher tutorialSwitcher;
    private ViewPager tutorialPager;
    private CirclePageIndicator tutorialIndicator;
    /**
     * Team picked in the chooser that still needs a password. DIALOG_ENTER_PASSWORD uses its name
     * as the title.
     */
    private Team selectedTeam;

    /**
     * Do login and return a result code to the caller instead of starting the main activity
     */
    private boolean loginAndFinish;

    /**
     * Wires up the views and listeners, applies Intent extras (a prefilled username, the
     * loginAndFinish mode or an immediate login), restores retained state, and sets up the
     * optional tutorial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup view of this Activity
        loginModel = LoginModel.getLoginModel();
        setContentView(R.layout.login_activity);

        app = (AndroidApplication) getApplication();
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        handler = new Handler();

        loginForm = (RelativeLayout) findViewById(R.id.loginForm);
        usernameText = (EditText) findViewById(R.id.userName);
        passwordText = (EditText) findViewById(R.id.password);
        progressInfoPanel = (LinearLayout) findViewById(R.id.progress_info_panel);

        loginButton = (Button) findViewById(R.id.loginButton);
        freeTrial = (Button) findViewById(R.id.freeTrial);

        forgotPassword = (Button) findViewById(R.id.forgotPassword);

        onlineStateErrorView = (TextView) findViewById(R.id.loginOnlineStateError);

        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(LOG_TAG, "actionId = " + actionId + " event = " + (event != null ? event.getAction() : "null"));
                // Accepts the Done action and also actionId 0, which is what the editor passes
                // when Enter is pressed without an IME action.
                if (EditorInfo.IME_ACTION_DONE == actionId || actionId == 0) {
                    submitLoginForm(v);
                    return true;
                }
                return false;
            }
            
        });
        loginButton.setOnClickListener(loginListener);

        // The free-trial button is hidden when the sign-up URL for this device type is blank, so a
        // click never opens an empty address.
        if (freeTrial != null) {
            switch (app.getDeviceType()) {

            case Mobile:
                final String mobileSignupUrl = getString(R.string.signupUrlMobile);
                if (mobileSignupUrl != null && !"".equals(mobileSignupUrl.trim())) {
                    freeTrial.setOnClickListener(freeTrialListener);
                } else {
                    freeTrial.setVisibility(View.GONE);
                }
                break;
            case Tablet:
                final String tabletSignupUrl = getString(R.string.signupUrlTablet);
                if (tabletSignupUrl != null && !"".equals(tabletSignupUrl.trim())) {
                    freeTrial.setOnClickListener(freeTrialListener);
                } else {
                    freeTrial.setVisibility(View.GONE);
                }

                break;
            }
        }
        forgotPassword.setOnClickListener(forgotPasswordListener);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "signup" and "loginAndFinish" extras exclude each other: when "signup" is
            // present, loginAndFinish keeps its default of false.
            if (extras.containsKey("signup")) {

                final String username = extras.getString("signup");
                usernameText.setText(username);
                passwordText.requestFocus(View.FOCUS_DOWN);
            } else if (extras.containsKey("loginAndFinish")) {
                loginAndFinish = extras.getBoolean("loginAndFinish", false);
            }
            if (extras.containsKey(PARAM_USERNAME)) {
                usernameText.setText(extras.getString(PARAM_USERNAME));
                passwordText.requestFocus(View.FOCUS_DOWN);
                // Auto-login path: the credentials go straight into Model and the task starts
                // here, bypassing submitLoginForm. The loggingIn flag is therefore not set on this
                // path, and the login controls are hidden by hand.
                if (extras.containsKey(PARAM_PASSWORD)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                    passwordText.setText(extras.getString(PARAM_PASSWORD));

                    Model.setUsername(extras.getString(PARAM_USERNAME));
                    Model.setPassword(extras.getString(PARAM_PASSWORD));
                    Model.setUserId(extras.getString(PARAM_USER_ID));
                    loginTask = new LoadModelTask(loginModel);
                    // Registered early so the result is caught even before onResume. onResume adds
                    // it again, and java.util.Observable ignores an observer that is already
                    // registered.
                    loginModel.addObserver(this);
                    progressInfoPanel.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                    forgotPassword.setVisibility(View.GONE);
                    if (freeTrial != null) {
                        freeTrial.setVisibility(View.GONE);
                    }

                    loginTask.execute();

                    
                }
            }
        }

        // Holds the object returned by onRetainCustomNonConfigurationInstance when this is a
        // configuration-change restart, and null on a fresh start.
        Object retained = getLastCustomNonConfigurationInstance();
        // Was this Activity already initialized? Use saved instance, else
        // start new login procedure
        // or proceed if we came here with additional parameters through the
        // Intent
        if (retained != null) {
            LoginActivityOrientationChangeModel oldModle = (LoginActivityOrientationChangeModel) retained;
            if (oldModle.task != null) {
                loginTask = oldModle.task;

                if (loginTask.getStatus() == AsyncTaskEx.Status.RUNNING) {
                    // TODO :register listener for new activity
                }
            
                // The chosen team is only restored when a task was retained as well.
                selectedTeam = oldModle.selectedTeam;
            }

            // Rebuilds the dialog that was open before the restart. A saved id of -1 matches no
            // case, so nothing is shown.
            onCreateDialog(oldModle.dialogType);
            showTutorial = oldModle.showTutorial;
        }

        
        tutorialSwitcher = (ViewSwitcher) findViewById(R.id.tutorial_switcher);
        tutorialPager = (ViewPager) findViewById(R.id.tutorial_pager);
        tutorialIndicator = (CirclePageIndicator) findViewById(R.id.tutorial_indicator);

        cancelButton = (Button) findViewById(R.id.cancelButton);
        
        Button tutorialLoginButton = (Button) findViewById(R.id.tutorial_login_btn);
        // The tutorial button exists only in layouts that contain the tutorial. Without it, the
        // cancel button that returns to the tutorial has no purpose and is hidden.
        if (tutorialLoginButton != null) {
            

            // The switcher starts on the tutorial, so one showNext flips it to the form when the
            // retained state says the tutorial was already dismissed.
            if (!showTutorial) {
                tutorialSwitcher.showNext();
            }

            
            tutorialLoginButton.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    // Switch to show login form
                    tutorialSwitcher.showNext();
                    showTutorial = false;
    
    
                    // Moves focus to the username and opens the keyboard so the user can type
                    // straight away after leaving the tutorial.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    usernameText.requestFocus();
                    imm.showSoftInput(usernameText, 0);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    // Switch to show tutorial
                    tutorialSwitcher.showNext();
                    // showNext toggles between the two children, so this returns to the tutorial,
                    // and the keyboard is closed to match.
                    showTutorial = true;
    
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(usernameText.getWindowToken(), 0);
                    
                }
            });
        } else {
            if (cancelButton != null) {
                cancelButton.setVisibility(View.GONE);
            }
        }

        if (tutorialPager != null) {
            tutorialPager.setAdapter(new TutorialPagerAdapter());
            tutorialIndicator.setViewPager(tutorialPager);
            // Opaque ARGB grey tones for the unselected and selected indicator dots.
            tutorialIndicator.setPageColor(0xffafafaf);
            tutorialIndicator.setFillColor(0xff555555);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // after a sign-up the new user name is filled in, as the "signup" extra does
        if (requestCode == SIGNUP_RESULT && resultCode == RESULT_OK && data != null && data.hasExtra("signup")) {
            usernameText.setText(data.getStringExtra("signup"));
            passwordText.requestFocus(View.FOCUS_DOWN);
        }
    }

    @Override
    protected void onPause() {
        // Stops observing while in the background. Any open dialog is also dismissed here, which
        // is why onCreate can rebuild it from visibleDialog after a restart.
        Model.connectionState.deleteObserver(this);

        loginModel.deleteObserver(this);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        Model.connectionState.addObserver(this);
        loginModel.addObserver(this);

        // The connection state is read directly on resume because changes made while paused were
        // not observed.
        if (Model.connectionState.isDataConnectionAvailable()) {
            loginForm.setVisibility(View.VISIBLE);
            onlineStateErrorView.setVisibility(View.GONE);
        } else {
            loginForm.setVisibility(View.GONE);
            onlineStateErrorView.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.welcome_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.settings:
            // Opening settings also closes the login screen.
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
            finish();
            return true;
        case R.id.exit:
            finish();
            return true;
        default:
            return false;
        }
    }

    /**
     * Builds and immediately shows the dialog for the given id, stores it in dialog, and records
     * the id in visibleDialog only when something was built. Callers off the UI thread go through
     * createDialogOnUI.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Cleared first, so an id that builds nothing leaves visibleDialog as it was.
        dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_LOGIN_UNSUCCESSFUL:
            // The failure dialog is skipped unless Util.checkCredentials() is true or the username
            // field has non-blank text.
            if (Util.checkCredentials() || !"".equals(usernameText.getText().toString().trim())) {
                // Stays empty when there is no login result, so the dialog then shows only its
                // title.
                String message = "";
                if (loginModel.getLoginResult() != null) {
                    switch (loginModel.getLoginResult().getLoginResultCode()) {
                    case passwordExpired:
                        message = getString(R.string.login_activity_password_expired);
                        break;
                    case SERVER_UNREACHABLE:
                        message = getString(R.string.login_activity_server_unreachable);
                        break;
                    case accountExpired:
                        message = getString(R.string.login_activity_account_expired);
                        break;
                    case accountIsDisabled:
                        message = getString(R.string.login_activity_account_disabled);
                        break;
                    case accountIsDeactivated:
                        message = getString(R.string.login_activity_account_deactivated);
                        break;
                    case accountIsDeleted:
                        message = getString(R.string.login_activity_account_deleted);
                        break;
                    case freeAppNotAllowed:
                        message = getString(R.string.info_login_app_cannot_be_used_with_free_account);
                        break;
                    case ipNotOnWhiteList:
                        message = getString(R.string.info_login_ip_not_on_whitelist);
                        break;
                    case userNotFound:
                    case incorrectCredentials:
                        message = getString(R.string.login_activity_incorrect_uname_pwd);
                        break;
                    case ERROR:
                    case redirect:
                    case successfullyLoggedIn:
                        message = getString(R.string.login_activity_cannot_login);
                        break;
                    default:
                        // Unlisted codes show the raw enum name. For example, a twoFaCodeRequired
                        // result reaching this path would display "twoFaCodeRequired".
                        message = loginModel.getLoginResult().getLoginResultCode().toString();
                        break;
                    }
                }

                builder.setTitle(R.string.login_activity_login_unsuccessful).setMessage(message).setCancelable(false)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });
                dialog = builder.show();
            }
            break;

        case DIALOG_TEAM_CHOOSER:

            // Assumes the login result carries a team list. processLoginResult opens this case
            // only for the chooseUser code.
            final List<Team> teams = loginModel.getLoginResult().getTeams();
            builder.setTitle(R.string.login_activity_choose_account);
            builder.setCancelable(false);

            TeamAdapter adapter = new TeamAdapter(this, teams);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Team team = teams.get(item);
                        final String text = team.getId() + " " + team.getName() + " " + team.getEmail();

                        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                        // Picking a team switches the login identity to that team's id and email,
                        // keeping the password already in Model.
                        Model.setUserId(team.getId());
                        Model.setUsername(team.getEmail());
                        dialog.dismiss();
                        // A validated team retries the login right away. Otherwise the team is
                        // kept in selectedTeam and a password is asked for first.
                        if (team.isValidated()) {
                            createDialogOnUI(DIALOG_PROGRESS_ID);
                            loginTask = new LoadModelTask(loginModel);
                            loginTask.execute();
                        }  else {
                            selectedTeam = team;
                            createDialogOnUI(DIALOG_ENTER_PASSWORD);
                        }

                    }

            });
            dialog = builder.show();
            break;

        case DIALOG_CERT_ACCEPT:
            builder.setTitle(R.string.invalid_certificate_title).setMessage(R.string.invalid_certificate_question)
                    .setCancelable(false).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        // Accept this certificate and
                        // retry to
                        // connect to the server
                        Model.acceptCertFromUrl = Model.serverUrl;

                        NetworkUtilities.httpClient = null;
                        
                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("acceptCertificate", Model.serverUrl);
                        editor.commit();
                        
                        dialog.cancel();
                        loginTask = new LoadModelTask(loginModel);
                        loginTask.execute();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Finish this activity
                        LoginActivity.this.finish();
                        return;
                    }
                });
            dialog = builder.show();
            break;
        case DIALOG_SERVER_MESSAGE:
            // Final so the button listeners can hand the same result to processLoginResult once
            // the message is closed.
            final com.jalranix.android.client.json.LoginResult result = loginModel.getLoginResult();

            builder.setTitle(R.string.login_activity_server_message_title).setMessage(result.getDisplayMessage())
                    .setCancelable(false)
                    .setNegativeButton(R.string.dialog_close, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            processLoginResult(result);

                        }
                    });
            // The Open button appears only when the result carries a URL. Both buttons continue
            // with processLoginResult, so the message never stops the login from finishing.
            if (result.getDisplayUrl() != null) {
                builder.setPositiveButton(R.string.dialog_open, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(result.getDisplayUrl()));
                        startActivity(i);
                        dialog.cancel();
                        processLoginResult(result);
                    }

                });
            }
            dialog = builder.show();
            break;
        case DIALOG_2FA_SETUP:
            builder.setTitle(R.string.login_activity_2fa_title)
            .setMessage(R.string.login_activity_2fa_setup)
                            .setCancelable(false)
                            .setNegativeButton(R.string.dialog_dismiss, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Only the dismiss and cancel buttons of the 2FA and password
                                    // dialogs reset visibleDialog to -1. The other dialogs leave
                                    // their id recorded after closing.
                                    visibleDialog = -1;
                                }
                            });
            dialog = builder.show();
            break;
        case DIALOG_2FA_REQUIRE:
            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewGroup = layoutInflater.inflate(R.layout.twofa_dialog, null);
            final EditText twoFAEditText = (EditText)viewGroup.findViewById(R.id.twofa_edit);
            // The extra info picks the message. "TOTP" gives the authenticator text, while
            // "SMS:xyz" gives the SMS text with "xyz", the part after the four-character prefix.
            // Any other value leaves the dialog without a message.
            if (loginModel.getLoginResult().getExtraInfo().equals("TOTP")) {
                builder.setMessage(R.string.login_activity_2fa_require);
            } else if (loginModel.getLoginResult().getExtraInfo().startsWith("SMS:")) {
                builder.setMessage(getString(R.string.login_activity_2fa_require_sms, loginModel.getLoginResult().getExtraInfo().substring(4)));
            }
            builder.setTitle(R.string.login_activity_2fa_title)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  // The code is stored on the login model before the new task
                                  // starts, so the task can include it in the next request.
                                  loginModel.setTwoFACode(twoFAEditText.getText().toString());  
                                  dialog.dismiss();
                                  createDialogOnUI(DIALOG_PROGRESS_ID);
                                  loginTask = new LoadModelTask(loginModel);
                                  loginTask.execute();
                                }
                            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    visibleDialog = -1;
                                }
                            });
            
            // The Continue button is enabled only while the field is non-empty. For example,
            // typing one digit enables it and deleting it disables it again.
            twoFAEditText.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                   
                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); 
                    } else {
                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); 
                    }
                }
            });
            builder.setView(viewGroup);
            dialog = builder.show();
            ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            break;
        case DIALOG_2FA_INVALID:
            // Same flow as DIALOG_2FA_REQUIRE, but with a fixed message saying the previous code
            // was rejected.
            final LayoutInflater layoutInflater1 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewGroup1 = layoutInflater1.inflate(R.layout.twofa_dialog, null);
            final EditText twoFAEditText1 = (EditText)viewGroup1.findViewById(R.id.twofa_edit);
            
            builder.setTitle(R.string.login_activity_2fa_title)
            .setMessage(R.string.login_activity_2fa_invalid)
                            .setCancelable(false)
                            .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  loginModel.setTwoFACode(twoFAEditText1.getText().toString());  
                                  dialog.dismiss();
                                  createDialogOnUI(DIALOG_PROGRESS_ID);
                                  loginTask = new LoadModelTask(loginModel);
                                  loginTask.execute();
                                }
                            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    visibleDialog = -1;
                                }
                            });
            
            twoFAEditText1.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                   
                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); 
                    } else {
                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); 
                    }
                }
            });
            builder.setView(viewGroup1);
            dialog = builder.show();
            ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            break;
        case DIALOG_ENTER_PASSWORD:
            final LayoutInflater layoutInflater2 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewGroup2 = layoutInflater2.inflate(R.layout.twofa_dialog_password, null);
            final EditText twoFAPassword = (EditText)viewGroup2.findViewById(R.id.twofa_password);
           
            // Assumes selectedTeam was set by the team chooser before this id is requested.
            builder.setTitle(selectedTeam.getName()).setMessage(R.string.login_activity_2fa_password)
                            .setCancelable(false)
                            .setPositiveButton(R.string.login_activity_login, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  Model.setPassword(twoFAPassword.getText().toString());  
                                  dialog.dismiss();
                                  createDialogOnUI(DIALOG_PROGRESS_ID);
                                  loginTask = new LoadModelTask(loginModel);
                                  loginTask.execute();
                                }
                            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // Cancelling drops the team id chosen in the chooser and
                                    // restores the normal login controls.
                                    Model.setUserId(null);
                                    visibleDialog = -1;
                                    stopLoginProgressUI();
                                }
                            });
            
            twoFAPassword.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                
                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                   
                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); 
                    } else {
                        ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); 
                    }
                }
            });
            builder.setView(viewGroup2);
            dialog = builder.show();
            ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            break;
        }

        if (dialog != null) {
            visibleDialog = id;
        }

        return dialog;

    }

    /**
     * Hands the running task, the visible dialog id, the tutorial flag and the chosen team to the
     * next instance. onCreate reads them back through getLastCustomNonConfigurationInstance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        LoginActivityOrientationChangeModel orientationChangeModel = new LoginActivityOrientationChangeModel();
        orientationChangeModel.task = loginTask;
        orientationChangeModel.dialogType = visibleDialog;
        orientationChangeModel.showTutorial = showTutorial;
        orientationChangeModel.selectedTeam = selectedTeam;
        return orientationChangeModel;
    }

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitLoginForm(v);
        }
    };

    private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the in-app web page in forgot-password mode. No result comes back.
            Intent intent = new Intent(LoginActivity.this, WebPageActivity.class);
            intent.putExtra("forgot_password", true);
            startActivity(intent);
        }
    };

    private View.OnClickListener freeTrialListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // On mobile, the in-app sign-up page is started for a result so the new username can
            // be prefilled. On tablets, the sign-up URL opens in an external viewer with no
            // result.
            switch (app.getDeviceType()) {

            case Mobile:
                Intent intent = new Intent(LoginActivity.this, WebPageActivity.class);
                intent.putExtra("signup", true);
                startActivityForResult(intent, SIGNUP_RESULT);
                break;
            case Tablet:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.signupUrlTablet)));
                startActivity(i);
                break;
            }

        }
    };

    /**
     * Validates the login form and starts the login task
     */
    private void submitLoginForm(View view) {
        // Only the first caller gets past this while a login is pending. Later calls return
        // without doing anything.
        if (loggingIn.compareAndSet(false, true)) {

            final String username = usernameText.getText().toString();
            final String password = passwordText.getText().toString();

            boolean validForm = true;

            // The password is checked before the username, so when both are blank the username
            // field ends up with the focus. Whitespace-only input counts as blank.
            if ("".equalsIgnoreCase(password.trim())) {
                validForm = false;
                passwordText.requestFocus(View.FOCUS_DOWN);
                passwordText.setError(getString(R.string.login_activity_error_empty_password));
            }
            if ("".equalsIgnoreCase(username.trim())) {
                validForm = false;
                usernameText.requestFocus(View.FOCUS_DOWN);
                usernameText.setError(getString(R.string.login_activity_error_empty_username));
            }

            if (validForm) {

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
                // With no data connection, nothing is sent and loggingIn stays set.
                if (Model.connectionState.isDataConnectionAvailable()) {

                    // The credentials go into the shared Model first because the task reads them
                    // from there. Only then is the task built and started.
                    Model.setUsername(username);
                    Model.setPassword(password);
                    createDialogOnUI(DIALOG_PROGRESS_ID);
                    loginTask = new LoadModelTask(loginModel);
                    progressInfoPanel.setVisibility(View.VISIBLE);
                    loginButton.setVisibility(View.GONE);
                    if (cancelButton != null) {
                        cancelButton.setVisibility(View.GONE);
                    }
                    forgotPassword.setVisibility(View.GONE);
                    if (freeTrial != null) {
                        freeTrial.setVisibility(View.GONE);
                    }
                    loginTask.execute();
                }
            } else {
                loggingIn.set(false);
            }
        }
    }

    /**
     * Called when the LoginModel or the ConnectionState notifies its observers. Every UI change
     * here is routed onto the UI thread through createDialogOnUI, handler.post or loginForm.post.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof LoginModel) {
            // An SSL failure takes priority over the model result and asks the user to accept the
            // certificate. On this path loggingIn is not cleared.
            if (loginModel.getNetworkResultType() == Model.NetworkResultType.SSLException) {
                createDialogOnUI(DIALOG_CERT_ACCEPT);

            } else {
                switch (loginModel.getModelResultType()) {

                case SUCCESS: {
                    com.jalranix.android.client.json.LoginResult result = loginModel.getLoginResult();
                    // A non-blank server message is shown first. Its buttons then call
                    // processLoginResult, so the outcome is deferred rather than dropped.
                    if (result.getDisplayMessage() != null && !"".equals(result.getDisplayMessage().trim())) {
                        createDialogOnUI(DIALOG_SERVER_MESSAGE);
                    } else {
                        processLoginResult(result);
                    }
                    break;
                }

                case ERROR: {
                    // The three 2FA codes open their own dialogs. Any other error also wipes the
                    // stored credentials.
                    boolean is2FA = false;
                    handler.post(new Runnable() {
                        public void run() {
                            stopLoginProgressUI();
                        }
                    });
                    com.jalranix.android.client.json.LoginResult result = loginModel.getLoginResult();
                    if (result != null) {
                        if (result.getLoginResultCode().equals(LoginResultCode.twoFaSetupRequired)) {
                            is2FA = true;
                            createDialogOnUI(DIALOG_2FA_SETUP);
                        } else if (result.getLoginResultCode().equals(LoginResultCode.twoFaCodeRequired)) {
                            is2FA = true;
                            createDialogOnUI(DIALOG_2FA_REQUIRE);
                        } else if (result.getLoginResultCode().equals(LoginResultCode.twoFaCodeInvalid)) {
                            is2FA = true;
                            createDialogOnUI(DIALOG_2FA_INVALID);
                        }
                    }
                    if (!is2FA) {
                        SharedPreferences preferences = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("pref_account_provisioned", false);
                        // The blanks are written to Model and then saved, so a later start does
                        // not retry the rejected username and password.
                        Model.setUsername("");
                        Model.setPassword("");

                        editor.putString("userName", Model.getUsername()).putString("password", Model.getPassword());
                        editor.commit();

                        createDialogOnUI(DIALOG_LOGIN_UNSUCCESSFUL);
                    }
                    break;
                }

                default:
                    createDialogOnUI(DIALOG_LOGIN_UNSUCCESSFUL);
                    break;
                }
                // Cleared after every LoginModel outcome, so the form can be submitted again even
                // while a follow-up dialog is open.
                loggingIn.set(false);
            }
        } else if (observable instanceof ConnectionState) {
            // Connection changes flip the form and the offline notice the same way onResume does.
            loginForm.post(new Runnable() {
                public void run() {
                    if (!Model.connectionState.isDataConnectionAvailable()) {
                        loginForm.setVisibility(View.GONE);
                        onlineStateErrorView.setVisibility(View.VISIBLE);

                    } else {
                        loginForm.setVisibility(View.VISIBLE);
                        onlineStateErrorView.setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    /**
     * Handles a result that arrived with a success model type. Only a true login flag together
     * with successfullyLoggedIn finishes the login, and chooseUser opens the team chooser.
     * Anything else restores the controls and shows the failure dialog.
     */
    private void processLoginResult(final com.jalranix.android.client.json.LoginResult result) {
        if (result.getLoginResult() && result.getLoginResultCode().equals(LoginResultCode.successfullyLoggedIn)) {

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();

          
            // The user id from the result replaces any id set while choosing a team, and the team
            // name is looked up by that id. For example, user id 42 matches the team whose id is
            // "42". If no team matches, the current team name is left as it was.
            Model.setUserId(String.valueOf(result.getUserId()));

            if (result.getTeams() != null) {
                for (Team team : result.getTeams()) {
                    if (team.getId().equals(String.valueOf(result.getUserId()))) {
                        Model.setCurrentTeamName(team.getName());
                        break;
                    }
                }
            }

            // Credentials, id, team name and the current locale language are saved together in one
            // commit.
            editor.putString("userName", Model.getUsername()).putString("password", Model.getPassword()).putString("userId",
                            Model.getUserId()).putString("teamName", Model.getCurrentTeamName()).putString("pref_last_language", Locale.getDefault().getLanguage());
           
            editor.commit();

            // The check runs after the commit, so a response without base URLs throws only after
            // the credentials have been stored.
            if (result.getInterfaceDefinition() == null || result.getInterfaceDefinition().getBaseUrls() == null) {
                throw new IllegalStateException("InterfaceDefinition not set in Login response");
            }
            // In loginAndFinish mode only RESULT_OK goes back to the caller. Otherwise
            // MainActivity is started with FLAG_ACTIVITY_CLEAR_TOP and this screen closes.
            if (!loginAndFinish) {
                Log.d(LOG_TAG, "Starting main activity");
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setResult(RESULT_OK);
                startActivity(intent);
                finish();
                
            } else {
                setResult(RESULT_OK);
                finish();
            }

        } else if (result.getLoginResult() && result.getLoginResultCode().equals(LoginResultCode.chooseUser)) {
            synchronized (accountChooserLock) {
                // Skips the chooser when it is already recorded as visible. visibleDialog is only
                // updated once the posted onCreateDialog runs on the UI thread.
                if (visibleDialog != DIALOG_TEAM_CHOOSER) {
                   
                    createDialogOnUI(DIALOG_TEAM_CHOOSER);

                }
            }
        } else {
            handler.post(new Runnable() {
                public void run() {
                    stopLoginProgressUI();
                }
            });
            createDialogOnUI(DIALOG_LOGIN_UNSUCCESSFUL);
        }
    }

    /**
     * Lets background callers such as update() build dialogs. runOnUiThread runs the code at once
     * when already on the UI thread and posts it otherwise.
     */
    private void createDialogOnUI(final int id) {
        runOnUiThread(new Runnable() {
            public void run() {
                onCreateDialog(id);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED to a caller, including one using loginAndFinish.
        setResult(RESULT_CANCELED);
        finish();

    }

    /**
     * Reverses the hiding done when a login starts. The free-trial button comes back only on
     * tablets and stays hidden on mobile even when a sign-up URL is set.
     */
    private void stopLoginProgressUI() {
        progressInfoPanel.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        if (cancelButton != null) {
            cancelButton.setVisibility(View.VISIBLE);
        }
        forgotPassword.setVisibility(View.VISIBLE);
        if (freeTrial != null) {
            switch (app.getDeviceType()) {

            case Mobile:
                freeTrial.setVisibility(View.GONE);
                break;
            case Tablet:
                freeTrial.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

}
