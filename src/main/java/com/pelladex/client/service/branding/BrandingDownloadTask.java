package com.pelladex.client.service.branding;

import android.os.AsyncTask;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.model.BrandingData;
import com.pelladex.client.util.BrandingUtils;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.instabrand.InstabrandErrorParser;
import com.pelladex.instabrand.InstabrandResponseCode;
import com.pelladex.instabrand.InstabrandService;
import com.pelladex.instabrand.model.Branding;
import com.pelladex.instabrand.model.BrandingColor;
import com.pelladex.instabrand.model.BrandingColorDetail;
import com.pelladex.instabrand.model.BrandingImage;
import com.pelladex.instabrand.model.BrandingImageFile;
import com.pelladex.instabrand.model.BrandingInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Creates a task that downloads the branding from a PELLADEX server and stores it on the device.
 */
public class BrandingDownloadTask extends AsyncTask<String, Void, InstabrandResponseCode> {

	private static final String LOG_TAG = BrandingDownloadTask.class.getSimpleName();

    /**
     * Fixed names of the stored image files, also used as temp file prefixes. Stored BrandingData
     * refers to these names, so renaming one leaves stored data pointing at files that no longer
     * match.
     */
    private static final String FILE_START_BG = "start_background";
    private static final String FILE_START_LOGO = "start_logo";
    private static final String FILE_START_ING_LOGO = "start_ingredient_logo";
    private static final String FILE_DRAWER_HEAD_LOGO = "drawer_header_logo";

    /**
     * These keys and the color keys below are matched exactly against the type and size strings in
     * the server response.
     */
    private static final String IMG_SIZE_MEDIUM = "medium";
    private static final String IMG_SIZE_SMALL = "small";
    private static final String IMG_START_BG = "appSplashImage";
    private static final String IMG_START_LOGO = "appLogo";
    private static final String IMG_START_ING_LOGO = "ingredientLogo";
    private static final String IMG_NAV_HEAD_LOGO = "squaredLogo";

    private static final String COLOR_PRIMARY = "mainColor";
    private static final String COLOR_ACCENT = "additionalColor";
    private static final String COLOR_TYPE_NORMAL = "normal";
    private static final String COLOR_TYPE_DARK = "dark";

	private static final String MIME_TYPE_PNG = "image/png";
	private static final String MIME_TYPE_JPG = "image/jpeg";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Buffer size for both the network download and the copy into private storage.
     */
    private static final int BLOCK_SIZE = 2048;

    private final PelladexApplication mApplication;

    private Callback mCallback;
    private OkHttpClient mHttpClient;
    private InstabrandService mService;
    private String mServerUrl;
    private SimpleDateFormat mDatePars;

    /**
     * Creates a branding download task.
     * @param application The application context.
     */
    public BrandingDownloadTask(PelladexApplication application) {
        mApplication = application;
        // The pattern has no zone field, so UTC is forced here. The same server string then gives
        // the same milliseconds on every device, which the version comparison relies on.
        // DateFormat.parse(String) ignores trailing text, so fractional seconds or a zone suffix
        // after the seconds are dropped. The formatter is only used on this task's background
        // thread.
        mDatePars = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        mDatePars.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Sets the callback for results and our events.
     * @param callback The callback to use.
     */
	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}

    /**
     * Method that will be called by the system in a new thread.
     * @param args The parameters for this async task. We need only one parameter, the URL
     * of a PELLADEX server whose branding we want to download.
     * @return Task result with further information about task execution.
     */
    @Override
    protected InstabrandResponseCode doInBackground(String... args) {
        // Store server URL ...
        mServerUrl = args[0];
        mHttpClient = mApplication.getHttpClient();
        // The Instabrand service is obtained per run for the given server URL.
        mService = mApplication.getInstabrandService(mServerUrl);

        // Clear old branding data (if server url has changed) ...
        BrandingData currentBranding = mApplication.getBrandingData();
        // Branding of another server is removed before anything is fetched. It is then never shown
        // for this server, even if the download below fails.
        if (currentBranding != null) {
            if (!mServerUrl.equals(currentBranding.getServerUrl())) {
                mApplication.removeBrandingData();
            }
        }

        boolean brandingChanged = false;
        InstabrandResponseCode resCode;
        try {
            Log.i(LOG_TAG, "Checking branding version ...");

            // 0 stands for "nothing stored", so any parsable server time triggers a first
            // download. A server date that can't be parsed also yields 0.
            long currentVers = 0;
            if (currentBranding != null) {
                currentVers = currentBranding.getChangedAt();
            }
            long newVers = getBrandingVersion();
            // Inequality, not ordering: an older server time also triggers a download.
            if (currentVers != newVers) {
                brandingChanged = true;
            }
            if (!brandingChanged) {
                Log.i(LOG_TAG, "Branding wasn't changed.");
                resCode = InstabrandResponseCode.SUCCESS;
            } else {
                Log.i(LOG_TAG, "Branding was changed. Downloading current version ...");
                BrandingData newBranding = downloadBranding();
                // Stored only after all four images were copied. Any exception from
                // downloadBranding skips this. The previous BrandingData stays stored unless
                // its images were already deleted.
                mApplication.storeBrandingData(newBranding);
                Log.i(LOG_TAG, "Branding was downloaded successfully.");
                resCode = InstabrandResponseCode.SUCCESS;
            }

        } catch (InstabrandException ie) {
            Log.e(LOG_TAG, ie.getMessage());
            resCode = ie.getCode();
        } catch (InterruptedException ie) {
            Log.i(LOG_TAG, "Branding download was canceled.");
            resCode = InstabrandResponseCode.UNKNOWN;
        }
        return resCode;
    }

    /**
     * Gets the version (changedAt time) of the branding on the sever.
     * @return Branding version as time in milliseconds.
     * @throws InstabrandException If an error at query of branding infos occurs.
     * @throws InterruptedException If task was canceled.
     */
    private long getBrandingVersion() throws InstabrandException, InterruptedException {
        Call<BrandingInfo> call = mService.getBrandingInfo();
        Response<BrandingInfo> response;

        try {
            // SSLHandshakeException is a subclass of IOException, so its catch must come first.
            // Java rejects a subclass catch placed after its superclass.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (SSLHandshakeException e) {
            InstabrandResponseCode resCode = InstabrandResponseCode.NETWORK_COMMUNICATION_INSECURE;
            String msg = String.format("SSL handshake failed at retrieval of branding info! (%s)",
                    e.getMessage());
            throw new InstabrandException(msg, resCode);
        } catch (IOException e) {
            InstabrandResponseCode resCode =  InstabrandResponseCode.NETWORK_COMMUNICATION_ERROR;
            String msg = String.format("Network communication failed at retrieval of branding info! (%s)",
                    e.getMessage());
            throw new InstabrandException(msg, resCode);
        }

        if (!response.isSuccessful()) {
            // The error response is turned into a code. Only "not found" gets its own message;
            // every other code keeps the generic text.
            InstabrandResponseCode resCode = InstabrandErrorParser.parseBrandingInfoQueryError(response);
            String msg;
            switch (resCode) {
                case SERVER_BRANDING_NOT_FOUND:
                    msg = String.format("Branding for '%s' wasn't found!", mServerUrl);
                    break;
                default:
                    msg = String.format("Branding check for '%s' failed with an unknown error!",
                            mServerUrl);
                    break;
            }
            throw new InstabrandException(msg, resCode);
        }

        BrandingInfo brandingInfo = response.body();
        // Must be parsed the same way as the changed time stored by createBrandingData. Otherwise
        // the two never match and every run downloads again.
        return parseDate(brandingInfo.changedAt);
    }

    /**
     * Downloads the branding from the server and stores it locally, including image
     * downloads.
     * @return An object with the data of the downloaded branding.
     * @throws InstabrandException If an error at download of branding or branding files occurs.
     * @throws InterruptedException If task was canceled.
     */
	private BrandingData downloadBranding() throws InstabrandException, InterruptedException {
        // Call instabrand API ...
        Call<Branding> brandingCall = mService.getBranding();
        Response<Branding> response;

        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, brandingCall);
        } catch (IOException e) {
            InstabrandResponseCode resCode =  InstabrandResponseCode.NETWORK_COMMUNICATION_ERROR;
            String msg = String.format("Network communication failed at retrieval of branding! (%s)",
                    e.getMessage());
            throw new InstabrandException(msg, resCode);
        }

        if (!response.isSuccessful()) {
            InstabrandResponseCode resCode = InstabrandErrorParser.parseBrandingInfoQueryError(response);
            String msg;
            switch (resCode) {
                case SERVER_BRANDING_NOT_FOUND:
                    msg = String.format("Branding for '%s' wasn't found!", mServerUrl);
                    break;
                default:
                    msg = String.format("Branding download for '%s' failed with an unknown error!",
                            mServerUrl);
                    break;
            }
            throw new InstabrandException(msg, resCode);
        }

        // Get data and store in our model...
        Branding instabrand = response.body();
        // Missing colors fail here with BRANDING_INVALID, before any image is downloaded.
        BrandingData brandingData = createBrandingData(instabrand);
        brandingData.setServerUrl(mServerUrl);

        // Download images (store in tmp files) ...

        // a) Start background image ...
        String startBgImgUrl = getImageUrl(instabrand.images, IMG_START_BG, IMG_SIZE_MEDIUM);
        File startBgFile = downloadFile(FILE_START_BG, startBgImgUrl);

        // b) Start logo ...
        String startLogoImgUrl = getImageUrl(instabrand.images, IMG_START_LOGO, IMG_SIZE_MEDIUM);
        File startLogoFile = downloadFile(FILE_START_LOGO, startLogoImgUrl);

        // c) Start ingredient logo ...
        String startIngLogoImgUrl = getImageUrl(instabrand.images, IMG_START_ING_LOGO,
                IMG_SIZE_SMALL);
        File startIngLogoFile = downloadFile(FILE_START_ING_LOGO, startIngLogoImgUrl);

        // d) Navigation drawer header logo ...
        String drawerHeadLogoImgUrl = getImageUrl(instabrand.images, IMG_NAV_HEAD_LOGO,
                IMG_SIZE_SMALL);
        File drawerHeadLogoFile = downloadFile(FILE_DRAWER_HEAD_LOGO, drawerHeadLogoImgUrl);

        // Replace images (move tmp files to target folder) ...
        // The stored branding names the old images, so it goes with them: a failed copy below
        // leaves no branding that points at missing files.
        mApplication.removeBrandingData();
        deleteOldImages();

        // a) Start background image ...
        copyNewImage(startBgFile, FILE_START_BG);
        // Only the bare name is stored. Readers must resolve it against the "branding" folder.
        brandingData.setStartBackground(FILE_START_BG);
        deleteTmpImage(startBgFile);

        // b) Start logo ...
        copyNewImage(startLogoFile, FILE_START_LOGO);
        brandingData.setStartLogo(FILE_START_LOGO);
        deleteTmpImage(startLogoFile);

        // c) Start ingredient logo ...
        copyNewImage(startIngLogoFile, FILE_START_ING_LOGO);
        brandingData.setStartIngredientLogo(FILE_START_ING_LOGO);
        deleteTmpImage(startIngLogoFile);

        // d) Navigation drawer header logo ...
        copyNewImage(drawerHeadLogoFile, FILE_DRAWER_HEAD_LOGO);
        brandingData.setDrawerHeaderLogo(FILE_DRAWER_HEAD_LOGO);
        deleteTmpImage(drawerHeadLogoFile);

        // Finalize branding ...
        brandingData.setDownloadedAt(System.currentTimeMillis());
        return brandingData;
    }

    /**
     * Creates branding data objects from the given instabrand object. Only infos that
     * don't relate to files will be set.
     * @param instabrand The instabrand we want to create our model from.
     * @return Filled model instance.
     */
	private BrandingData createBrandingData(Branding instabrand) throws InstabrandException {
	    BrandingData res = new BrandingData();
        // Prefers "changed" over "changedAt". The chosen value must describe the same moment as
        // the branding info's changedAt, or the version check in doInBackground never matches.
        long changedAt = parseDate((instabrand.changed != null)?
            instabrand.changed : instabrand.changedAt);
        res.setChangedAt(changedAt);

        res.setProductName(instabrand.productName);

        // All three colors are required; each missing one throws BRANDING_INVALID. The dark
        // variant is only read for the primary color.
        String primaryColor = getColor(instabrand.colors, COLOR_PRIMARY, COLOR_TYPE_NORMAL);
        res.setPrimaryColor(BrandingUtils.getHexColor(primaryColor));

        String primaryDarkColor = getColor(instabrand.colors, COLOR_PRIMARY, COLOR_TYPE_DARK);
        res.setPrimaryDarkColor(BrandingUtils.getHexColor(primaryDarkColor));

        String accentColor = getColor(instabrand.colors, COLOR_ACCENT, COLOR_TYPE_NORMAL);
        res.setAccentColor(BrandingUtils.getHexColor(accentColor));

        res.setColorizeUiBars(instabrand.colorizeHeader);

        res.setImprintUrl(instabrand.imprintUrl);
        res.setPrivacyUrl(instabrand.privacyUrl);
        res.setSupportUrl(instabrand.supportUrl);

	    return res;
    }

    /**
     * Gets the RGBA string of a color.
     * @param colors The array of colors, typically from a branding response.
     * @param colorName The name of the color we want to retrieve.
     * @param colorType The type ('normal' or 'dark') we want from this color.
     * @return The RGBA color string for the value that we want to retrieve.
     * @throws InstabrandException If the color with the value couldn't be found.
     */
	private String getColor(BrandingColor[] colors, String colorName, String colorType)
            throws InstabrandException {
	    // Turns a missing color into BRANDING_INVALID so the whole download fails rather than
	    // storing a partial palette.
	    String rgba = getColorOrNull(colors, colorName, colorType);
        if (rgba == null) {
            InstabrandResponseCode resCode = InstabrandResponseCode.BRANDING_INVALID;
            String msg = String.format("Branding for '%s' is invalid! Color for '%s' was not found!",
                    mServerUrl, colorName);
            throw new InstabrandException(msg, resCode);
        } else {
            return rgba;
        }
    }

    /**
     * Gets the RGBA string of a color or null if not found.
     * @param colors The array of colors, typically from a branding response.
     * @param colorName The name of the color we want to retrieve.
     * @param colorType The type ('normal' or 'dark') we want from this color.
     * @return The RGBA color string for the value that we want to retrieve.
     * Might be null (if color doesn't exist).
     */
    private String getColorOrNull(BrandingColor[] colors, String colorName,  String colorType) {
	    // The first entry with the matching name and a matching detail type wins. An entry with
	    // the right name but no details ends the search with null, and later entries of that name
	    // are not checked.
        if (colors != null) {
            for (BrandingColor color : colors) {
                if (ObjectUtils.equals(color.type, colorName)) {
                    if (color.colorDetails != null) {
                        for (BrandingColorDetail colorDetail : color.colorDetails) {
                            if (ObjectUtils.equals(colorDetail.type, colorType)) {
                                return colorDetail.rgba;
                            }
                        }
                    } else {
                        break; // No details ...
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the download URL of the given image type.
     * @param images Array of images, typically from a branding response.
     * @param imgName Name of the image whose url we want.
     * @param sizeType Size/type of the image we want (for the same image type).
     * @return The url for the image we want.
     * @throws InstabrandException If the image url couldn't be found.
     */
	private String getImageUrl(BrandingImage[] images, String imgName, String sizeType)
            throws InstabrandException {
        // Turns a missing image URL into BRANDING_INVALID so no branding is stored without all
        // four images.
        String res = getImageUrlOrNull(images, imgName, sizeType);
        if (res == null) {
            InstabrandResponseCode resCode = InstabrandResponseCode.BRANDING_INVALID;
            String msg = String.format("Branding for '%s' is invalid! Image url for '%s' was not found!",
                    mServerUrl, imgName);
            throw new InstabrandException(msg, resCode);
        } else {
            return res;
        }
    }

    /**
     * Gets the download URL of the given image type or null, if not found.
     * @param images Array of images, typically from a branding response.
     * @param imgName Name of the image whose url we want.
     * @param sizeType Size/type of the image we want (for the same image type).
     * @return The URL for this image, might be null.
     */
	private String getImageUrlOrNull(BrandingImage[] images, String imgName, String sizeType) {
        // The first image with the matching type and size wins. An image with the right type but
        // no files ends the search with null.
        if (images != null) {
            for (BrandingImage image : images) {
                if (ObjectUtils.equals(image.type, imgName)) {
                    if (image.files != null) {
                        for (BrandingImageFile imageFile : image.files) {
                            if (ObjectUtils.equals(imageFile.size, sizeType)) {
                                return imageFile.url;
                            }
                        }
                    } else {
                        break; // No files ...
                    }
                }
            }
        }
        return null;
    }

    /**
     * Downloads the given file at the given URL to cache dir.
     * @param fileName Filename (w/o extension) of the file we want to download.
     * @param urlStr Path to the file we want to download.
     * @return The path to the downloaded file.
     * @throws InstabrandException If an error at download of branding or branding files occurs.
     * @throws InterruptedException If task was cancelled.
     */
	private File downloadFile(String fileName, String urlStr)
            throws InstabrandException, InterruptedException {
	    Log.d(LOG_TAG, String.format("Downloading branding file '%s' from '%s' ...",
                fileName, urlStr));

        // Create and execute the HTTP request ...
	    Request request = new Request.Builder().url(urlStr).build();
        okhttp3.Response response;

	    okhttp3.Call httpCall = mHttpClient.newCall(request);
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, httpCall);
        } catch (IOException e) {
            InstabrandResponseCode resCode =  InstabrandResponseCode.NETWORK_COMMUNICATION_ERROR;
            String msg = String.format("Network communication failed at download of branding file '%s'! (%s)",
                    urlStr, e.getMessage());
            throw new InstabrandException(msg, resCode);
        }

        // Check response ...
        if (!response.isSuccessful()) {
            InstabrandResponseCode resCode = InstabrandErrorParser.parseFileDownloadError(response);
            String msg;
            switch (resCode) {
                case SERVER_BRANDING_NOT_FOUND:
                    msg = String.format("Branding file '%s' wasn't found!", urlStr);
                    break;
                default:
                    msg = String.format("Branding file download for '%s' failed with an unknown error!",
                            mServerUrl);
                    break;
            }
            throw new InstabrandException(msg, resCode);
        }

        String type = response.header(HEADER_CONTENT_TYPE);
        // The Content-Type is compared as a whole string. A value with parameters or different
        // letter case, such as "image/png; charset=x", is rejected.
        if (!ObjectUtils.equals(type, MIME_TYPE_PNG) && !ObjectUtils.equals(type, MIME_TYPE_JPG)) {
            InstabrandResponseCode resCode = InstabrandResponseCode.BRANDING_INVALID;
            String msg = String.format("Branding for '%s' is invalid! Image '%s' is invalid!",
                    mServerUrl, urlStr);
            response.close();
            throw new InstabrandException(msg, resCode);
        }

        // Create target file and perform download ...
        // Use cache dir (can be purged by Android)
        File cacheDir = this.mApplication.getCacheDir();

        File resFile;
        FileOutputStream fos;
        try {
            // A null suffix gives the ".tmp" extension and a unique random part.
            // File.createTempFile requires a prefix of at least three characters, which all FILE_*
            // names satisfy.
            resFile = File.createTempFile(fileName, null, cacheDir);
            fos = new FileOutputStream(resFile);
        } catch (IOException e) {
            InstabrandResponseCode resCode = InstabrandResponseCode.FS_FILE_WRITE_FAILED;
            String msg = String.format("File system IO error occurred at branding file download of '%s'! (%s)",
                    urlStr, e.getMessage());
            throw new InstabrandException(msg, resCode);
        }

        BufferedInputStream bis = new BufferedInputStream(response.body().byteStream());

        byte[] buffer = new byte[BLOCK_SIZE];
        int read;
        try {
            // Cancellation is checked after each block of up to BLOCK_SIZE bytes is written, so a
            // cancel takes effect within one block once reads return.
            while ((read = bis.read(buffer)) > -1) {
                // This inner catch sets write failures apart from read failures. Failures while
                // writing the local file become FS_FILE_WRITE_FAILED. InstabrandException is not
                // an IOException, so it passes the outer catch unchanged.
                try {
                    fos.write(buffer, 0, read);
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }
                } catch (IOException e) {
                    InstabrandResponseCode resCode =
                            InstabrandResponseCode.FS_FILE_WRITE_FAILED;
                    String msg = String.format("File system IO error occurred at branding file download of '%s'! (%s)",
                            urlStr, e.getMessage());
                    throw new InstabrandException(msg, resCode);
                }
            }
        } catch (IOException e) {
            // Read failures from the response body land here. When the task was cancelled, such a
            // failure is reported as a cancel rather than as a network error.
            if (isCancelled()) {
                throw new InterruptedException();
            } else {
                InstabrandResponseCode resCode = InstabrandResponseCode.NETWORK_COMMUNICATION_ERROR;
                String msg = String.format("Network communication failed at branding file download of '%s'! (%s)",
                        urlStr, e.getMessage());
                throw new InstabrandException(msg, resCode);
            }
        } finally {
            // Runs on every path, including cancel and errors. Close failures are only logged and
            // never replace the exception already thrown.
            try {
                fos.close();
                bis.close();
            } catch (IOException e) {
                Log.d(LOG_TAG, "Error while closing streams!", e);
            }
        }
        Log.d(LOG_TAG, String.format("Branding file '%s' was downloaded successfully.", fileName));
        return resFile;
    }

    /**
     * Delete all previously downloaded image files from private storage.
     */
	private void deleteOldImages() {
	    Log.d(LOG_TAG, "Deleting old branding files ...");

        // Same folder that copyNewImage writes into and that stored BrandingData names refer to.
        File targetDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.BRANDING);
        for (File child : targetDir.listFiles()) {
            child.delete();
        }
    }

    /**
     * Copies a new image file to private storage.
     * @param srcFile The path to the source file.
     * @param imageName The name of the image file to be copied.
     * @throws InstabrandException if branding file can't be written.
     */
	private void copyNewImage(File srcFile, String imageName) throws InstabrandException {
        Log.d(LOG_TAG, String.format("Creating new branding file '%s' ...", imageName));

	    // Fixed target names mean each new branding overwrites the same four files.
	    // FileOutputStream truncates an existing file before writing.
	    File targetDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/" + PelladexConstants.FilePaths.BRANDING);
	    File targetFile = new File(targetDir, imageName);

        FileInputStream is = null;
        FileOutputStream os = null;
        int read;
        byte[] buffer = new byte[BLOCK_SIZE];
        try  {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(targetFile);
            while ((read = is.read(buffer)) > -1) {
                os.write(buffer, 0, read);
            }
        } catch (IOException e) {
            InstabrandResponseCode resCode = InstabrandResponseCode.FS_FILE_WRITE_FAILED;
            String msg = String.format("File system IO error occurred at writing branding file '%s'! (%s)",
                    imageName, e.getMessage());
            throw new InstabrandException(msg, resCode);
        } finally {
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                Log.d(LOG_TAG, "Error while closing streams!", e);
            }
        }
    }

    /**
     * Deletes the tmp branding file in cache dir.
     * @param file Path to the branding file.
     */
    private void deleteTmpImage(File file) {
        Log.d(LOG_TAG, String.format("Deleting tmp branding file '%s' ...", file.getName()));
	    // The result of delete is ignored. A leftover temp file stays in the cache dir, which
	    // Android may purge.
	    file.delete();
    }

    /**
     * Method that will be called by the system after task has been completed.
     * @param resCode Result of the work.
     */
    @Override
	protected void onPostExecute(InstabrandResponseCode resCode) {
		// Runs on the main thread. Codes that are neither success nor error trigger no callback at
		// all.
		if (mCallback != null) {
            // Handle result ...
			if (resCode.isSuccess()) {
				mCallback.onSuccess();
			} else if (resCode.isError()) {
				mCallback.onFailure(resCode);
			}
		}
	}

    /**
     * Parses date string (format: DATE_FORMAT) to time as long.
     * @param dateStr The date string to be parsed.
     * @return Time of this date in milliseconds, 0 if the string can't be parsed.
     */
    private long parseDate(String dateStr) {
	    // An unparsable date yields 0. That is the same value doInBackground uses for "no stored
	    // branding", so such a time never counts as a real version.
	    long res = 0;
        try {
            Date date = mDatePars.parse(dateStr);
            res = date.getTime();
        } catch (ParseException e) {
            // Do nothing ...
        }
        return res;
    }

    /**
     * Interface for callback of this task.
     */
	public interface Callback {

		/**
		 * Run if branding download was successful.
		 */
		void onSuccess();

		/**
		 * Run if branding download fails.
         * @param resultCode Detailed infos about the cause of the failure.
		 */
		void onFailure(InstabrandResponseCode resultCode);
	}

    /**
     * Exception for errors that might occur during the branding download.
     */
    private static class InstabrandException extends Exception {

        /**
         * Becomes the task result returned by doInBackground and is then passed to onFailure.
         */
        private final InstabrandResponseCode mCode;


        /**
         * Creates an InstabrandException with the given error message and code.
         * @param message The message of the error.
         * @param code The code with further infos about the cause.
         */
        public InstabrandException(String message, InstabrandResponseCode code) {
            super(message);
            mCode = code;
        }

        /**
         * Gets the error code of this exception.
         * @return Enum with further infos about the cause.
         */
        public InstabrandResponseCode getCode() {
            return mCode;
        }
    }

}
