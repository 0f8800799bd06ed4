/*
 * Marks a request as unauthenticated or as carrying a wrapped access token.
 */
package io.lanvira.network

sealed interface AuthType {
  data object None : AuthType
  @JvmInline value class Authorization(val accessToken: String) : AuthType
}
