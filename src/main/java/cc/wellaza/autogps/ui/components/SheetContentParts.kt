/*
 * Supplies ready-made composable content for buttons. Three RowScope lambdas lay out an icon, a
 * spacer and one-line text in a row, and a settings icon stands alone. The RowScope receiver means
 * the label lambdas can only be invoked where a RowScope is in scope, such as a Row-based content
 * slot.
 */
package cc.wellaza.autogps.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cc.wellaza.autogps.R

internal object SheetContentParts {
  /**
   * The icon's content description is null because the text beside it names the action. The text
   * is a literal rather than a string resource.
   */
  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_star),
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("저장", maxLines = 1)
  }

  internal val listLabel: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_bookmarks),
      contentDescription = null,
      modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("목록", maxLines = 1)
  }

  /**
   * Uses a larger 20 dp icon, an 8 dp gap and titleSmall style, unlike the save and list labels,
   * and reads its text from resources.
   */
  internal val waitingLabel: @Composable RowScope.() -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_bell),
      contentDescription = null,
      modifier = Modifier.size(20.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text(
      text = stringResource(R.string.action_open_waiting),
      maxLines = 1,
      style = MaterialTheme.typography.titleSmall,
    )
  }

  internal val settingsIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.ic_settings),
      contentDescription = stringResource(R.string.cd_settings),
    )
  }
}
