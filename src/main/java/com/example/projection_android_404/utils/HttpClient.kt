/*
 * One shared OkHttp client makes blocking form posts, and their text goes to parseJsonData. A
 * blank reply from a failed post is not JSON, so parseJsonData gives null for it without a toast.
 * isTokenValid judges the stored token only by the expiry in its payload.
 */
package com.example.projection_android_404.utils

import android.content.Context
import android.util.Base64
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

object HttpClient {
    private val client = OkHttpClient()

    fun buildFormBody(params: Map<String, String>): FormBody =
        FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()

    // 同步 POST，网络错误或非 2xx 返回空字符串
    fun postSync(url: String, formBody: FormBody, context: Context): String = try {
        client.newCall(Request.Builder().url(url).post(formBody).build()).execute()
            .use { if (it.isSuccessful) it.body?.string() ?: "" else "" }
    } catch (e: Exception) {
        println("postSync $url $e")
        ""
    }

    // 应答 {"code":200,"msg":"...","data":{...}}：成功返回 data，失败提示 msg 并返回 null
    fun parseJsonData(context: Context, response: String): JSONObject? {
        val json = try { JSONObject(response) } catch (e: JSONException) { return null }
        // A code-200 reply without a data object also gives null, and it shows no toast.
        if (json.optInt("code") == 200) return json.optJSONObject("data")
        SafeToast.show(context, json.optString("msg"))
        return null
    }

    /**
     * Schemes other than http and https make toHttpUrlOrNull return null, so such addresses fail
     * here.
     */
    fun isValidHttpUrl(url: String): Boolean = url.toHttpUrlOrNull() != null

    // token 形如 header.payload.signature，payload 的 exp（秒）为过期时间
    fun isTokenValid(context: Context): Boolean = try {
        val token = PreferenceManager.getInstance(context).getString("token") ?: ""
        val payload = String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))
        // exp counts seconds. For example, a token that expired 10 s ago gives false. A missing
        // token, a missing second segment or a missing exp throws, which also gives false.
        JSONObject(payload).getLong("exp") * 1000 > System.currentTimeMillis()
    } catch (e: Exception) {
        false
    }
}
