package net.belteria.cibo

import net.belteria.cibo.configuration.Configuration
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime

/**
 * Keeps the access token with its expiry in the user preferences. A token is valid while its
 * expiry lies ahead.
 */
internal class AuthorizationManagerImpl(config: Configuration, private val context: Context) {

    private val tokenKey = "net.belteria.cibo.${config.organization}.token"

    fun accessToken(): Token? = Token.fromJson(context.userPreferences.getString(tokenKey, null))

    fun isAccessTokenValid(): Boolean {
        val token = accessToken() ?: return false

        return token.expiresOn > DateTime()
    }

    fun isLoggedIn(): Boolean = accessToken() != null

    /**
     * Stores the token, valid for [expiresIn] seconds from now.
     */
    fun login(accessToken: String, expiresIn: Long) {
        context.userPreferences.setString(tokenKey, Token(accessToken, DateTime().plus(expiresIn)).toJson())
        context.userPreferences.commit()
    }

    fun logout() {
        context.userPreferences.remove(tokenKey)
        context.userPreferences.commit()
    }
}
