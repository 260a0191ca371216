/*
 * Stores a repeat rule for wallet transactions: interval numbers, interval and repeat types, an
 * end date, and the set of transactions it covers. setRepeatTransactions links each
 * WalletTransaction in a set back to this rule by writing the rule's _id into its
 * transactionRepeat, then stores the set.
 */
package com.galbetra.familyorganizer.Model2;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class WalletTransactionRepeat extends BaseModel {

    /**
     * Every interval number starts at 0 and until starts null. The two transaction fields start as
     * two separate empty sets.
     */
    public WalletTransactionRepeat() {
        interval = 0;
        interval2 = 0;
        interval3 = 0;
        intervalType = 0;
        repeatType = 0;
        _repeatTransactions = new HashSet<>();
        repeatTransactions = new HashSet<>();
    }

                // Property: interval
                public Number interval;
                // Property: interval2
                public Number interval2;
                // Property: interval3
                public Number interval3;
                // Property: intervalType
                public Number intervalType;
                // Property: repeatType
                public Number repeatType;
                // Property: until
                public Date until;
                /**
                 * Second reference to the transaction set, hidden from Jackson through its ignored
                 * accessors. setRepeatTransactions points this field and repeatTransactions at the
                 * same set.
                 */
                private Set _repeatTransactions;
                @JsonIgnore
                public Set get_repeatTransactions() { return this._repeatTransactions; }
                @JsonIgnore
                public void set_repeatTransactions(Set _repeatTransactions) { this._repeatTransactions = _repeatTransactions; }
                public Set repeatTransactions;

                /**
                 * An empty set returns at once and changes nothing. Otherwise _id must be assigned
                 * before the call, since each WalletTransaction element gets that value as its
                 * transactionRepeat. Elements of any other class, including subclasses, stay in
                 * the set but are not updated. A null argument throws on isEmpty.
                 */
                public void setRepeatTransactions(Set transactions) {
                    if (transactions.isEmpty()) return;
                    for(Object obj : transactions) {
                        if (obj.getClass() == WalletTransaction.class) {
                            ((WalletTransaction)obj).transactionRepeat = this._id;
                        }
                    }
                    this._repeatTransactions = transactions;
                    this.repeatTransactions = transactions;
                }

                // Property: interval
                public void setInterval(Number interval) { this.interval = interval; }
                // Property: interval2
                public void setInterval2(Number interval2) { this.interval2 = interval2; }
                // Property: interval3
                public void setInterval3(Number interval3) { this.interval3 = interval3; }
                // Property: intervalType
                public void setIntervalType(Number intervalType) { this.intervalType = intervalType; }
                // Property: repeatType
                public void setRepeatType(Number repeatType) { this.repeatType = repeatType; }
                // Property: until
                public void setUntil(Date until) { this.until = until; }

                @Override
                public String docType() {
                    return "DOC_TYPE_WALLET_TRANSACTION_REPEAT";
                }
}
