package com.allalin.articlelibrary.data.retrofit.base

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXGsonKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Base of the server calls: API addresses, the values sent with every request, request builders. */
abstract class TWXRetrofitBase {

    companion object {
        private val JSON = MediaType.parse("application/json; charset=utf-8")

        /** Base URL of the reader API, ending with "/". */
        @JvmStatic
        fun getApi(appId: String): String = TWXReaderSettings.apiBaseUrl()

        /** Base URL of the new analytics API, ending with "/". */
        @JvmStatic
        val newAnalyticsApi: String
            get() = TWXReaderSettings.newAnalyticsApiUrl()

        /** The device and app values sent with every request: a new map without null values. */
        @JvmStatic
        fun getBaseValues(context: Context?): Map<String, String> {
            val values = HashMap<String, String>()
            values["platform"] = "android"
            values["os_version"] = TWXReaderSettings.androidApiVersion()
            values["device_model"] = TWXDeviceKit.twxDeviceModel()
            values["reader_version"] = TWXReaderSettings.twixlVersion()
            if (context != null) {
                values["udid"] = TWXDeviceKit.getUUID(context)
                values["app_identifier"] = TWXReaderSettings.appIdentifier(context)
                values["app_version"] = TWXReaderSettings.appVersion(context)
            }
            TWXReaderSettings.getCountryCode()?.let { values["country_code"] = it }
            return values
        }

        /** A POST of [json] as JSON, or else of [form] as a url-encoded form. */
        @JvmStatic
        fun postRequest(context: Context?, url: String?, form: Map<String, String>?, json: String?): Request {
            val body = if (json != null) {
                RequestBody.create(JSON, json)
            } else {
                val builder = FormBody.Builder()
                form?.forEach { (key, value) -> builder.add(key, value) }
                builder.build()
            }
            return Request.Builder().url(url!!).header("Accept", "application/json").post(body).build()
        }

        /** A POST of bytes that are already gzip-compressed JSON lines. */
        @JvmStatic
        fun postRequestGzip(url: String, data: ByteArray): Request =
            Request.Builder().url(url).header("Content-Encoding", "gzip").post(RequestBody.create(JSON, data)).build()

        /** A GET of [url] with [values] added as query parameters. */
        @JvmStatic
        fun getRequest(url: String, values: Map<String, String?>): Request.Builder {
            val builder = HttpUrl.get(url).newBuilder()
            values.forEach { (key, value) -> if (value != null) builder.addQueryParameter(key, value) }
            return Request.Builder().url(builder.build()).get()
        }

        /** The reader API for [appKey]; [useCache] keeps answers in the HTTP cache (ETag / Last-Modified). */
        @JvmStatic
        fun getDistributionApi(context: Context?, appKey: String?, useCache: Boolean): TWXDistributionApi? {
            if (context == null) return null
            return Retrofit.Builder()
                .baseUrl(getApi(appKey ?: TWXReaderSettings.applicationId()))
                .client(TWXHttpKit.getOkHttpClient(context, useCache, true).build())
                .addConverterFactory(GsonConverterFactory.create(TWXGsonKit.getGson()))
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build()
                .create(TWXDistributionApi::class.java)
        }

        /** The "error" text of a JSON error answer (the logger throws the raw body), else [t] itself. */
        @JvmStatic
        fun readError(t: Throwable): Throwable = try {
            val json = JSONObject(t.message!!)
            if (json.has("error")) Exception(json.getString("error"), t) else t
        } catch (e: Exception) {
            t
        }
    }
}
