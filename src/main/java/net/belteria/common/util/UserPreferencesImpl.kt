/*
 * Backs the settings interface with one Android SharedPreferences file: reads go straight to the
 * file, and every setter and remove goes through edit, which opens an editor, makes the one change
 * and applies it.
 */
package net.belteria.common.util

import android.content.SharedPreferences

/**
 * UserPreferences over the SharedPreferences file `name`. Every change is applied at once (in
 * memory now, on disk in the background), so commit and apply have nothing left to write.
 */
class UserPreferencesImpl(ctx: android.content.Context, name: String) : UserPreferences {
    /**
     * Private mode keeps the file to this app; the same name always opens the same file.
     */
    private val preferences: SharedPreferences = ctx.getSharedPreferences(name, android.content.Context.MODE_PRIVATE)

    /**
     * Each call gets its own editor and applies it, so two setters in a row are two separate
     * writes, never one batch.
     */
    private fun edit(change: SharedPreferences.Editor.() -> Unit) {
        val editor = preferences.edit()
        editor.change()
        editor.apply()
    }

    override fun contains(key: String): Boolean {
        return preferences.contains(key)
    }

    override fun remove(key: String) {
        edit { remove(key) }
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    override fun setBoolean(key: String, value: Boolean) {
        edit { putBoolean(key, value) }
    }

    override fun getFloat(key: String, defaultValue: Float): Float {
        return preferences.getFloat(key, defaultValue)
    }

    override fun setFloat(key: String, value: Float) {
        edit { putFloat(key, value) }
    }

    // SharedPreferences has no double: it is stored as its raw long bits.
    override fun getDouble(key: String, defaultValue: Double): Double {
        // The fallback is turned into bits as well, so an absent key gives back defaultValue
        // exactly, e.g. 1.5 stays 1.5; a key written with setLong is read here as those raw bits.
        return Double.fromBits(preferences.getLong(key, defaultValue.toRawBits()))
    }

    /**
     * Raw bits keep every double, NaN and infinities included, unchanged through the long slot.
     */
    override fun setDouble(key: String, value: Double) {
        edit { putLong(key, value.toRawBits()) }
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    override fun setInt(key: String, value: Int) {
        edit { putInt(key, value) }
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    override fun setLong(key: String, value: Long) {
        edit { putLong(key, value) }
    }

    override fun getString(key: String, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    override fun setString(key: String, value: String) {
        edit { putString(key, value) }
    }

    /**
     * Reports success every time, because each change was already handed to apply when it was set.
     */
    override fun commit(): Boolean {
        return true
    }

    override fun apply() { /* no-op */ }
}
