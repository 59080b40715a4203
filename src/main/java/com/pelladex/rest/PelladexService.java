package com.pelladex.rest;

import com.pelladex.rest.model.AuthResources;
import com.pelladex.rest.model.ChangePasswordRequest;
import com.pelladex.rest.model.CompleteFileUploadRequest;
import com.pelladex.rest.model.CopyNodesRequest;
import com.pelladex.rest.model.CreateDownloadShareRequest;
import com.pelladex.rest.model.CreateFileUploadRequest;
import com.pelladex.rest.model.CreateFolderRequest;
import com.pelladex.rest.model.CreateRoomRequest;
import com.pelladex.rest.model.DeleteNodeRequest;
import com.pelladex.rest.model.DownloadShare;
import com.pelladex.rest.model.DownloadToken;
import com.pelladex.rest.model.PelladexAuthToken;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.FileUpload;
import com.pelladex.rest.model.LoginRequest;
import com.pelladex.rest.model.MissingFileKeys;
import com.pelladex.rest.model.MoveNodesRequest;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.model.OAuthAuthToken;
import com.pelladex.rest.model.ResetPasswordRequest;
import com.pelladex.rest.model.SetFileKeysRequest;
import com.pelladex.rest.model.SoftwareVersionData;
import com.pelladex.rest.model.SystemConfigList;
import com.pelladex.rest.model.UpdateFileRequest;
import com.pelladex.rest.model.UpdateFolderRequest;
import com.pelladex.rest.model.UpdateRoomRequest;
import com.pelladex.rest.model.UpdateUserAccountRequest;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.model.UserKeyPairContainer;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * RetroFit service for PELLADEX API.
 */
public interface PelladexService {
    /**
     * Every REST endpoint except the OAuth and media server calls is built on this prefix.
     * Annotation values must be compile-time constants, which is why the paths are plain String
     * constants joined with "+". Each path starts with "/", so Retrofit resolves it against the
     * host of the base URL and drops any path the base URL carries. The base URL should therefore
     * hold only scheme, host and port. Changing this value moves every call built on it at once,
     * including the unauthenticated ones such as login, password reset, version and auth
     * resources.
     */
    String API_PATH = "/api/v4";
    /**
     * This prefix sits outside API_PATH and is used only by the token calls. Both getOAuthToken
     * and refreshOAuthToken post form fields to the same "/oauth/token" endpoint. The server tells
     * them apart only by the grant_type field and by whether a code or a refresh_token field is
     * sent. Renaming either form field or moving this prefix therefore affects both calls
     * together.
     */
    String OAUTH_PATH = "/oauth";
    /**
     * The two image calls use this prefix and take no token header. Access rests on the media
     * token in the path alone. The size segment is formed from the two int values joined by "x",
     * so width 640 and height 480 give "/mediaserver/image/<token>/640x480". Because both values
     * are int, neither can be null. The HEAD and GET calls share the same path, so a successful
     * check refers to the exact image the download would fetch.
     */
    String MEDIA_SERVER_PATH = "/mediaserver";

    /**
     * This is the header that carries the PELLADEX token on the authenticated API_PATH calls. It is
     * not the standard "Authorization" header, which only the OAuth token calls use. Retrofit
     * leaves a header out when its value is null, so passing a null token sends the request
     * without it rather than with an empty value. Login, password reset, version and auth
     * resources take no header parameter at all, so they never send it.
     */
    String AUTHORIZATION_HEADER = "X-Sds-Auth-Token";

    /* Authentication */

    /**
     * Authenticate user
     * @param loginRequest System login data
     * @return PELLADEX authentication token
     */
    @POST(API_PATH + "/auth/login")
    Call<PelladexAuthToken> login(@Body LoginRequest loginRequest);

    /**
     * Logout from current session
     * @param authorization PELLADEX authorization token
     */
    @POST(API_PATH + "/user/logout")
    Call<Void> logout(@Header(AUTHORIZATION_HEADER) String authorization);

    /**
     * Request new user password
     * @param resetPasswordRequest Reset password request data
     */
    @POST(API_PATH + "/auth/reset_password")
    Call<Void> resetPassword(@Body ResetPasswordRequest resetPasswordRequest);


    /* User Account */

    /**
     * Check if user is logged in
     * @param authorization PELLADEX authorization token
     */
    @GET(API_PATH + "/user/ping")
    Call<Void> checkLogin(@Header(AUTHORIZATION_HEADER) String authorization);

    /**
     * Get user account data
     * @param authorization PELLADEX authorization token
     * @return account data
     */
    @GET(API_PATH + "/user/account")
    Call<UserAccount> getUserAccount(@Header(AUTHORIZATION_HEADER) String authorization);

    /**
     * Update user account data
     * @param authorization         PELLADEX authentication token
     * @param updateUserAccountRequest  User account data to update
     * @return Updated user account
     */
    @PUT(API_PATH + "/user/account")
    Call<UserAccount> updateUserAccount(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Body UpdateUserAccountRequest updateUserAccountRequest);

    /**
     * Change user password
     * @param authorization         PELLADEX authentication token
     * @param changePasswordRequest change password request data
     */
    @PUT(API_PATH + "/user/account/password")
    Call<Void> changePassword(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Body ChangePasswordRequest changePasswordRequest);


    /* PELLADEX Version */

    /**
     * Get PELLADEX software version
     * @return PELLADEX software version data
     */
    @GET(API_PATH + "/public/software/version")
    Call<SoftwareVersionData> getVersion();


    /* Key Pairs */

    /**
     * Get current user's key pair
     * @param authorization                     PELLADEX authentication token
     * @return current user's key pair
     */
    @GET(API_PATH + "/user/account/keypair")
    Call<UserKeyPairContainer> getUserKeyPair(
            @Header(AUTHORIZATION_HEADER) String authorization
    );

    /**
     * Set user key pair.
     *
     * @param authorization                     PELLADEX authentication token
     * @param userKeyPairContainer              User key pair container
     */
    @POST(API_PATH + "/user/account/keypair")
    Call<Void> setUserKeyPair(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Body UserKeyPairContainer userKeyPairContainer
    );

    /**
     * Remove a user's key pair
     * @param authorization PELLADEX authorization token
     */
    @DELETE(API_PATH +  "/user/account/keypair")
    Call<Void> deleteUserKeyPair(@Header(AUTHORIZATION_HEADER) String authorization);


    /* System Configuration */

    /**
     * Get system configuration
     * @param authorization                     PELLADEX authentication token
     * @return                                  system configuration
     */
    @GET(API_PATH + "/config/settings")
    Call<SystemConfigList> getSystemConfig(
            @Header(AUTHORIZATION_HEADER) String authorization);


    /* File Keys */

    /**
     * Get file key for current user
     * @param authorization                     PELLADEX authentication token
     * @param nodeId                            File ID
     * @return                                  file key container
     */
    @GET(API_PATH + "/nodes/files/{file_id}/user_file_key")
    Call<FileKeyContainer> getFileKey(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Path("file_id") Long nodeId
    );

    /**
     * Set file keys for multiple files
     * @param authorization                     PELLADEX authentication token
     * @param fileKeyList                       List of file key containers
     */
    @POST(API_PATH + "/nodes/files/keys")
    Call<Void> setFileKeys(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Body SetFileKeysRequest fileKeyList
    );

    /**
     * Get missing file keys
     * @param authorization                     PELLADEX authentication token
     * @param fileId                            optional file ID
     * @return                                  container of missing file keys
     */
    @GET(API_PATH + "/nodes/missingFileKeys")
    Call<MissingFileKeys> getMissingFileKeys(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Query("file_id") Long fileId
    );


    /* Nodes */

    /**
     * Get a list of user's nodes
     * @param authorization     PELLADEX authentication token
     * @param parentGroupId     Parent node ID
     * @param depthLevel        Depth level
     * @param filter            Filter expression
     * @param offset            First item in list
     * @param limit             Max number of items in list
     * @return                  List of nodes
     */
    @GET(API_PATH + "/nodes")
    Call<NodeList> getNodes(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Query("parent_id") Long parentGroupId,
            @Query("depth_level") Integer depthLevel,
            @Query(value="filter", encoded=true) String filter,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit);

    /**
     * Get node info
     * @param authorization PELLADEX authentication token
     * @param nodeId        Node ID
     * @return              Node info
     */
    @GET(API_PATH + "/nodes/{node_id}")
    Call<Node> getNode(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Path("node_id") Long nodeId
    );

    /**
     * Search for nodes
     * @param authorization     PELLADEX authentication token
     * @param searchString      Search string
     * @param parentGroupId     Parent node ID
     * @param depthLevel        Depth level
     * @param filter            Filter expression
     * @param offset            First item in list
     * @param limit             Max number of nodes in list
     * @return                  Search result
     */
    @GET(API_PATH + "/nodes/search")
    Call<NodeList> searchNodes(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Query("search_string") String searchString,
            @Query("parent_id") Long parentGroupId,
            @Query("depth_level") Integer depthLevel,
            @Query(value="filter", encoded=true) String filter,
            @Query("offset") Integer offset,
            @Query("limit") Integer limit);

    /**
     * Mark node as favorite
     * @param authorization PELLADEX authentication token
     * @param nodeId  the node to mark as favorite
     */
    @POST(API_PATH + "/nodes/{node_id}/favorite")
    Call<Void> markFavorite(@Header(AUTHORIZATION_HEADER) String authorization, @Path("node_id") Long nodeId);

    /**
     * Remove an item from favorites
     * @param authorization PELLADEX authentication token
     * @param nodeId ID of the node that should be removed from favorites
     */
    @DELETE(API_PATH + "/nodes/{node_id}/favorite")
    Call<Void> unmarkFavorite(@Header(AUTHORIZATION_HEADER) String authorization, @Path("node_id") Long nodeId);

    /**
     * Copy nodes to a parent node
     * @param authorization         PELLADEX authentication token
     * @param parentNodeId          parent node ID
     * @param copyNodesRequest      copy nodes request data
     * @return copied node data
     */
    @POST(API_PATH +  "/nodes/{node_id}/copy_to")
    Call<Node> copyNodes(@Header(AUTHORIZATION_HEADER) String authorization,
                         @Path("node_id") Long parentNodeId,
                         @Body CopyNodesRequest copyNodesRequest);


    /**
     * Move nodes to a parent node
     * @param authorization         PELLADEX authentication token
     * @param parentNodeId          parent node ID
     * @param moveNodesRequest      move nodes request data
     * @return moved node data
     */
    @POST(API_PATH +  "/nodes/{node_id}/move_to")
    Call<Node> moveNodes(@Header(AUTHORIZATION_HEADER) String authorization,
                         @Path("node_id") Long parentNodeId,
                         @Body MoveNodesRequest moveNodesRequest);

    /**
     * Delete multiple nodes (rooms, folders, files) at once
     * @param authorization           PELLADEX authentication token
     * @param deleteNodeRequest       delete nodes request data
     */
    @HTTP(method = "DELETE", path = API_PATH +  "/nodes", hasBody = true)
    Call<Void> deleteNodes(@Header(AUTHORIZATION_HEADER) String authorization,
                           @Body DeleteNodeRequest deleteNodeRequest);


    /**
     * Update data room
     * @param authorization PELLADEX authentication token
     * @param roomId        Room ID
     * @param updateRoomRequest    update room request data
     * @return              updated room data
     */
    @PUT(API_PATH + "/nodes/rooms/{room_id}")
    Call<Node> updateRoom(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Path("room_id") Long roomId,
            @Body UpdateRoomRequest updateRoomRequest
    );

    /**
     * Create new data room
     * @param authorization PELLADEX authentication token
     * @param createRoomRequest    create room request data
     * @return              created room data
     */
    @POST(API_PATH + "/nodes/rooms")
    Call<Node> createRoom(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Body CreateRoomRequest createRoomRequest
    );


    /**
     * Update folder
     * @param authorization PELLADEX authentication token
     * @param folderId      Folder ID
     * @param updateFolderRequest    update folder request data
     * @return              updated folder data
     */
    @PUT(API_PATH + "/nodes/folders/{folder_id}")
    Call<Node> updateFolder(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Path("folder_id") Long folderId,
            @Body UpdateFolderRequest updateFolderRequest
    );

    /**
     * Create new folder
     * @param authorization PELLADEX authentication token
     * @param createFolderDataRequest create folder request data
     * @return              created folder data
     */
    @POST(API_PATH + "/nodes/folders")
    Call<Node> createFolder(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Body CreateFolderRequest createFolderDataRequest
    );

    /**
     * Update file
     * @param authorization PELLADEX authentication token
     * @param fileId        File ID
     * @param updateFileRequest    update file request data
     */
    @PUT(API_PATH + "/nodes/files/{file_id}")
    Call<Node> updateFile(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Path("file_id") Long fileId,
            @Body UpdateFileRequest updateFileRequest);

    /**
     * Create new file upload channel
     * @param authorization PELLADEX authorization token
     * @param createFileUploadRequest create file request data
     * @return              File upload data
     */
    @POST(API_PATH + "/nodes/files/uploads")
    Call<FileUpload> createFileUpload(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Body CreateFileUploadRequest createFileUploadRequest
    );

    /**
     * Upload a single file chunk
     * @param authorization PELLADEX authorization token
     * @param uploadIdPath  upload channel ID
     * @param fileData      File data
     */
    @Multipart
    @POST(API_PATH + "/nodes/files/uploads/{upload_id}")
    Call<Void> uploadFile(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Path("upload_id") String uploadIdPath,
            @Part("file\"; filename=\"name.extension") RequestBody fileData);


    /**
     * Complete the file upload process
     * @param authorization PELLADEX authorization token
     * @param uploadIdPath upload channel ID
     * @param completeFileUploadRequest file and file key data sent in complete request
     */
    @PUT(API_PATH + "/nodes/files/uploads/{upload_id}")
    Call<Node> completeFileUpload(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Path("upload_id") String uploadIdPath,
            @Body CompleteFileUploadRequest completeFileUploadRequest);


    /**
     * Download file
     * @param authorization PELLADEX authorization token
     * @param range Range of bytes to retrieve
     * @param fileId        File ID
     * @return              Response body with file contents
     */
    @Streaming
    @GET(API_PATH + "/nodes/files/{file_id}/downloads")
    Call<ResponseBody> downloadFile(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Header("Range") String range,
            @Path("file_id") Long fileId);

    /**
     * Create download token
     * @param authorization A valid PELLADEX API token
     * @param fileId File ID for which the download token will be created.
     * @return Data of created download token
     */
    @POST(API_PATH + "/nodes/files/{file_id}/downloads")
    Call<DownloadToken> getDownloadToken(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Path("file_id") Long fileId);


    /* Download Shares */

    /**
     * Create a new download share
     * @param authorization PELLADEX authentication token
     * @param createDownloadShareRequest create download share request data
     * @return data of created download share
     */
    @POST(API_PATH + "/shares/downloads")
    Call<DownloadShare> createDownloadShare(
            @Header(AUTHORIZATION_HEADER) String authorization,
            @Body CreateDownloadShareRequest createDownloadShareRequest
    );


    /* Media Server */

    /**
     * Check if image is available for download
     * @param mediaTokenPath    media token
     * @param widthPath         width of image in pixels
     * @param heightPath        height of image in pixels
     */
    @HEAD(MEDIA_SERVER_PATH + "/image/{media_token}/{width}x{height}")
    Call<Void> checkImage(
            @Path("media_token") String mediaTokenPath,
            @Path("width") int widthPath,
            @Path("height") int heightPath);

    /**
     * Download image
     * @param mediaTokenPath    media token
     * @param widthPath         width of image in pixels
     * @param heightPath        height of image in pixels
     * @return                  Response body with image contents
     */
    @GET(MEDIA_SERVER_PATH + "/image/{media_token}/{width}x{height}")
    Call<ResponseBody> downloadImage(
            @Path("media_token") String mediaTokenPath,
            @Path("width") int widthPath,
            @Path("height") int heightPath);


    /* OAuth 2.0 Authentication */

    /**
     * Receive OAuth auth token
     * @param authorization Authorization header
     * @param grantType Grant type
     * @param code      Authorization code
     * @return          OAuth authentication token
     */
    @FormUrlEncoded
    @POST(OAUTH_PATH + "/token")
    Call<OAuthAuthToken> getOAuthToken(
            @Header("Authorization") String authorization,
            @Field("grant_type") String grantType,
            @Field("code") String code);

    /**
     * Refresh OAuth token
     * @param authorization Authorization header
     * @param grantType Grant type
     * @param refreshToken Refresh token
     * @return          Refreshed OAuth token
     */
    @FormUrlEncoded
    @POST(OAUTH_PATH + "/token")
    Call<OAuthAuthToken> refreshOAuthToken(
            @Header("Authorization") String authorization,
            @Field("grant_type") String grantType,
            @Field("refresh_token") String refreshToken);


    /* Auth Resources */

    /**
     * Get authentication resources
     * @return Auth resources
     */
    @GET(API_PATH + "/auth/resources")
    Call<AuthResources> getAuthResources();
}
