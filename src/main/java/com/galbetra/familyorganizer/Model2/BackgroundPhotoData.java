/*
 * Model for a background photo document, holding its creation time and photo id, plus the
 * attachment names used for its blurred image and thumbnail.
 */
package com.galbetra.familyorganizer.Model2;

import java.util.Date;

public class BackgroundPhotoData extends BaseModel {
    public Date createdGMT = new Date();
    public String photoId = "";
    public static final String ATTACHMENT_BLUR_BACKGROUND_NAME = "imageDataBlur";
    public static final String ATTACHMENT_BACKGROUND_THUMBNAIL_NAME = "thumbnailData";

    private static final String TAG = "BackgroundPhotoData";

    @Override
    public String docType() {
        return "DOC_TYPE_BACKGROUND_PHOTO_DATA";
    }
}
