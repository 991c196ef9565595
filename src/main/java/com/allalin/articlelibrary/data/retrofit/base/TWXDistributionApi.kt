/*
 * Declares the Retrofit endpoints of the distribution server. Each method takes the shared device
 * values as a query or form map, adds its own named parameters and returns a Call for the caller
 * to enqueue or execute. Paths are relative and resolve against the base URL given to the Retrofit
 * builder.
 */
package com.allalin.articlelibrary.data.retrofit.base

import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.QueryMap

/** The distribution server's reader API, relative to [TWXRetrofitBase.getApi]. */
interface TWXDistributionApi {
    /**
     * Parsed into the project with its related rows. Retrofit leaves out a null header, so the
     * cache rules apply; "no-cache" makes the cache revalidate with the server.
     */
    @GET("application")
    fun application(@QueryMap values: Map<String, String>, @Header("Cache-Control") cacheControl: String?): Call<TWXProjectWithRelations>

    /**
     * The map entries and the named fields go into one url-encoded body. Any answer body is
     * ignored.
     */
    @FormUrlEncoded
    @POST("purchase")
    fun purchase(
        @FieldMap values: Map<String, String>, @Field("purchases") purchases: String,
        @Field("app_key") appKey: String, @Field("project_id") projectId: String
    ): Call<Void?>

    /**
     * Retrofit leaves out a form field whose value is null, here appKey or applicationId.
     */
    @FormUrlEncoded
    @POST("register-push-token")
    fun registerPushToken(
        @FieldMap values: Map<String, String>, @Field("token") token: String,
        @Field("app_key") appKey: String?, @Field("application_id") applicationId: String?
    ): Call<RegisterModel?>

    @FormUrlEncoded
    @POST("register-test-device")
    fun registerTestDevice(@FieldMap values: Map<String, String>, @Field("project_id") projectId: String): Call<RegisterModel?>

    /**
     * Every flag is sent as a string. A null ticketId is left out of the body.
     */
    @FormUrlEncoded
    @POST("report-a-problem")
    fun reportAProblem(
        @FieldMap values: Map<String, String>, @Field("support_email") supportEmail: String,
        @Field("email") email: String, @Field("text") text: String, @Field("log") log: String,
        @Field("include_log") includeLog: String, @Field("ticket_id") ticketId: String?, @Field("subject") subject: String
    ): Call<Void>
}
