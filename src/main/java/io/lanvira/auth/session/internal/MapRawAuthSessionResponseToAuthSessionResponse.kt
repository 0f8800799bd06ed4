/*
 * Single-method mapper that turns a raw session response and a login method into an
 * AuthSessionResponse, and can be given as a lambda.
 */
package io.lanvira.auth.session.internal

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.RawAuthSessionResponse

internal fun interface MapRawAuthSessionResponseToAuthSessionResponse {
    operator fun invoke(rawAuthSessionResponse: RawAuthSessionResponse, loginMethod: LoginMethod): AuthSessionResponse
}
