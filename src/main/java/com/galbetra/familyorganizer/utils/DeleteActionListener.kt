/*
 * Callback contract: supplies a BaseModel list, accepts one BaseModel, and signals a result.
 */
package com.galbetra.familyorganizer.utils

import com.galbetra.familyorganizer.Model2.BaseModel

interface DeleteActionListener {

        fun getAdapterList(): List<BaseModel>

        fun baseModelToRemove(baseModel: BaseModel)

        fun onDestroyActionResult()
}
