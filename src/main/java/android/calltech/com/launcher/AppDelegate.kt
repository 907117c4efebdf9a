/*
 * Runs once at process start to publish itself as a global singleton, open the default Realm
 * database, start Intercom and bind a private SharedPreferences file. The rest of the class wraps
 * that file in typed get and put helpers and tracks the current Activity. The preference helpers
 * and the app and context accessors force-unwrap state set in onCreate, so calling them before it
 * runs can throw. getCurrentActivity likewise depends on setCurrentActivity having been called
 * first.
 */
package android.calltech.com.launcher

import android.app.Activity
import android.app.Application
import android.calltech.com.R
import android.calltech.com.utilities.Constants
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.intercom.android.sdk.Intercom
import io.realm.Realm
import io.realm.RealmConfiguration

class AppDelegate :Application(){
    private val TAG = "AppDelegate"

    private var currentActivity: Activity? = null
    private var mSharedPref: SharedPreferences? = null
    private var mApp: AppDelegate? = null
    val gson= Gson()
    // realm database instance
    lateinit var realm: Realm

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: AppDelegate
            private set
        /**
         * JvmName gives Java callers getAppInstance(), avoiding a clash with the getter Kotlin
         * already generates for instance.
         */
        @JvmName("getAppInstance") fun getInstance() = instance
    }

    val app: AppDelegate
        get() = mApp!!

    override fun onCreate() {
        super.onCreate()
        instance = this
        mApp = this
        Log.d(TAG,"--* CallTech Application is started *--")
        mSharedPref = getSharedPreferences(Constants.KEY_APP_REFER, Context.MODE_PRIVATE) //primary sharedPreferences

        Realm.init(this)

        // Because of deleteRealmIfMigrationNeeded, changing the models with a new schemaVersion
        // wipes the stored data on the next open instead of migrating it.
        val configuration = RealmConfiguration.Builder()
            .name("calltech-canteen.realm").schemaVersion(4)
            .deleteRealmIfMigrationNeeded()
            .build()

        Realm.setDefaultConfiguration(configuration)

        // Opened on the main thread and kept for the app's lifetime; Realm instances are
        // thread-confined, so other threads must open their own.
        realm = Realm.getDefaultInstance()

        Intercom.initialize(this, resources.getString(R.string.intercom_key),resources.getString(R.string.intercom_app))

    }

    fun addBoolToPref(key: String, value: Boolean) {
        mSharedPref?.edit()?.putBoolean(key, value)!!.apply()
    }

    fun getBoolFromPref(key: String): Boolean {
        return mSharedPref?.getBoolean(key, false)!!
    }

    fun addStringToPref(key: String, value: String?) {
        // Null or empty values are skipped, so any earlier value under the key stays in place
        // rather than being cleared.
        if (!value.isNullOrEmpty())
            mSharedPref?.edit()?.putString(key, value)!!.apply()
    }

    fun addHashMapToPref(key: String, value: HashMap<String, Long>) {
        // Saved as a Gson JSON string; an empty map is not written, so a previously saved map
        // survives.
        if (value.isNotEmpty()){
            val json = gson.toJson(value)
            mSharedPref?.edit()?.putString(key,json)!!.apply()
        }
    }
    fun getHashMapFromPref(key: String): HashMap<String, Long> {
        val string = mSharedPref!!.getString(key, null)
        val type = object : TypeToken<HashMap<String, Long>>() {}.type
        // An absent key yields a new empty map; otherwise the TypeToken makes Gson decode the
        // values as Long.
        return if (string != null)
            gson.fromJson(string, type)
        else
            hashMapOf()
    }

    fun getStringFromPref(key: String): String {
        // A missing key reads as an empty string, never null.
        return mSharedPref!!.getString(key, "")!!
    }

    val context: Context get() = mApp!!

    fun addLongToPref(key: String, value: Long) {
        mSharedPref?.edit()?.putLong(key, value)!!.apply()
    }

    fun clearPref() {
        mSharedPref?.edit()?.clear()!!.apply()
    }

    fun removePref(key: String) {
        mSharedPref?.edit()?.remove(key)!!.apply()
    }

    fun getLongFromPref(key: String): Long? {
        // Never actually returns null; a missing key reads as 0, the same as a stored 0.
        return mSharedPref?.getLong(key, 0)!!
    }

    fun getIntFromPref(key: String): Int {
        return mSharedPref?.getInt(key, 0)!!
    }

    fun addIntToPref(key: String, value: Int) {
        mSharedPref?.edit()?.putInt(key, value)!!.apply()
    }

    fun setCurrentActivity(activity: Activity) {
        currentActivity = activity
    }

    fun getCurrentActivity(): Activity {
        // Throws until setCurrentActivity has been called at least once.
        return currentActivity!!
    }
}
