/*
 * Keeps one private SharedPreferences file behind a process-wide singleton. init must run with a
 * Context before anything works: until then put drops the write and get returns null. put picks
 * the typed editor call from the value's runtime type and commits it synchronously. get picks the
 * typed getter from the class name of the default value.
 */
package cn.dradador.collage.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class PreferenceStore private constructor() {

    /**
     * Null until init runs.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Supports only String, Int, Float, Long and Boolean; any other type, such as Double, matches
     * no branch and nothing is stored.
     */
    fun put(key: String, value: Any) {
        Log.d("sp", "set " + key + " " + value)
        if (prefs == null) {
            return
        }
        when (value) {
            is String -> prefs!!.edit().putString(key, value).commit()
            is Int -> prefs!!.edit().putInt(key, value).commit()
            is Float -> prefs!!.edit().putFloat(key, value).commit()
            is Long -> prefs!!.edit().putLong(key, value).commit()
            is Boolean -> prefs!!.edit().putBoolean(key, value).commit()
        }
    }

    operator fun <T : Any> get(key: String, defaultObject: T): T? {
        if (prefs == null) {
            return null
        }
        // Uses the Java class name of the boxed default, so get(key, 5) sees "Integer" and calls
        // getInt, and get(key, "") sees "String".
        val t = defaultObject::class.java.simpleName
        var result: Any?
        when (t) {
            "String" -> result = prefs!!.getString(key, defaultObject as String) as T
            "Integer" -> result = prefs!!.getInt(key, defaultObject as Int)
            "Long" -> result = prefs!!.getLong(key, defaultObject as Long)
            "Float" -> result = prefs!!.getFloat(key, defaultObject as Float)
            "Boolean" -> result = prefs!!.getBoolean(key, defaultObject as Boolean)
            else -> result = defaultObject
        }

        Log.i("sp", "get " + key + " default=" + defaultObject::class.java.simpleName + ". return=" + result)

        return result as T?
    }

    companion object accessor {
        private val PREFS_NAME = "dradador"
        private val KEY_LATITUDE = "latitude"
        private val KEY_LONGITUDE = "longitude"
        private var KEY_LAST_UPGRADE_CHECK = "last_check_upgrade_time"
        private var instance: PreferenceStore? = null

        /**
         * Creates the instance on the first call and returns that same instance afterwards; init
         * still has to be called on it separately.
         */
        fun getInstance(): PreferenceStore {
            if (instance == null) {
                instance = PreferenceStore()
            }
            return instance!!
        }

        fun getLastUpgradeCheckKey(): String {
            return KEY_LAST_UPGRADE_CHECK
        }

        fun getLatitudeKey(): String {
            return KEY_LATITUDE
        }

        fun getLongitudeKey(): String {
            return KEY_LONGITUDE
        }
    }
}
