/*
 * Bundles the mapped user, the session update action to apply and the login method used.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.LoginMethod

internal data class AuthSessionResponse(
    val user: InternalLanviraUser,
    val sessionUpdateAction: SessionUpdateAction,
    val loginMethod: LoginMethod
)
