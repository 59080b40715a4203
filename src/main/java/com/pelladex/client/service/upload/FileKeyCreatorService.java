/*
 * Starts a background thread that shares an encrypted node's file key with the users who still
 * lack it. A start intent with the create action and a node id leads to a local provider lookup of
 * whether the node is encrypted. If encryption is enabled and the application holds a password,
 * the thread then fetches the user's key pair and the node's missing-key list from the REST
 * service. It decrypts the first listed file key with the user's private key and password,
 * re-encrypts it with each listed user's public key, and uploads every result in one request. Any
 * failure is logged and ends the thread without uploading anything, and static converters map
 * between REST containers and crypto model types.
 */
package com.pelladex.client.service.upload;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.FileFileKeyContainer;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.MissingFileKeys;
import com.pelladex.rest.model.SetFileKeysRequest;
import com.pelladex.rest.model.SetFileKeysRequestItem;
import com.pelladex.rest.model.UserFileKeyContainer;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.model.UserPublicKeyContainer;
import com.pelladex.rest.model.UserUserPublicKeyContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The service cannot be bound; each start request spawns its own independent thread, so repeated
 * starts for the same node can run at the same time.
 */
public class FileKeyCreatorService extends Service
{
    private static final String LOG_TAG = FileKeyCreatorService.class.getSimpleName();
    
    /**
     * This is the only action onStartCommand handles; any other action throws.
     */
    public static final String ACTION_CREATE = "com.roedlcloud.rdox.action.CREATE";

    /**
     * Long extra naming the node; if it is absent, onStartCommand reads 0 and passes that on
     * unchanged.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";


    /**
     * Set in onCreate, which the framework runs before onStartCommand, so the worker threads can
     * read it without a null check.
     */
    private PelladexApplication mApplication;



    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Init service
        mApplication = (PelladexApplication) getApplication();
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A start intent without an action is treated as a programming error and crashes rather
        // than being ignored.
        String action = intent.getAction();
        if (action == null)
        {
            throw new IllegalStateException("Action missing!");
        }
        
        // Other extras
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);
        
        // Start creation of file keys for requested node
        switch (action)
        {
            case ACTION_CREATE:
                // The work runs on a new thread because onStartCommand is called on the main
                // thread, and the network requests made later must not run there.
                startCreation(nodeId);
                // With START_NOT_STICKY the system does not restart the service for this request
                // if the process is killed, so an interrupted key creation is not retried here.
                return START_NOT_STICKY;

            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }
    
    
    private void startCreation(long nodeId)
    {
        new FileKeyCreatorThread(nodeId).start();
    }


    /**
     * Performs one key-sharing pass for one node; the steps in run are strictly ordered because
     * each one needs the previous result.
     */
    private class FileKeyCreatorThread extends Thread
    {
        private long mNodeId;


        /**
         * The REST client is taken from the application once, in the constructor, which runs on
         * the caller's thread before start.
         */
        private PelladexService mService;


        public FileKeyCreatorThread(long nodeId)
        {
            mNodeId = nodeId;

            // Get service
            mService = mApplication.getPelladexService();
        }

        @Override
        public void run()
        {
            // Check if node is encrypted
            if (!isNodeEncrypted(mNodeId))
            {
                // Nothing to do
                return;
            }

            Log.d(LOG_TAG, String.format("Started creation of file keys for file '%d'", mNodeId));

            // Check if encryption is set up
            if (!isEncryptionSetUp())
            {
                // Encryption not configured
                return;
            }

            // Get user key pair
            UserKeyPair userKeyPair = getUserKeyPair();
            // A null pair means the query was canceled, failed in transport or returned an error
            // status; getUserKeyPair has already logged which.
            if (userKeyPair == null)
            {
                // Failed
                return;
            }

            // Get missing file keys
            MissingFileKeys missingFileKeys = getMissingFileKeys(mNodeId);
            // Both arrays must be non-empty: with no file entry there is no key to decrypt, and
            // with no users there is no one to encrypt it for.
            if (missingFileKeys == null || missingFileKeys.files == null ||
                    missingFileKeys.files.length == 0 || missingFileKeys.users == null ||
                    missingFileKeys.users.length == 0)
            {
                // Nothing to do or failed
                return;
            }

            // Extract and create needed values
            FileFileKeyContainer fileKey = missingFileKeys.files[0];
            UserUserPublicKeyContainer[] userKeys = missingFileKeys.users;

            // Decrypt file key with own user private key
            EncryptedFileKey encryptedFileKey;
            PlainFileKey plainFileKey;
            // Only the first file entry is used, and its key is opened with the user's own private
            // key together with the application's encryption password.
            try
            {
                // Convert to needed format
                encryptedFileKey = convert(fileKey.fileKeyContainer);

                // Decrypt
                plainFileKey = decryptEncryptedFileKey(encryptedFileKey, userKeyPair.getUserPrivateKey());
            }
            catch (CryptoException e)
            {
                Log.e(LOG_TAG, String.format("Decryption of file key for file '%d' failed.",
                        mNodeId), e);

                // Abort
                return;
            }

            // Encrypt file key with public keys of users who need the file
            ArrayList<UserFileKeyContainer> userFileKeys = new ArrayList<>();
            // All users are handled inside one try, so a failure for any user discards the keys
            // already made; for example, with three users and a failure on the second, nothing is
            // uploaded.
            try
            {
                for (UserUserPublicKeyContainer userKey : userKeys)
                {
                    // Convert to needed format
                    UserPublicKey userPublicKey = convert(userKey.publicKeyContainer);

                    Log.d(LOG_TAG, String.format("Started encryption of file key for file '%d' and user '%d'",
                            mNodeId, userKey.id));

                    // Encrypt ...
                    encryptedFileKey = createEncryptedFileKey(plainFileKey, userPublicKey);

                    Log.d(LOG_TAG, String.format("Finished encryption of file key for file '%d' and user '%d'",
                                mNodeId, userKey.id));

                    // Convert to needed format
                    FileKeyContainer newFileKey = convert(encryptedFileKey);

                    // Save
                    UserFileKeyContainer userFileKey = new UserFileKeyContainer();
                    // The user id from the missing-key entry is carried along so that setFileKeys
                    // can put it in the request item next to that user's key.
                    userFileKey.userId = userKey.id;
                    userFileKey.fileKey = newFileKey;

                    userFileKeys.add(userFileKey);
                }
            }
            catch (CryptoException e)
            {
                Log.e(LOG_TAG, String.format("Encryption of file key for file '%d' failed.",
                        mNodeId), e);

                // Abort
                return;
            }

            // Set file keys in REST service
            boolean wasSetFileKeysSuccessful = setFileKeys(mNodeId, userFileKeys);
            // A failed upload is already logged inside setFileKeys, so only success is logged
            // here.
            if (wasSetFileKeysSuccessful)
            {
                // Log
                Log.d(LOG_TAG, String.format("Creation of file keys for file '%d' was successful.",
                        mNodeId));
            }
        }


        /* Helpers */

        private boolean isNodeEncrypted(long nodeId)
        {
            // Init helpers
            ContentResolver resolver = mApplication.getContentResolver();

            Uri uri = PelladexProviderContract.Nodes.buildUri(nodeId);
            String[] projection = PelladexProviderContract.Nodes.PROJECTION_BASIC;

            // Query database
            Cursor cursor = resolver.query(uri, projection, null, null, null);

            // Process result
            boolean isEncrypted = false;
            if (cursor != null && cursor.moveToNext())
            {
                // Column 9 of the basic projection is read as an int flag, and any value above
                // zero counts as encrypted; a missing row or a null cursor leaves the result
                // false, which makes run stop early.
                isEncrypted = cursor.getInt(9) > 0;
            }

            // Close cursor
            if (cursor != null)
            {
                // The cursor is closed on both paths, so it is released even when no row matched.
                cursor.close();
            }

            return isEncrypted;
        }

        /**
         * Both conditions are needed, because decryptEncryptedFileKey later opens the private key
         * with this password.
         */
        private boolean isEncryptionSetUp()
        {
            // Check if encryption is enabled for user and encryption password configured
            return mApplication.getUserData().hasEncryptionEnabled()
                            && mApplication.getEncryptionPassword() != null;
        }

        /**
         * Returns null rather than throwing on cancel, transport error or error status, so run
         * needs only one null check.
         */
        private UserKeyPair getUserKeyPair()
        {
            // Get auth token
            final String authToken = mApplication.getCurrentAuthToken();

            // Create REST service call
            Call<UserKeyPairContainer> call = mService.getUserKeyPair(authToken);

            // Execute request and handle response
            UserKeyPairContainer userKeyPairContainer;
            UserKeyPair userKeyPair = null;
            Response<UserKeyPairContainer> response;
            try
            {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            }
            catch (InterruptedException e)
            {
                // Operation was aborted
                Log.d(LOG_TAG, "Query of user key pair was canceled.", e);

                // Return null
                return userKeyPair;
            }
            catch (IOException e)
            {
                // An error occurred during server communication
                Log.e(LOG_TAG, "Server communication failed at query of user key pair!",
                        e);

                // Return null
                return userKeyPair;
            }

            // Check if request was successful
            if (!response.isSuccessful())
            {
                // Parse error code
                PelladexResponseCode pelladexResponseCode =
                        PelladexErrorParser.parseUserKeyPairQueryError(response);

                // Log
                Log.e(LOG_TAG, String.format("Query of user key pair failed with '%d'!",
                        pelladexResponseCode.getNumber()));
            }
            else
            {
                // Convert
                userKeyPairContainer = response.body();
                // convert reads both inner containers, so a successful body is expected to carry
                // both a private key container and a public key container.
                userKeyPair = convert(userKeyPairContainer);
            }

            return userKeyPair;
        }

        /**
         * Handles errors the same way as getUserKeyPair, returning null on cancel, transport
         * failure or error status; a successful response may still hold empty arrays, which run
         * checks.
         */
        private MissingFileKeys getMissingFileKeys(long nodeId)
        {
            // Get auth token
            final String authToken = mApplication.getAuthToken();

            // Create REST service call
            Call<MissingFileKeys> call = mService.getMissingFileKeys(authToken, nodeId);

            // Execute request and handle response
            MissingFileKeys missingFileKeys = null;
            Response<MissingFileKeys> response;
            try
            {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            }
            catch (InterruptedException e)
            {
                // Operation was aborted
                Log.d(LOG_TAG, "Query of missing file keys was canceled.", e);

                // Return null
                return missingFileKeys;
            }
            catch (IOException e)
            {
                // An error occurred during server communication
                Log.e(LOG_TAG, "Server communication failed at query of missing file keys!",
                        e);

                // Return null
                return missingFileKeys;
            }


            // Check if request was successful
            if (!response.isSuccessful())
            {
                // Parse error code
                PelladexResponseCode pelladexResponseCode =
                        PelladexErrorParser.parseMissingFileKeysQueryError(response);

                // Log
                Log.e(LOG_TAG, String.format("Query of missing file keys failed with '%d'!",
                        pelladexResponseCode.getNumber()));
            }
            else
            {
                // Convert
                missingFileKeys = response.body();
            }

            return missingFileKeys;
        }

        private boolean setFileKeys(long nodeId, List<UserFileKeyContainer> userFileKeys)
        {
            // Get auth token
            final String authToken = mApplication.getAuthToken();

            // Build request data
            SetFileKeysRequestItem[] items = new SetFileKeysRequestItem[userFileKeys.size()];
            // Builds one request item per user, all with the same file id; for example, users 7
            // and 9 give two items for this node, sent together in one call.
            for (int i = 0; i < userFileKeys.size(); i++)
            {
                SetFileKeysRequestItem item = new SetFileKeysRequestItem();
                item.fileId = nodeId;
                item.userId = userFileKeys.get(i).userId;
                item.fileKey = userFileKeys.get(i).fileKey;

                items[i] = item;
            }

            SetFileKeysRequest request = new SetFileKeysRequest();
            request.items = items;

            // Create REST service call
            Call<Void> call = mService.setFileKeys(authToken, request);

            // Execute request and handle response
            boolean wasSuccessful;
            Response<Void> response;
            try
            {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);
            }
            catch (InterruptedException e)
            {
                // Operation was aborted
                Log.d(LOG_TAG, "Upload of file keys was canceled.", e);

                // Abort
                return false;
            }
            catch (IOException e)
            {
                // An error occurred during server communication
                Log.e(LOG_TAG, "Server communication failed at upload file keys!", e);

                // Abort
                return false;
            }


            // Check if request was successful
            if (!response.isSuccessful())
            {
                // Parse error code
                PelladexResponseCode pelladexResponseCode =
                        PelladexErrorParser.parseSetFileKeysError(response);

                // Log
                Log.e(LOG_TAG, String.format("Upload of file keys failed with '%d'!",
                        pelladexResponseCode.getNumber()));

                // Any status outside the 2xx range counts as failure once its code is logged.
                wasSuccessful = false;
            }
            else
            {
                wasSuccessful = true;
            }

            return wasSuccessful;
        }

        private PlainFileKey decryptEncryptedFileKey(EncryptedFileKey encryptedFileKey,
                                                     UserPrivateKey userPrivateKey)
                throws CryptoException
        {
            // Get encryption password
            String encryptionPassword = mApplication.getEncryptionPassword();

            // The password from the application is needed alongside the private key, which is why
            // run checks isEncryptionSetUp before this point.
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.decryptFileKey(encryptedFileKey, userPrivateKey,
                    encryptionPassword);
        }

        private EncryptedFileKey createEncryptedFileKey(PlainFileKey plainFileKey,
                                                              UserPublicKey userPublicKey)
                 throws CryptoException
         {
            // Encrypting needs only the recipient's public key, not the password.
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.encryptFileKey(plainFileKey, userPublicKey);
         }
    }


    /* Helpers */

    public static UserKeyPair convert(UserKeyPairContainer userKeyPairContainer)
    {
        // Create target object
        UserPrivateKey userPrivateKey = new UserPrivateKey();
        // Builds a crypto key pair from the REST container by copying the version and key material
        // of the private half and the public half.
        userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
        userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);

        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
        userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);

        UserKeyPair userKeyPair = new UserKeyPair();
        userKeyPair.setUserPrivateKey(userPrivateKey);
        userKeyPair.setUserPublicKey(userPublicKey);

        return userKeyPair;
    }

    private static UserPublicKey convert(UserPublicKeyContainer userPublicKeyContainer)
    {
        // Called once per recipient in run to turn that user's public key container into the form
        // that encryptFileKey takes.
        UserPublicKey userPublicKey = new UserPublicKey();
        userPublicKey.setVersion(userPublicKeyContainer.version);
        userPublicKey.setPublicKey(userPublicKeyContainer.publicKey);

        return userPublicKey;
    }

    private static EncryptedFileKey convert(FileKeyContainer fileKeyContainer)
    {
        // Create target object
        EncryptedFileKey encryptedFileKey = new EncryptedFileKey();
        // Maps the REST file key container into the model that the crypto wrapper decrypts.
        encryptedFileKey.setKey(fileKeyContainer.key);
        encryptedFileKey.setIv(fileKeyContainer.iv);
        encryptedFileKey.setTag(fileKeyContainer.tag);
        encryptedFileKey.setVersion(fileKeyContainer.version);

        return encryptedFileKey;
    }

    private static FileKeyContainer convert(EncryptedFileKey encryptedFileKey)
    {
        // Create target object
        FileKeyContainer fileKeyContainer = new FileKeyContainer();
        // Key, IV, tag and version are copied unchanged in both directions, so converting a
        // container to an EncryptedFileKey and back yields the same four values.
        fileKeyContainer.key = encryptedFileKey.getKey();
        fileKeyContainer.iv = encryptedFileKey.getIv();
        fileKeyContainer.tag = encryptedFileKey.getTag();
        fileKeyContainer.version = encryptedFileKey.getVersion();

        return fileKeyContainer;
    }
}
