/*
 * Declares the Retrofit calls to the public branding API, with each path prefixed by API_PATH.
 */
package com.pelladex.instabrand;

import com.pelladex.instabrand.model.Branding;
import com.pelladex.instabrand.model.BrandingInfo;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface InstabrandService {

    String API_PATH = "branding/api/v1";

    //
    // Public methods
    //

    @GET(API_PATH + "/public/branding/info")
    Call<BrandingInfo> getBrandingInfo();

    @GET(API_PATH + "/public/branding")
    Call<Branding> getBranding();

    /**
     * Fills type and size into the URL and returns the raw body, so the caller reads the file
     * bytes itself.
     */
    @GET(API_PATH + "/public/branding/files/{type}/{size}")
    Call<ResponseBody> downloadFile(@Path("type") String type,
                                    @Path("size") String size);

}
