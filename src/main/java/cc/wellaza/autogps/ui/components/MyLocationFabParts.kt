/*
 * Holds one composable lambda that draws the my-location icon from a drawable resource, with a
 * localized content description for accessibility services.
 */
package cc.wellaza.autogps.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import cc.wellaza.autogps.R

internal object MyLocationFabParts {
  internal val myLocationIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_my_location),
      contentDescription = stringResource(R.string.cd_my_location),
    )
  }
}
