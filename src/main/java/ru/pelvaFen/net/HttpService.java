/*
 * Declares the server's HTTP endpoints for Retrofit. Each method is asynchronous and returns its
 * answer through the Callback. Login, register and password reset all post a form to "/user", and
 * the "action" field tells them apart. Sections and favourites are GET requests with query maps,
 * and feedback is a multipart post.
 */
package ru.pelvaFen.net;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;
import ru.pelvaFen.net.responses.BaseResponse;
import ru.pelvaFen.net.responses.LoginRes;
import ru.pelvaFen.net.responses.SectionRes;

public interface HttpService {

    /**
     * The answer is typed as a String because it arrives as Base64 text, which
     * EncryptHelper.decrypt turns into JSON.
     */
    @FormUrlEncoded
    @POST("/user")
    void login(@Field("action") String action, @Field("email") String email, @Field("pass") String pass,
               @Field("id") String identificator, Callback<String> callback);

    /**
     * Both the password and its repeat are sent, along with the language and the install id. The
     * answer is Base64 text like login's.
     */
    @FormUrlEncoded
    @POST("/user")
    void register(@Field("action") String action, @Field("email") String email, @Field("name") String name,
                  @Field("pass") String pass, @Field("pass2") String passRepeat, @Field("lang") String lang,
                  @Field("id") String identificator, Callback<String> callback);

    /**
     * Unlike login, this answer is parsed directly into a LoginRes. The captcha is sent as a
     * number.
     */
    @FormUrlEncoded
    @POST("/user")
    void forgotPassword(@Field("action") String action, @Field("email") String email, @Field("captcha") int captcha,
                        @Field("id") String identificator, @Field("lang") String lang, Callback<LoginRes> callback);

    /**
     * Each entry of the map becomes a query parameter, for example the lang and lang_def map from
     * RequestHelper.getSectionData.
     */
    @GET("/sections")
    void getSections(@QueryMap Map<String, String> options, Callback<SectionRes> callback);

    /** The ids of the signed-in user's favourite wallpapers. */
    @GET("/favorites")
    void getFavorites(@QueryMap Map<String, String> authData, Callback<List<String>> callback);

    /**
     * A separate interface: HttpHelper.getHttpService() only creates HttpService, so this one
     * needs its own RestAdapter.create call. Each entry of the fields map becomes its own part,
     * and the message is sent as the part "msg".
     */
    interface FeedbackService {

        /** A null log sends no file part. */
        @Multipart
        @POST("/feedback")
        void sendFeedback(@PartMap Map<String, String> fields, @Part("log") TypedFile log, @Part("msg") String text,
                          Callback<BaseResponse> callback);
    }
}
