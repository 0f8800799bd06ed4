/*
 * Single shared failure for a confirmed lack of connectivity.
 */
package io.lanvira.network

object NoNetworkException : Exception("The device is not connected to the internet.")
