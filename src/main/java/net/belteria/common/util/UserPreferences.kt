/*
 * Typed key-value settings: each value type has a getter that takes a fallback value and a
 * matching setter, with contains, remove, and commit and apply to finish changes.
 */
package net.belteria.common.util

interface UserPreferences {
    fun contains(key: String): Boolean
    fun remove(key: String)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun setBoolean(key: String, value: Boolean)
    fun getFloat(key: String, defaultValue: Float): Float
    fun setFloat(key: String, value: Float)
    fun getDouble(key: String, defaultValue: Double): Double
    fun setDouble(key: String, value: Double)
    fun getInt(key: String, defaultValue: Int): Int
    fun setInt(key: String, value: Int)
    fun getLong(key: String, defaultValue: Long): Long
    fun setLong(key: String, value: Long)
    /**
     * Unlike the other getters, the fallback here may be null.
     */
    fun getString(key: String, defaultValue: String?): String?
    fun setString(key: String, value: String)
    fun commit(): Boolean
    fun apply()
}
