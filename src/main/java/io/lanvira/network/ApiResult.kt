/*
 * Models a request's outcome as a decoded value or one of four error kinds, each with a Throwable
 * and a message meant for users. map transforms only a Success and passes any Error through
 * unchanged, while toResult turns this into Kotlin's Result, wrapping each error in a
 * LanviraApiException.
 */
package io.lanvira.network

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

sealed class ApiResult<out T> {
  data class Success<out T>(val value: T) : ApiResult<T>()

  /**
   * Typed as ApiResult<Nothing> so, through the covariant out T, any Error fits an ApiResult of
   * any type, which lets map return this unchanged.
   */
  sealed class Error : ApiResult<Nothing>() {
    abstract val exception: Throwable
    abstract val humanReadableMessage: String

    /**
     * Its Throwable is built once at initialization and carries the same text as
     * humanReadableMessage.
     */
    data object NoNetworkError : Error() {
      private val errorMessage: String = "The device is not connected to the internet."

      override val exception: Throwable = Throwable(errorMessage)

      override val humanReadableMessage: String = errorMessage
    }

    data class SerializationError(override val exception: Throwable, override val humanReadableMessage: String) : Error()

    data class HttpError(
      val code: Int,
      val responseBody: LanviraHttpErrorResponse?,
      override val exception: Throwable,
      override val humanReadableMessage: String,
    ) : Error()

    data class GenericError(
      override val exception: Throwable,
      override val humanReadableMessage: String
    ) : Error()
  }
}

@OptIn(ExperimentalContracts::class)
inline fun <reified R, reified T> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> {
  contract {
    callsInPlace(transform, InvocationKind.AT_MOST_ONCE)
  }

  return when (this) {
    is ApiResult.Success<T> -> {
      // Held as R? so a null from the transform, possible when R is nullable, is reported as a
      // SerializationError naming both type parameters.
      val newValue: R? = transform(this.value)

      if (newValue != null) {
        ApiResult.Success(newValue)
      } else {
        val errorMessage = "Failed to map ${T::class.simpleName} to ${R::class.simpleName}"
        ApiResult.Error.SerializationError(
          exception = Throwable(message = errorMessage),
          humanReadableMessage = errorMessage
        )
      }
    }
    is ApiResult.Error -> this
  }
}

@OptIn(ExperimentalContracts::class)
fun <T> ApiResult<T>.toResult(): Result<T> {
  contract {
    returnsNotNull()
  }

  // Only HttpError supplies statusCode and responseBody. Every other error maps both to null.
  return when (this) {
    is ApiResult.Success<T> -> Result.success(this.value)
    is ApiResult.Error -> Result.failure(LanviraApiException(
      statusCode = when (this) {
        is ApiResult.Error.HttpError -> this.code
        else -> null
      },
      responseBody = when (this) {
        is ApiResult.Error.HttpError -> this.responseBody
        else -> null
      },
      message = this.humanReadableMessage,
      cause = this.exception
    ))
  }
}
