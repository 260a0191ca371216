/*
 * Sends a push notification to each device token by POSTing a JSON body to an FCM-style send
 * endpoint. sendNotification makes one processAPICall per token. That call fills one of two
 * templates with values escaped by jsonEscape and picks the Authorization header from
 * AppConstants.USE_PRODUCTION_SERVERS. It then writes the body and reads the HTTP status, turning
 * any exception into -1.
 */
package com.galbetra.familyorganizer.Managers

import com.galbetra.familyorganizer.AppConstants
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

object FamilyNotificationManager {
    // The system property familyorganizer.fcmUrl, where set, takes the URL's place.
    private val URL = System.getProperty("familyorganizer.fcmUrl", "https://fcm.googleapis.com/fcm/send")
    
    /**
     * The placeholders take the token, title and body, in that order; this template is used when
     * there is no click action.
     */
    private val BODY_STRING_1 =
        "{\"to\" : \"%s\",\"notification\": {\"title\": \"%s\",\"body\": \"%s\"},\"priority\": \"high\",\"content_available\": true}"
    
    /**
     * Same as BODY_STRING_1, with a fourth placeholder for click_action.
     */
    private val BODY_STRING_2 =
        "{\"to\" : \"%s\",\"notification\": {\"title\": \"%s\",\"body\": \"%s\",\"click_action\": \"%s\"},\"priority\": \"high\",\"content_available\": true}"
    
    private val CONTENT_TYPE = "Content-Type"
    private val CONTENT_TYPE_VALUE = "application/json"
    private val AUTHORIZATION = "Authorization"
    
    private val AUTHORIZATION_VALUE_PROD ="key=YOUR_FCM_SERVER_KEY_PROD"
    private val AUTHORIZATION_VALUE_DEV = "key=YOUR_FCM_SERVER_KEY_DEV"
    
    /**
     * Tokens are sent in list order and an empty list sends nothing; because processAPICall
     * catches exceptions, one failed token does not stop the rest.
     */
    fun sendNotification(toList:List<String>, title:String, body:String, clickAction: String?) {
        for(to in toList) {
            processAPICall(URL,to,title,body,clickAction)
        }
    }
    
    /**
     * Returns the HTTP response code, or -1 if any step throws, such as a malformed URL or an I/O
     * error.
     */
    private fun processAPICall(
        urlString: String, to: String, title:String, body:String, clickAction: String?
    ): Int {
        var connection: HttpURLConnection? = null
        var result: Int
        try {
            val url = URL(urlString)
            connection = url.openConnection() as HttpURLConnection
            
            connection.requestMethod = "POST"
            connection.setRequestProperty(CONTENT_TYPE, CONTENT_TYPE_VALUE)
            
            if (AppConstants.USE_PRODUCTION_SERVERS) {
                connection.setRequestProperty(AUTHORIZATION, AUTHORIZATION_VALUE_PROD)
            } else {
                connection.setRequestProperty(AUTHORIZATION, AUTHORIZATION_VALUE_DEV)
            }
            
            // Send the post body
            connection.doOutput = true
            // doOutput must be set to true before outputStream is requested, or the request cannot
            // carry a body.
            val os = BufferedOutputStream(connection.outputStream)
            val writer = BufferedWriter(
                OutputStreamWriter(os, "UTF-8")
            )
            
            var postData = ""
            // Both null and "" choose BODY_STRING_1, so an empty click_action field is never sent.
            if (clickAction.isNullOrEmpty()) {
                // Escaping keeps quotes and newlines from breaking the JSON; for example, a title
                // He said "hi" is written as He said \"hi\".
                postData = String.format(BODY_STRING_1, jsonEscape(to), jsonEscape(title), jsonEscape(body))
            } else {
                postData = String.format(BODY_STRING_2, jsonEscape(to), jsonEscape(title), jsonEscape(body), jsonEscape(clickAction))
            }
            
            writer.write(postData)
            writer.flush()
            writer.close()
            os.close()
            
            connection.connect()
            
            result = connection.responseCode
            
        } catch (e: Exception) {
            result = -1
        } finally {
            // The disconnect runs on both success and failure.
            if (connection != null) {
                connection.disconnect()
            }
        }
        
        return result
    }

    // Escapes a value so it can be placed inside a JSON string literal
    private fun jsonEscape(value: String): String {
        val sb = StringBuilder()
        for (c in value) {
            when (c) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
            }
        }
        return sb.toString()
    }
}
