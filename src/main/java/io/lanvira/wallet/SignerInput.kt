/*
 * Pairs a signer id with an optional list of policy ids.
 */
package io.lanvira.wallet

data class SignerInput(
    val signerId: String,
    val policyIds: List<String>? = null
)
