/*
 * Joins verb, capitalized variant name and target: "assemble", "debug", "Apk" gives
 * "assembleDebugApk".
 */
package io.github.cymenix.gdr.ext

import com.android.build.gradle.api.BaseVariant
import java.util.Locale

fun BaseVariant.getTaskName(
    verb: String,
    target: String
) : String {
    return verb + name.capitalize(Locale.ROOT) + target.capitalize(Locale.ROOT)
}
