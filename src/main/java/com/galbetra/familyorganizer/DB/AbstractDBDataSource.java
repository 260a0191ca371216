package com.galbetra.familyorganizer.DB;

import com.galbetra.familyorganizer.Model2.BaseModel;

import java.util.UUID;

/**
 * Helpers shared by the data sources whose models keep an image as a local file and in S3.
 */
public abstract class AbstractDBDataSource {

    /**
     * Unlike parseString, a missing or non-string value gives null, so "no value" stays apart
     * from "".
     */
    protected String parseStringNullable(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * A new name on every call: the new image file is written before the old one is deleted, and
     * a changed name is how other devices notice that they must download the image again.
     */
    protected String generateFilename(BaseModel model) {
        return model._id + "_" + UUID.randomUUID().toString() + ".jpg";
    }

    /**
     * The S3 key depends on the document id only, so upload, download and delete agree even after
     * the local image name has been cleared, and a new image replaces the old object.
     */
    protected String generateS3Filename(BaseModel model) {
        return model._id + ".jpg";
    }
}
