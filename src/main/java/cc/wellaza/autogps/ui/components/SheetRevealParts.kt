/*
 * Provides the icon lambda for reopening a menu sheet. It draws a chevron-up drawable with 10 dp
 * padding on every side, so a default 24 dp icon lays out at 44 dp.
 */
package cc.wellaza.autogps.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R

internal object SheetRevealParts {
  internal val reopenIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_chevron_up),
      contentDescription = "메뉴 다시 열기",
      modifier = Modifier.padding(10.dp),
    )
  }
}
