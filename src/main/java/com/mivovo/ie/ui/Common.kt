package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A screen frame: optional back button, big title, optional subtitle and trailing
 * actions, then an optionally scrolling, padded body with uniform spacing.
 */
@Composable
fun Page(
    title: String,
    onBack: (() -> Unit)?,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    scroll: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (onBack != null) {
                CircleAction(Ico.back, "Back", onClick = onBack)
                Spacer(Modifier.width(12.dp))
            }
            // The title column takes all width left over, which pushes actions to the end and
            // makes long titles ellipsize.
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = Ie.title,
                    color = Ie.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (subtitle != null) {
                    Text(
                        subtitle,
                        style = Ie.small,
                        color = Ie.dim,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            actions()
        }
        val scrollMod = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .let { if (scroll) it.verticalScroll(rememberScrollState()) else it }
        Column(scrollMod, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // spacedBy(12.dp) also spaces these spacers, so content starts 4 + 12 = 16dp below the
            // header and ends with 12 + 32 = 44dp of space below it.
            Spacer(Modifier.height(4.dp))
            content()
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** A full-width GlassCard around [content], optionally tappable. */
@Composable
fun IeCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is added after the caller's modifier, so the card always spans the width it is
    // given.
    GlassCard(modifier.fillMaxWidth(), content = content, onClick = onClick)
}

/** Soft button for non-primary actions. */
@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, danger: Boolean = false, onClick: () -> Unit) {
    SoftButton(text, modifier, danger, onClick = onClick)
}

/** Small leveled notice, shown as a Banner. */
@Composable
fun Notice(text: String, good: Boolean = false, bad: Boolean = false) {
    // If both bad and good are true, the banner uses the bad tone.
    Banner(text, if (bad) Tone.Bad else if (good) Tone.Good else Tone.Info)
}

/** Key/value row with an optional icon, optionally tappable or with a trailing slot. */
@Composable
fun InfoRow(
    label: String,
    value: String? = null,
    valueColor: Color = Color.Unspecified,
    icon: ImageVector? = null,
    onClick: (() -> Unit)? = null,
    stacked: Boolean = false,
    trailing: (@Composable () -> Unit)? = null
) {
    // pressable comes before padding, so the vertical padding is part of the tappable area.
    Row(
        Modifier
            .fillMaxWidth()
            .let { if (onClick != null) it.pressable(onClick = onClick) else it }
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            IconBubble(icon, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), size = 34.dp, radius = 11.dp)
            Spacer(Modifier.width(12.dp))
        }
        // Color.Unspecified means the caller gave no color, so the dim theme color is used.
        val c = if (valueColor == Color.Unspecified) Ie.dim else valueColor
        if (stacked) {
            Column(Modifier.weight(1f)) {
                Text(label, style = Ie.text15, color = Ie.text, maxLines = 1)
                if (value != null) {
                    Text(value, style = Ie.small, color = c, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        } else {
            Text(label, style = Ie.text15, color = Ie.text, modifier = Modifier.weight(1f))
        }
        // When stacked, the value is drawn under the label instead, so it is never drawn twice.
        if (value != null && !stacked) Text(value, style = Ie.text15, color = c, maxLines = 1)
        trailing?.invoke()
        // The chevron appears only on tappable rows with no trailing slot, so a trailing slot
        // replaces it.
        if (onClick != null && trailing == null) {
            Icon(Ico.chev, null, tint = Ie.faint, modifier = Modifier.padding(start = 6.dp).size(16.dp))
        }
    }
}
/**
 * Single-line text field that takes focus on open, starts with its text selected and caps its
 * length at maxLength.
 */
@Composable
fun FocusedField(
    initial: String,
    onChange: (String) -> Unit,
    label: String? = null,
    maxLength: Int = 32,
    keyType: KeyboardType = KeyboardType.Text
) {
    // Focus the field as soon as it composes.
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Select the existing text on open so typing replaces it.
    var fv by remember {
        // Initial is read only on first composition, because remember has no key, so later changes
        // to initial do not reset the field.
        mutableStateOf(TextFieldValue(initial, selection = TextRange(0, initial.length)))
    }
    // Input longer than maxLength, including a paste, is cut to its first maxLength characters,
    // and onChange only ever receives the cut text.
    OutlinedTextField(
        value = fv,
        onValueChange = { new ->
            fv = new.copy(text = new.text.take(maxLength))
            onChange(fv.text)
        },
        modifier = Modifier.fillMaxWidth().focusRequester(focus),
        textStyle = Ie.text15.copy(color = Ie.text, fontSize = 16.sp),
        label = label?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyType),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Ie.cyan,
            unfocusedBorderColor = Ie.line,
            cursorColor = Ie.cyan
        )
    )
    LaunchedEffect(Unit) {
        // Take focus and raise the keyboard once on first composition.
        focus.requestFocus()
        // The keyboard controller can be null, and then focus is requested without showing the
        // keyboard.
        keyboard?.show()
    }
}
