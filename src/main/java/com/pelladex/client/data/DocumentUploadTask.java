/*
 * Uploads one file from a content URI to the server, encrypting it with a fresh file key when the
 * local nodes table marks the target parent as encrypted. run() drives upload(), which calls the
 * private helpers in a fixed order. Each helper turns a network, server or crypto failure into an
 * UploadException that carries a PelladexResponseCode, and upload() stops at the first one. Every
 * notify method writes the uploads table through the content resolver before it calls the
 * Callback, and a finished upload also replaces the matching rows in the nodes and files tables.
 * Cancellation is shared across threads through the volatile mIsCanceled flag and mThread, and the
 * streamed body is a nested RequestBody that reads the file in 2048-byte blocks.
 */
package com.pelladex.client.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoUtils;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.EncryptedDataContainer;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainDataContainer;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.CompleteFileUploadRequest;
import com.pelladex.rest.model.CreateFileUploadRequest;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.FileUpload;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.spongycastle.crypto.modes.GCMBlockCipher;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Runs one upload in the following order. It reads the file at its URI (a document's is stored
 * under files/uploads; UploadTask passes a picked URI), generates a file key if the parent is
 * encrypted, creates the server upload, streams the file (encrypting it when a key exists),
 * encrypts the file key, and completes the upload. Each state change goes to the uploads table
 * and then to the Callback.
 */
public class DocumentUploadTask implements Runnable {

    private static final String LOG_TAG = DocumentUploadTask.class.getSimpleName();
    /**
     * Throttle for progress reports. onProgress passes a report on only when more than this many
     * milliseconds have gone by since the last one, so a large file read in 2048-byte blocks does
     * not update the uploads table once per block.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 250; //milli-seconds
    private final Callback mCallback;
    private final PelladexApplication mApplication;
    private final PelladexService mService;
    /**
     * Passed unchanged to every Callback method as its providerId argument.
     */
    private final String mDocumentId;
    /**
     * Local task id. It is the _ID of the uploads row, and the public constructor also uses it as
     * the file name under the uploads directory. It differs from the server upload id string that
     * createUpload returns.
     */
    private final int mUploadId;
    private final int mUploadBatchId;
    private final Uri mFileUri;
    private final long mParentNodeId;
    private final String mFileName;
    private final int mClassification;
    private final String mResolutionStrategy;
    /**
     * Set when run() starts and read by cancelTask from another thread. It is volatile so that the
     * canceling thread sees the running thread. The progress callback also reads it to skip
     * reports after an interrupt.
     */
    private volatile Thread mThread;
    private volatile boolean mIsCanceled = false;
    /**
     * Counts the repeat calls of uploadFile after the first attempt, and uploadFile reads it to
     * decide when a network failure becomes final.
     */
    private int mRetry = 0;
    //finished after return
    private PelladexResponseCode mResultCode = PelladexResponseCode.SUCCESS;
    /**
     * Starts at construction time, so the first progress report can come no sooner than 250 ms
     * after the task was built.
     */
    private long mProgressUpdateTime = System.currentTimeMillis();

    /**
     * Document uploads always read from the app's private uploads directory, in a file named after
     * uploadId (17 gives files/<UPLOADS>/17). They always use the OVERWRITE strategy.
     */
    public DocumentUploadTask(
            Callback callback,
            PelladexApplication application,
            int uploadId,
            int uploadBatchId,
            String documentId,
            long parentNodeId,
            String fileName,
            int classification) {
        this(callback, application, uploadId, uploadBatchId, documentId,
                Uri.fromFile(new File(application.getFilesDir(), PelladexConstants.FilePaths.UPLOADS + "/" + uploadId)),
                parentNodeId, fileName, classification, PelladexConstants.ResolutionStrategy.OVERWRITE);
    }

    /**
     * Uploads the content at fileUri (UploadTask) with the given resolution strategy.
     */
    protected DocumentUploadTask(
            Callback callback,
            PelladexApplication application,
            int uploadId,
            int uploadBatchId,
            String documentId,
            Uri fileUri,
            long parentNodeId,
            String fileName,
            int classification,
            String resolutionStrategy) {
        // Construction has a side effect. After the fields are set, notifyStateCreated inserts the
        // uploads row and calls onTaskCreated on the constructing thread, even if run() never
        // follows. Every field it reads (mCallback, mUploadBatchId, mFileUri, mDocumentId) must be
        // assigned before that call.
        mCallback = callback;
        mApplication = application;
        mService = mApplication.getPelladexService();
        mDocumentId = documentId;
        mUploadId = uploadId;
        mUploadBatchId = uploadBatchId;
        mFileUri = fileUri;
        mParentNodeId = parentNodeId;
        mFileName = fileName;
        mClassification = classification;
        mResolutionStrategy = resolutionStrategy;
        //notify state: created
        notifyStateCreated(mUploadId, mFileName, mParentNodeId, mClassification);
    }

    /**
     * Null before run() starts, and null again after a successful upload, because upload() clears
     * it at the end.
     */
    public Thread getThread() {
        return mThread;
    }

    @Override
    public void run() {
        // Recorded first so that a cancelTask call from another thread can interrupt a blocking
        // request from here on.
        mThread = Thread.currentThread();

        try {
            // A cancel that came before the thread was known sent no interrupt
            if (mIsCanceled) {
                throw new InterruptedException();
            }
            upload();
        }
        catch (InterruptedException e) {
            //notify state: canceled
            Log.d(LOG_TAG, String.format("Upload of file '%s' was canceled.", mFileName));
            notifyStateCanceled(mUploadId, mFileName);
        }
    }

    /**
     * Works through the steps in order. Each failure calls notifyStateFailed and returns at once,
     * so a run ends with exactly one of finished, failed or canceled.
     */
    private void upload() throws InterruptedException {
        long fileSize;

        try {
            // The descriptor is opened here only to read the size, then closed. uploadFile opens
            // its own descriptor on each attempt.
            ParcelFileDescriptor pfd = openFile();
            // Android's getStatSize returns -1 when the size is unknown, and that value is then
            // reported as bytesTotal.
            fileSize = pfd.getStatSize();
            pfd.close();
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format("The file '%s' could not be found!", mFileUri));
            notifyStateFailed(mUploadId, mFileName, PelladexResponseCode.FS_FILE_NOT_FOUND);
            return;
        }

        // The decision comes from the local nodes table only. A parent with no local row counts as
        // not encrypted.
        boolean isParentEncrypted = checkIsParentEncrypted(mParentNodeId);
        PlainFileKey fileKey = null;

        // The key is made before the server upload is created. A missing key pair or a key
        // generation error therefore stops the task before any server state exists.
        if (isParentEncrypted) {
            //check if the user has an encryption key pair
            if (!mApplication.getUserData().hasEncryptionEnabled()) {
                Log.e(LOG_TAG, "The user has not generated an encryption key pair yet!");
                notifyStateFailed(mUploadId, mFileName, PelladexResponseCode.CRYPTO_KEY_PAIR_NOT_SET);
                return;
            }
            //generate file encryption key
            try {
                fileKey = createPlainFileKey();
            }
            catch (UploadException e) {
                notifyStateFailed(mUploadId, mFileName, e.getCode());
                return;
            }
        }

        //create the file upload
        String uploadId;
        try {
            // Returns the server's upload id string, which every later request for this upload
            // uses.
            uploadId = createUpload(mParentNodeId, mFileName, mClassification);
        }
        catch (UploadException e) {
            notifyStateFailed(mUploadId, mFileName, e.getCode());
            return;
        }

        //notify state: started
        Log.d(LOG_TAG, String.format("Started upload of file '%s'.", mFileName));
        // STARTED is reported only once the server upload exists. The total is the size read at
        // the first open.
        notifyStateStarted(mUploadId, mFileName, fileSize);

        //upload the file
        try {
            // Gives at most three attempts. Attempt one fails on the network with mRetry 0 and
            // returns false. mRetry becomes 1 and attempt two fails the same way. mRetry becomes
            // 2, and a third network failure throws NETWORK_COMMUNICATION_ERROR, so the loop never
            // reaches a fourth try.
            boolean uploadIsSuccess = uploadFile(uploadId, mFileName, fileKey);
            while (!uploadIsSuccess && mRetry < 3) {
                Log.d(LOG_TAG, "upload " + uploadId + " mRetry " + mRetry);
                mRetry++;
                uploadIsSuccess = uploadFile(uploadId, mFileName, fileKey);
            }
        }
        catch (UploadException e) {
            notifyStateFailed(mUploadId, mFileName, e.getCode());
            return;
        }

        //encrypt the file key
        EncryptedFileKey encryptedFileKey = null;

        // This step must come after the upload. The GCM tag is set on this same fileKey object
        // only when writeTo encrypts the last block, so encrypting the key earlier would leave out
        // the tag.
        if (isParentEncrypted) {
            try {
                encryptedFileKey = createEncryptedFileKey(fileKey);
            }
            catch (UploadException e) {
                notifyStateFailed(mUploadId, mFileName, e.getCode());
                return;
            }
        }

        //complete the file upload
        Node node;
        try {
            // For an unencrypted parent, encryptedFileKey is still null here, and the request then
            // carries no file key.
            node = completeUpload(uploadId, mFileName, encryptedFileKey);
        }
        catch (UploadException e) {
            notifyStateFailed(mUploadId, mFileName, e.getCode());
            return;
        }

        //notify state: finished
        Log.d(LOG_TAG, String.format("Upload of file '%s' was successful.", mFileName));
        notifyStateFinished(mUploadId, mFileName, node, fileSize);
        // This is the only place that clears the thread field. Failed and canceled runs leave it
        // set.
        mThread = null;
    }

    /**
     * Runs the task synchronously on the caller's thread. It returns the failure code, or SUCCESS
     * when no failure was reported.
     */
    public PelladexResponseCode runWithResult() {
        run();
        return mResultCode;
    }

    public void cancelTask() {
        Log.d(LOG_TAG, String.format("Canceled upload of file '%s'.", mFileName));
        // The flag is read when the task starts and when the upload request throws an IOException.
        // If mThread is still null, no interrupt is sent: the task sees the flag when it starts.
        mIsCanceled = true;
        //interrupt the HTTP request
        if (mThread != null) {
            // Meant to break a blocking HTTP request. The resulting IOException in uploadFile sees
            // mIsCanceled and becomes an InterruptedException.
            mThread.interrupt();
        }
    }

    /**
     * Looks up the parent's single row in the local nodes table and reads its encryption flag.
     */
    private boolean checkIsParentEncrypted(long parentNodeId) {
        Cursor cursor = mApplication.getContentResolver().query(
                PelladexProviderContract.Nodes.buildUri(parentNodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC,
                null,
                null,
                null);

        boolean isParentEncrypted = false;

        // On a fresh cursor, moveToNext moves to the first row. A null or empty cursor leaves the
        // result false.
        if (cursor != null && cursor.moveToNext()) {
            //column 9 of the basic projection holds the encryption flag
            isParentEncrypted = cursor.getInt(9) > 0;
        }

        // Closed on every path that got a cursor, including the one with no rows.
        if (cursor != null) {
            cursor.close();
        }

        return isParentEncrypted;
    }

    /**
     * Makes a new plain file key for this upload. Its tag is filled in later by the request body.
     * Any CryptoException becomes CRYPTO_UNKNOWN_ERROR.
     */
    private PlainFileKey createPlainFileKey() throws UploadException {

        PlainFileKey fileKey;

        //generate file key
        try {
            fileKey = CryptoWrapper.getInstance().generateFileKey("A");
        }
        catch (CryptoException e) {
            Log.e(LOG_TAG, String.format("Generation of file key for file upload of '%s' failed! (%s)", mFileName, e));
            PelladexResponseCode code = PelladexResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return fileKey;
    }

    /**
     * Fetches the user's key pair from the server with getCurrentAuthToken (the other requests use
     * getAuthToken), copies it into the crypto model types, and encrypts the file key with the
     * public key.
     */
    private EncryptedFileKey createEncryptedFileKey(PlainFileKey fileKey) throws UploadException, InterruptedException {

        String token = mApplication.getCurrentAuthToken();

        //request service to query the encryption key pair
        Call<UserKeyPairContainer> call = mService.getUserKeyPair(token);
        Response<UserKeyPairContainer> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (IOException e) {
            PelladexResponseCode code = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            Log.e(LOG_TAG, String.format("Server communication failed at query of user key pair for upload of '%s'! (%s)", mFileName, e));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        // A non-success status is mapped to a response code by the parser that handles user key
        // pair queries.
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseUserKeyPairQueryError(response);
            Log.e(LOG_TAG, String.format("Query of user key pair for upload of '%s' failed with '%d'!", mFileName, code.getNumber()));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        // The version and key strings are copied field by field from the REST containers into the
        // crypto library's model objects.
        UserKeyPairContainer container = response.body();
        UserPrivateKey privateKey = new UserPrivateKey();
        privateKey.setVersion(container.privateKeyContainer.version);
        privateKey.setPrivateKey(container.privateKeyContainer.privateKey);
        UserPublicKey publicKey = new UserPublicKey();
        publicKey.setVersion(container.publicKeyContainer.version);
        publicKey.setPublicKey(container.publicKeyContainer.publicKey);
        UserKeyPair keyPair = new UserKeyPair();
        keyPair.setUserPrivateKey(privateKey);
        keyPair.setUserPublicKey(publicKey);

        //encrypt file key
        CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
        EncryptedFileKey encryptedFileKey;

        try {
            encryptedFileKey = cryptoWrapper.encryptFileKey(fileKey, publicKey);
        }
        catch (CryptoException e) {
            Log.e(LOG_TAG, String.format("Encryption of key pair for file upload of '%s' failed. (%s)", mFileName, e));
            PelladexResponseCode code = PelladexResponseCode.CRYPTO_UNKNOWN_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }

        return encryptedFileKey;
    }

    /**
     * Asks the server to open an upload under the parent. On success it returns the server upload
     * id. A non-success response or a transport failure becomes an UploadException.
     */
    private String createUpload(long parentNodeId, String fileName, int classification) throws UploadException, InterruptedException {

        String token = mApplication.getAuthToken();

        //request service to create file upload
        CreateFileUploadRequest create = new CreateFileUploadRequest();
        create.parentId = parentNodeId;
        create.name = fileName;
        create.classification = classification;
        Call<FileUpload> call = mService.createFileUpload(token, create);
        Response<FileUpload> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);

            // The UploadException thrown in the else branch is not an IOException, so it passes
            // the catch below unchanged.
            if (response.isSuccessful()) {
                return response.body().uploadId;
            }
            else {
                PelladexResponseCode code = PelladexErrorParser.parseCreateFileUploadError(response);
                Log.e(LOG_TAG, String.format("Creation of file upload for '%s' failed with '%d'!", fileName, code.getNumber()));
                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }
        }
        catch (IOException e) {
            PelladexResponseCode code = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            Log.e(LOG_TAG, String.format("Server communication failed at creation of file upload for '%s'! (%s)", fileName, e));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }
    }

    /**
     * Android's openFileDescriptor may return null, and that case is turned into
     * FileNotFoundException so callers handle it like a missing file. The caller owns the
     * descriptor and must close it.
     */
    private ParcelFileDescriptor openFile() throws FileNotFoundException {
        ParcelFileDescriptor pfd = mApplication.getContentResolver().openFileDescriptor(mFileUri, "r");

        if (pfd == null) {
            throw new FileNotFoundException();
        }

        return pfd;
    }

    /**
     * Returns true when the server accepted the body. It returns false for a network failure that
     * may still be retried, and throws for any other failure, for a cancel, and for the last
     * network failure.
     */
    private boolean uploadFile(String uploadId, String fileName, PlainFileKey fileKey) throws UploadException, InterruptedException {

        String token = mApplication.getAuthToken();
        ParcelFileDescriptor pfd = null;

        try {
            //open the file
            pfd = openFile();

            //get the mime type of the selected file
            String fileExtension = FileUtils.getExtensionFromName(fileName);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // MimeTypeMap returns null for an extension it does not know, and contentType then
            // sends the part with no type.
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension);

            //request service to upload the file
            FileRequestBody body = new FileRequestBody(mimeType, pfd, fileKey);
            body.setCallback(new FileRequestBody.Callback() {
                @Override
                public void onProgress(long bytesSend, long bytesTotal) {
                    // Worked example: with the last report at 1000 ms, a block at 1250 ms is
                    // skipped because 1250 is not greater than 1250, while a block at 1251 ms is
                    // reported and becomes the new reference time.
                    if (mProgressUpdateTime + PROGRESS_UPDATE_INTERVAL < System.currentTimeMillis()) {
                        // Once cancelTask has interrupted the thread, no further RUNNING status is
                        // written, so it cannot follow the cancel.
                        if (!mThread.isInterrupted()) {
                            notifyStateRunning(mUploadId, mFileName, bytesSend, bytesTotal);
                            mProgressUpdateTime = System.currentTimeMillis();
                        }
                    }
                }
            });
            Call<Void> call = mService.uploadFile(token, uploadId, body);
            Response<Void> response;

            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, call);

                // A server error response is final and is not retried.
                if (!response.isSuccessful()) {
                    PelladexResponseCode code = PelladexErrorParser.parseFileUploadError(response);
                    Log.e(LOG_TAG, String.format("Upload of file '%s' failed with '%d'!", fileName, code.getNumber()));
                    throw new UploadException(mApplication.getString(code.getTextResId()), code);
                }
            }
            catch (IOException e) {
                // The cancel flag is checked first, so an IOException caused by the interrupt
                // reports a cancel, not a network error.
                if (mIsCanceled) {
                    throw new InterruptedException();
                }
                else {
                    Throwable cause = e.getCause();

                    // writeTo wraps a CryptoException in an IOException, so the cause tells an
                    // encryption failure apart from a network one. The check matches the exact
                    // class, not subclasses, and such a failure is never retried.
                    if (cause != null && cause.getClass().equals(CryptoException.class)) {
                        Log.e(LOG_TAG, String.format("Encryption failed at file upload of '%s'! (Exception message: %s)", mFileName, e.getMessage()));
                        PelladexResponseCode code = PelladexResponseCode.CRYPTO_ENCRYPTION_FAILED;
                        throw new UploadException(mApplication.getString(code.getTextResId()), code);
                    }
                    Log.e(LOG_TAG, String.format("Server communication failed at file upload of '%s'! (Exception message: %s)", mFileName, e));
                    // Only the attempt made with mRetry at 2 turns a network failure into an
                    // error. Earlier attempts return false so that upload() tries again.
                    if (mRetry == 2) {
                        PelladexResponseCode code = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
                        throw new UploadException(mApplication.getString(code.getTextResId()), code);
                    }
                    else {
                        return false;
                    }
                }
            }
        }
        catch (FileNotFoundException e) {
            PelladexResponseCode code = PelladexResponseCode.FS_FILE_READ_FAILED;
            Log.e(LOG_TAG, String.format("File read failed at file upload of '%s'!", mFileName));
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }
        finally {
            //close the file
            if (pfd != null) {
                try {
                    pfd.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when the response was successful. Every other path returns false or throws
        // above.
        return true;
    }

    /**
     * Finishes the server upload and returns the Node the server made. For encrypted uploads it
     * attaches the encrypted file key with its key, IV, tag and version.
     */
    private Node completeUpload(String uploadId, String fileName, EncryptedFileKey encryptedFileKey) throws UploadException, InterruptedException {

        String token = mApplication.getAuthToken();

        //request service to complete file upload
        CompleteFileUploadRequest update = new CompleteFileUploadRequest();
        update.fileName = fileName;
        // With "overwrite" (documents) the server replaces an existing file of the same name. The
        // local tables are brought into line by the delete-then-insert steps in updateNodesTable
        // and updateFilesTable.
        update.resolutionStrategy = mResolutionStrategy;

        if (encryptedFileKey != null) {
            FileKeyContainer encryptedFileKeyContainer = new FileKeyContainer();
            encryptedFileKeyContainer.key = encryptedFileKey.getKey();
            encryptedFileKeyContainer.iv = encryptedFileKey.getIv();
            encryptedFileKeyContainer.tag = encryptedFileKey.getTag();
            encryptedFileKeyContainer.version = encryptedFileKey.getVersion();
            update.fileKey = encryptedFileKeyContainer;
        }

        Call<Node> call = mService.completeFileUpload(token, uploadId, update);
        Response<Node> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);

            if (response.isSuccessful()) {
                return response.body();
            }
            else {
                PelladexResponseCode code = PelladexErrorParser.parseCompleteFileUploadError(response);
                Log.e(LOG_TAG, String.format("Upload of file '%s' failed with '%d'!", mFileName, code.getNumber()));
                throw new UploadException(mApplication.getString(code.getTextResId()), code);
            }
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at completion of file upload for '%s'! (%s)", mFileName, e));
            PelladexResponseCode code = PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
            throw new UploadException(mApplication.getString(code.getTextResId()), code);
        }
    }

    /**
     * Each notify method updates the uploads table before it calls the Callback, so a listener
     * that queries the table during the callback sees the new status.
     */
    private void notifyStateCreated(int taskId, String fileName, long parentNodeId, int classification) {
        initUploadsTable(taskId, parentNodeId, fileName, classification);
        mCallback.onTaskCreated(taskId, mUploadBatchId, mDocumentId, fileName);
    }

    private void notifyStateStarted(int taskId, String fileName, long bytesTotal) {
        updateUploadsTable(taskId, PelladexConstants.UploadStatus.STARTED, 0, bytesTotal);
        mCallback.onTaskStarted(taskId, mUploadBatchId, mDocumentId, fileName, bytesTotal);
    }

    private void notifyStateRunning(int taskId, String fileName, long bytesSend, long bytesTotal) {
        updateUploadsTable(taskId, PelladexConstants.UploadStatus.RUNNING, bytesSend, bytesTotal);
        mCallback.onTaskRunning(taskId, mUploadBatchId, mDocumentId, fileName, bytesSend, bytesTotal);
    }

    private void notifyStateFinished(int taskId, String fileName, Node node, long bytesTotal) {
        long now = System.currentTimeMillis();
        updateUploadsTable(taskId, PelladexConstants.UploadStatus.FINISHED, bytesTotal, bytesTotal);
        updateNodesTable(node, now);
        updateFilesTable(node);
        mCallback.onTaskFinished(taskId, mUploadBatchId, mDocumentId, fileName, node.id, bytesTotal);
    }

    /**
     * Only the status column changes, so the last sent and total byte counts stay in the row.
     */
    private void notifyStateCanceled(int taskId, String fileName) {
        updateUploadsTable(taskId, PelladexConstants.UploadStatus.CANCELED);
        mCallback.onTaskCanceled(taskId, mUploadBatchId, mDocumentId, fileName);
    }

    /**
     * Stores the code for runWithResult before the table update and the callback.
     */
    private void notifyStateFailed(int taskId, String fileName, PelladexResponseCode code) {
        mResultCode = code;
        updateUploadsTable(taskId, PelladexConstants.UploadStatus.FAILED, code);
        mCallback.onTaskFailed(taskId, mUploadBatchId, mDocumentId, fileName, code);
    }

    /**
     * Inserts the row with the task id as its key. The byte counts and the error code stay null
     * until a later status update fills them in.
     */
    private void initUploadsTable(int taskId, long parentId, String fileName, int classification) {
        ContentValues v = new ContentValues();
        v.put(PelladexProviderContract.Uploads._ID, taskId);
        v.put(PelladexProviderContract.Uploads.COLUMN_BATCH_ID, mUploadBatchId);
        v.put(PelladexProviderContract.Uploads.COLUMN_PARENT_ID, parentId);
        v.put(PelladexProviderContract.Uploads.COLUMN_FILE_URI, mFileUri.toString());
        v.put(PelladexProviderContract.Uploads.COLUMN_FILE_NAME, fileName);
        v.put(PelladexProviderContract.Uploads.COLUMN_CLASSIFICATION, classification);
        v.put(PelladexProviderContract.Uploads.COLUMN_STATUS, PelladexConstants.UploadStatus.CREATED);
        v.putNull(PelladexProviderContract.Uploads.COLUMN_BYTES_SEND);
        v.putNull(PelladexProviderContract.Uploads.COLUMN_BYTES_TOTAL);
        v.putNull(PelladexProviderContract.Uploads.COLUMN_ERROR_CODE);
        mApplication.getContentResolver().insert(
                PelladexProviderContract.Uploads.CONTENT_URI, v);
    }

    /**
     * Each update overload writes only the columns it names, so values set by an earlier status
     * remain in place.
     */
    private void updateUploadsTable(int id, int status) {
        ContentValues v = new ContentValues();
        v.put(PelladexProviderContract.Uploads.COLUMN_STATUS, status);
        mApplication.getContentResolver().update(
                PelladexProviderContract.Uploads.buildUri(id), v, null, null);
    }

    private void updateUploadsTable(int id, int status, long bytesSend, long bytesTotal) {
        ContentValues v = new ContentValues();
        v.put(PelladexProviderContract.Uploads.COLUMN_STATUS, status);
        v.put(PelladexProviderContract.Uploads.COLUMN_BYTES_SEND, bytesSend);
        v.put(PelladexProviderContract.Uploads.COLUMN_BYTES_TOTAL, bytesTotal);
        mApplication.getContentResolver().update(
                PelladexProviderContract.Uploads.buildUri(id), v, null, null);
    }

    private void updateUploadsTable(int id, int status, PelladexResponseCode code) {
        ContentValues v = new ContentValues();
        v.put(PelladexProviderContract.Uploads.COLUMN_STATUS, status);
        v.put(PelladexProviderContract.Uploads.COLUMN_ERROR_CODE, code.getNumber());
        mApplication.getContentResolver().update(
                PelladexProviderContract.Uploads.buildUri(id),
                v,
                null,
                null);
    }

    /**
     * Deletes any local node with the same parent, name and extension, then inserts the server's
     * node under its own id. A file replaced by OVERWRITE may get a new id, and this keeps it from
     * leaving a second row. clientVersion is the finish time in milliseconds.
     */
    private void updateNodesTable(Node node, long clientVersion) {
        //get name and extension
        String[] nameAndExtension = FileUtils.getNameAndExtension(node.type, node.name);
        //delete existing node
        mApplication.getContentResolver().delete(
                PelladexProviderContract.Nodes.CONTENT_URI,
                "parent_id = ? AND name = ? AND extension = ?",
                new String[]{
                        String.valueOf(node.parentId),
                        nameAndExtension[0],
                        nameAndExtension[1]});
        //insert node
        ContentValues nv = new ContentValues();
        nv.put(PelladexProviderContract.Nodes._ID, node.id);
        nv.put(PelladexProviderContract.Nodes.COLUMN_TYPE, node.type);
        nv.put(PelladexProviderContract.Nodes.COLUMN_NAME, nameAndExtension[0]);
        nv.put(PelladexProviderContract.Nodes.COLUMN_EXTENSION, nameAndExtension[1]);
        nv.put(PelladexProviderContract.Nodes.COLUMN_SIZE, node.size);
        nv.put(PelladexProviderContract.Nodes.COLUMN_CLIENT_VERSION, clientVersion);
        nv.put(PelladexProviderContract.Nodes.COLUMN_SERVER_VERSION, node.branchVersion);
        nv.put(PelladexProviderContract.Nodes.COLUMN_PARENT_ID, node.parentId);
        nv.put(PelladexProviderContract.Nodes.COLUMN_PARENT_PATH, node.parentPath);
        nv.put(PelladexProviderContract.Nodes.COLUMN_HASH, node.hash);
        nv.put(PelladexProviderContract.Nodes.COLUMN_CREATED_AT, node.createdAt);
        nv.put(PelladexProviderContract.Nodes.COLUMN_CREATED_BY, node.createdBy.displayName);
        nv.put(PelladexProviderContract.Nodes.COLUMN_CHANGED_AT, node.updatedAt);
        nv.put(PelladexProviderContract.Nodes.COLUMN_CHANGED_BY, node.updatedBy.displayName);
        nv.put(PelladexProviderContract.Nodes.COLUMN_CLASSIFICATION, node.classification);
        nv.put(PelladexProviderContract.Nodes.COLUMN_NOTES, node.notes);
        // A missing share count from the server is stored as 0.
        nv.put(PelladexProviderContract.Nodes.COLUMN_COUNT_DOWNLOAD_SHARES, (node.cntDownloadShares != null ? node.cntDownloadShares : 0));
        // Stored as 1 or 0. checkIsParentEncrypted reads this flag back with a greater-than-zero
        // test when this node is later used as a parent.
        nv.put(PelladexProviderContract.Nodes.COLUMN_IS_ENCRYPTED, node.isEncrypted ? 1 : 0);
        //permissions
        nv.put(PelladexProviderContract.Nodes.COLUMN_MANAGE, node.permissions.manage);
        nv.put(PelladexProviderContract.Nodes.COLUMN_READ_NODE, node.permissions.read);
        nv.put(PelladexProviderContract.Nodes.COLUMN_CREATE_NODE, node.permissions.create);
        nv.put(PelladexProviderContract.Nodes.COLUMN_CHANGE_NODE, node.permissions.change);
        nv.put(PelladexProviderContract.Nodes.COLUMN_DELETE_NODE, node.permissions.delete);
        nv.put(PelladexProviderContract.Nodes.COLUMN_MANAGE_DL_SHARE, node.permissions.manageDownloadShare);
        nv.put(PelladexProviderContract.Nodes.COLUMN_MANAGE_UL_SHARE, node.permissions.manageUploadShare);
        nv.put(PelladexProviderContract.Nodes.COLUMN_READ_RECYCLE_BIN, node.permissions.readRecycleBin);
        nv.put(PelladexProviderContract.Nodes.COLUMN_RESTORE_RECYCLE_BIN, node.permissions.restoreRecycleBin);
        nv.put(PelladexProviderContract.Nodes.COLUMN_DELETE_RECYCLE_BIN, node.permissions.deleteRecycleBin);
        mApplication.getContentResolver().insert(PelladexProviderContract.Nodes.CONTENT_URI, nv);
    }

    /**
     * Builds the row first, then deletes any cached file with the same path, name and extension,
     * then inserts the new row keyed by the node id.
     */
    private void updateFilesTable(Node node) {
        //get name and extension
        String[] nameAndExtension = FileUtils.getNameAndExtension(node.type, node.name);
        //insert file
        ContentValues v = new ContentValues();
        v.put(PelladexProviderContract.Files._ID, node.id);
        v.put(PelladexProviderContract.Files.COLUMN_PATH, node.parentPath);
        v.put(PelladexProviderContract.Files.COLUMN_NAME, nameAndExtension[0]);
        v.put(PelladexProviderContract.Files.COLUMN_EXTENSION, nameAndExtension[1]);
        v.put(PelladexProviderContract.Files.COLUMN_SERVER_VERSION, node.branchVersion);
        v.put(PelladexProviderContract.Files.COLUMN_HASH, node.hash);
        //delete existing file
        mApplication.getContentResolver().delete(
                PelladexProviderContract.Files.CONTENT_URI,
                "path = ? AND name = ? AND extension = ?",
                new String[]{node.parentPath, nameAndExtension[0], nameAndExtension[1]});
        mApplication.getContentResolver().insert(PelladexProviderContract.Files.CONTENT_URI, v);
    }

    /**
     * Receives every state change after the uploads table has been written. onTaskCreated is
     * called on the thread that built the task, and the other methods on the thread that runs it.
     * providerId always carries the document id given to the constructor.
     */
    public interface Callback {

        void onTaskCreated(int taskId, int uploadBatchId, String providerId, String fileName);

        void onTaskStarted(int taskId, int uploadBatchId, String providerId, String fileName, long bytesTotal);

        void onTaskRunning(int taskId, int uploadBatchId, String providerId, String fileName, long bytesSend, long bytesTotal);

        void onTaskFinished(int taskId, int uploadBatchId, String providerId, String fileName, long nodeId, long bytesTotal);

        void onTaskCanceled(int taskId, int uploadBatchId, String providerId, String fileName);

        void onTaskFailed(int taskId, int uploadBatchId, String providerId, String fileName, PelladexResponseCode code);
    }

    /**
     * Carries the PelladexResponseCode that run() passes to notifyStateFailed. The message is the
     * localised text for that code.
     */
    private static class UploadException extends Exception {

        private final PelladexResponseCode mCode;

        public UploadException(String message, PelladexResponseCode code) {
            super(message);
            mCode = code;
        }

        public PelladexResponseCode getCode() {
            return mCode;
        }
    }

    /**
     * Streams the file from an open descriptor into the request, encrypting each block when a file
     * key is given. It keeps RequestBody's default content length of -1, so the size is not
     * declared before sending.
     */
    private static class FileRequestBody extends RequestBody {

        /**
         * Size of each read. encryptBlock also uses it to decide whether a read filled the buffer.
         */
        private final static int BLOCK_SIZE = 2048; //bytes

        private final String mMimeType;
        private final ParcelFileDescriptor mFd;
        private final PlainFileKey mFileKey;
        /**
         * Optional. When it is null, writeTo sends no progress reports.
         */
        private Callback mCallback;

        public FileRequestBody(String mimeType, ParcelFileDescriptor fd, PlainFileKey fileKey) {
            mMimeType = mimeType;
            mFd = fd;
            mFileKey = fileKey;
        }

        public void setCallback(Callback callback) {
            mCallback = callback;
        }

        @Override
        public MediaType contentType() {
            // An unknown extension has no MIME type: the part is then sent without one.
            return mMimeType != null ? MediaType.parse(mMimeType) : null;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            FileInputStream inputStream = null;

            try {
                long bytesSend = 0, bytesTotal;
                int bytesRead;
                boolean isLastBlock = false;
                // One buffer is reused for every block, so each read overwrites the previous data.
                byte[] data = new byte[BLOCK_SIZE];

                GCMBlockCipher encryptingCipher = null;

                // A new cipher is created on each call, so each upload attempt encrypts the file
                // from the start.
                if (mFileKey != null) {
                    //start encryption
                    encryptingCipher = createEncryptionCipher(mFileKey);
                }

                // Reads through the descriptor that uploadFile opened for this attempt, and takes
                // the total from the same descriptor.
                inputStream = new FileInputStream(mFd.getFileDescriptor());
                bytesTotal = mFd.getStatSize();

                while ((bytesRead = inputStream.read(data)) != -1) {
                    // Worked example, assuming full reads: a 5000-byte file gives reads of 2048,
                    // 2048 and 904 bytes, running totals of 2048, 4096 and 5000, and only the
                    // third block is the last one.
                    bytesSend += bytesRead;

                    // A block counts as the last one when the running byte count reaches the
                    // size taken from getStatSize(). The cipher is finalised, and the tag
                    // produced, on that block, or after the loop if no block was the last.
                    isLastBlock = (bytesSend == bytesTotal);
                    if (mFileKey != null) {
                        //process encryption
                        byte[] encryptedData = encryptBlock(encryptingCipher, data, bytesRead,
                                isLastBlock);
                        // The encrypted output length may differ from bytesRead, but progress
                        // still counts plaintext bytes.
                        sink.write(encryptedData, 0, encryptedData.length);
                    }
                    else {
                        sink.write(data, 0, bytesRead);
                    }
                    if (mCallback != null) {
                        mCallback.onProgress(bytesSend, bytesTotal);
                    }
                }

                // If no block was the last (an empty file, or a size that is unknown, -1), an
                // empty last block finalises the cipher and sets the tag.
                if (mFileKey != null && !isLastBlock) {
                    // Passing length 0 makes encryptBlock use an empty array, so only the final
                    // cipher output and the tag are produced.
                    byte[] encryptedData = encryptBlock(encryptingCipher, data, 0, true);
                    sink.write(encryptedData, 0, encryptedData.length);
                }
            }
            catch (FileNotFoundException e) {
                throw new IOException(e);
            }
            catch (CryptoException e) {
                throw new IOException(e);
            }
            finally {
                //close the input stream
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        /**
         * Starts a GCM encryption for the given file key through the shared CryptoWrapper.
         */
        private GCMBlockCipher createEncryptionCipher(PlainFileKey fileKey) throws CryptoException {
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            return cryptoWrapper.startEncryption(fileKey);
        }

        /**
         * Encrypts one block and returns the ciphertext. A short block (904 bytes, say) is copied
         * into an array of exactly that length, because the container takes the whole array. A
         * full 2048-byte block passes the buffer itself.
         */
        private byte[] encryptBlock(GCMBlockCipher encryptingCipher, byte[] bytes, int length,
                                    boolean isLastBlock) throws CryptoException {
            byte[] content;

            if (length < BLOCK_SIZE) {
                content = new byte[length];
                System.arraycopy(bytes, 0, content, 0, length);
            }
            else {
                content = bytes;
            }

            PlainDataContainer plainDataContainer = new PlainDataContainer(content);
            CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
            EncryptedDataContainer encDataContainer = cryptoWrapper.processEncryption(encryptingCipher,
                    plainDataContainer, isLastBlock);

            // The tag exists only after finalisation. It is stored as a string on the shared file
            // key, where createEncryptedFileKey picks it up later.
            if (isLastBlock) {
                String encTag = CryptoUtils.byteArrayToString(encDataContainer.getTag());
                mFileKey.setTag(encTag);
            }

            return encDataContainer.getContent();
        }

        /**
         * Called after each block with the plaintext bytes sent so far and the stat size, which is
         * -1 when the size is unknown.
         */
        interface Callback {
            void onProgress(long bytesSend, long bytesTotal);
        }
    }
}
