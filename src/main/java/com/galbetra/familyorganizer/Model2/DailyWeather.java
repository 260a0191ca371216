/*
 * Model for one day's weather document: a date, a numeric weather code, a description, and the
 * high and low kept as strings in both Fahrenheit and Celsius.
 */
package com.galbetra.familyorganizer.Model2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class DailyWeather extends BaseModel {
    public Date dateGMT = new Date();
    public int onlineWeatherCode = 0;
    public String weatherDescription = "";
    public String maxF = "";
    public String minF = "";
    public String maxC = "";
    public String minC = "";
    @JsonIgnore
    public boolean isLoadingWeather = false;
    /**
     * Compares every weather field but skips the JSON-ignored loading flag and the inherited base
     * fields; a null string or date on this object throws instead of returning false.
     */
    public boolean equal(DailyWeather dailyWeather) {
        return dateGMT.getTime() == dailyWeather.dateGMT.getTime()
                && onlineWeatherCode == dailyWeather.onlineWeatherCode
                && weatherDescription.equals(dailyWeather.weatherDescription)
                && maxF.equals(dailyWeather.maxF)
                && minF.equals(dailyWeather.minF)
                && maxC.equals(dailyWeather.maxC)
                && minC.equals(dailyWeather.minC);
    }
    @Override
    public String docType() {
        return "DOC_TYPE_DAILY_WEATHER";
    }

}
