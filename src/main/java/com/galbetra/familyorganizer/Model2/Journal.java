/*
 * A journal entry: text, an entry date, image size and name, a rating and two horizontal position
 * values. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * after the base class has read or written its own part. equal compares the user-visible content,
 * and getSortedDate and getSortedName give SortedDataModel the entry date and text as sort keys.
 * docType and getSearchOrder identify this kind of record to code that handles several model types
 * together.
 */
package com.galbetra.familyorganizer.Model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.galbetra.familyorganizer.Models.JournalEntryDataInterface;
import com.galbetra.familyorganizer.Models.SortedDataModel;
import com.galbetra.familyorganizer.utils.CgUtils;

import java.util.Date;
import java.util.Objects;

public class Journal extends BaseModel implements JournalEntryDataInterface, SortedDataModel {

    public static String TAG = "Journal";

    public static final String ATTACHMENT_THUMBNAIL_NAME = "thumbnailData";

    /**
     * Package-private and set to construction time. It is written to and read from the parcel, but
     * equal ignores it.
     */
    Date createdGMT = new Date();
    public Date dateGMT= new Date();
    public Number imageHeight = 0;
    public Number imageWidth = 0;
    public String journalContent = "";
    public Number journalRating = 0;
    /**
     * Default horizontal values for a new entry: randomX starts at 20 and randomPercentX at 0.
     */
    public Number randomX = 20;
    public Number randomPercentX = 0;

    @JsonInclude
    public String journalImageName;

    @JsonInclude
    public Number s3Conversion;

    public Journal() {
    }

    // Necessary boilerplate for Parcelable
    public static Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel in) {
            return new Journal(in);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    /**
     * Each read must line up with the matching write in writeToParcel. If one step is reordered or
     * dropped, every later field reads the wrong bytes.
     */
    public Journal(Parcel in) {
        super(in);
        // readSerializable returns Object, so each value is cast back. A null that was written
        // comes back as null.
        createdGMT = (Date) in.readSerializable();
        dateGMT = (Date) in.readSerializable();
        imageHeight = (Number) in.readSerializable();
        imageWidth = (Number) in.readSerializable();
        journalContent = in.readString();
        journalRating = (Number) in.readSerializable();
        randomX = (Number) in.readSerializable();
        randomPercentX = (Number) in.readSerializable();
        journalImageName = in.readString();
        s3Conversion = (Number) in.readSerializable();
        _id = in.readString();
    }

    /**
     * Compares content fields only; createdGMT, s3Conversion and _id are left out. dateGMT, the
     * Number fields and this entry's journalContent must be non-null on both objects, or the
     * method throws.
     */
    public boolean equal(Journal journal) {
        boolean same = true;
        same = same && dateGMT.getTime() == journal.dateGMT.getTime();
        // Numbers are compared by intValue, so fractions are dropped: a height of 2.7 equals a
        // height of 2.
        same = same && imageHeight.intValue() == journal.imageHeight.intValue();
        same = same && imageWidth.intValue() == journal.imageWidth.intValue();
        same = same && journalContent.equals(journal.journalContent);
        same = same && journalRating.intValue() == journal.journalRating.intValue();
        same = same && randomX.intValue() == journal.randomX.intValue();
        same = same && randomPercentX.intValue() == journal.randomPercentX.intValue();
        // Objects.equals lets two entries with no image name count as equal.
        same = same && Objects.equals(journalImageName,journal.journalImageName);

        return same;
    }

    public String getDateString() {
        return CgUtils.dateFormat.format(dateGMT);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeSerializable(createdGMT);
        parcel.writeSerializable(dateGMT);
        parcel.writeSerializable(imageHeight);
        parcel.writeSerializable(imageWidth);
        parcel.writeString(journalContent);
        parcel.writeSerializable(journalRating);
        parcel.writeSerializable(randomX);
        parcel.writeSerializable(randomPercentX);
        parcel.writeString(journalImageName);
        parcel.writeSerializable(s3Conversion);
        parcel.writeString(_id);
    }

    public void setDateGMT(Date dateGMT) {
        this.dateGMT = dateGMT;
    }

    public void setImageHeight(Number imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageWidth(Number imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setJournalContent(String journalContent) {
        this.journalContent = journalContent;
    }

    public void setJournalRating(Number journalRating) {
        this.journalRating = journalRating;
    }

    public void setRandomX(Number randomX) {
        this.randomX = randomX;
    }

    @Override
    public Date getSortedDate() {
        return dateGMT;
    }

    @Override
    public String getSortedName() {
        return journalContent;
    }

    @Override
    public String docType() {
        return "DOC_TYPE_JOURNAL";
    }

    @Override
    public int getSearchOrder() {
        return 3;
    }
}
