/*
 * Abstract base for stored documents. Each subclass supplies a document type string, which the
 * no-argument constructor copies into type. The shared fields (channels, type, creation time, id)
 * are written to and read from a Parcel in one fixed order, and subclasses extend that order by
 * calling super first. The creation time also serves as the sort date.
 */
package com.galbetra.familyorganizer.Model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.couchbase.lite.UnsavedRevision;
import com.galbetra.familyorganizer.Models.DataModelInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BaseModel implements DataModelInterface, Parcelable {

    private  static final String TAG = "BaseModel";

    public static Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            // The generic creator cannot know the concrete subclass, so it builds an anonymous one
            // whose docType returns null; type is still restored from the parcel.
            return new BaseModel(source) {
                @Override
                public String docType() {
                    return null;
                }
            };
        }


        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }

    };
    public List<String> cblChannel = new ArrayList<>();
    public String type = "";
    public Date created_at= new Date();
    public String _id = "";

    public static final String ATTACHMENT_IMAGE_NAME = "imageData";
    public static final String ATTACHMENT_JOURNAL_THUMBNAIL__NAME = "thumbnailData";
    public static final String ATTACHMENT_WALLET_RECEIPT_NAME = "receiptData";
    public static final String ATTACHMENT_WALLET_RECEIPT_THUMBNAIL__NAME = "receiptThumbnailData";


    public BaseModel() {
        type = docType();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method without
     * the other misaligns every later read, including those done by subclasses.
     */
    public BaseModel(Parcel source) {
        source.readStringList(cblChannel);
        type = source.readString();
        created_at= new Date(source.readLong());
        _id = source.readString();
    }

    public abstract String docType();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(cblChannel);
        dest.writeString(type);
        dest.writeLong(created_at.getTime());
        dest.writeString(_id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Date getSortByDate() {
            return created_at;
    }

    public void checkForNulls(UnsavedRevision newRev){

    }

}
