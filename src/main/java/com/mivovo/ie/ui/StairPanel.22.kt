package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A bottom sheet that lists the options, marks the selected one and reports a pick.
@Composable
fun OptionSheet(
    title: String,
    options: List<Opt>,
    selected: Int,
    note: String? = null,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // More than 8 options opens the sheet fully expanded. With 9 it opens at full height, while 8
    // or fewer may stop partly open.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Ie.cardHi,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = options.size > 8),
    ) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(title, color = Ie.text, style = Ie.title)
            if (note != null) {
                Spacer(Modifier.height(4.dp))
                Text(note, color = Ie.dim, style = Ie.small)
            }
            Spacer(Modifier.height(10.dp))
            options.forEachIndexed { idx, o ->
                if (idx > 0) HorizontalDivider(color = Ie.line)
                // Selection matches on the option's value, not its list index. Rows sharing a
                // value are all marked, and a value no option has marks none.
                val isSel = o.value == selected
                // Keeping the click lambda while onPick and the option are unchanged avoids giving
                // the row a new handler on each recomposition. The pick reports the value, not the
                // index.
                val onTap = remember(onPick, o) { { onPick(o.value) } }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pressable(onClick = onTap)
                        .padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted text column takes the spare width, which keeps the check icon
                    // at the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(o.label, color = if (isSel) Ie.cyan else Ie.text, style = Ie.text15)
                        if (o.hint != null) Text(o.hint, color = Ie.faint, style = Ie.small)
                    }
                    if (isSel) Icon(Ico.check, null, Modifier.size(20.dp), tint = Ie.cyan)
                }
            }
        }
    }
}
