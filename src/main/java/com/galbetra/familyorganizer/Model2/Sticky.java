/*
 * A sticky note: text, a date, size, order, an optional reminder and horizontal position values.
 * equal compares the stored fields, the setters change them one at a time, and getSortedDate and
 * getSortedName give the date and note text as sort keys. docType and getSearchOrder identify the
 * type.
 */
package com.galbetra.familyorganizer.Model2;

import com.galbetra.familyorganizer.Models.SortedDataModel;
import com.galbetra.familyorganizer.utils.DateDataGenerator;

import java.util.Date;

public class Sticky extends BaseModel implements SortedDataModel {

    public Date dateGMT;
    public Number height = 0;
    public String note = "";
    public Number order = 0;
    public Date reminderGMT;
    public Number stickyX = 20;
    public Number stickyPercentX = 0;
    /**
     * New notes start with a width of 220, a height of 0 and stickyX of 20.
     */
    public Number width = 220;

    public Sticky() {
        // dateGMT is set to the time of construction, while reminderGMT stays null.
        dateGMT = new Date();
    }

    /**
     * Dates are compared through DateDataGenerator's nullable-date helper, numbers by intValue,
     * and note with equals, which needs this note's text to be non-null. _id is not compared.
     */
    public boolean equal(Sticky sticky) {
        boolean same = true;
        same = same && DateDataGenerator.INSTANCE.sameNullableDateValue(dateGMT,sticky.dateGMT);
        same = same && height.intValue() == sticky.height.intValue();
        same = same && note.equals(sticky.note);
        same = same && order.intValue() == sticky.order.intValue();
        same = same && DateDataGenerator.INSTANCE.sameNullableDateValue(reminderGMT,sticky.reminderGMT);
        same = same && stickyX.intValue() == sticky.stickyX.intValue();
        same = same && stickyPercentX.intValue() == sticky.stickyPercentX.intValue();
        same = same && width.intValue() == sticky.width.intValue();

        return same;
    }

    public void setDateGMT(Date dateGMT) {
        this.dateGMT = dateGMT;
    }

    public void setHeight(Number height) {
        this.height = height;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOrder(Number order) {
        this.order = order;
    }

    public void setReminderGMT(Date reminderGMT) {
        this.reminderGMT = reminderGMT;
    }

    public void setStickyX(Number x) {
        stickyX = x;
    }

    public void setStickyPercentX(Number x) { stickyPercentX = x; }

    public void setWidth(Number width) {
        this.width = width;
    }

    @Override
    public Date getSortedDate() {
        return dateGMT;
    }

    @Override
    public String getSortedName() {
        return note;
    }

    @Override
    public String docType() {
        return "DOC_TYPE_STICKY";
    }

    @Override
    public int getSearchOrder() {
        return 4;
    }
}
