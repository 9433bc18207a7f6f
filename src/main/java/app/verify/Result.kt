/*
 * Holds either a value or an error. Using Nothing as the other type parameter lets each case stand
 * in for any Result.
 */
package app.verify

sealed class Result<out E, out V> {
  data class Value<out V>(val value: V) : Result<Nothing, V>()
  data class Error<out E>(val error: E?) : Result<E, Nothing>()
  companion object {
    fun <V> ofValue(value: V): Result<Nothing, V> {
      return Result.Value(value)
    }

    fun <E> ofError(error: E): Result<E, Nothing> {
      return Result.Error(error)
    }
  }
}
