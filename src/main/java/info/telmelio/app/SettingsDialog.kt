/*
 * Lets the user edit the OpenAI key, the server token and the server address in one dialog. Each
 * field starts from the stored value and keeps edits in memory only. Nothing is written until that
 * field's own save button is pressed, and every save reports back through onMessage. Saving the
 * token, saving the address and resetting the address also call onCheckServer, and the status line
 * shows whatever serverConnection the caller passes in afterwards.
 */
package info.telmelio.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import info.telmelio.app.app.appVersionLabel
import info.telmelio.app.model.ServerConnectionState
import info.telmelio.app.network.normalizeServerUrl
import info.telmelio.app.security.DEFAULT_SERVER_URL
import info.telmelio.app.security.OPENAI_API_KEY_PREF
import info.telmelio.app.security.SERVER_ACCESS_TOKEN_PREF
import info.telmelio.app.security.SERVER_URL_PREF
import info.telmelio.app.security.getSecretString
import info.telmelio.app.security.getServerUrl
import info.telmelio.app.security.openAiPreferences
import info.telmelio.app.security.saveSecretString

internal const val PRIVACY_POLICY_URL = "https://transcribe.example/privacy"
internal const val TERMS_URL = "https://transcribe.example/terms"

/**
 * OpenAI API key and server token (kept encrypted), the server address with check and reset,
 * the privacy and terms links and the app's version.
 */
@Composable
internal fun SettingsDialog(
    serverConnection: ServerConnectionState,
    onCheckServer: () -> Unit,
    onMessage: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // The preferences are read when the dialog enters composition. The three fields below take
    // their first values from them and are not reloaded while the dialog stays open.
    val preferences = remember { context.openAiPreferences() }
    var apiKey by remember { mutableStateOf(preferences.getSecretString(OPENAI_API_KEY_PREF)) }
    var token by remember { mutableStateOf(preferences.getSecretString(SERVER_ACCESS_TOKEN_PREF)) }
    var serverUrl by remember { mutableStateOf(preferences.getServerUrl()) }
    // Stores the trimmed value and reports either the given success text or a storage failure,
    // depending on what saveSecretString answers. The field itself keeps the untrimmed text.
    fun saveSecret(key: String, value: String, saved: String) {
        onMessage(if (preferences.saveSecretString(key, value.trim())) saved else "Не удалось сохранить: хранилище ключей недоступно")
    }
    fun saveServerUrl(value: String) {
        // commit writes synchronously, so the read just after it sees the new value. The field is
        // then replaced by getServerUrl's answer, which shows the address as stored after
        // normalizeServerUrl rather than as typed.
        preferences.edit().putString(SERVER_URL_PREF, normalizeServerUrl(value)).commit()
        serverUrl = preferences.getServerUrl()
        onMessage("Адрес сервера: $serverUrl")
        // The check is started only after the address has been committed.
        onCheckServer()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = Labels.closeSettingsLabel) },
        title = Labels.settingsTitle,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = apiKey, onValueChange = { apiKey = it }, label = Labels.apiKeyFieldLabel, singleLine = true)
                TextButton(
                    onClick = { saveSecret(OPENAI_API_KEY_PREF, apiKey, "OpenAI API key сохранён") },
                    content = Labels.saveApiKeyLabel,
                )
                OutlinedTextField(value = token, onValueChange = { token = it }, label = Labels.serverTokenFieldLabel, singleLine = true)
                // The server check follows the save whether or not saveSecretString succeeded.
                TextButton(
                    onClick = {
                        saveSecret(SERVER_ACCESS_TOKEN_PREF, token, "Токен сервера сохранён")
                        onCheckServer()
                    },
                    content = Labels.saveServerTokenLabel,
                )
                OutlinedTextField(value = serverUrl, onValueChange = { serverUrl = it }, label = Labels.serverUrlFieldLabel, singleLine = true)
                Row {
                    TextButton(onClick = { saveServerUrl(serverUrl) }, content = Labels.saveServerUrlLabel)
                    TextButton(onClick = onCheckServer, content = Labels.checkServerLabel)
                }
                // Reset goes through the same path as save, so the default address is normalized,
                // committed, shown in the field, reported and checked.
                TextButton(onClick = { saveServerUrl(DEFAULT_SERVER_URL) }, content = Labels.resetServerUrlLabel)
                // All three parts come from serverConnection as passed in; the dialog does not
                // work out the state itself.
                Text("Сервер: ${serverConnection.label}. ${serverConnection.statusMessage}. ${serverConnection.details}", style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = { openLink(context, PRIVACY_POLICY_URL, onMessage) }, content = Labels.privacyLabel)
                    TextButton(onClick = { openLink(context, TERMS_URL, onMessage) }, content = Labels.termsLabel)
                }
                Text(context.appVersionLabel(), style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
