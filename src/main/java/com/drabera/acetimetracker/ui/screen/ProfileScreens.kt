/*
 * ProfileRoute connects ProfileViewModel's three observed states to either a read-only profile
 * screen or an edit screen. A local editing profile chooses between the two. The route loads the
 * profile once, starts an edit from the loaded profile, sets a saving flag before asking the view
 * model to update, and leaves the edit when that update reports Success. EditProfileScreen keeps
 * its field text and a picked flag, sends a chosen image Uri up for upload, and saves with the
 * uploaded URL only after that upload succeeds. ProfilePicture draws either the remote image or
 * the avatar slot inside a red circle for both screens.
 */
package com.drabera.acetimetracker.ui.screen

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.drabera.acetimetracker.data.model.UserProfile
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.theme.AceRed
import com.drabera.acetimetracker.ui.viewmodel.ProfileViewModel
import com.drabera.acetimetracker.util.Resource

/**
 * The profile and its edit screen (edit state kept here); MainActivity calls it for
 * Destination.Profile.
 */
@Composable
fun ProfileRoute(viewModel: ProfileViewModel, onBack: () -> Unit) {
    // observeAsState gives null until each LiveData holds a value. ProfileScreen treats a null
    // profile like Loading.
    val profileState by viewModel.userProfileState.observeAsState()
    val updateState by viewModel.updateProfileState.observeAsState()
    val uploadState by viewModel.uploadImageState.observeAsState()
    // The profile being edited, or null while the profile itself shows.
    var editing by remember { mutableStateOf<UserProfile?>(null) }
    // Set when "Save" is pressed in the current edit, so an earlier save's state is not shown.
    var saving by remember { mutableStateOf(false) }

    // Keyed on the view model, the load runs when the route first enters composition and not on
    // each recomposition.
    LaunchedEffect(viewModel) { viewModel.loadUserProfile() }
    // A successful save returns to the profile, which updateUserProfile has already reloaded.
    LaunchedEffect(saving, updateState) {
        // Both conditions are needed. An updateState still at Success from an earlier save, with
        // saving false, must not close a newly opened edit.
        if (saving && updateState is Resource.Success) {
            // Clearing saving first means the next edit starts without the finished save's state.
            saving = false
            editing = null
        }
    }
    // While editing, system back returns to the profile view. When not editing, back falls through
    // to the outer handling.
    BackHandler(enabled = editing != null) { editing = null }

    // A local copy of the delegated var lets the null check smart-cast profile for the call below.
    val profile = editing
    if (profile != null) {
        // The update state passes through only while saving, so a stale result does not show. The
        // raw upload state is filtered inside EditProfileScreen by its picked flag.
        EditProfileScreen(
            profile = profile,
            updateState = if (saving) updateState else null,
            uploadState = uploadState,
            onBack = { editing = null },
            onPickImage = viewModel::uploadProfilePicture,
            onSave = { displayName, email, pictureUrl ->
                saving = true
                viewModel.updateUserProfile(displayName, email, pictureUrl)
            },
        )
    } else {
        // Edit starts from the profile that Success delivered, and resetting saving keeps an
        // earlier save's state out of this edit.
        ProfileScreen(
            profileState = profileState,
            onBack = onBack,
            onEditClick = { current ->
                saving = false
                editing = current
            },
        )
    }
}

/** Picture or avatar, display name and email; null (not loaded yet) shows as Loading. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    profileState: Resource<UserProfile>?,
    onBack: () -> Unit,
    onEditClick: (UserProfile) -> Unit,
) {
    // This top bar uses the default colors, unlike the red bar on the edit screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ProfileScreenSlots.titleText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ProfileScreenSlots.backIcon)
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The else branch covers both Loading and null, so both show the spinner.
            when (profileState) {
                is Resource.Success -> {
                    val profile = profileState.data
                    // A blank profilePictureUrl makes ProfilePicture fall back to the avatar slot.
                    ProfilePicture(
                        url = profile.profilePictureUrl,
                        avatar = ProfileScreenSlots.avatar,
                    )
                    AceCard(modifier = Modifier.fillMaxWidth()) {
                        // A blank display name shows a placeholder. The email is shown unchanged,
                        // even when empty.
                        Text(
                            profile.displayName.ifBlank { "No display name" },
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            profile.email,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The exact loaded profile object becomes the edit's starting values.
                    Button(
                        onClick = { onEditClick(profile) },
                        modifier = Modifier.fillMaxWidth(),
                        content = ProfileScreenSlots.editProfileButtonContent,
                    )
                }
                is Resource.Error -> Text(
                    profileState.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                else -> CircularProgressIndicator(color = AceRed)
            }
        }
    }
}

/**
 * Fields prefilled from the profile; a picture picked here replaces the shown one once its upload
 * succeeds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditProfileScreen(
    profile: UserProfile,
    updateState: Resource<Unit>?,
    uploadState: Resource<String>?,
    onBack: () -> Unit,
    onPickImage: (Uri) -> Unit,
    onSave: (displayName: String, email: String, profilePictureUrl: String) -> Unit,
) {
    // These are saved across recreation and seeded only on first composition. Later changes to
    // profile do not overwrite what the user has typed.
    var displayName by rememberSaveable { mutableStateOf(profile.displayName) }
    var email by rememberSaveable { mutableStateOf(profile.email) }
    // Upload states from before this edit are ignored until a picture is picked here.
    var picked by rememberSaveable { mutableStateOf(false) }
    // For example, with picked false and uploadState Success("u"), the profile's own URL is used.
    // With picked true and Success("u"), "u" is used. With picked true while the upload is Loading
    // or Error, the profile's URL is still used.
    val pictureUrl = (uploadState as? Resource.Success)?.data?.takeIf { picked } ?: profile.profilePictureUrl
    // GetContent returns null when the picker is cancelled, so the flag and the upload are left
    // untouched.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            picked = true
            onPickImage(uri)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = titleText,
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = AceRed),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Tapping the picture and pressing "Change Photo" both launch the same picker, limited
            // to image MIME types.
            ProfilePicture(
                url = pictureUrl,
                avatar = avatar,
                modifier = Modifier.clickable { pickImage.launch("image/*") },
            )
            TextButton(onClick = { pickImage.launch("image/*") }) { Text("Change Photo") }
            // Upload feedback appears only after a picture has been picked in this edit.
            if (picked) AuthStateMessage(uploadState)

            AceCard(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = displayNameLabel,
                    leadingIcon = userIcon,
                    singleLine = true,
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    label = emailLabel,
                    leadingIcon = envelopeIcon,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
            }

            // This stays null until Save is pressed, because the route passes the update state
            // only while saving.
            AuthStateMessage(updateState)
            // Save is disabled while an update is Loading, which blocks repeat submits. It sends
            // the current field text and the derived pictureUrl.
            Button(
                onClick = { onSave(displayName, email, pictureUrl) },
                modifier = Modifier.fillMaxWidth(),
                enabled = updateState !is Resource.Loading,
            ) {
                Text("Save Changes", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The picture when there is one, otherwise the white avatar on a red circle. */
@Composable
private fun ProfilePicture(url: String, avatar: @Composable () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a click set there covers the whole 104dp box. The clip
    // then makes both the image and the red background circular.
    Box(
        modifier = modifier.size(104.dp).clip(CircleShape).background(AceRed),
        contentAlignment = Alignment.Center,
    ) {
        // isNotBlank treats empty and whitespace-only URLs alike, so both show the avatar.
        if (url.isNotBlank()) {
            // Crop scales the image to fill the circle without distorting it and trims the
            // overflow.
            AsyncImage(
                model = url,
                contentDescription = "Profile picture",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The avatar slot is drawn only when there is no URL. The red circle behind it is what
            // keeps a white icon visible.
            avatar()
        }
    }
}
