/*
 * Sends JSON POST requests to a cloud endpoint whose base URL comes from Firebase Remote Config,
 * asking a family member's device for either a visible push notification or a silent notification.
 * Both public methods build a JSONObject, append an endpoint name to the base URL and pass both to
 * httpPOST. httpPOST reports the outcome as a (success, message) Pair instead of throwing. All
 * network I/O runs synchronously on the calling thread.
 */
package com.galbetra.familyorganizer.Managers

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object LocationAPIManager {
    /**
     * Read once, when the object is first initialized, so later Remote Config fetches do not
     * change it; endpoint names are concatenated directly onto it, so any separator has to be part
     * of this value.
     */
    private val notificationAPI = Firebase.remoteConfig["REMOTE_CONFIG_FB_CLOUD_BASE_URL"].asString()

    /**
     * Maps the outcome to (success, message): on HTTP 200 the body's "result" boolean and "desc"
     * string; on any other status the code and reason phrase, e.g. "500 - Internal Server Error";
     * on any exception, including a malformed body or a missing field, false plus the exception
     * message.
     */
    private fun httpPOST(urlString: String, json: JSONObject): Pair<Boolean, String> {
        var urlConnection: HttpURLConnection? = null
        try {
            val url = URL(urlString)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection!!.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Content-Type", "application/json")
            val os = urlConnection.getOutputStream()
            val bos = BufferedOutputStream(os)
            val writer = OutputStreamWriter(bos)
            writer.write(json.toString())
            writer.flush()
            writer.close()
            os.close()
            if (urlConnection.getResponseCode() == 200) {
                val inputStream = urlConnection.getInputStream()
                val buffer = StringBuffer()
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                // readLines drops line breaks, so a multi-line body is joined into one string
                // before parsing, which JSON tolerates.
                for (line in bufferedReader.readLines()) buffer.append(line)
                bufferedReader.close()
                inputStream.close()
                val responseJson = JSONObject(buffer.toString())
                return Pair(responseJson.getBoolean("result"), responseJson.getString("desc"))
            } else {
                return Pair(
                    false,
                    "${urlConnection.responseCode} - ${urlConnection.responseMessage}"
                )
            }
        } catch (ex: Exception) {
            return Pair(false, ex.localizedMessage)
        } finally {
            // Runs on every return path, including the returns inside try and catch.
            urlConnection?.disconnect()
        }
    }

    fun sendPushNotification(
        token: String,
        title: String,
        body: String,
        clickAction: String?
    ): Pair<Boolean, String> {
        val urlString = "${notificationAPI}sendRequestLocationNotification"

        val json = JSONObject()
        json.put("token", token)
        // An empty memberId is sent for this endpoint, whereas sendSilentNotification sends the
        // real id.
        json.put("memberId", "")
        json.put("notificationTitle", title)
        json.put("notificationBody", body)
        // The click_action key is added only when a value is given, so a null leaves it out of the
        // payload entirely.
        if (clickAction != null)
            json.put("click_action", clickAction)
        return httpPOST(urlString, json)
    }

    fun sendSilentNotification(memberId: String?, token: String?): Pair<Boolean, String> {
        // Either null returns a failure pair without making any network call.
        if (memberId == null)
            return Pair(false, "MemberId cannot be null")
        if (token == null)
            return Pair(false, "Token cannot be null")

        val urlString = "${notificationAPI}sendSilentLocationNotification"

        val json = JSONObject()
        json.put("token", token)
        json.put("memberId", memberId)

        return httpPOST(urlString, json)
    }
}
