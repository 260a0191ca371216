/*
 * Document model for a wallet category that holds only its name.
 */
package com.galbetra.familyorganizer.Model2;

public class WalletCategory extends BaseModel {

                // Property: categoryName
                public String categoryName;


                public WalletCategory() {
                    categoryName = "";
                }

                /**
                 * Stores the name as given, so a null name stays null, unlike the default
                 * constructor's empty string.
                 */
                public WalletCategory(String name) {
                    categoryName = name;
                }

                /**
                 * Returns just the name, so printing a category shows its name.
                 */
                @Override
                public String toString() {
                    return this.categoryName;
                }

                @Override
                public String docType() {
                    return "DOC_TYPE_WALLET_CATEGORY";
                }

}
