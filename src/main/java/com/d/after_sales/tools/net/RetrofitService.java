/*
 * Retrofit endpoint declarations for the after-sales tool's backend, each returning an RxJava
 * Observable that the caller subscribes to. Most calls wrap their payload in BaseResponse;
 * download instead returns the raw ResponseBody so the caller can read it as a stream. The host
 * lookup takes a full URL through @Url, so it can reach a server other than the configured base,
 * and its options map becomes query parameters. The access token that login returns is what the
 * matching and part-info calls pass in their access_token header.
 */
package com.d.after_sales.tools.net;

import com.d.after_sales.tools.model.ReplacementPartInfo;
import com.d.after_sales.tools.model.SuitableHost;
import com.d.after_sales.tools.model.parameter.ApplyVciMatchingAuthParameter;
import com.d.after_sales.tools.model.parameter.CheckVciMatchingInfoParameter;
import com.d.after_sales.tools.model.parameter.LoginParameter;
import com.d.after_sales.tools.model.parameter.ReportVciMatchingResultParameter;
import com.d.after_sales.tools.model.result.ApplyVciMatchingAuthResult;
import com.d.after_sales.tools.model.result.LoginResult;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface RetrofitService {
    /**
     * 获取可访问的服务器地址
     */
    @POST
    Observable<BaseResponse<SuitableHost>> getSuitableHost(@Url String url, @QueryMap Map<String, Object> options);

    /**
     * 登录
     */
    @POST("/profiletoolsvc/initialBVci/login")
    Observable<BaseResponse<LoginResult>> login(@Body LoginParameter parameter);

    /**
     * 获取资源文件的下载链接
     *
     * @param code 资源编码
     */
    @GET("profile/latestres")
    Observable<BaseResponse<String>> getResourceDownloadUrl(@Query("code") String code);

    /**
     * 下载文件
     */
    @Streaming
    @Headers("Download-Request: 1")
    @GET
    Observable<ResponseBody> download(@Url String url);

    /**
     * 申请匹配
     */
    @POST("/profiletoolsvc/initialBVci/api/updSerialNo")
    Observable<BaseResponse<ApplyVciMatchingAuthResult>> applyVciMatchingAuth(
            @Header("access_token")
                    String accessToken,
            @Body
                    ApplyVciMatchingAuthParameter parameter);

    /**
     * 上传匹配检查信息
     */
    @POST("/profiletoolsvc/initialBVci/api/checkWriteSno")
    Observable<BaseResponse<Boolean>> checkVciMatchingInfo(
            @Header("access_token")
                    String accessToken,
            @Body
                    CheckVciMatchingInfoParameter parameter);

    /**
     * 上传匹配结果
     */
    @POST("/profiletoolsvc/initialBVci/api/reportResult")
    Observable<BaseResponse<Object>> reportVciMatchingResult(
            @Header("access_token")
                    String accessToken,
            @Body
                    ReportVciMatchingResultParameter parameter);

    /**
     * 请求部件信息
     */
    @POST("/profiletoolsvc/initialBVci/api/getVciInfoBySerialNo")
    Observable<BaseResponse<ReplacementPartInfo>> requestReplacementPartInfo(
            @Header("access_token")
            String accessToken,
            @Query("serialNo")
                    String partSequenceNo);

}
