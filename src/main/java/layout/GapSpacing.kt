package layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.dp

/** Arrangement.spacedBy([dp] dp). */
fun GapSpacing(dp: Int): Arrangement.HorizontalOrVertical = Arrangement.spacedBy(dp.dp)
