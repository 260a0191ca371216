/*
 * Wraps a FamilyMember as a data model item sorted by the member's created_at date. Two wrappers
 * are equal only when they hold the very same FamilyMember instance.
 */
package com.galbetra.familyorganizer.Models;

import com.galbetra.familyorganizer.Model2.FamilyMember;

import java.util.Date;
import java.util.Objects;

public class LocationMainModel implements DataModelInterface {
    public FamilyMember familyMember;

    public LocationMainModel(FamilyMember familyMember) {
        this.familyMember = familyMember;
    }

    @Override
    public Date getSortByDate() {
        return this.familyMember.created_at;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if ( ! (object instanceof LocationMainModel)) {
            return false;
        }
        LocationMainModel otherModel = (LocationMainModel) object;
        // Compares by reference, not with FamilyMember.equals. Two separately loaded copies of one
        // member count as different.
        if (this.familyMember == otherModel.familyMember) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Equal wrappers share one instance and so one hash, which keeps this consistent with
        // equals.
        return Objects.hash(familyMember);
    }
}
