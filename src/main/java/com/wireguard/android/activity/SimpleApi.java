package com.wireguard.android.activity;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The provider's API; every answer is the raw body, a JSON array that the callbacks parse. Kept in
 * Java so that callers may take the body as String or String?.
 */
public interface SimpleApi {
    @FormUrlEncoded
    @POST("free_user")
    Call<String> postdata_free_user(@Field("device_id") String deviceId, @Field("address") String address,
                                    @Field("action") String action, @Field("plan") String plan);

    @FormUrlEncoded
    @POST("client_activation")
    Call<String> postClientAct(@Field("versionCode") String versionCode, @Field("android_id") String androidId,
                               @Field("activationCode") String activationCode, @Field("loginType") String loginType,
                               @Field("username") String username, @Field("password") String password);

    @FormUrlEncoded
    @POST("client_status")
    Call<String> getPost2(@Field("clientID") int clientId, @Field("versionCode") int versionCode,
                          @Field("ActivationCode") String activationCode, @Field("deviceID") String deviceId);

    @GET("servers")
    Call<String> getServer();

    @FormUrlEncoded
    @POST("selected_server")
    Call<String> setSelectedServerPost(@Field("clientID") int clientId, @Field("serverID") int serverId);

    @FormUrlEncoded
    @POST("client_activator")
    Call<String> clientActivator(@Field("clientID") int clientId);
}
