/*
 * Groups three prebuilt composable lambdas that draw the search, clear and history icons, each
 * pairing a drawable with a localized content description and a theme color tint.
 */
package cc.wellaza.autogps.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import cc.wellaza.autogps.R

internal object SearchCardParts {
  /**
   * Tinted with the primary color, while the clear and history icons use onSurfaceVariant.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_search),
      contentDescription = stringResource(R.string.cd_search),
      tint = MaterialTheme.colorScheme.primary,
    )
  }

  /**
   * The tint is read from MaterialTheme when the lambda runs, so it follows the current theme.
   */
  internal val clearIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_close),
      contentDescription = stringResource(R.string.cd_clear_search),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val historyIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_history),
      contentDescription = stringResource(R.string.cd_recent),
      tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }
}
