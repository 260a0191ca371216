/*
 * Model for a family member document holding name, role, ordering, birthday, device and location
 * details. The birthday is kept both as a Date and as separate year, 1-based month and day
 * numbers. getBirthday, getBirthdayInCurrentYear and isBirthday rebuild dates from those numbers,
 * and their results feed the agenda and sorting interfaces. writeToParcel and the Parcel
 * constructor must list fields in the same order. Of the two equality checks, equals needs a
 * non-null isBoy, while equal tolerates nulls in the Number fields.
 */
package com.galbetra.familyorganizer.Model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.galbetra.familyorganizer.Models.AgendaDateDataInterface;
import com.galbetra.familyorganizer.Models.SortedDataModel;
import com.galbetra.familyorganizer.utils.CgUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class FamilyMember extends BaseModel implements AgendaDateDataInterface, SortedDataModel {
    private static final java.lang.String TAG = "FamilyMember";

    /**
     * Set only by setBirthday or setDob; the birthday methods ignore it and use the three number
     * fields instead.
     */
    private Date dob = null;
    /**
     * Null marks a member not yet set up (see isNewMember); when set from a Boolean it holds 0 or
     * 1.
     */
    private Number isBoy = null;

    /**
     * Birthday parts with a 1-based month; a null or zero in any of the three means no birthday is
     * known.
     */
    private Number dobDay;
    private Number dobMonth;
    private Number dobYear;
    public String email = "";
    public String memberName = "";
    public String memberRole = "";
    public Number ordering = 0;
    public Boolean isInvited = false;
    public List<String> firebaseTokens = new ArrayList<>();
    public String userProfile = "";

    /**
     * Excluded from JSON, so the flag lives only in memory and in parcels.
     */
    @JsonIgnore
    public boolean isIncluded;
    public List<String> vendorIDs = new ArrayList<>();

    public String latestAdId = null;
    public String latestAndroidVersion;
    public String latestAppleVersion;
    public String latestDeviceModel = null;
    public String latestDeviceName = null;
    public String latestDeviceOS = null;
    public String latestFirebaseTokenID = null;
    public String latestVendorId = null;
    public Date lastUsed = null;
    public Date locationDate = null;
    public Date backgroundPushLocationDate = null;
    public Number backgroundRefreshStatus = null;

    public String locationAddress = null;
    public String locationCity = null;
    public String locationCountry= null;
    public String locationCountryCode = null;
    public String locationState = null;
    public String locationZip = null;
    public Number locationLatitude = null;
    public Number locationLongitude = null;
    public Number locationStatus = null;
    public Number shareLocation = null;


    @JsonInclude
    public String profileImageName;

    @JsonInclude
    public Number s3Conversion;

    /**
     * Hides the BaseModel creator, so unparcelling a FamilyMember yields a full FamilyMember
     * rather than the generic anonymous base.
     */
    public static Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return new FamilyMember(source);
        }


        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }

    };

    public FamilyMember() {
    }

    /**
     * Reads the subclass fields after the base fields, matching writeToParcel field for field; a
     * new field must go in at the same position in both methods.
     */
    public FamilyMember(Parcel source) {
        super(source);
        dob = dateFromParcel(source);
        // Nullable Number fields travel through the serializable methods so that a null survives
        // the round trip.
        isBoy = (Number) source.readSerializable();
        memberName = source.readString();
        memberRole = source.readString();
        ordering = source.readInt();
        source.readStringList(firebaseTokens);
        email = source.readString();
        // Booleans travel as one byte, where zero means false.
        isInvited = (source.readByte() == 0x00) ? false : true;
        dobYear = (Number) source.readSerializable();
        dobMonth = (Number) source.readSerializable();
        dobDay = (Number) source.readSerializable();
        userProfile = source.readString();
        isIncluded = (source.readByte() == 0x00) ? false : true;
        source.readStringList(vendorIDs);
        locationStatus =  (Number)source.readSerializable();
        locationDate =  dateFromParcel(source);
        locationCountryCode = source.readString();
        locationCountry = source.readString();
        locationCity = source.readString();
        locationZip = source.readString();
        locationState = source.readString();
        locationAddress = source.readString();
        locationLatitude =  (Number)source.readSerializable();
        locationLongitude =  (Number)source.readSerializable();

        latestAppleVersion = source.readString();
        latestAndroidVersion = source.readString();
        profileImageName = source.readString();
        s3Conversion = (Number) source.readSerializable();
        latestAdId = source.readString();
        latestVendorId = source.readString();
        latestDeviceModel = source.readString();
        latestDeviceName = source.readString();
        latestDeviceOS = source.readString();
        lastUsed =  dateFromParcel(source);
        latestFirebaseTokenID = source.readString();
        backgroundPushLocationDate =  dateFromParcel(source);
        backgroundRefreshStatus =  (Number)source.readSerializable();
        shareLocation = (Number) source.readSerializable();
    }


    @Override
    public boolean equals(Object obj){
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FamilyMember)) {
            return false;
        }
        FamilyMember fm = (FamilyMember) obj;
        if (((this.dob == null && fm.dob == null) || (this.dob != null && this.dob.equals(fm.dob))) && this.isBoy != null && this.isBoy.equals(fm.isBoy) && this.memberName.equals(fm.memberName) && this.memberRole.equals(fm.memberRole) && this.ordering.equals(fm.ordering) && this.email.equals(fm.email) && this.isInvited.equals(fm.isInvited) && this.dobYear.equals(fm.dobYear) && this.dobMonth.equals(fm.dobMonth) && this.dobDay.equals(fm.dobDay) && this.userProfile.equals(fm.userProfile) && Objects.equals(profileImageName, fm.profileImageName)){
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberName, memberRole);
    }

    /**
     * Checks the same fields as equals, but compares dob, the Number fields and isInvited in a
     * null-tolerant way; the String fields on this side must still be non-null.
     */
    public boolean equal(FamilyMember fm){
        if(((dob == null && fm.dob == null) || (dob != null && dob.equals(fm.dob))) && Objects.equals(isBoy, fm.isBoy) && memberName.equals(fm.memberName) && memberRole.equals(fm.memberRole) && Objects.equals(ordering, fm.ordering) && email.equals(fm.email) && Objects.equals(isInvited, fm.isInvited) && Objects.equals(dobYear, fm.dobYear) && Objects.equals(dobMonth, fm.dobMonth) && Objects.equals(dobDay, fm.dobDay) && userProfile.equals(fm.userProfile) && (Objects.equals(profileImageName, fm.profileImageName) )){
            return true;
        }
        return false;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dateToParcel(dob, dest);
        dest.writeSerializable(isBoy);
        dest.writeString(memberName);
        dest.writeString(memberRole);
        // Written as an int, so a fractional ordering is truncated (for example, 2.7 comes back as
        // 2).
        dest.writeInt(ordering.intValue());
        dest.writeStringList(firebaseTokens);
        dest.writeString(email);
        // Unboxing throws if isInvited was set to null through setIsInvited.
        dest.writeByte((byte) ((isInvited) ? 0x01 : 0x00));
        dest.writeSerializable(dobYear);
        dest.writeSerializable(dobMonth);
        dest.writeSerializable(dobDay);
        dest.writeString(userProfile);
        dest.writeByte((byte) ((isIncluded) ? 0x01 : 0x00));
        dest.writeStringList(vendorIDs);
        dest.writeSerializable(locationStatus);
        dateToParcel(locationDate, dest);
        dest.writeString(locationCountryCode);
        dest.writeString(locationCountry);
        dest.writeString(locationCity);
        dest.writeString(locationZip);
        dest.writeString(locationState);
        dest.writeString(locationAddress);
        dest.writeSerializable(locationLatitude);
        dest.writeSerializable(locationLongitude);

        dest.writeString(latestAppleVersion);
        dest.writeString(latestAndroidVersion);
        dest.writeString(profileImageName);
        dest.writeSerializable(s3Conversion);
        dest.writeString(latestAdId);
        dest.writeString(latestVendorId);
        dest.writeString(latestDeviceModel);
        dest.writeString(latestDeviceName);
        dest.writeString(latestDeviceOS);
        dateToParcel(lastUsed, dest);
        dest.writeString(latestFirebaseTokenID);
        dateToParcel(backgroundPushLocationDate, dest);
        dest.writeSerializable(backgroundRefreshStatus);
        dest.writeSerializable(shareLocation);
    }

    // a stored value of -1 stands for a null date
    private Date dateFromParcel(Parcel source) {
        Long tempLong = source.readLong();
        // A real date exactly one millisecond before the epoch also reads back as null.
        if(tempLong.equals(-1L)){
            return null;
        }
        return new Date(tempLong);

    }

    /**
     * Writes exactly one long in either branch, so the reader's position stays aligned.
     */
    private void dateToParcel(Date date, Parcel dest) {
        if(date == null){
            dest.writeLong(-1);
        }
        else {
            dest.writeLong(date.getTime());

        }
    }

    public Date getBirthday(){

        // Starts from the current moment, so the result keeps the current time of day; only year,
        // month and day are replaced.
        Calendar calendar = Calendar.getInstance();
        if(dobYear != null && dobMonth != null && dobDay != null && dobYear.intValue() != 0 && dobMonth.intValue() != 0 && dobDay.intValue() != 0) {
            // The stored month is 1-based and Calendar months are 0-based, so a dobMonth of 3
            // becomes 2, which is March.
            calendar.set(dobYear.intValue(), dobMonth.intValue() - 1, dobDay.intValue());
            return calendar.getTime();
        }
        else{
            return null;
        }
    }

    public Date getBirthdayInCurrentYear(){

        // Applies the same checks as getBirthday, so a member without a full birth date has no
        // current-year birthday either.
        if(dobYear != null && dobMonth != null && dobDay != null && dobYear.intValue() != 0 && dobMonth.intValue() != 0 && dobDay.intValue() != 0) {
            Calendar calendar = Calendar.getInstance();
            // A 29 February birthday in a non-leap year rolls over to 1 March under the calendar's
            // default lenient mode.
            calendar.set(calendar.get(Calendar.YEAR), dobMonth.intValue() - 1, dobDay.intValue());
            return calendar.getTime();
        }
        else{
            return null;
        }
    }

    public void setBirthday(Date value){
        // Adds one to the month from CgUtils.getMonth before storing it as dobMonth.
        if(value != null) {
            dob = value;
            dobYear = CgUtils.getYear(dob);
            dobMonth = CgUtils.getMonth(dob) + 1;
            dobDay = CgUtils.getDay(dob);
        }
        else {
            // A null value zeroes only the parts and leaves dob unchanged; getBirthday then
            // returns null.
            this.dobYear = this.dobMonth = this.dobDay = 0;
        }
    }

    public String birthdayString() {
        Date birthday = getBirthday();
        if (birthday == null) {
            return "";
        }

        return CgUtils.dateString(birthday, "MMM d");
    }

    /**
     * True when date has the same month and day as the birthday and the birthday is strictly
     * earlier. For example, someone born 5 May 2010 gets true for 5 May 2024 and false for any
     * other day.
     */
    public boolean isBirthday(Date date) {
        boolean birthday = false;

        Date bday = getBirthday();
        if(bday!= null && bday.before(date)) {
            int day1 = 0;
            int month1 = 0;
            int day2 = 0;
            int month2 = 0;

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            day1 = calendar.get(Calendar.DAY_OF_MONTH);
            month1 = calendar.get(Calendar.MONTH);

            calendar.setTime(bday);
            day2 = calendar.get(Calendar.DAY_OF_MONTH);
            month2 = calendar.get(Calendar.MONTH);

            if (month1 == month2 && day2 == day1)
                birthday = true;
        }
        return birthday;
    }


    public void setIsBoy(Boolean value){
        // Stores 0 for false and 1 for true; a null Boolean throws when unboxed.
        isBoy = value == false ? 0 : 1;
    }
    public void setIsBoy(Number value){
        isBoy = value;
    }
    public Number getIsBoy(){
        return isBoy;
    }

    public void setMemberName(String value){
        memberName = value;
    }
    public String getMemberName(){
        return memberName;
    }
    public Number getDobYear(){
        return dobYear;
    }
    public Number getDobMonth(){
        return dobMonth;
    }
    public Number getDobDay(){
        return dobDay;
    }
    public void setMemberRole(String value){
        memberRole = value;
    }
    public String getMemberRole(){
        return memberRole;
    }
    public void setOrdering(Number newOrdering){
        ordering = newOrdering;
    }
    /**
     * Keeps the caller's list itself, so later changes to that list show up here.
     */
    public void setFirebaseTokens(ArrayList<String> value){
        firebaseTokens = value;
    }

    /**
     * A member counts as new until isBoy has been set, whether by either setter or from a parcel.
     */
    public boolean isNewMember(){
        return isBoy == null;
    }

    /**
     * A non-null device model is taken as the sign of a past login.
     */
    public boolean hasLoggedIn(){
        return latestDeviceModel != null;
    }
    public void setEmail(String value){
        email = value;
    }
    public void setIsInvited(Boolean value){
        isInvited = value;
    }
    public void setDobYear(Number value){
        dobYear = value;
    }
    public void setDobMonth(Number value){
        dobMonth = value;
    }
    public void setDobDay(Number value){
        dobDay = value;
    }
    public void setUserProfile(String value){
        userProfile = value;
    }
    public void setDob(Date date){
        dob = date;
    }

    public boolean hasLocationData(){
        // Both latitude and longitude are needed; either one alone gives false.
        return !(locationLatitude == null || locationLongitude == null);
    }

    public boolean locationSharingAllowed(){
        if(locationStatus == null){
            return false;
        }
        // Sharing needs locationStatus of 3 or 4 and shareLocation equal to 1; any other value, or
        // a null in either field, gives false.
        return (locationStatus.intValue() == 3 || locationStatus.intValue() ==4) && shareLocation != null && shareLocation.intValue() == 1;

    }

    public String locationString(){
        // Picks the first non-null field in the order city, address, state, zip, country. An empty
        // string still counts as present, so an empty city returns empty.
        if(locationCity != null){
            return locationCity;
        }
        else if(locationAddress != null){
            return locationAddress;
        }
        else if(locationState != null){
            return locationState;
        }
        else if(locationZip != null){
            return locationZip;
        }
        else if(locationCountry != null){
            return locationCountry;
        }
        return "";
    }

    @Override
    public String docType() {
        return "DOC_TYPE_FAMILY_MEMBER";
    }

    @Override
    public int getSearchOrder() {
        return 1;
    }

    @Override
    public Date getAgendaDate() {
        return getBirthday();
    }

    @Override
    public Date getSortedDate() {
        return getBirthdayInCurrentYear();
    }

    @Override
    public String getSortedName() {
        return memberName;
    }
}
