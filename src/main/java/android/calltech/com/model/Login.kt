/*
 * Carries an error code, two error message strings, a message and a non-null Data payload.
 */
package android.calltech.com.model

data class Login(
    val errorCode: Int,
    val errorMessage: String,
    val errorMessageAr: String,
    val message: String,
    val data : Data
)
