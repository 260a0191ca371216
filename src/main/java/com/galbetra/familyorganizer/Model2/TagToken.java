/*
 * A tag name with the date it was last used, plus a selection flag that Jackson does not
 * serialize, so after deserialization it is false.
 */
package com.galbetra.familyorganizer.Model2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class TagToken extends BaseModel {

    public TagToken() {
    };

    // fields
    public String tagName = "";
    /**
     * Set to the time of construction until setLastUsedDate changes it.
     */
    public Date lastUsedDate = new Date();

    // temp fields (not saved to disk)
    @JsonIgnore
    public boolean isSelected = false;

    // tag methods
    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setLastUsedDate(Date date) {
        this.lastUsedDate = date;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public String docType() {
        return "DOC_TYPE_TAG_TOKEN";
    }
}
