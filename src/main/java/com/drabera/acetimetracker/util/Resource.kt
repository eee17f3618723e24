/*
 * Wraps a result as data, an error with optional cause, or loading.
 */
package com.drabera.acetimetracker.util

sealed class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()
    data class Error(val message: String, val cause: Throwable? = null) : Resource<Nothing>()
    object Loading : Resource<Nothing>()
}
