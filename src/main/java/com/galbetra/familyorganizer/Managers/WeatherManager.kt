/*
 * Fills a DailyWeather with one day's high and low temperatures in both F and C, a condition text
 * and a condition code fetched from a weather HTTP API. Callers choose the forecast endpoint for
 * today and later dates or the history endpoint for past dates; both build a URL from the key, the
 * date in yyyy-MM-dd form and the location, then share processAPICall, which blocks on the
 * network. Any network or parse failure is swallowed and leaves the DailyWeather fields that were
 * not yet set unchanged.
 */
package com.galbetra.familyorganizer.Managers

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.galbetra.familyorganizer.Model2.DailyWeather
import com.galbetra.familyorganizer.utils.DateUtility

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Date

import org.json.JSONException

object WeatherManager {
    // The system property familyorganizer.weatherApiUrl, where set, takes the host's place.
    private val WEATHER_API_BASE_URL = System.getProperty("familyorganizer.weatherApiUrl", "https://api.weatherapi.com")

    // Need api keys for weather api
    private val WEATHER_API_FORECAST_URL_FORMAT =
        "$WEATHER_API_BASE_URL/v1/forecast.json?aqi=no&key=%s&dt=%s&q=%s"

    /**
     * Uses the same date for dt and end_dt, so the history request covers that single day.
     */
    private val WEATHER_API_PAST_URL_FORMAT =
        "$WEATHER_API_BASE_URL/v1/history.json?aqi=no&key=%s&dt=%s&end_dt=%s&q=%s"

    private const val WEATHER_API_KEY = "YOUR_WEATHER_API_KEY"

    /**
     * Blocks on network I/O, so it must not run on the main thread; on failure the DailyWeather is
     * left partly or wholly unchanged.
     */
    fun populatePresentAndFutureWeatherFromLocation(location: String, dailyWeather: DailyWeather) {
        val weatherRequestUrl = buildPresentAndFutureUrl(
            location,
            dailyWeather.dateGMT
        )
        requestWeatherData(weatherRequestUrl, dailyWeather)
    }

    /**
     * Same flow as the forecast call but against the history endpoint, for dates before today.
     */
    fun populatePastWeatherFromLocation(location: String, dailyWeather: DailyWeather) {
        val weatherRequestUrl = buildPastUrl(
            location,
            dailyWeather.dateGMT
        )
        requestPasstWeatherData(weatherRequestUrl, dailyWeather)
    }

    /**
     * Arguments follow the %s order of the format: key, date, then location.
     */
    private fun buildPresentAndFutureUrl(location: String, date: Date): String {
        return String.format(
            WEATHER_API_FORECAST_URL_FORMAT,
            WEATHER_API_KEY,
            DateUtility.dateString(date, "yyyy-MM-dd"),
            location
        )
    }

    /**
     * The date is formatted twice because the history format needs it in both the dt and end_dt
     * places.
     */
    private fun buildPastUrl(location: String, date: Date): String {
        return String.format(
            WEATHER_API_PAST_URL_FORMAT,
            WEATHER_API_KEY, DateUtility.dateString(
                date,
                "yyyy-MM-dd"
            ), DateUtility.dateString(
                date,
                "yyyy-MM-dd"
            ), location
        )
    }

    /**
     * Returns the whole response body with line breaks removed, or an empty string if the URL is
     * malformed, the connection fails or the server answers with an error status.
     */
    private fun processAPICall(urlString: String): String {
        var urlConnection: HttpURLConnection? = null
        var reader: BufferedReader? = null

        var forecastJsonStr: String
        try {
            val url = URL(urlString)
            // Rebuild through URI so that illegal characters in the query get quoted
            val uri = URI(
                url.protocol,
                url.userInfo,
                url.host,
                url.port,
                url.path,
                url.query,
                url.ref
            )

            // The multi-argument URI constructor quotes characters that are illegal in a URL, so a
            // location with a space, for example, becomes %20 in the query.
            urlConnection = uri.toURL().openConnection() as HttpURLConnection

            val inputStream = urlConnection.inputStream
            val buffer = StringBuffer()
            reader = BufferedReader(InputStreamReader(inputStream))
            // readLines drops line breaks; JSON still parses because the breaks are only
            // whitespace between tokens.
            val string = reader.readLines()
            for (line in string) {
                buffer.append(line)
            }

            forecastJsonStr = buffer.toString()
        } catch (ex: Exception) {
            forecastJsonStr = ""
        } finally {
            // Runs on success and on failure, so the connection and reader are released either
            // way; errors while closing are ignored.
            if (urlConnection != null) {
                urlConnection.disconnect()
            }
            try {
                if (reader != null) reader.close()
            } catch (e: IOException) {
            }
        }

        return forecastJsonStr
    }

    /**
     * Parses day[0] of forecast.forecastday from the history response and copies its fields into
     * dailyWeather; fields set before a failing lookup keep their new values.
     */
    private fun requestPasstWeatherData(urlString: String, dailyWeather: DailyWeather) {
        var weatherData = processAPICall(urlString)
        try {
            val weatherJsonObject = JsonParser.parseString(weatherData).asJsonObject
            val weatherForecastJsonObject = weatherJsonObject.getAsJsonObject("forecast")
            val weatherDayJsonObject =
                (weatherForecastJsonObject.getAsJsonArray("forecastday")[0] as JsonObject)
                    .getAsJsonObject("day")

            // asInt truncates the decimal reading, so 71.6 becomes "71" and -3.7 becomes "-3".
            dailyWeather.maxF =
                weatherDayJsonObject.getAsJsonPrimitive("maxtemp_f").asInt.toString()
            dailyWeather.minF =
                weatherDayJsonObject.getAsJsonPrimitive("mintemp_f").asInt.toString()
            dailyWeather.maxC =
                weatherDayJsonObject.getAsJsonPrimitive("maxtemp_c").asInt.toString()
            dailyWeather.minC =
                weatherDayJsonObject.getAsJsonPrimitive("mintemp_c").asInt.toString()

            val weatherConditionJsonObject = weatherDayJsonObject.getAsJsonObject("condition")

            dailyWeather.weatherDescription =
                weatherConditionJsonObject.getAsJsonPrimitive("text").asString
            dailyWeather.onlineWeatherCode =
                weatherConditionJsonObject.getAsJsonPrimitive("code").asInt
        } catch (jEx: JSONException) {
        } catch (npEx: NullPointerException) {
        } catch (isEx: IllegalStateException) {
            // Empty response (request failed) parses to JsonNull
        } catch (jpEx: JsonParseException) {
        }
    }

    /**
     * Same parsing as for the history response, applied to the forecast response; getAsJsonObject
     * returns null for a missing key, and the dereference after it throws the caught
     * NullPointerException.
     */
    private fun requestWeatherData(urlString: String, dailyWeather: DailyWeather) {
        val weatherData = processAPICall(urlString)
        try {
            val weatherJsonObject = JsonParser.parseString(weatherData).asJsonObject
            val weatherForecastJsonObject = weatherJsonObject.getAsJsonObject("forecast")
            val weatherDayJsonObject =
                (weatherForecastJsonObject.getAsJsonArray("forecastday")[0] as JsonObject)
                    .getAsJsonObject("day")

            // Temperatures are stored as strings of the truncated whole number, e.g. a maxtemp_c
            // of 22.9 becomes "22".
            dailyWeather.maxF =
                weatherDayJsonObject.getAsJsonPrimitive("maxtemp_f").asInt.toString()
            dailyWeather.minF =
                weatherDayJsonObject.getAsJsonPrimitive("mintemp_f").asInt.toString()
            dailyWeather.maxC =
                weatherDayJsonObject.getAsJsonPrimitive("maxtemp_c").asInt.toString()
            dailyWeather.minC =
                weatherDayJsonObject.getAsJsonPrimitive("mintemp_c").asInt.toString()

            val weatherConditionJsonObject = weatherDayJsonObject.getAsJsonObject("condition")

            dailyWeather.weatherDescription =
                weatherConditionJsonObject.getAsJsonPrimitive("text").asString
            dailyWeather.onlineWeatherCode =
                weatherConditionJsonObject.getAsJsonPrimitive("code").asInt
        } catch (jEx: JSONException) {
        } catch (npEx: NullPointerException) {
        } catch (isEx: IllegalStateException) {
            // Empty response (request failed) parses to JsonNull
        } catch (jpEx: JsonParseException) {
        }
    }
}
