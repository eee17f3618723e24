/*
 * Validates login, registration and password-reset input locally, then delegates to AuthRepository
 * and publishes each callback's Resource into that operation's own LiveData for screens to
 * observe. Blank input short-circuits with an Error and never reaches the repository. Session
 * checks and logout pass straight through.
 */
package com.drabera.acetimetracker.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.drabera.acetimetracker.data.model.AuthUser
import com.drabera.acetimetracker.data.repository.AuthRepository
import com.drabera.acetimetracker.util.Resource

class AuthViewModel(
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    private val _loginState = MutableLiveData<Resource<AuthUser>>()
    val loginState: LiveData<Resource<AuthUser>> = _loginState

    private val _registerState = MutableLiveData<Resource<AuthUser>>()
    val registerState: LiveData<Resource<AuthUser>> = _registerState
    private val _passwordResetState = MutableLiveData<Resource<Unit>>()
    val passwordResetState: LiveData<Resource<Unit>> = _passwordResetState

    fun isUserLoggedIn(): Boolean = authRepository.isAuthenticated()

    fun getCurrentUserId(): String = authRepository.getCurrentUserId()

    /**
     * No validation runs here, and the result lands in loginState, so observers of a normal login
     * also receive this outcome.
     */
    fun loginTestAccount() = authRepository.loginTestAccount { result ->
        _loginState.value = result
    }

    /**
     * The blank check uses the raw input, so whitespace-only counts as empty; the password is also
     * trimmed before sending, so "abc " is sent as "abc".
     */
    fun login(email: String, password: String) {
        if (email.isBlank() || password.isBlank()) {
            _loginState.value = Resource.Error("Please fill in all fields")
            return
        }
        authRepository.login(email.trim(), password.trim()) { result ->
            _loginState.value = result
        }
    }

    fun register(email: String, password: String, confirmPassword: String) {
        if (email.isBlank() || password.isBlank() || confirmPassword.isBlank()) {
            _registerState.value = Resource.Error("Please fill in all fields")
            return
        }
        // The comparison uses the untrimmed values, so "abc" and "abc " are reported as not
        // matching.
        if (password != confirmPassword) {
            _registerState.value = Resource.Error("Passwords do not match")
            return
        }
        authRepository.register(email.trim(), password.trim()) { result ->
            _registerState.value = result
        }
    }

    fun sendPasswordReset(email: String) {
        if (email.isBlank()) {
            _passwordResetState.value = Resource.Error("Please enter your email address")
            return
        }
        authRepository.sendPasswordReset(email.trim()) { result ->
            _passwordResetState.value = result
        }
    }

    fun logout() = authRepository.logout()
}
