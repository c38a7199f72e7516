/*
 * Keeps the access code and a per-install user secret in one private SharedPreferences file. The
 * secret is created on first read, so callers only ever call getUserSecret. hasAccessCode checks
 * that both values are present before the app treats the user as set up.
 */
package ro.ralverix.access.controllers

import android.content.Context
import android.text.TextUtils
import java.util.UUID

object DataController {
    private const val PREFS_NAME = "ACCESS_CODE_PREFS"
    private const val ACCESS_CODE_KEY = "ACCESS_CODE_KEY"

    fun saveAccessCode(ctx: Context, code: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(ACCESS_CODE_KEY, code)
                .apply()
    }

    /**
     * Returns an empty string when no code has been saved.
     */
    fun getAccessCode(ctx: Context): String {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(ACCESS_CODE_KEY, "")
    }

    private const val USER_SECRET_KEY = "USER_SECRET_KEY"

    private fun saveUserSecret(ctx: Context, userSecret: String) {
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(USER_SECRET_KEY, userSecret)
                .apply()
    }

    fun getUserSecret(ctx: Context): String {
        // When the stored value is missing or empty, a random UUID is generated and saved, so
        // later calls return that same value.
        var data = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(USER_SECRET_KEY, "")
        if(data.isEmpty()){
            data = UUID.randomUUID().toString()
            saveUserSecret(ctx, data)
        }
        return data
    }

    fun hasAccessCode(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Passing null as the default makes a missing key and an empty value both count as absent.
        return !TextUtils.isEmpty(prefs.getString(ACCESS_CODE_KEY, null)) && !TextUtils.isEmpty(prefs.getString(USER_SECRET_KEY, null))
    }
}
