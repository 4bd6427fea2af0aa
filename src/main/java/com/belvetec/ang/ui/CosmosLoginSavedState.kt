/*
 * Keeps registration progress in a SavedStateHandle, so it outlives process death: the registering
 * flag, a notice string, and a pending challenge id with its e-mail. rememberChallenge validates
 * and stores the pair, then switches to registration. clearChallenge removes both keys but leaves
 * the registering flag unchanged.
 */
package com.belvetec.ang.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.belvetec.ang.util.CosmosAccountApi

class CosmosLoginSavedState(private val state: SavedStateHandle) {
    /**
     * The LiveData is backed by the handle, so its value persists under this key; it defaults to
     * false.
     */
    val registering: MutableLiveData<Boolean> = state.getLiveData(REGISTRATION_SCREEN, false)

    var notice: String
        get() = state.get<String>(NOTICE) ?: ""
        set(value) = state.set(NOTICE, value)

    val email: String
        get() = state.get<String>(EMAIL) ?: ""

    val challengeId: String?
        get() = state.get<String>(CHALLENGE)

    init {
        // Drop a restored challenge whose token or email is no longer valid.
        val challenge = challengeId
        // For example, a restored challenge with a blank e-mail, or with a 255-character one, is
        // dropped.
        if (challenge != null && (!CosmosAccountApi.validToken(challenge) ||
                email.isBlank() || email.length > 254)
        ) {
            clearChallenge()
        }
    }

    fun rememberChallenge(id: String, email: String) {
        // A failed require throws IllegalArgumentException before anything is written.
        require(CosmosAccountApi.validToken(id))
        require(email.isNotBlank() && email.length <= 254)
        state[EMAIL] = email
        state[CHALLENGE] = id
        registering.value = true
    }

    fun clearChallenge() {
        state.remove<String>(CHALLENGE)
        state.remove<String>(EMAIL)
    }

    private companion object {
        const val EMAIL = "registration_email"
        const val CHALLENGE = "registration_challenge"
        const val NOTICE = "login_notice"
        const val REGISTRATION_SCREEN = "registration_screen"
    }
}
