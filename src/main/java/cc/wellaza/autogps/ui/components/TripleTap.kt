package cc.wellaza.autogps.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Max time between tap1 and tap3 to count as a triple-tap. */
private const val WINDOW_MS = 800L

/** Composable-friendly remember of a [TapTracker]. */
@Composable
fun rememberTapTracker(): TapTracker = remember { TapTracker() }
