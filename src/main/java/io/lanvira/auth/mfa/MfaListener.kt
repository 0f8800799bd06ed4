package io.lanvira.auth.mfa

import io.lanvira.auth.LanviraUser

/**
 * Listener interface for handling MFA (Multi-Factor Authentication) requirements.
 *
 * This listener is invoked when an operation requires a MFA to succeed.
 *
 * Implementations should prompt the user to complete the MFA verification
 * challenge, then call `Lanvira.mfa.resumeBlockedActions` to retry the
 * blocked operation.
 */
public fun interface MfaListener {
    /**
     * Called when MFA is required to proceed with an operation.
     *
     * You should display an MFA verification prompt to the user.
     *
     * After the user has successfully obtained a new token, you should call:
     * `Lanvira.mfa.resumeBlockedActions` to execute blocked Lanvira operations.
     *
     * @param user the user wrapper for the pending multi-factor operation
     */
    public fun onMfaRequired(user: LanviraUser)
}
