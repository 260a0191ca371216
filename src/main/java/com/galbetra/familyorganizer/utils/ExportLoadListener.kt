/*
 * Callback that receives an export result file, which may be null, and a title.
 */
package com.galbetra.familyorganizer.utils

import java.io.File

interface ExportLoadListener {
    fun onLoadCompleted(file: File?, title: String)
}
