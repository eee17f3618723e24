package com.drabera.acetimetracker.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Observer
import com.drabera.acetimetracker.data.model.AuthUser
import com.drabera.acetimetracker.ui.screen.LoginScreen
import com.drabera.acetimetracker.ui.screen.RegistrationScreen
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme
import com.drabera.acetimetracker.ui.viewmodel.AuthViewModel
import com.drabera.acetimetracker.util.Resource
import com.drabera.acetimetracker.util.isDebuggableBuild

class LoginActivity : ComponentActivity() {

    private val viewModel: AuthViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A successful sign-in, registration or demo sign-in opens the main screen once, from a
        // lifecycle-bound observer outside composition.
        val openMain = Observer<Resource<AuthUser>> { state ->
            if (state is Resource.Success && !isFinishing) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
        viewModel.loginState.observe(this, openMain)
        viewModel.registerState.observe(this, openMain)

        setContent {
            AceTimeTrackerTheme {
                val loginState by viewModel.loginState.observeAsState()
                val registerState by viewModel.registerState.observeAsState()
                val passwordResetState by viewModel.passwordResetState.observeAsState()
                // The demo sign-in works only in a debuggable build, so only there is its card shown.
                val showDemo = remember { isDebuggableBuild() }
                var showRegistration by rememberSaveable { mutableStateOf(false) }
                BackHandler(enabled = showRegistration) { showRegistration = false }

                if (showRegistration) {
                    RegistrationScreen(
                        registerState = registerState,
                        showDemo = showDemo,
                        onRegister = viewModel::register,
                        onDemoLogin = viewModel::loginTestAccount,
                        onSignInClick = { showRegistration = false },
                    )
                } else {
                    LoginScreen(
                        loginState = loginState,
                        passwordResetState = passwordResetState,
                        showDemo = showDemo,
                        onLogin = viewModel::login,
                        onDemoLogin = viewModel::loginTestAccount,
                        onSendPasswordReset = viewModel::sendPasswordReset,
                        onSignUpClick = { showRegistration = true },
                    )
                }
            }
        }
    }
}
