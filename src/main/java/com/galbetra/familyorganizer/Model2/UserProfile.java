/*
 * Document model for a user profile, with public fields and a plain setter for each. It holds
 * adId, vendorId and device model, name and OS, plus location country code, country, city, zip,
 * status, latitude and longitude, and docType tags it as a user profile.
 */
package com.galbetra.familyorganizer.Model2;

public class UserProfile extends BaseModel {

    /**
     * Every string field starts empty and every Number field starts as Integer 0, so no field of a
     * new profile is null.
     */
    public UserProfile() {
        adId = "";
        vendorId = "";
        deviceModel = "";
        deviceName = "";
        deviceOs = "";
        locationCountryCode = "";
        locationCountry = "";
        locationCity = "";
        locationZip = "";
        locationStatus = 0;
        locationLatitude = 0;
        locationLongtitude = 0;
    }

    public String adId;
    public void setAdId(String adId) { this.adId = adId; }

    public String vendorId;
    public void setVendorId(String vendorId) { this.vendorId = vendorId; }

    public String deviceModel;
    public void setDeviceModel(String deviceModel) { this.deviceModel = deviceModel; }

    public String deviceName;
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public String deviceOs;
    public void setDeviceOs(String deviceOs) { this.deviceOs = deviceOs; }

    public String locationCountryCode;
    public void setLocationCountryCode(String locationCountryCode) { this.locationCountryCode = locationCountryCode; }

    public String locationCountry;
    public void setLocationCountry(String locationCountry) { this.locationCountry = locationCountry; }

    public String locationCity;
    public void setLocationCity(String locationCity) { this.locationCity = locationCity; }

    public String locationZip;
    public void setLocationZip(String locationZip) { this.locationZip = locationZip; }

    public Number locationStatus;
    public void setLocationStatus(Number locationStatus) { this.locationStatus = locationStatus; }

    public Number locationLatitude;
    public void setLocationLatitude(Number locationLatitude) { this.locationLatitude = locationLatitude; }

    public Number locationLongtitude;
    public void setLocationLongtitude(Number locationLongtitude) { this.locationLongtitude = locationLongtitude; }

    /**
     * Constant tag returned for every profile.
     */
    @Override
    public String docType() {
        return "DOC_TYPE_USER_PROFILE";
    }

}
