/*
 * A Retrofit interface: each method maps to one server path and returns an RxJava Observable that
 * sends the request when subscribed. Form calls send url-encoded fields, @Body calls send the
 * object serialized by the client's converter, and map parameters become query or form pairs.
 */
package app.barrage.data;

import com.alibaba.fastjson.JSONObject;
import com.allen.library.bean.BaseData;
import com.velrimex.barrage.bean.AppPayInfo;
import com.velrimex.barrage.bean.AppUpdate;
import com.velrimex.barrage.bean.BubbleBean;
import com.velrimex.barrage.bean.CourseBean;
import com.velrimex.barrage.bean.ImageModel;
import com.velrimex.barrage.bean.ImageTypes;
import com.velrimex.barrage.bean.Lookup;
import com.velrimex.barrage.bean.LyricInfo;
import com.velrimex.barrage.bean.NewRule;
import com.velrimex.barrage.bean.RuleConfig;
import com.velrimex.barrage.bean.SoundSource;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * The server's calls, relative to the base URL that MyApp gives ApiClient. Every answer is a
 * BaseData envelope (code, msg, data); BaseDataObserver turns its code into onSuccess or
 * onFailure.
 */
public interface ApiService {
    // account

    /**
     * One token endpoint for both grants: grant_type "password" (username, password) or
     * "refresh_token" (refresh_token). data holds access_token, refresh_token, account, username,
     * vip_time and avatar.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Observable<BaseData<JSONObject>> requestToken(@FieldMap Map<String, String> params);

    @POST("user/logout")
    Observable<BaseData<String>> logout();

    /**
     * This call and updateNickname each send a single url-encoded form field and get a text answer
     * in data.
     */
    @FormUrlEncoded
    @POST("user/avatar")
    Observable<BaseData<String>> updateAvatar(@Field("avatar") String avatar);

    @FormUrlEncoded
    @POST("user/nickname")
    Observable<BaseData<String>> updateNickname(@Field("nickname") String nickname);

    // app

    @FormUrlEncoded
    @POST("feedback")
    Observable<BaseData<String>> submitFeedback(@FieldMap Map<String, String> params);

    /**
     * The key selects which lookup value comes back. The answer's content is text that the caller
     * parses itself.
     */
    @GET("lookup")
    Observable<BaseData<Lookup>> getLookup(@Query("key") String key);

    /** data is null when no newer version than appVersion exists. */
    @GET("app/update")
    Observable<BaseData<AppUpdate>> checkUpdate(@QueryMap Map<String, String> params);

    /** data is the new VIP expiry in milliseconds. */
    @FormUrlEncoded
    @POST("vip/activate")
    Observable<BaseData<Long>> activateVip(@FieldMap Map<String, String> params);

    /**
     * Query map entries are sent as query parameters. A null value in the map makes Retrofit throw
     * instead of sending the request.
     */
    @GET("app/pay")
    Observable<BaseData<AppPayInfo>> getAppPayInfo(@QueryMap Map<String, String> params);

    // rules (templates) and the rule backup

    @GET("rules")
    Observable<BaseData<List<NewRule>>> getRules(@QueryMap Map<String, Object> params);

    /**
     * Rules for one app, selected by the package name sent as a query parameter.
     */
    @GET("rules/app")
    Observable<BaseData<List<NewRule>>> queryRules(@Query("packageName") String packageName);

    /**
     * The id fills the {id} path segment, so 12 requests rules/12.
     */
    @GET("rules/{id}")
    Observable<BaseData<NewRule>> getRule(@Path("id") int id);

    /**
     * The whole NewRule is the JSON body, and its extra carries the RuleConfig JSON as a string.
     */
    @POST("rules")
    Observable<BaseData<String>> uploadRule(@Body NewRule rule);

    /**
     * Posts to the rule's usage path with no body. data is only a text status.
     */
    @POST("rules/{id}/usage")
    Observable<BaseData<String>> reportUsage(@Path("id") int id);

    /**
     * The full local rule list is sent as the body. downloadRules returns the backup as JSON text,
     * which the caller must parse back into rules.
     */
    @POST("backup")
    Observable<BaseData<String>> uploadRules(@Body List<RuleConfig> rules);

    /** data is the backed-up rules as a JSON array text. */
    @GET("backup")
    Observable<BaseData<String>> downloadRules();

    // speech and sounds

    /** data is a JSON text with "token" (the speech socket's URL) and "time" (when issued, ms). */
    @GET("speech/token")
    Observable<BaseData<String>> getSoundToken();

    /**
     * The type query parameter filters the sound list.
     */
    @GET("sounds")
    Observable<BaseData<List<SoundSource>>> getSoundList(@Query("type") String type);

    /**
     * Looks one sound up by its name, not by an id.
     */
    @GET("sound")
    Observable<BaseData<SoundSource>> getSound(@Query("name") String name);

    // images and bubbles

    @GET("images/types")
    Observable<BaseData<List<ImageTypes>>> getImageTypes();

    /**
     * Map values are Object, so numbers such as a page index are converted to text when the query
     * is built.
     */
    @GET("images")
    Observable<BaseData<List<ImageModel>>> getImages(@QueryMap Map<String, Object> params);

    @GET("bubbles")
    Observable<BaseData<List<BubbleBean>>> getBubbleList();

    /**
     * The id fills the {id} path segment of the bubble path.
     */
    @GET("bubbles/{id}")
    Observable<BaseData<BubbleBean>> getVipBubble(@Path("id") int id);

    /**
     * The file name is sent as a query parameter.
     */
    @GET("bubbles/custom")
    Observable<BaseData<BubbleBean>> getCustomBubble(@Query("file") String file);

    // courses and lyrics

    @GET("courses")
    Observable<BaseData<List<CourseBean>>> getCourseList(@QueryMap Map<String, Object> params);

    /**
     * Both lyric searches take the same parameter map and answer the same list type, so a caller
     * can retry on the second path with the map unchanged.
     */
    @GET("lyrics")
    Observable<BaseData<List<LyricInfo>>> searchLyric(@QueryMap Map<String, String> params);

    @GET("lyrics/fallback")
    Observable<BaseData<List<LyricInfo>>> searchLyricFallback(@QueryMap Map<String, String> params);
}
