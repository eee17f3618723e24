/*
 * Builds the sign-in and sign-up screens and the password-reset dialog, all laid out through one
 * shared scaffold. Field text lives in rememberSaveable state and is passed raw to the caller's
 * callbacks on submit. Each result comes back as a Resource and is shown by AuthStateMessage:
 * Loading shows a spinner and disables the submit button, and Error shows its message. The reset
 * dialog starts from the email typed on the sign-in form and shows a result only after its own
 * send. Labels, icons and button texts come from the prebuilt slot objects.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.drabera.acetimetracker.R
import com.drabera.acetimetracker.data.model.AuthUser
import com.drabera.acetimetracker.ui.components.AceAlertDialog
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.theme.AceRed
import com.drabera.acetimetracker.util.Resource

/** The sign-in form with its reset dialog; LoginActivity calls it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(
    loginState: Resource<AuthUser>?,
    passwordResetState: Resource<Unit>?,
    showDemo: Boolean,
    onLogin: (email: String, password: String) -> Unit,
    onDemoLogin: () -> Unit,
    onSendPasswordReset: (email: String) -> Unit,
    onSignUpClick: () -> Unit,
) {
    // rememberSaveable keeps the typed values and the dialog's open state across configuration
    // changes such as rotation.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Only this flag controls the reset dialog; passwordResetState does not open or close it.
    var showResetDialog by rememberSaveable { mutableStateOf(false) }

    // Everything inside this lambda becomes a child of the scaffold's column and gets its 16 dp
    // spacing.
    AuthScaffold(subtitle = "Sign in to continue") {
        AceCard(modifier = Modifier.fillMaxWidth()) {
            // The email keyboard type only changes the on-screen keyboard; the text is not checked
            // here.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = LoginScreenSlots.emailLabel,
                leadingIcon = LoginScreenSlots.emailIcon,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // This spacer is inside the card, so it separates the two fields rather than using the
            // scaffold's 16 dp gap.
            Spacer(Modifier.height(12.dp))
            // PasswordVisualTransformation masks the text only on screen. The password state still
            // holds the real characters that onLogin receives.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = LoginScreenSlots.passwordLabel,
                leadingIcon = LoginScreenSlots.passwordIcon,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // Aligned to the end of the card's column, so the link sits under the right edge of
            // the password field.
            TextButton(
                onClick = { showResetDialog = true },
                modifier = Modifier.align(Alignment.End),
                content = LoginScreenSlots.forgotPasswordText,
            )
            // Placed above the button so a failed sign-in's message appears next to where the user
            // taps.
            AuthStateMessage(loginState)
            // The button stays enabled for null, Success and Error, so a failed attempt can be
            // retried right away.
            Button(
                onClick = { onLogin(email, password) },
                modifier = Modifier.fillMaxWidth(),
                enabled = loginState !is Resource.Loading,
            ) {
                Text("Sign In", fontWeight = FontWeight.Bold)
            }
        }

        // The demo card appears only when the caller asks for it.
        if (showDemo) {
            OutlinedCard(
                onClick = onDemoLogin,
                modifier = Modifier.fillMaxWidth(),
                content = LoginScreenSlots.demoLoginContent,
            )
        }

        // The prompt and the button are centred together on one line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Don't have an account?", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = onSignUpClick, content = LoginScreenSlots.signUpText)
        }
    }

    // Hiding the dialog removes it from composition, which throws away its saveable state.
    // Reopening it starts again from the current sign-in email with nothing marked as sent.
    if (showResetDialog) {
        ResetPasswordDialog(
            initialEmail = email,
            resetState = passwordResetState,
            onSend = onSendPasswordReset,
            onDismiss = { showResetDialog = false },
        )
    }
}

/**
 * The reset state shows only after "Send Reset Link" was pressed in this dialog, so a result from
 * an earlier dialog is not shown again.
 */
@Composable
private fun ResetPasswordDialog(
    initialEmail: String,
    resetState: Resource<Unit>?,
    onSend: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The initial email is used only when the dialog first appears; later edits on the sign-in
    // form do not change it.
    var email by rememberSaveable { mutableStateOf(initialEmail) }
    // This flag holds back any state from an earlier request until this dialog has sent one
    // itself.
    var sent by rememberSaveable { mutableStateOf(false) }

    // Dismissing only closes the dialog; any request already sent is not cancelled.
    AceAlertDialog(
        onDismissRequest = onDismiss,
        title = LoginScreenSlots.resetPasswordTitle,
        text = {
            Column {
                // This field reuses the sign-in form's email icon but has its own label.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = LoginScreenSlots.resetEmailLabel,
                    leadingIcon = LoginScreenSlots.emailIcon,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // After sending, Success shows a confirmation in the tertiary colour. Loading,
                // Error and null go to AuthStateMessage, where null shows nothing.
                if (sent) {
                    when (resetState) {
                        is Resource.Success -> Text(
                            "A password reset link has been sent to your email.",
                            modifier = Modifier.padding(top = 12.dp),
                            color = MaterialTheme.colorScheme.tertiary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        else -> AuthStateMessage(resetState)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    sent = true
                    onSend(email)
                },
                enabled = resetState !is Resource.Loading,
                content = LoginScreenSlots.sendResetLinkText,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = LoginScreenSlots.cancelText)
        },
    )
}

/** The sign-up form; LoginActivity calls it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistrationScreen(
    registerState: Resource<AuthUser>?,
    showDemo: Boolean,
    onRegister: (email: String, password: String, confirmPassword: String) -> Unit,
    onDemoLogin: () -> Unit,
    onSignInClick: () -> Unit,
) {
    // The same saveable form state as the sign-in screen, plus a confirmation field.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }

    // The sign-up screen shares the scaffold, so the logo and wordmark match the sign-in screen.
    AuthScaffold(subtitle = "Create your account") {
        AceCard(modifier = Modifier.fillMaxWidth()) {
            // Labels and icons come from a separate slot object, so changing them here does not
            // affect the sign-in form.
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = RegistrationScreenSlots.emailLabel,
                leadingIcon = RegistrationScreenSlots.emailIcon,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // Gaps inside the card are 12 dp, set by explicit spacers.
            Spacer(Modifier.height(12.dp))
            // Masked the same way as the sign-in password.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = RegistrationScreenSlots.passwordLabel,
                leadingIcon = RegistrationScreenSlots.passwordIcon,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // This gap separates the two password fields.
            Spacer(Modifier.height(12.dp))
            // The confirmation is also masked, so the user cannot see both values to compare them.
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                modifier = Modifier.fillMaxWidth(),
                label = RegistrationScreenSlots.confirmPasswordLabel,
                leadingIcon = RegistrationScreenSlots.confirmPasswordIcon,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // This gap keeps the status message away from the last field.
            Spacer(Modifier.height(12.dp))
            // The status message sits directly above the submit button.
            AuthStateMessage(registerState)
            // All three values go to onRegister unchanged. This screen does no password or match
            // checking of its own.
            Button(
                onClick = { onRegister(email, password, confirmPassword) },
                modifier = Modifier.fillMaxWidth(),
                enabled = registerState !is Resource.Loading,
            ) {
                // The label inside the disabled-while-loading button.
                Text("Sign Up", fontWeight = FontWeight.Bold)
            }
        }

        // The same demo entry point as on the sign-in screen, shown under the same condition.
        if (showDemo) {
            OutlinedCard(
                onClick = onDemoLogin,
                modifier = Modifier.fillMaxWidth(),
                content = RegistrationScreenSlots.demoLoginContent,
            )
        }

        // This leads back to the sign-in screen through the caller's callback.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Already have an account?", color = MaterialTheme.colorScheme.onSurfaceVariant)
            TextButton(onClick = onSignInClick, content = RegistrationScreenSlots.signInText)
        }
    }
}

/** The logo and wordmark above the form, shared by both auth screens. */
@Composable
private fun AuthScaffold(subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // The background is applied before safeDrawingPadding, so it also fills behind system bars.
    // The 24 dp padding comes after verticalScroll, so it is part of the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // At 80 dp the logo here is smaller than the 112 dp one used on the About screen.
        Image(
            painter = painterResource(R.drawable.ace_mark),
            contentDescription = "AceTimeTracker logo",
            modifier = Modifier.size(80.dp),
        )
        // Two Text calls let "Ace" and "TimeTracker" have different colours and weights on one
        // line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Ace", color = AceRed, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
            Text("TimeTracker", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        }
        // Each screen passes its own subtitle, such as "Sign in to continue" or "Create your
        // account".
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        // The caller's content runs in this column's scope, so its top-level children share the 16
        // dp spacing and horizontal centring.
        content()
    }
}

/** Loading shows as progress and Error as its message; null and Success show nothing (also used by ProfileScreens.kt). */
@Composable
internal fun AuthStateMessage(state: Resource<*>?) {
    // The else branch covers null and Success, so a successful result leaves no message behind.
    // Callers that want a success message, such as the reset dialog, handle Success themselves.
    when (state) {
        is Resource.Loading -> CircularProgressIndicator(
            modifier = Modifier.padding(vertical = 12.dp).size(28.dp),
            color = AceRed,
        )
        is Resource.Error -> Text(
            state.message,
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        else -> {}
    }
}
