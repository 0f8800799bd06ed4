/*
 * Exception type carried in failed Results from custom access token login.
 */
package io.lanvira.auth.customAuth

class CustomAuthException(message: String) : Exception(message)
