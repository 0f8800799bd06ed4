/*
 * Holds a typed result: a success value, or an error type and message.
 */
package io.lanvira.wallet.webview

internal sealed interface IFrameResponse<T> {
  @JvmInline
  value class Success<T>(val value: T) : IFrameResponse<T>
  data class Error<T>(val type: String, val message: String) : IFrameResponse<T>
}
