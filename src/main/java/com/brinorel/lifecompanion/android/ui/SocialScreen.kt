/*
 * Runs the Social tab as a small page switcher: a hub of three cards opens Chat, Discussions or
 * Contacts, and system Back returns to the hub. The current page is a string kept with
 * rememberSaveable, so it survives configuration changes.
 */
package com.brinorel.lifecompanion.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinorel.lifecompanion.android.R
import com.brinorel.lifecompanion.android.viewmodel.ContactViewModel

/** The Social tab: a hub over Chat, Discussions and Contacts. */
@Composable
fun SocialScreen() {
    var page by rememberSaveable { mutableStateOf("hub") }
    // The back handler is on only away from the hub, so Back on the hub falls through to the
    // default handling.
    BackHandler(enabled = page != "hub") { page = "hub" }
    when (page) {
        "chat" -> ChatScreen()
        "discussions" -> DiscussionsScreen()
        "contacts" -> viewModel<ContactViewModel>().let { contacts ->
            // The view model outlives the screen: each opening reloads what the device holds (a phone import adds to it)
            LaunchedEffect(contacts) { contacts.loadContacts() }
            ContactsScreen(contacts)
        }
        else -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card sets the page, and the when above then swaps the hub for that screen.
            HubCard(R.string.tab_chat, R.string.social_chat_desc) { page = "chat" }
            HubCard(R.string.tab_discussions, R.string.social_discussions_desc) { page = "discussions" }
            HubCard(R.string.tab_contacts, R.string.social_contacts_desc) { page = "contacts" }
        }
    }
}
