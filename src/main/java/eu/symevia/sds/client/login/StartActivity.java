package eu.symevia.sds.client.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.symevia.sds.client.DirectoryActivity;
import eu.symevia.sds.client.R;
import eu.symevia.sds.client.SdsApplication;
import eu.symevia.sds.client.model.AuthData;
import eu.symevia.sds.client.model.UserData;
import eu.symevia.sds.client.task.ServerDataQueryTask;
import eu.symevia.sds.client.view.AppUpdateDialogFragment;
import eu.symevia.sds.client.view.ChangeServerDialogFragment;
import eu.symevia.sds.client.view.ErrorDialogFragment;
import eu.symevia.sds.rest.SdsResponseCode;

/**
 * Start up activity which tries to connect to the server and presents further options like
 * register or change server (if possible).
 */
public class StartActivity extends AppCompatActivity implements
    AppUpdateDialogFragment.UpdateDialogListener,
    ChangeServerDialogFragment.Callback,
    ErrorDialogFragment.ErrorDialogListener,
    ServerDataQueryTask.Callback {

    //==============================================================================================
    // Constants
    //==============================================================================================

    private final static String LOG_TAG = StartActivity.class.getSimpleName();

    // State keys for restoration from saved state
    private static final String STATE_TASK_ACTIVE = "task_active";

    // Fragment tags
    private static final String FRAGMENT_TAG_UPDATE = "update_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";
    private static final String FRAGMENT_TAG_CHANGE_SERVER = "change_server_fragment";

    //==============================================================================================
    // Fields
    //==============================================================================================

    private ServerDataQueryTask mServerDataTask;

    /**
     * True from execute until a callback arrives or the progress dialog is dismissed. Stays true
     * across onPause so that onResume restarts the check.
     */
    private boolean mIsServerDataTaskActive = false;

    private SdsApplication mApplication;

    // Dialogs
    private ProgressDialog mProgressDialog;

    //==============================================================================================
    // Activity lifecycle
    //==============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (SdsApplication) getApplication();
        // A check running before a recreation is started again in onResume.
        if (savedInstanceState != null) {
            mIsServerDataTaskActive = savedInstanceState.getBoolean(STATE_TASK_ACTIVE, false);
        }

        AuthData authData = mApplication.getAuthData();
        UserData userData = mApplication.getUserData();

        // Check if the user is already logged in
        boolean isLoggedIn = false;
        // Counts as logged in only with a stored password and user data that has no pending EULA,
        // user name or password step. Any pending step sends the user through the normal start
        // screen.
        if (authData != null && authData.getPassword() != null) {
            isLoggedIn = true;
        }

        if (userData == null
                || userData.needsToAcceptEula() == true
                || userData.needsToChangeUserName() == true
                || userData.needsToChangePassword() == true) {
            isLoggedIn = false;
        }

        if (isLoggedIn) {
            // Start directory activity
            Intent intent = new Intent(this, DirectoryActivity.class);
            startActivity(intent);
            // finish() does not leave onCreate; the rest of the setup below still runs.
            finish();
        }

        setContentView(R.layout.activity_start);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);

        // Check if migration container is available, otherwise continue
        View container = findViewById(R.id.container_migration);
        // Null checks let a layout omit these views. The migration hint is visible only on first
        // usage while the old settings are still present.
        if (container != null) {
            if (checkFirstUsage()) {
                container.setVisibility(View.VISIBLE);
            }
            else {
                container.setVisibility(View.GONE);
            }
        }

        // Setup buttons
        Button loginButton = (Button) findViewById(R.id.button);
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    attemptConnectionCheck();
                }
            });
        }
        // Setup register option
        boolean isRegisterEnabled = getResources().getBoolean(R.bool.start_register_enabled);
        View registerContaier = findViewById(R.id.container_register_text);
        if (registerContaier != null) {
            if (isRegisterEnabled) {
                registerContaier.setVisibility(View.VISIBLE);
            }
            else {
                registerContaier.setVisibility(View.GONE);
            }
        }
        TextView registerButton = (TextView) findViewById(R.id.button_register);
        if (registerButton != null) {
            registerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open web browser with register link
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.start_register_link_url)));
                    startActivity(intent);
                }
            });
        }

        // Setup progress dialog
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.start_progress));
        // Dismissing the dialog cancels the running query and marks it inactive. onSuccess and
        // onFailure also dismiss it, so this also runs after a task has already completed.
        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mIsServerDataTaskActive = false;
                mServerDataTask.cancel(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The task cancelled in onPause is not resumed; a new check is started instead.
        if (mIsServerDataTaskActive) {
            attemptConnectionCheck();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels without clearing the flag, so onResume starts a new check.
        if (mIsServerDataTaskActive) {
            mServerDataTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog's window must not outlive the activity; the saved flag restarts the check.
        mProgressDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_TASK_ACTIVE, mIsServerDataTaskActive);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_start_action, menu);
        // Show menu items if the app is configured that way
        if (getResources().getBoolean(R.bool.start_server_changeable)) {
            MenuItem changeServer = menu.findItem(R.id.action_change_server);
            changeServer.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.action_change_server:
                onChangeServer();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    /**
     * Called when the user wants to change the server.
     */
    private void onChangeServer() {
        String serverName = mApplication.getSettings().getServerName();

        ChangeServerDialogFragment
            .newInstance(serverName)
            .show(getSupportFragmentManager(), FRAGMENT_TAG_CHANGE_SERVER);
    }

    /**
     * The new host name is used by the next connection check, because attemptConnectionCheck reads
     * the setting on every call.
     */
    @Override
    public void onChangeServerDialogOk(String newHostname) {
        // Update host name setting
        mApplication.getSettings().setServerName(newHostname);
    }

    @Override
    public void onChangeServerDialogCancel() { /* Nothing to do */ }

    @Override
    public void onUpdateDialogUpdate() {
        openPlayStore();
    }

    @Override
    public void onUpdateDialogCancel() { /* Nothing to do */ }

    @Override
    public void onErrorDialogOk(String fragmentTag) { /* Nothing to do */ }

    /**
     * Queries the server data of the configured server to check the connection.
     */
    private void attemptConnectionCheck() {
        // Show progress dialog
        mProgressDialog.show();

        // A new task is created for each attempt, using the server name from settings at this
        // moment.
        mServerDataTask = new ServerDataQueryTask(mApplication);
        mServerDataTask.setCallback(this);
        mServerDataTask.execute(mApplication.getSettings().getServerName());
        // Set after execute, so the dismiss listener never sees the flag true with no task
        // assigned.
        mIsServerDataTaskActive = true;
    }

    //==============================================================================================
    // ServerDataQueryTask.Callback implementation
    //==============================================================================================

    @Override
    public void onSuccess() {
        // Cleared before the dismiss, which also fires the dismiss listener; that listener clears
        // the flag again and cancels the task that has just finished.
        mIsServerDataTaskActive = false;
        mProgressDialog.dismiss();
        // StartActivity is not finished here, so it stays below the login screen.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    public void onFailure(SdsResponseCode errorCode) {
        mIsServerDataTaskActive = false;
        mProgressDialog.dismiss();

        // A server update gets the update dialog, whose update action opens the store listing.
        // Every other code gets a generic error dialog with the code's text.
        if (errorCode == SdsResponseCode.SERVER_UPDATED) {
            AppUpdateDialogFragment
                .newInstance(R.string.title_update, errorCode.getTextResId(), false)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_UPDATE);

        }
        else {
            String title = getString(R.string.title_error);
            String message = getString(errorCode.getTextResId());

            ErrorDialogFragment
                .newInstance(title, message)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
        }
    }

    //==============================================================================================
    // Migration
    //==============================================================================================

    /**
     * Returns true if a migration from the old app is necessary. This is the case if the new app
     * is started for the first time and the old settings still exist.
     *
     * @return true if a migration is necessary
     */
    private boolean checkFirstUsage() {
        // Check if app was started for the first time
        if (!mApplication.getStates().isFirstUsage()) {
            // If not it can't be a migration
            return false;
        }

        //
        // Check if old app settings still exists
        //

        // Old preference key of the host name
        String hostUriKey = "host_uri";

        // Only the presence of the old key matters; its value is never read.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasHostUri = pref.contains(hostUriKey);

        return hasHostUri;
    }

    //==============================================================================================
    // Helper methods
    //==============================================================================================

    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.sdsclient"));
        startActivity(intent);
    }
}
