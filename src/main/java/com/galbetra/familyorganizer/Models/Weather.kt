/*
 * Holds one forecast's values and turns the numeric code from the online weather service into the
 * base name of a bundled weather image. Reading imageName first calls getWeatherCode, which maps
 * onlineWeatherCode to a WeatherCode and stores it in weatherCode. It then maps that enum value to
 * a file name and reduces the name to resource form. Set onlineWeatherCode before reading
 * imageName, because the name is worked out again from it on every read. Any code the mapper does
 * not list, including the default 0, ends as weather_unknown.
 */
package com.galbetra.familyorganizer.Models

class Weather {
    var maxF = ""
    var minF = ""
    var imageId = -1
    /**
     * Input to getWeatherCode; the default 0 matches no branch, so it gives SLWeatherCode_Unknown
     * and the image name weather_unknown.
     */
    var onlineWeatherCode = 0
    var weatherDescription = ""
    /**
     * Stays null until imageName is first read, then is overwritten on every read with the result
     * of getWeatherCode, so assigning it from outside does not change the image chosen.
     */
    internal var weatherCode: WeatherCode? = null

    /**
     * Not cached: for example onlineWeatherCode 113 gives SLWeatherCode_Sunny, then
     * weather-06.png, then weather_06.
     */
    val imageName: String
        get() {
            // Also updates the weatherCode field as a side effect.
            val weatherCodeENUM = getWeatherCode()
            var name: String
            // SLWeatherCode_Unknown is the only enum value without its own branch, so it alone
            // reaches else and gives weather-unknown.png.
            when (weatherCodeENUM) {
                Weather.WeatherCode.SLWeatherCode_Sunny -> name = "weather-06.png"

                Weather.WeatherCode.SLWeatherCode_HotSunny -> name = "weather-07.png"

                Weather.WeatherCode.SLWeatherCode_StrongWindy -> name = "weather-08.png"

                Weather.WeatherCode.SLWeatherCode_Windy -> name = "weather-09.png"

                Weather.WeatherCode.SLWeatherCode_HeavySnow -> name = "weather-27.png"

                Weather.WeatherCode.SLWeatherCode_LightSnow -> name = "weather-21.png"

                Weather.WeatherCode.SLWeatherCode_Snow -> name = "weather-23.png"

                Weather.WeatherCode.SLWeatherCode_LightSnowSunny -> name = "weather-22.png"

                Weather.WeatherCode.SLWeatherCode_DarkCloudy -> name = "weather-02.png"

                Weather.WeatherCode.SLWeatherCode_Cloudy -> name = "weather-01.png"

                Weather.WeatherCode.SLWeatherCode_CalmWindy -> name = "weather-10.png"

                Weather.WeatherCode.SLWeatherCode_ClearNight -> name = "weather-36.png"

                Weather.WeatherCode.SLWeatherCode_CloudDirty -> name = "weather-55.png"

                Weather.WeatherCode.SLWeatherCode_CloudyMoreSunny -> name = "weather-05.png"

                Weather.WeatherCode.SLWeatherCode_CloudyNight -> name = "weather-37.png"

                Weather.WeatherCode.SLWeatherCode_CloudySunny -> name = "weather-04.png"

                Weather.WeatherCode.SLWeatherCode_DarkCloudyNight -> name = "weather-38.png"

                Weather.WeatherCode.SLWeatherCode_DarkHeavyRain -> name = "weather-16.png"

                Weather.WeatherCode.SLWeatherCode_DarkLittleRain -> name = "weather-12.png"

                Weather.WeatherCode.SLWeatherCode_DarkModerateRain -> name = "weather-15.png"

                Weather.WeatherCode.SLWeatherCode_DarkRainSnow -> name = "weather-25.png"

                Weather.WeatherCode.SLWeatherCode_DarkRainSnowSunny -> name = "weather-26.png"

                Weather.WeatherCode.SLWeatherCode_HeavyThunderNoRain -> name = "weather-30.png"

                Weather.WeatherCode.SLWeatherCode_HeavyThunderStorm -> name = "weather-18.png"

                Weather.WeatherCode.SLWeatherCode_LightThunderStorm -> name = "weather-17.png"

                Weather.WeatherCode.SLWeatherCode_LittleRain -> name = "weather-11.png"

                Weather.WeatherCode.SLWeatherCode_LittleRainSunny -> name = "weather-13.png"

                Weather.WeatherCode.SLWeatherCode_ModerateRainSunny -> name = "weather-14.png"

                Weather.WeatherCode.SLWeatherCode_MoreCloudySunny -> name = "weather-03.png"

                Weather.WeatherCode.SLWeatherCode_RainSnow -> name = "weather-24.png"

                Weather.WeatherCode.SLWeatherCode_SnowFlake -> name = "weather-34.png"

                Weather.WeatherCode.SLWeatherCode_SnowScatter -> name = "weather-35.png"

                Weather.WeatherCode.SLWeatherCode_SnowScatterCloud -> name = "weather-31.png"

                Weather.WeatherCode.SLWeatherCode_ThunderNoRain -> name = "weather-29.png"

                Weather.WeatherCode.SLWeatherCode_ThunderNoRainSunny -> name = "weather-19.png"

                Weather.WeatherCode.SLWeatherCode_ThunderSnow -> name = "weather-28.png"

                Weather.WeatherCode.SLWeatherCode_ModerateRainThunderSunny -> name = "weather-20.png"

                else -> name = "weather-unknown.png"
            }

            // Resource name: file name without extension, '-' replaced by '_'
            val charIndex = name.indexOf('.')
            // Every file name above contains a '.', so charIndex is at least 0; a name added
            // without one would give -1 and make substring throw.
            name = name.substring(0, charIndex)
            return name.replace('-', '_')
        }

    // Maps the online weather service code to a local weather code
    private fun getWeatherCode(): WeatherCode {
        when (onlineWeatherCode) {
            113 -> weatherCode = Weather.WeatherCode.SLWeatherCode_Sunny
            116 -> weatherCode = Weather.WeatherCode.SLWeatherCode_CloudySunny

            119 -> weatherCode = Weather.WeatherCode.SLWeatherCode_Cloudy

            122 -> weatherCode = Weather.WeatherCode.SLWeatherCode_CloudDirty

            143 -> weatherCode = Weather.WeatherCode.SLWeatherCode_SnowScatterCloud

            // Several service codes share one local code here; all five of these lead to
            // weather-15.png.
            176, 284, 299, 302, 359
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_DarkModerateRain

            179 -> weatherCode = Weather.WeatherCode.SLWeatherCode_Snow

            185 -> weatherCode = Weather.WeatherCode.SLWeatherCode_RainSnow

            200 -> weatherCode = Weather.WeatherCode.SLWeatherCode_ThunderNoRain

            227, 230
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_SnowFlake

            248, 260
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_SnowScatter

            263, 266, 293, 296
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_LittleRain

            281, 311, 353
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_DarkLittleRain

            305, 308, 314, 356
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_DarkHeavyRain

            317, 323, 326, 329, 332
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_LightSnow

            320, 350, 365, 371
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_DarkRainSnow

            // SLWeatherCode_Snow is also produced by 179 above, so 179, 335 and 338 all give
            // weather-23.png.
            335, 338
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_Snow

            // A second branch for SLWeatherCode_RainSnow besides 185 above, so all five codes end
            // at weather-24.png.
            362, 368, 374, 377
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_RainSnow

            386, 389
            -> weatherCode = Weather.WeatherCode.SLWeatherCode_LightThunderStorm

            392 -> weatherCode = Weather.WeatherCode.SLWeatherCode_ThunderSnow

            395 -> weatherCode = Weather.WeatherCode.SLWeatherCode_HeavySnow

            else -> weatherCode = Weather.WeatherCode.SLWeatherCode_Unknown
        }
        // Every branch, including else, assigns a non-null value just above, so the !! does not
        // meet null here.
        return weatherCode!!
    }

    /**
     * A value added here needs a branch in imageName, or it falls to weather_unknown, and a branch
     * in getWeatherCode, or no service code ever selects it.
     */
    enum class WeatherCode {
        SLWeatherCode_Unknown, SLWeatherCode_Cloudy, SLWeatherCode_DarkCloudy, SLWeatherCode_MoreCloudySunny, SLWeatherCode_CloudySunny, SLWeatherCode_CloudyMoreSunny, SLWeatherCode_Sunny, SLWeatherCode_HotSunny, SLWeatherCode_StrongWindy, SLWeatherCode_Windy, SLWeatherCode_CalmWindy, SLWeatherCode_LittleRain, SLWeatherCode_DarkLittleRain, SLWeatherCode_LittleRainSunny, SLWeatherCode_ModerateRainSunny, SLWeatherCode_DarkModerateRain, SLWeatherCode_DarkHeavyRain, SLWeatherCode_LightThunderStorm, SLWeatherCode_HeavyThunderStorm, SLWeatherCode_ThunderNoRainSunny, SLWeatherCode_ModerateRainThunderSunny, SLWeatherCode_LightSnow, SLWeatherCode_LightSnowSunny, SLWeatherCode_Snow, SLWeatherCode_RainSnow, SLWeatherCode_DarkRainSnow, SLWeatherCode_DarkRainSnowSunny, SLWeatherCode_HeavySnow, SLWeatherCode_ThunderSnow, SLWeatherCode_ThunderNoRain, SLWeatherCode_HeavyThunderNoRain, SLWeatherCode_ClearNight, SLWeatherCode_CloudyNight, SLWeatherCode_DarkCloudyNight, SLWeatherCode_SnowScatter, SLWeatherCode_SnowFlake, SLWeatherCode_SnowScatterCloud, SLWeatherCode_CloudDirty
    }
}
