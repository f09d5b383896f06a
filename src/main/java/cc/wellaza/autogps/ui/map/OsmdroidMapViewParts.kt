/*
 * Holds one shared composable lambda that draws the compass drawable as an icon, with its content
 * description read from a string resource.
 */
package cc.wellaza.autogps.ui.map

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import cc.wellaza.autogps.R

/**
 * Being an object, the lambda is created once and reused by every caller in the module.
 */
internal object OsmdroidMapViewParts {
    /** Compass icon shown on the reset-north button. */
    val compassIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_compass),
            contentDescription = stringResource(R.string.cd_reset_north),
        )
    }
}
