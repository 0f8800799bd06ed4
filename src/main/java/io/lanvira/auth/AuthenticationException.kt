/*
 * A plain Exception subclass that carries only a message string.
 */
package io.lanvira.auth

class AuthenticationException(message: String) : Exception(message)
