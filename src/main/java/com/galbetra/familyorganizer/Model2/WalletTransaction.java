/*
 * Models one money transaction: amount, expense flag, date, notes, category, tags, member ids, a
 * repeat rule linked by id, and an optional receipt image name. The Parcel constructor and
 * writeToParcel share one field order, and CREATOR uses them to rebuild the object from an Android
 * Parcel. equal compares the user-visible values and checks the lists without regard to order.
 * copyAttributesForRepeat fills a new transaction from an existing one, and getSortedDate and
 * getSortedName supply the date and a currency string for sorting.
 */
package com.galbetra.familyorganizer.Model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.galbetra.familyorganizer.ExtensionsKt;
import com.galbetra.familyorganizer.Models.SortedDataModel;
import com.galbetra.familyorganizer.utils.SLUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class WalletTransaction extends BaseModel implements Cloneable, SortedDataModel {

    /**
     * A new transaction is dated at construction time, has a zero amount and counts as income.
     * Strings and lists start empty, scheduleFamilyMember starts as an empty set, and
     * receiptImageName, s3Conversion and walletTransactionRepeat stay null.
     */
    public WalletTransaction() {
        dateGMT = new Date();
        amount = 0;
        expense = false;
        notes = "";
        memberIds = new ArrayList<>();
        tags = new ArrayList<>();
        category = "";
        transactionRepeat = "";
        scheduleFamilyMember = new HashSet<>();
    }

    /**
     * Runs the default constructor first so every default is in place, then sets only the expense
     * flag.
     */
    public WalletTransaction(boolean isExpense) {
        this();
        setIsExpense(isExpense);
    }

    /**
     * Takes the copy from super.clone(), then gives it its own Date, so changing the clone's date
     * leaves the original's untouched. This method does not change the lists, sets or other
     * references in that copy.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        WalletTransaction cloned = (WalletTransaction) super.clone();
        cloned.dateGMT = new Date(this.dateGMT.getTime());

        return cloned;
    }

                // Property: dateGMT
                public Date dateGMT;


                // Property: amount
                public Number amount;


                // Property: expense
                public boolean expense;


                // Property: notes
                public String notes;


                // Property: tags
                public List<String> tags;


                // Property: category
                public String category;


                // Property: transactionRepeat
                public String transactionRepeat;


                // Property: memberIds
                public List<String> memberIds;


                // Property: receiptImageName
                @JsonInclude()
                public String receiptImageName;


                // Property: s3Conversion
                @JsonInclude()
                public Number s3Conversion;


                /**
                 * Jackson skips this field and scheduleFamilyMember when serializing, and the
                 * Parcel methods do not carry them either.
                 */
                @JsonIgnore
                public WalletTransactionRepeat walletTransactionRepeat;
                @JsonIgnore
                public Set scheduleFamilyMember;

                // Property: dateGMT
                public void setDateGMT(Date dateGMT) { this.dateGMT = dateGMT; }

                // Property: amount
                public void setAmount(Number amount) { this.amount = amount; }

                // Property: notes
                public void setNotes(String notes) { this.notes = notes; }

                // Property: memberIds
                public void setMemberIds(ArrayList<String> memberIds) { this.memberIds = memberIds; }

                // Property: tags
                public void setTags(ArrayList<String> tags) { this.tags = tags; }

                // Property: category
                public void setCategory(String category) { this.category = category; }

                // Method: addMemberId
                public void addMemberId(String memberId) {
                    // Creates the list if it is null and appends without a duplicate check.
                    if (memberIds == null) memberIds = new ArrayList<>();
                    memberIds.add(memberId);
                }

                /**
                 * Reads in the exact order writeToParcel writes. amount comes back as a Double
                 * whatever Number type was written, and s3Conversion returns through Java
                 * serialization. scheduleFamilyMember restarts empty and walletTransactionRepeat
                 * stays null, since neither is written.
                 */
                public WalletTransaction(Parcel in) {
                    this.scheduleFamilyMember = new HashSet<>();
                    this.dateGMT = ExtensionsKt.readDate(in);
                    this.amount = in.readDouble();
                    this.expense = in.readByte() != 0;
                    this.notes = in.readString();
                    this.memberIds = new ArrayList<>();
                    in.readStringList(this.memberIds);
                    this.tags = new ArrayList<>();
                    in.readStringList(this.tags);
                    this.category = in.readString();
                    this.transactionRepeat = in.readString();
                    this.receiptImageName = in.readString();
                    this.s3Conversion = (Number) in.readSerializable();
                    in.readStringList(this.cblChannel);
                    this.type = in.readString();
                    this.created_at = new Date(in.readLong());
                    this._id = in.readString();
                }

                /**
                 * The field order here must match the Parcel constructor. Because amount is
                 * written with doubleValue, an Integer 5 comes back as Double 5.0. The expense
                 * flag takes one byte, 1 or 0, and created_at is written as raw milliseconds, so
                 * it must be non-null.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    ExtensionsKt.writeDate(dest, this.dateGMT);
                    dest.writeDouble(this.amount.doubleValue());
                    dest.writeByte(this.expense ? (byte) 1 : (byte) 0);
                    dest.writeString(this.notes);
                    dest.writeStringList(this.memberIds);
                    dest.writeStringList(this.tags);
                    dest.writeString(this.category);
                    dest.writeString(this.transactionRepeat);
                    dest.writeString(this.receiptImageName);
                    dest.writeSerializable(this.s3Conversion);
                    dest.writeStringList(this.cblChannel);
                    dest.writeString(this.type);
                    dest.writeLong(this.created_at.getTime());
                    dest.writeString(this._id);
                }

                /**
                 * Compares notes, category, expense, the date by millisecond value, amount by
                 * doubleValue, and member ids and tags without regard to order. receiptImageName
                 * may be null on either side. transactionRepeat, s3Conversion, type, _id and
                 * created_at take no part.
                 */
                public boolean equal(WalletTransaction other) {
                    return this.notes.equals(other.notes) &&
                            this.category.equals(other.category) &&
                            this.expense == other.expense &&
                            this.dateGMT.getTime() == other.dateGMT.getTime() &&
                            this.amount.doubleValue() == other.amount.doubleValue() &&
                            this.sameListOfStrings(this.memberIds, other.memberIds) &&
                            this.sameListOfStrings(this.tags, other.tags) &&
                            Objects.equals(this.receiptImageName, other.receiptImageName)
                    ;
                }


                /**
                 * Checks containment both ways, so repeats are ignored: ["a","a","b"] and
                 * ["b","a"] compare equal. Each contains call scans a list, so time grows with the
                 * product of the two sizes, and both lists must be non-null.
                 */
                public boolean sameListOfStrings(List<String> lhs, List<String> rhs) {

                    // this checks for sets with same elements, ignores order.
                    for (String element : rhs) {
                        if(!lhs.contains(element)) {
                            return false;
                        }
                    }

                    for (String element : lhs) {
                        if(!rhs.contains(element)) {
                            return false;
                        }
                    }

                    return true;
                }

                public boolean getIsExpense(){
                    return this.expense;
                }

                public void setIsExpense(boolean ix) {
                    this.expense = ix;
                }

                /**
                 * Lowercases each tag but not the pattern, so the pattern must already be
                 * lowercase: a tag "Groceries" matches "groc" but not "Groc". The first matching
                 * tag returns true, and an empty tags list returns false.
                 */
                public boolean containsTag(String passedPattern) {
                    for (String tag : this.tags) {
                        if (tag.toLowerCase().contains(passedPattern)) {
                            return true;
                        }
                    }
                    return false;
                }

                /**
                 * Copies amount, expense, category and notes from repeated. Its tags,
                 * scheduleFamilyMember entries and memberIds are appended to what this object
                 * already holds, so earlier entries stay and duplicates can appear. dateGMT,
                 * receiptImageName and transactionRepeat are not copied. Null tags or schedule
                 * sets on repeated are skipped, but repeated.memberIds must be non-null.
                 */
                public void copyAttributesForRepeat(WalletTransaction repeated) {

                    this.amount = repeated.amount;
                    this.expense = repeated.expense;
                    this.category = repeated.category;
                    if (repeated.tags != null) {
                        if (this.tags == null) this.tags = new ArrayList<>();
                        this.tags.addAll(repeated.tags);
                    }
                    if (repeated.scheduleFamilyMember != null) {
                        if (this.scheduleFamilyMember == null) this.scheduleFamilyMember = new HashSet<>();
                        this.scheduleFamilyMember.addAll(repeated.scheduleFamilyMember);
                    }
                    if (this.memberIds == null) this.memberIds = new ArrayList<>();
                    this.memberIds.addAll(repeated.memberIds);
                    this.setNotes(repeated.notes);
                }

                /**
                 * Transactions sort by dateGMT.
                 */
                @Override
                public Date getSortedDate() {
                    return this.dateGMT;
                }

                @Override
                public String getSortedName() {
                    // A zero amount of any Number type yields symbol + "0.00".
                    // Other amounts use Number.toString with no padding, so 12.5
                    // yields symbol + "12.5".
                    if (((Float) this.amount.floatValue()) == 0.0f) {
                        // The expense flag picks the negative currency symbol; income uses the
                        // plain one.
                        return (this.expense ? SLUtils.Companion.getCurrentNegativeCurrencySymbol() : SLUtils.Companion.getCurrentCurrencySymbol()) + "0.00";
                    } else {
                        return (this.expense ? SLUtils.Companion.getCurrentNegativeCurrencySymbol() : SLUtils.Companion.getCurrentCurrencySymbol()) + this.amount;
                    }
                }

                @Override
                public String docType() {
                    return "DOC_TYPE_WALLET_TRANSACTION";
                }

                @Override
                public int getSearchOrder() {
                    return 5;
                }

                private static final String TAG = WalletTransaction.class.getSimpleName();

                /**
                 * Android's Parcelable lookup uses this CREATOR, typed to BaseModel, to rebuild a
                 * WalletTransaction through the Parcel constructor.
                 */
                public static Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
                    @Override
                    public BaseModel createFromParcel(Parcel source) {
                        return new WalletTransaction(source);
                    }

                    @Override
                    public BaseModel[] newArray(int size) {
                        return new BaseModel[size];
                    }
                };

}
