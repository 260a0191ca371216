/*
 * Turns a numeric weather code into an image resource name without an extension. Codes of 1000 or
 * more pass straight through as "day_" plus the number. Smaller codes are first mapped to a
 * Weather.WeatherCode value by the private lookup. getImageNameFromWeatherCode then picks a ".png"
 * file name for that value, strips the extension and swaps hyphens for underscores. The object
 * holds no state, so its methods can be called in any order.
 */
package com.galbetra.familyorganizer.utils

import com.galbetra.familyorganizer.Models.Weather

object WeatherCodeConverter {

    /**
     * For example, 1003 gives "day_1003", while 116 maps to CloudySunny and gives "weather_04".
     */
    fun convertOnlineWeatherCodeToImageName(onlineWeatherCode: Int): String {
        // The 1000 boundary is inclusive, so 1000 itself takes the "day_" branch; negative codes
        // and anything below 1000 go through the lookup.
        return if (onlineWeatherCode >= 1000) {
            "day_" + onlineWeatherCode
        } else {
            // Codes the lookup does not list, such as 0 or 999, come back as SLWeatherCode_Unknown
            // and end as "weather_unknown".
            val weatherCode: Weather.WeatherCode = getWeatherCodeFromOnlineWeatherCode(onlineWeatherCode)
            getImageNameFromWeatherCode(weatherCode)
        }
    }

    /**
     * Public, so callers that already hold a Weather.WeatherCode can get an image name without
     * going through an online code.
     */
    fun getImageNameFromWeatherCode(weatherCode: Weather.WeatherCode): String {
        // Every branch yields a name ending in ".png"; the else branch catches any enum constant
        // not listed and shares the unknown image with SLWeatherCode_Unknown.
        val imageName: String = when (weatherCode) {
            Weather.WeatherCode.SLWeatherCode_Cloudy -> "weather-01.png"
            Weather.WeatherCode.SLWeatherCode_DarkCloudy -> "weather-02.png"
            Weather.WeatherCode.SLWeatherCode_MoreCloudySunny -> "weather-03.png"
            Weather.WeatherCode.SLWeatherCode_CloudySunny -> "weather-04.png"
            Weather.WeatherCode.SLWeatherCode_CloudyMoreSunny -> "weather-05.png"
            Weather.WeatherCode.SLWeatherCode_Sunny -> "weather-06.png"
            Weather.WeatherCode.SLWeatherCode_HotSunny -> "weather-07.png"
            Weather.WeatherCode.SLWeatherCode_StrongWindy -> "weather-08.png"
            Weather.WeatherCode.SLWeatherCode_Windy -> "weather-09.png"
            Weather.WeatherCode.SLWeatherCode_CalmWindy -> "weather-10.png"
            Weather.WeatherCode.SLWeatherCode_LittleRain -> "weather-11.png"
            Weather.WeatherCode.SLWeatherCode_DarkLittleRain -> "weather-12.png"
            Weather.WeatherCode.SLWeatherCode_LittleRainSunny -> "weather-13.png"
            Weather.WeatherCode.SLWeatherCode_ModerateRainSunny -> "weather-14.png"
            Weather.WeatherCode.SLWeatherCode_DarkModerateRain -> "weather-15.png"
            Weather.WeatherCode.SLWeatherCode_DarkHeavyRain -> "weather-16.png"
            Weather.WeatherCode.SLWeatherCode_LightThunderStorm -> "weather-17.png"
            Weather.WeatherCode.SLWeatherCode_HeavyThunderStorm -> "weather-18.png"
            Weather.WeatherCode.SLWeatherCode_ThunderNoRainSunny -> "weather-19.png"
            Weather.WeatherCode.SLWeatherCode_ModerateRainThunderSunny -> "weather-20.png"
            Weather.WeatherCode.SLWeatherCode_LightSnow -> "weather-21.png"
            Weather.WeatherCode.SLWeatherCode_LightSnowSunny -> "weather-22.png"
            Weather.WeatherCode.SLWeatherCode_Snow -> "weather-23.png"
            Weather.WeatherCode.SLWeatherCode_RainSnow -> "weather-24.png"
            Weather.WeatherCode.SLWeatherCode_DarkRainSnow -> "weather-25.png"
            Weather.WeatherCode.SLWeatherCode_DarkRainSnowSunny -> "weather-26.png"
            Weather.WeatherCode.SLWeatherCode_HeavySnow -> "weather-27.png"
            Weather.WeatherCode.SLWeatherCode_ThunderSnow -> "weather-28.png"
            Weather.WeatherCode.SLWeatherCode_ThunderNoRain -> "weather-29.png"
            Weather.WeatherCode.SLWeatherCode_HeavyThunderNoRain -> "weather-30.png"
            Weather.WeatherCode.SLWeatherCode_SnowScatterCloud -> "weather-31.png"
            Weather.WeatherCode.SLWeatherCode_SnowFlake -> "weather-34.png"
            Weather.WeatherCode.SLWeatherCode_SnowScatter -> "weather-35.png"
            Weather.WeatherCode.SLWeatherCode_ClearNight -> "weather-36.png"
            Weather.WeatherCode.SLWeatherCode_CloudyNight -> "weather-37.png"
            Weather.WeatherCode.SLWeatherCode_DarkCloudyNight -> "weather-38.png"
            Weather.WeatherCode.SLWeatherCode_CloudDirty -> "weather-55.png"
            Weather.WeatherCode.SLWeatherCode_Unknown -> "weather-unknown.png"
            else -> "weather-unknown.png"
        }

        // Cuts at the first dot, which every branch above contains, so indexOf never returns -1
        // here; "weather-04.png" becomes "weather-04".
        var s: String= imageName.substring(0, imageName.indexOf('.'))
        // Every hyphen becomes an underscore, so "weather-04" turns into "weather_04" and the
        // unknown case gives "weather_unknown".
        s = s.replace('-', '_')

        return s
    }

    /**
     * Many online codes share one enum value: 179, 335 and 338 all give SLWeatherCode_Snow, and
     * 185 and 362 both give SLWeatherCode_RainSnow. Each code appears in only one case, so the
     * order of the cases does not change the result.
     */
    private fun getWeatherCodeFromOnlineWeatherCode(onlineWeatherCode: Int): Weather.WeatherCode {
        var weatherCode: Weather.WeatherCode

        // Any code not listed falls to the else branch and becomes Unknown.
        when (onlineWeatherCode) {
            113 -> weatherCode = Weather.WeatherCode.SLWeatherCode_Sunny
            116 -> weatherCode = Weather.WeatherCode.SLWeatherCode_CloudySunny
            119 -> weatherCode = Weather.WeatherCode.SLWeatherCode_Cloudy
            122 -> weatherCode = Weather.WeatherCode.SLWeatherCode_CloudDirty
            143 -> weatherCode = Weather.WeatherCode.SLWeatherCode_SnowScatterCloud
            176, 284, 299, 302, 359 -> weatherCode = Weather.WeatherCode.SLWeatherCode_DarkModerateRain
            179 -> weatherCode = Weather.WeatherCode.SLWeatherCode_Snow
            185 -> weatherCode = Weather.WeatherCode.SLWeatherCode_RainSnow
            200 -> weatherCode = Weather.WeatherCode.SLWeatherCode_ThunderNoRain
            227, 230 -> weatherCode = Weather.WeatherCode.SLWeatherCode_SnowFlake
            248, 260 -> weatherCode = Weather.WeatherCode.SLWeatherCode_SnowScatter
            263, 266, 293, 296 -> weatherCode = Weather.WeatherCode.SLWeatherCode_LittleRain
            281, 311, 353 -> weatherCode = Weather.WeatherCode.SLWeatherCode_DarkLittleRain
            305, 308, 314, 356 -> weatherCode = Weather.WeatherCode.SLWeatherCode_DarkHeavyRain
            317, 323, 326, 329, 332 -> weatherCode = Weather.WeatherCode.SLWeatherCode_LightSnow
            320, 350, 365, 371 -> weatherCode = Weather.WeatherCode.SLWeatherCode_DarkRainSnow
            368, 362, 377, 374 -> weatherCode = Weather.WeatherCode.SLWeatherCode_RainSnow
            335, 338 -> weatherCode = Weather.WeatherCode.SLWeatherCode_Snow
            386, 389 -> weatherCode = Weather.WeatherCode.SLWeatherCode_LightThunderStorm
            392 -> weatherCode = Weather.WeatherCode.SLWeatherCode_ThunderSnow
            395 -> weatherCode = Weather.WeatherCode.SLWeatherCode_HeavySnow
            else -> weatherCode = Weather.WeatherCode.SLWeatherCode_Unknown
        }

        return weatherCode
    }


}
