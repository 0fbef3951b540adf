/*
 * Keeps user preferences in a plain map for tests, so values last only as long as the instance.
 * commit just reports success and apply does nothing.
 */
package net.belteria.common.util

internal class UnitTestUserPreferences : UserPreferences {

    /**
     * All value types share one map keyed by name, so setting a key with one type replaces any
     * earlier value of another type.
     */
    private val settings = mutableMapOf<String, Any>()

    override fun contains(key: String): Boolean {
        return settings.containsKey(key)
    }

    override fun remove(key: String) {
        settings.remove(key)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // A stored value wins over the default with no conversion. setInt("k", 1) followed by
        // getBoolean("k", false) throws ClassCastException at this cast.
        return (settings[key] ?: defaultValue) as Boolean
    }

    override fun setBoolean(key: String, value: Boolean) {
        settings[key] = value
    }

    override fun getFloat(key: String, defaultValue: Float): Float {
        // Numbers are not widened, so an Int stored under the key fails this Float cast.
        return (settings[key] ?: defaultValue) as Float
    }

    override fun setFloat(key: String, value: Float) {
        settings[key] = value
    }

    override fun getDouble(key: String, defaultValue: Double): Double {
        return (settings[key] ?: defaultValue) as Double
    }

    override fun setDouble(key: String, value: Double) {
        settings[key] = value
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return (settings[key] ?: defaultValue) as Int
    }

    override fun setInt(key: String, value: Int) {
        settings[key] = value
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return (settings[key] ?: defaultValue) as Long
    }

    override fun setLong(key: String, value: Long) {
        settings[key] = value
    }

    override fun getString(key: String, defaultValue: String?): String? {
        // A missing key returns defaultValue, which may be null.
        return (settings[key] ?: defaultValue) as String?
    }

    override fun setString(key: String, value: String) {
        settings[key] = value
    }

    override fun commit(): Boolean {
        return true
    }

    override fun apply() { /* no-op */ }
}
