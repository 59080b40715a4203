/*
 * Holds the app-wide objects and the locally cached account data, and builds them once in onCreate
 * in a fixed order. First the database file is renamed if needed and opened. Next, the single-row
 * tables are loaded into fields and the stored server name is migrated. Folders, the User-Agent,
 * the HTTP stack and the notification channels follow. The store and remove methods keep each
 * in-memory field and its table row in step, writing the field first and then the database.
 * Network services come from Retrofit instances that share one OkHttpClient and one Gson, so both
 * must exist before any Retrofit is created.
 */
package com.pelladex.client;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelladex.client.activity.applock.AppLockHelper;
import com.pelladex.client.data.DbContract;
import com.pelladex.client.data.DbHelper;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.BrandingData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.upload.CameraUploadNotifier;
import com.pelladex.client.service.upload.UploadNotifier;
import com.pelladex.client.util.StringUtils;
import com.pelladex.client.util.TLSSocketFactory;
import com.pelladex.instabrand.InstabrandService;
import com.pelladex.rest.PelladexService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PelladexApplication extends Application {

    private static final String LOG_TAG = PelladexApplication.class.getSimpleName();

    /**
     * In the code shown, read only by initUserAgent, which uses its first eight characters.
     */
    private static final String BRANDING_ID = "522cc2c2-a4ab-4e35-9904-779789dab187";

    /**
     * Created in onCreate before anything else reads settings or states, and handed out through
     * the getters below.
     */
    private PelladexGlobals mGlobals;
    private PelladexSettings mSettings;
    private PelladexStates mStates;
    /**
     * Opened per operation: every read or write below asks it for a database handle and closes
     * that handle when finished.
     */
    private DbHelper mDbHelper;
    private Gson mGson;
    private OkHttpClient mOkHttpClient;
    private Retrofit mRetrofit;
    private BrandingHelper mBrandingHelper;
    private AppLockHelper mAppLockHelper;
    private UploadNotifier mUploadNotifier;
    private CameraUploadNotifier mCameraUploadNotifier;
    private String mUserAgent;
    /**
     * Cached copies of single-row tables, filled by initData and replaced by the store and remove
     * methods; each is null while its table has no row.
     */
    private AuthData mAuthData;
    private TokenData mTokenData;
    private ServerData mServerData;
    private BrandingData mBrandingData;
    private UserData mUserData;
    private String mEncryptionPassword;
    private TokenRefresher mTokenRefresher;
    private UserDataUpdater mUserDataUpdater;

    /**
     * Written only by initConnectivityState, so it reflects the network at the last call of that
     * method, not the live state.
     */
    private boolean mIsConnected = false;
    /**
     * Keeps the ConnectivityManager type of the active network, or 0 when there was none at the
     * last check.
     */
    private int mConnectionType = 0;

    @Override
    public void onCreate() {
        // The steps below depend on each other's results, so their order matters; moving one can
        // leave a field null when a later step reads it.
        super.onCreate();

        initLogger();

        mStates = new PelladexStates(this);
        mGlobals = new PelladexGlobals(this);
        mSettings = new PelladexSettings(this);

        // Runs before initDatabase so the rename happens before any handle on the database
        // directory is opened.
        migrateDatabase();
        initDatabase();

        // Needs mDbHelper, so it must follow initDatabase.
        initData();

        // Runs before initRetrofit so the Retrofit base URL is built from the migrated server
        // name.
        migrateServerUrl();

        initFileSystem();

        // Must precede initOkHttp, which installs mUserAgent in its interceptor.
        initUserAgent();

        initOkHttp();
        initGson();
        // createRetrofit reads mOkHttpClient and mGson, so both must be set before this call.
        initRetrofit();

        initConnectivityState();
        initNotificationChannels();
        initNotifiers();

        // Receives the branding loaded by initData, which may be null on a fresh install.
        mBrandingHelper = new BrandingHelper(this);
        mBrandingHelper.setBrandingData(mBrandingData);

        mAppLockHelper = new AppLockHelper(this);

        // getAuthToken calls these two objects, so it must not run before onCreate has finished.
        mTokenRefresher = new PelladexTokenRefresher(this);
        mUserDataUpdater = new UserDataUpdater(this);
    }

    private void initLogger() {
    }

    private void initDatabase() {
        Log.d(LOG_TAG, "Init database.");

        mDbHelper = new DbHelper(this);
    }

    /**
     * Renames the old database file to the current database name.
     */
    private void migrateDatabase() {
        // getDatabasePath resolves the name inside the app's private database directory.
        File oldDbFile = getDatabasePath("sds.db");

        if ((oldDbFile != null) && oldDbFile.exists()) {
            // The new file goes in the same directory, so only the name changes.
            File newDbFile = new File(oldDbFile.getParentFile(), "pelladex.db");
            // The boolean result is not checked; the method logs nothing either way.
            oldDbFile.renameTo(newDbFile);
        }
    }

    /**
     * Each table is read for its first row only, because the store methods always write one fixed
     * row. Cursor indexes follow the order of each PROJECTION_ALL, with index 0 being _id; it is
     * skipped everywhere except for user data.
     */
    private void initData() {
        Log.d(LOG_TAG, "Init data.");

        SQLiteDatabase database = mDbHelper.getReadableDatabase();

        Cursor cursor;

        // Init auth data
        cursor = database.query(DbContract.AuthDataEntry.TABLE, DbContract.AuthDataEntry.PROJECTION_ALL,
                null, null, null, null, null);
        // moveToFirst returns false on an empty table, which leaves the field null.
        mAuthData = cursor.moveToFirst() ?
                new AuthData(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)) : null;
        cursor.close();

        // Init token data
        cursor = database.query(DbContract.AuthTokenEntry.TABLE, DbContract.AuthTokenEntry.PROJECTION_ALL,
                null, null, null, null, null);
        mTokenData = cursor.moveToFirst() ?
                new TokenData(cursor.getString(1), cursor.getString(2)) : null;
        cursor.close();

        // Init server data
        cursor = database.query(DbContract.ServerDataEntry.TABLE, DbContract.ServerDataEntry.PROJECTION_ALL,
                null, null, null, null, null);
        // The auth methods are kept as one joined string (see storeServerData) and split back into
        // a list here. The flags were stored as 1 or 0, so "> 0" turns them back into booleans.
        mServerData = cursor.moveToFirst() ?
                new ServerData(cursor.getString(1), StringUtils.split(cursor.getString(2)),
                        cursor.getInt(3) > 0, cursor.getInt(4) > 0): null;
        cursor.close();

        // Init branding data
        cursor = database.query(DbContract.BrandingDataEntry.TABLE, DbContract.BrandingDataEntry.PROJECTION_ALL,
                null, null, null, null, null);
        // Fifteen values at indexes 1 through 15; the two timestamps at indexes 2 and 3 are read
        // as longs, and the flag at index 8 uses the same 1/0 encoding.
        mBrandingData = cursor.moveToFirst() ?
                new BrandingData(cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getString(4),
                        cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8) > 0,
                        cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12),
                        cursor.getString(13), cursor.getString(14), cursor.getString(15)) : null;
        cursor.close();

        // Init user data
        cursor = database.query(DbContract.UserEntry.TABLE, DbContract.UserEntry.PROJECTION_ALL,
                null, null, null, null, null);
        // Index 0 is the user's own id, because storeUserData writes getId() as the row key.
        mUserData = cursor.moveToFirst() ?
                new UserData(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4) > 0, cursor.getInt(5) > 0,
                        cursor.getInt(6) > 0, cursor.getInt(7) > 0) : null;
        cursor.close();

        // Init encryption password
        cursor = database.query(DbContract.EncryptionPasswordEntry.TABLE, DbContract.EncryptionPasswordEntry.PROJECTION_ALL,
                null, null, null, null, null);
        mEncryptionPassword = cursor.moveToFirst() ?
                cursor.getString(1) : null;
        cursor.close();

        // Closed once all reads are done; every later store or remove opens its own handle.
        database.close();
    }

    /**
     * Runs on every start; once the value has been rewritten the comparison no longer matches, so
     * the change happens only once per install.
     */
    private void migrateServerUrl() {
        if (mSettings.getServerName().equals("https://legacy-server.example")) {
            mSettings.setServerName("https://default-server.example");
        }
    }

    /**
     * All folders are created under the app's private files directory, getFilesDir().
     */
    private void initFileSystem() {
        Log.i(LOG_TAG, "Init file system.");

        createDir(PelladexConstants.FilePaths.BRANDING);
        createDir(PelladexConstants.FilePaths.DOWNLOADS);
        createDir(PelladexConstants.FilePaths.UPLOADS);
        createDir(PelladexConstants.FilePaths.IMAGES);
        createDir(PelladexConstants.FilePaths.THUMBNAILS);
    }

    /**
     * mkdir creates only the last path element, so a name whose parent folder does not exist
     * fails. The failure is logged and startup goes on; no exception is thrown.
     */
    private void createDir(String name) {
        File dir = new File(getFilesDir().getAbsolutePath() + "/" + name);

        // Returns early if the path exists at all; a plain file with that name also counts.
        if (dir.exists()) {
            Log.d(LOG_TAG, String.format("Folder '%s' already exists.", name));
            return;
        }

        if (dir.mkdir()) {
            Log.i(LOG_TAG, String.format("Successfully created folder '%s'.", name));
        } else {
            Log.e(LOG_TAG, String.format("File system IO error occurred at creation of folder '%s'!", name));
        }
    }

    private void initUserAgent() {
        String appId = "Android";
        String appVersion = BuildConfig.VERSION_NAME;
        String osVersion = "Android " + Build.VERSION.RELEASE;
        String brandingId = BRANDING_ID.substring(0, 8);
        String additionalInfo = "-";

        // Pipe-separated fields: "Android", then the app version name, "Android " plus the OS
        // release, the first eight characters of BRANDING_ID, and "-" as the last field.
        mUserAgent = appId + "|" + appVersion + "|" + osVersion + "|" + brandingId + "|" + additionalInfo;
    }

    private void initOkHttp() {
        Log.d(LOG_TAG, "Init OkHttp.");

        // Either helper returns null on failure instead of throwing, so startup goes on with
        // OkHttp's defaults.
        SSLSocketFactory socketFactory = getSSLSocketFactory();
        X509TrustManager trustManager = getX509TrustManager();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Force SSL only
        if ((socketFactory != null) && (trustManager != null)) {
            builder.sslSocketFactory(socketFactory, trustManager);
        }

        // Add custom headers
        builder.addNetworkInterceptor(new UserAgentInterceptor(mUserAgent));

        // Raise timeouts
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);

        // Retry on connection failure
        builder.retryOnConnectionFailure(true);

        mOkHttpClient = builder.build();
    }

    /**
     * Returns null if TLSSocketFactory cannot be built, which makes initOkHttp keep the default
     * factory.
     */
    private SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory socketFactory;

        try {
            socketFactory = new TLSSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e(LOG_TAG, "Error while creating SSL socket factory!", e);
            socketFactory = null;
        }

        return socketFactory;
    }

    private X509TrustManager getX509TrustManager() {
        X509TrustManager x509TrustManager;

        try {
             // Passing a null KeyStore to init makes the factory use the platform's default trust
             // store.
             TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Accepts the result only when there is exactly one manager and it is an X509 one; in
            // any other case it logs the array and returns null.
            if ((trustManagers.length == 1) && (trustManagers[0] instanceof X509TrustManager)) {
                x509TrustManager = (X509TrustManager) trustManagers[0];
            } else {
                Log.e(LOG_TAG, String.format("Error while retrieving X509 trust manager! (TrustMangers: %s)",
                        Arrays.toString(trustManagers)));
                x509TrustManager = null;
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Log.e(LOG_TAG, "Error while retrieving X509 trust manager!", e);
            x509TrustManager = null;
        }

        return x509TrustManager;
    }

    /**
     * Public and able to run again, but a new mGson reaches services only after Retrofit is
     * rebuilt through reinitRetrofit.
     */
    public void initGson() {
        Log.d(LOG_TAG, "Init Gson.");

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Deserialize Void responses to null
        gsonBuilder.registerTypeAdapter(Void.class, new JsonDeserializer<Void>() {
            @Override
            public Void deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return null;
            }
        });

        mGson = gsonBuilder.create();
    }

    public void initRetrofit() {
        Log.d(LOG_TAG, "Init Retrofit.");

        String serverUrl = mSettings.getServerName();

        mRetrofit = createRetrofit(serverUrl);
    }

    /**
     * Does nothing until initRetrofit has run. Service objects already obtained from
     * getPelladexService() keep their old base URL, so callers must fetch a new one after this
     * call.
     */
    public void reinitRetrofit() {
        Log.d(LOG_TAG, "Reinit Retrofit.");

        if (mRetrofit != null) {
            String serverUrl = mSettings.getServerName();

            mRetrofit = createRetrofit(serverUrl);
        }
    }

    /**
     * Retrofit's baseUrl throws IllegalArgumentException for a string it can't parse as an HTTP
     * URL, so a bad server name fails here.
     */
    private Retrofit createRetrofit(String serverUrl) {
        return new Retrofit.Builder()
                .baseUrl(serverUrl)
                .client(mOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();
    }

    @SuppressWarnings("ConstantConditions")
    public void initConnectivityState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting already counts as connected.
        mIsConnected = (networkInfo != null) &&
                        networkInfo.isConnectedOrConnecting();
        mConnectionType = (networkInfo != null) ?
                networkInfo.getType() : 0;
    }

    /**
     * Safe to repeat on each start: creating a channel with an existing ID keeps the user's
     * settings for that channel. The ID strings must match those used when notifications are
     * posted.
     */
    private void initNotificationChannels() {
        // Create notification channels only on API level >= 26 (Android 8).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // File uploads notification channel
            NotificationChannel fuChannel = new NotificationChannel("file_uploads",
                    getString(R.string.channel_name_file_uploads),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(fuChannel);

            // Camera uploads notification channel
            NotificationChannel cuChannel = new NotificationChannel("camera_uploads",
                    getString(R.string.channel_name_camera_uploads),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(cuChannel);

            // Audio player notification channel
            NotificationChannel apChannel = new NotificationChannel("audio_player",
                    getString(R.string.channel_name_audio_player),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(apChannel);
        }
    }

    private void initNotifiers() {
        mUploadNotifier = new UploadNotifier(this);
        mCameraUploadNotifier = new CameraUploadNotifier(this);
    }

    public PelladexGlobals getGlobals() {
        return mGlobals;
    }

    public PelladexSettings getSettings() {
        return mSettings;
    }

    public PelladexStates getStates() {
        return mStates;
    }

    /**
     * Only the node sync time is reset; the other stored states are left as they are.
     */
    public void resetStates() {
        mStates.resetNodeSyncTime();
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    public BrandingHelper getBrandingHelper() {
        return mBrandingHelper;
    }

    public AppLockHelper getAppLockHelper() {
        return mAppLockHelper;
    }

    // --- Auth Data ---

    public AuthData getAuthData() {
        return mAuthData;
    }

    /**
     * The fixed _id of 1 plus replace overwrites the single row instead of adding one. authData
     * must be non-null, since its getters are read right after the field is set.
     */
    public void storeAuthData(AuthData authData) {
        mAuthData = authData;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.AuthDataEntry._ID, 1);
        values.put(DbContract.AuthDataEntry.COLUMN_USER_NAME, authData.getUserName());
        values.put(DbContract.AuthDataEntry.COLUMN_PASSWORD, authData.getPassword());
        values.put(DbContract.AuthDataEntry.COLUMN_METHOD, authData.getAuthMethod());
        values.put(DbContract.AuthDataEntry.COLUMN_LANGUAGE, authData.getLanguage());
        database.replace(DbContract.AuthDataEntry.TABLE, null, values);

        database.close();
    }

    /**
     * Keeps the user name in memory and in the row, and clears only password, method and language.
     * If no row exists, the update changes nothing and mAuthData stays null.
     */
    public void removeAuthData() {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        Log.d(LOG_TAG, "Removing auth data.");

        mAuthData = (mAuthData != null) ? new AuthData(mAuthData.getUserName(), null, null, null) : null;

        ContentValues values = new ContentValues();
        values.putNull(DbContract.AuthDataEntry.COLUMN_PASSWORD);
        values.putNull(DbContract.AuthDataEntry.COLUMN_METHOD);
        values.putNull(DbContract.AuthDataEntry.COLUMN_LANGUAGE);
        database.update(DbContract.AuthDataEntry.TABLE, values,
                "_id=1", null);

        database.close();
    }

    // --- Auth Token ---

    public String getAuthToken() {
        // The token is read only after both calls, so a token that refresh saves through
        // storeTokenData is the one returned here.
        mTokenRefresher.refresh(mTokenData);
        mUserDataUpdater.update();

        return getCurrentAuthToken();
    }

    /**
     * Returns the stored token without refreshing; null when no token data exists.
     */
    public String getCurrentAuthToken() {
        return (mTokenData != null) ?
                buildAuthToken(mTokenData.getAccessToken()) : null;
    }

    /**
     * Returns the access token unchanged; it is the one place where the header value's format
     * would be set.
     */
    private String buildAuthToken(String accessToken) {
        return accessToken;
    }

    public TokenData getTokenData() {
        return mTokenData;
    }

    public void storeTokenData(TokenData tokenData) {
        // In-memory state is updated before the write, so readers see the new token even while the
        // database call is still running.
        mTokenData = tokenData;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.AuthTokenEntry._ID, 1);
        values.put(DbContract.AuthTokenEntry.COLUMN_ACCESS_TOKEN, tokenData.getAccessToken());
        values.put(DbContract.AuthTokenEntry.COLUMN_REFRESH_TOKEN, tokenData.getRefreshToken());
        database.replace(DbContract.AuthTokenEntry.TABLE, null, values);

        database.close();
    }

    /**
     * Deletes every row, not just _id 1, so the table is left empty and initData will load null.
     */
    public void removeTokenData() {
        mTokenData = null;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        Log.d(LOG_TAG, "Removing auth token data.");
        database.delete(DbContract.AuthTokenEntry.TABLE, null, null);

        database.close();
    }

    // --- Server Data ---

    public ServerData getServerData() {
        return mServerData;
    }

    /**
     * Auth methods are joined into one string and the flags are written as 1 or 0, matching the
     * split and "> 0" in initData.
     */
    public void storeServerData(ServerData serverData) {
        mServerData = serverData;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.ServerDataEntry._ID, 1);
        values.put(DbContract.ServerDataEntry.COLUMN_VERSION, serverData.getVersion());
        values.put(DbContract.ServerDataEntry.COLUMN_AUTH_METHODS, StringUtils.join(serverData.getAuthMethods()));
        values.put(DbContract.ServerDataEntry.COLUMN_ALLOW_WEAK_PASSWORDS, serverData.isAllowWeakPasswords() ? 1 : 0);
        values.put(DbContract.ServerDataEntry.COLUMN_EULA_ACTIVE, serverData.isEulaActive() ? 1 : 0);
        database.replace(DbContract.ServerDataEntry.TABLE, null, values);

        database.close();
    }

    // --- Branding Data ---

    public BrandingData getBrandingData() {
        return mBrandingData;
    }

    /**
     * Also hands the data to mBrandingHelper, so the new branding applies without restarting the
     * app.
     */
    public void storeBrandingData(BrandingData brandingData) {
        mBrandingData = brandingData;
        mBrandingHelper.setBrandingData(brandingData);

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.BrandingDataEntry._ID, 1);
        values.put(DbContract.BrandingDataEntry.COLUMN_SERVER_URL, brandingData.getServerUrl());
        values.put(DbContract.BrandingDataEntry.COLUMN_CHANGED_AT, brandingData.getChangedAt());
        values.put(DbContract.BrandingDataEntry.COLUMN_DOWNLOADED_AT, brandingData.getDownloadedAt());
        values.put(DbContract.BrandingDataEntry.COLUMN_PRODUCT_NAME, brandingData.getProductName());
        values.put(DbContract.BrandingDataEntry.COLUMN_PRIMARY_COLOR, brandingData.getPrimaryColor());
        values.put(DbContract.BrandingDataEntry.COLUMN_PRIMARY_DARK_COLOR, brandingData.getPrimaryDarkColor());
        values.put(DbContract.BrandingDataEntry.COLUMN_ACCENT_COLOR, brandingData.getAccentColor());
        values.put(DbContract.BrandingDataEntry.COLUMN_COLORIZE_UI_BARS, brandingData.isColorizeUiBars() ? 1 : 0);
        values.put(DbContract.BrandingDataEntry.COLUMN_START_BACKGROUND, brandingData.getStartBackground());
        values.put(DbContract.BrandingDataEntry.COLUMN_START_LOGO, brandingData.getStartLogo());
        values.put(DbContract.BrandingDataEntry.COLUMN_START_INGREDIENT_LOGO, brandingData.getStartIngredientLogo());
        values.put(DbContract.BrandingDataEntry.COLUMN_DRAWER_HEADER_LOGO, brandingData.getDrawerHeaderLogo());
        values.put(DbContract.BrandingDataEntry.COLUMN_IMPRINT_URL, brandingData.getImprintUrl());
        values.put(DbContract.BrandingDataEntry.COLUMN_PRIVACY_URL, brandingData.getPrivacyUrl());
        values.put(DbContract.BrandingDataEntry.COLUMN_SUPPORT_URL, brandingData.getSupportUrl());
        database.replace(DbContract.BrandingDataEntry.TABLE, null, values);

        database.close();
    }

    /**
     * Clears the helper too, so it stops using the old branding right away.
     */
    public void removeBrandingData() {
        mBrandingData = null;
        mBrandingHelper.setBrandingData(null);

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        database.delete(DbContract.BrandingDataEntry.TABLE, null, null);

        database.close();
    }

    // --- User Data ---

    public UserData getUserData() {
        return mUserData;
    }

    /**
     * Unlike the other tables, the row key is the user's own id, which initData reads back from
     * column 0.
     */
    public void storeUserData(UserData userData) {
        mUserData = userData;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.UserEntry._ID, userData.getId());
        values.put(DbContract.UserEntry.COLUMN_FIRST_NAME, userData.getFirstName());
        values.put(DbContract.UserEntry.COLUMN_LAST_NAME, userData.getLastName());
        values.put(DbContract.UserEntry.COLUMN_EMAIL, userData.getEMail());
        values.put(DbContract.UserEntry.COLUMN_NEEDS_ACCEPT_EULA, userData.needsToAcceptEula() ? 1 : 0);
        values.put(DbContract.UserEntry.COLUMN_NEEDS_CHANGE_USER_NAME, userData.needsToChangeUserName() ? 1 : 0);
        values.put(DbContract.UserEntry.COLUMN_NEEDS_CHANGE_PASSWORD, userData.needsToChangePassword() ? 1 : 0);
        values.put(DbContract.UserEntry.COLUMN_HAS_ENCRYPTION_ENABLED, userData.hasEncryptionEnabled() ? 1 : 0);
        database.replace(DbContract.UserEntry.TABLE, null, values);

        database.close();
    }

    /**
     * Removes all user rows, after which getUserData returns null until new data is stored.
     */
    public void removeUserData() {
        mUserData = null;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        Log.d(LOG_TAG, "Removing user data data.");
        database.delete(DbContract.UserEntry.TABLE, null, null);

        database.close();
    }

    // --- Encryption Password ---

    public String getEncryptionPassword() {
        return mEncryptionPassword;
    }

    /**
     * Stored as a fixed row 1 and read back from column 1 by initData.
     */
    public void storeEncryptionPassword(String encryptionPassword) {
        mEncryptionPassword = encryptionPassword;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DbContract.EncryptionPasswordEntry._ID, 1);
        values.put(DbContract.EncryptionPasswordEntry.COLUMN_PASSWORD, encryptionPassword);
        database.replace(DbContract.EncryptionPasswordEntry.TABLE, null, values);

        database.close();
    }

    public void removeEncryptionPassword() {
        mEncryptionPassword = null;

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        Log.d(LOG_TAG, "Removing encryption password data.");
        database.delete(DbContract.EncryptionPasswordEntry.TABLE, null, null);

        database.close();
    }

    /**
     * Returns at once; the deletes run about five seconds later on a new single-thread executor
     * made for each call. Foreign keys are turned off so the deletes can run in this order without
     * constraint errors, then turned back on.
     */
    @SuppressWarnings("unused")
    public void removeNodeData() {
        ScheduledExecutorService scheduledThreadPool = new ScheduledThreadPoolExecutor(1);

        scheduledThreadPool.schedule(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = mDbHelper.getWritableDatabase();

                database.setForeignKeyConstraintsEnabled(false);

                Log.d(LOG_TAG, "Removing room data.");
                // Room and node rows with _id 0 are kept; every other listed table is emptied
                // completely.
                database.delete(DbContract.RoomEntry.TABLE,
                        "_id!=0", null);

                Log.d(LOG_TAG, "Removing node data.");
                database.delete(DbContract.NodeEntry.TABLE,
                        "_id!=0", null);

                Log.d(LOG_TAG, "Removing file data.");
                database.delete(DbContract.FileEntry.TABLE, null, null);

                Log.d(LOG_TAG, "Removing upload data.");
                database.delete(DbContract.UploadEntry.TABLE, null, null);

                Log.d(LOG_TAG, "Removing download data.");
                database.delete(DbContract.DownloadEntry.TABLE, null, null);

                Log.d(LOG_TAG, "Removing image download data.");
                database.delete(DbContract.ImageDownloadEntry.TABLE, null, null);

                database.setForeignKeyConstraintsEnabled(true);

                database.close();
            }
        }, 5, TimeUnit.SECONDS);
        // The scheduled run still takes place; after it, the executor's thread ends.
        scheduledThreadPool.shutdown();
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public OkHttpClient getHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Creates a new service proxy from the current mRetrofit on each call, so it follows any
     * reinitRetrofit.
     */
    public PelladexService getPelladexService() {
        return mRetrofit.create(PelladexService.class);
    }

    /**
     * Builds a separate Retrofit for the given server, sharing the OkHttp client and Gson, and
     * leaves mRetrofit unchanged.
     */
    public PelladexService getPelladexService(String serverName) {
        Retrofit retrofit = createRetrofit(serverName);

        return retrofit.create(PelladexService.class);
    }

    /**
     * Segments are appended raw, with no encoding. For example, a server name S with segments "a"
     * and "b" gives S + API_PATH + "/a/b"; with no segments it gives S + API_PATH.
     */
    public String buildPelladexApiUrl(String... pathSegments) {
        StringBuilder sb = new StringBuilder();
        sb.append(mSettings.getServerName()).append(PelladexService.API_PATH);
        for (String pathSegment : pathSegments) {
            sb.append("/").append(pathSegment);
        }

        return sb.toString();
    }

    /**
     * Same one-off pattern as getPelladexService(String): it targets the given server and does not
     * touch mRetrofit.
     */
    public InstabrandService getInstabrandService(String serverName) {
        Retrofit retrofit = createRetrofit(serverName);

        return retrofit.create(InstabrandService.class);
    }

    /**
     * Enables exactly one of three launcher activities and disables the other two. For a value
     * that matches no case, all three stay 0, which is COMPONENT_ENABLED_STATE_DEFAULT and brings
     * back the manifest's own enabled state.
     */
    public void changeAppIcon(int appIcon) {
        int appDefaultEnabledSetting = 0;
        int appRedEnabledSetting = 0;
        int appWhiteEnabledSetting = 0;

        switch (appIcon) {
            case PelladexConstants.AppIcons.DEFAULT:
                appDefaultEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                appRedEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                appWhiteEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                break;
            case PelladexConstants.AppIcons.RED:
                appDefaultEnabledSetting =  PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                appRedEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                appWhiteEnabledSetting =  PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                break;
            case PelladexConstants.AppIcons.WHITE:
                appDefaultEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                appRedEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                appWhiteEnabledSetting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                break;
        }

        // The component names are this class's package plus a fixed activity name, so those
        // activities must live in this package.
        String appPackage = PelladexApplication.class.getPackage().getName();

        // DONT_KILL_APP stops the system from killing the running process when a component's state
        // changes.
        this.getPackageManager().setComponentEnabledSetting(new ComponentName(this, appPackage + ".StartActivityDefault"),
                appDefaultEnabledSetting, PackageManager.DONT_KILL_APP);
        this.getPackageManager().setComponentEnabledSetting(new ComponentName(this, appPackage + ".StartActivityRed"),
                appRedEnabledSetting, PackageManager.DONT_KILL_APP);
        this.getPackageManager().setComponentEnabledSetting(new ComponentName(this, appPackage + ".StartActivityWhite"),
                appWhiteEnabledSetting, PackageManager.DONT_KILL_APP);
    }

    public boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isAppUpdateCheckNeeded() {
        long time = System.currentTimeMillis();
        // Compared with System.currentTimeMillis(), so the stored time and PelladexConstants.HOUR
        // must both be in milliseconds. For example, with the last check at T, a check is needed
        // only once the current time is past T plus 24 hours; at exactly T plus 24 hours the
        // strict comparison still gives false.
        long timePlus24Hours = getStates().getLastAppUpdateCheckTime() + (24 * PelladexConstants.HOUR);  // Check at most once a day

        return timePlus24Hours < time;
    }

    private static class UserAgentInterceptor implements Interceptor {

        private String mUserAgent;

        public UserAgentInterceptor(String userAgent) {
            mUserAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            // header() replaces any User-Agent already on the request rather than adding a second
            // one.
            Request requestWithUserAgent = chain.request().newBuilder()
                    .header("User-Agent", mUserAgent)
                    .build();

            return chain.proceed(requestWithUserAgent);
        }
    }

}
