package cc.wellaza.autogps.ui.browser

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R

/**
 * The page's alert / confirm / prompt drawn as a layer over the browser. Every way out answers the
 * request's [android.webkit.JsResult] once, then calls [onDone]; back and a tap outside cancel.
 */
@Composable
fun JsDialogLayer(request: JsDialogRequest, onDone: () -> Unit) {
    var input by remember(request) {
        mutableStateOf((request as? JsDialogRequest.Prompt)?.defaultValue.orEmpty())
    }
    val answer = { ok: Boolean ->
        when (request) {
            is JsDialogRequest.Alert -> request.result.confirm()
            is JsDialogRequest.Confirm -> if (ok) request.result.confirm() else request.result.cancel()
            is JsDialogRequest.Prompt -> if (ok) request.result.confirm(input) else request.result.cancel()
        }
        onDone()
    }
    BackHandler { answer(false) }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(remember { MutableInteractionSource() }, indication = null) { answer(false) },
    ) {
        Surface(
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
            // Taps on the card itself must not reach the scrim behind it.
            modifier = Modifier.padding(24.dp).clickable(remember { MutableInteractionSource() }, indication = null) {},
        ) {
            Column(Modifier.padding(20.dp)) {
                Text(request.message, style = MaterialTheme.typography.bodyLarge)
                if (request is JsDialogRequest.Prompt) {
                    OutlinedTextField(
                        value = input,
                        onValueChange = { input = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    )
                }
                Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    if (request !is JsDialogRequest.Alert) {
                        TextButton(onClick = { answer(false) }) { Text(stringResource(R.string.action_cancel)) }
                    }
                    TextButton(onClick = { answer(true) }) { Text(stringResource(R.string.action_confirm)) }
                }
            }
        }
    }
}
