/*
 * Wraps a nullable java.util.ArrayList of Category objects, null by default.
 */
package android.calltech.com.model

import java.util.ArrayList

data class ResponseCategories(
    val categories: ArrayList<Category>? = null
)
