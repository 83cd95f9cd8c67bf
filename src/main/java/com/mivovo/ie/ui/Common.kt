/*
 * Reusable Compose building blocks for the app's screens: a page frame, glass cards, buttons,
 * chips, banners, rows, an autofocusing text field and small status and backdrop visuals. Most
 * interactive pieces share the ripple-free `pressable` modifier, which adds an optional haptic
 * tick, an optional long press and a small shrink on press. Surfaces get their look from the
 * `glass` modifier, a fill plus a gradient rim, or from the `Ie.pulse` brand fill. The older
 * wrappers near the top (`IeCard`, `SecondaryButton`, `Notice`) forward to the shared kit lower
 * down. Colours and text styles all come from `Ie`.
 */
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
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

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
        // Header row: the title column takes all width left after the optional back button and the
        // caller's actions, so the actions stay at the right edge and long titles are cut with an
        // ellipsis.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back button and its 12dp gap appear only when a handler is given, so top-level
            // screens pass null to hide them.
            if (onBack != null) {
                CircleAction(Ico.back, "Back", onClick = onBack)
                Spacer(Modifier.width(12.dp))
            }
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
        // The scroll state is remembered only when scroll is true. Callers that need their own
        // lazy list pass false, so no scroll container wraps it.
        val scrollMod = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .let { if (scroll) it.verticalScroll(rememberScrollState()) else it }
        // Because of spacedBy(12dp), the 4dp spacer sits 12dp above the first item, 16dp of top
        // space in all. The 32dp spacer gives 44dp below the last item. With no content the two
        // spacers are still 12dp apart.
        Column(scrollMod, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Spacer(Modifier.height(4.dp))
            content()
            Spacer(Modifier.height(32.dp))
        }
    }
}

/** A full-width GlassCard around [content], optionally tappable. */
@Composable
fun IeCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is added after the caller's modifier. A width set by the caller is applied
    // first and keeps precedence, since fillMaxWidth only fills within the constraints it
    // receives. The GlassCard defaults stay as they are: 16dp padding, no glow, no accent and no
    // long press.
    GlassCard(modifier.fillMaxWidth(), content = content, onClick = onClick)
}

/** Soft button for non-primary actions. */
@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, danger: Boolean = false, onClick: () -> Unit) {
    // Forwards to SoftButton without an icon.
    SoftButton(text, modifier, danger, onClick = onClick)
}

/** Small leveled notice, shown as a Banner. */
@Composable
fun Notice(text: String, good: Boolean = false, bad: Boolean = false) {
    // bad wins over good. For example, good = true and bad = true gives Tone.Bad, and both false
    // gives Tone.Info.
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
    // pressable comes before the vertical padding, so the tap target covers the whole 11dp band
    // above and below the text, not just the text.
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
        // Color.Unspecified is the sentinel for "no colour given" and falls back to Ie.dim. Both
        // layouts use this colour for the value.
        val c = if (valueColor == Color.Unspecified) Ie.dim else valueColor
        // Stacked puts the value under the label with an ellipsis. Inline gives the label all
        // spare width, and the value then sits at the right end on one line with no ellipsis.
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
        if (value != null && !stacked) Text(value, style = Ie.text15, color = c, maxLines = 1)
        // A trailing slot replaces the chevron. The chevron only marks a tappable row that has
        // nothing else at its end.
        trailing?.invoke()
        if (onClick != null && trailing == null) {
            Icon(Ico.chev, null, tint = Ie.faint, modifier = Modifier.padding(start = 6.dp).size(16.dp))
        }
    }
}
/**
 * Single-line outlined field that opens focused, with the keyboard shown and all text selected.
 * The initial value is read only on first composition, because the remembered state has no key, so
 * later changes to initial do not reach the field.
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
        // With the selection covering the whole text, for example "Home" selected as 0..4, the
        // first keystroke replaces the old value instead of appending to it.
        mutableStateOf(TextFieldValue(initial, selection = TextRange(0, initial.length)))
    }
    // The field keeps its own TextFieldValue so that selection and cursor survive recomposition.
    // The caller only ever sees the plain string.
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
    // LaunchedEffect(Unit) runs once each time the field enters composition, after the
    // focusRequester modifier has been attached. A missing software keyboard controller simply
    // skips show().
    LaunchedEffect(Unit) {
        // Take focus and raise the keyboard once on first composition.
        focus.requestFocus()
        // The keyboard controller can be null, and then no keyboard is raised.
        keyboard?.show()
    }
}

// ── Shared kit ──────────────────────────────────────────────────────────

/** Translucent glass surface: [tint] (or Ie.card) body with the Ie.rim gradient rim. */
fun Modifier.glass(radius: Dp, tint: Color? = null): Modifier = drawWithCache {
    // A null tint falls back to Ie.card. The radius and the 1dp rim width are turned into pixels
    // inside the cache block, where density is known.
    onDrawBehind(GlassDraw(SolidColor(tint ?: Ie.card), radius.toPx(), Brush.linearGradient(Ie.rim), 1.dp.toPx()))
}

/** Tappable without ripple: optional haptic tick, optional long press, a small press bounce. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.pressable(
    enabled: Boolean = true,
    haptic: Boolean = false,
    bounce: Boolean = false,
    onLong: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // composed gives each use site its own interaction source and scale animation, so two
    // pressables never share press state.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The scale eases to 0.96 only while pressed and when bounce is on, over 120ms. Otherwise it
    // rests at 1.
    val scale = animateFloatAsState(if (bounce && pressed) 0.96f else 1f, tween(120), label = "press")
    val h = LocalHapticFeedback.current
    // indication = null removes the ripple, and the press shows only through the scale layer. When
    // enabled is false, combinedClickable ignores taps and long presses.
    graphicsLayer(PressableScale(scale)).combinedClickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onLongClick = onLong?.let { PressableHaptic(h, it) },
        onClick = PressableClick(haptic, h, onClick),
    )
}

/** Staggered settle on first composition: fades up from 36px below, item [index] later. */
fun Modifier.enter(index: Int): Modifier = composed {
    // The animation value starts at 0 and is remembered, so it plays once while the element stays
    // composed and again only after it leaves and re-enters composition.
    val a = remember { Animatable(0f) }
    LaunchedEffect(Unit) { enterAnimation(a, index) }
    graphicsLayer(EnterGraphicsLayer(a))
}

/** A lazy-list item that settles in with [enter]. */
@Composable
fun ItemFade(index: Int, content: @Composable () -> Unit) {
    // Wraps content in a Box so the enter animation moves the whole item as one layer.
    Box(Modifier.enter(index)) { content() }
}

/** The glass card every screen is built from; [glow] (0..1) lights it amber, [accent] tints it. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    glow: Float = 0f,
    accent: Color? = null,
    onClick: (() -> Unit)? = null,
    onLong: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(28.dp)
    // Modifier order matters. pressable is outermost, so the bounce scales the shadow and glass
    // with the content. clip follows glass, so the content is cut to the 28dp corners, and padding
    // is innermost.
    Column(
        modifier
            .let { if (onClick != null) it.pressable(bounce = true, onLong = onLong, onClick = onClick) else it }
            .let { if (glow > 0f) it.shadow(18.dp * glow, shape, ambientColor = Ie.amber, spotColor = Ie.amber) else it }
            .glass(28.dp, accent?.copy(alpha = 0.08f)?.compositeOver(Ie.card))
            .clip(shape)
            .padding(padding),
        content = content,
    )
}

/** A one-line notice in the colour of its [tone], with an optional leading [icon]. */
@Composable
fun Banner(message: String, tone: Tone = Tone.Info, icon: ImageVector? = null) {
    // The when covers all four tones with no else branch, so adding a Tone forces this mapping to
    // be updated.
    val c = when (tone) {
        Tone.Info -> Ie.cyan
        Tone.Good -> Ie.green
        Tone.Bad -> Ie.red
        Tone.Warm -> Ie.amber
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.copy(alpha = 0.12f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an explicit icon, Good shows a check and every other tone shows the help icon.
        Icon(icon ?: if (tone == Tone.Good) Ico.check else Ico.help, null, tint = c, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        // Warm text uses Ie.amberText instead of Ie.text. The label takes the remaining width and
        // can wrap to several lines.
        Text(message, style = Ie.small, color = if (tone == Tone.Warm) Ie.amberText else Ie.text, modifier = Modifier.weight(1f))
    }
}

/** The primary action: a full-width pill in the brand gradient. */
@Composable
fun PulseButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // The 26dp corner radius is half the 52dp height, which makes a full pill. Pressing gives both
    // a haptic tick and a bounce.
    Row(
        modifier
            .fillMaxWidth()
            .height(52.dp)
            .pressable(enabled = enabled, haptic = true, bounce = true, onClick = onClick)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clip(RoundedCornerShape(26.dp))
            .background(Ie.pulse)
            .drawWithCache(GlossCache)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, tint = Ie.onAccent, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, style = Ie.head, color = Ie.onAccent, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A secondary action on glass; [danger] paints it red. */
@Composable
fun SoftButton(
    label: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    val c = if (danger) Ie.red else Ie.text
    // The 25dp glass radius is half the 50dp height, so the button is a full pill. It has no
    // haptic tick, unlike PulseButton.
    Row(
        modifier
            .fillMaxWidth()
            .height(50.dp)
            .pressable(bounce = true, onClick = onClick)
            .glass(25.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon gets the same colour as the label, so danger also paints it red.
        if (icon != null) {
            Icon(icon, null, tint = c, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, style = Ie.head, color = c, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A small caps heading above a block, with an optional slot at its end. */
@Composable
fun SectionTitle(text: String, right: (@Composable RowScope.() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Kotlin's uppercase() is locale-independent, so the heading casing does not change with
        // the device language.
        Text(text.uppercase(), style = Ie.label, color = Ie.faint, modifier = Modifier.weight(1f))
        // The slot runs in this Row's scope, so it can use weight or align.
        right?.invoke(this)
    }
}

/** An icon in [color] on a rounded square of [tint]. */
@Composable
fun IconBubble(icon: ImageVector, color: Color, tint: Color, size: Dp = 40.dp, radius: Dp = 13.dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(radius)).background(tint),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the bubble size, for example 20dp in the default 40dp bubble.
        Icon(icon, null, tint = color, modifier = Modifier.size(size * 0.5f))
    }
}

/** A selectable pill. */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The chip is sized to its label, with a haptic tick but no bounce.
    Box(
        Modifier
            .height(36.dp)
            .pressable(haptic = true, onClick = onClick)
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) Ie.sel else Ie.well)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = Ie.small, color = if (selected) Ie.onSel else Ie.text, maxLines = 1)
    }
}

/** An icon drawn in the current content colour. */
@Composable
fun Glyph(icon: ImageVector, size: Dp = 20.dp, tint: Color = LocalContentColor.current) {
    // The tint default is read at the call site, so a surrounding CompositionLocalProvider
    // recolours it. EmptyState relies on this for its action glyph.
    Icon(icon, null, tint = tint, modifier = Modifier.size(size))
}

/** A centred placeholder: icon, title, body and an optional action pill. */
@Composable
fun EmptyState(
    icon: ImageVector?,
    title: String,
    body: String? = null,
    actionLabel: String? = null,
    onAction: () -> Unit = EmptyStateNoOp,
    actionGlyph: (@Composable () -> Unit)? = null,
) {
    // Items are 8dp apart and centred.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (icon != null) IconBubble(icon, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 56.dp, 18.dp)
        Text(title, style = Ie.head, color = Ie.text, textAlign = TextAlign.Center)
        if (body != null) Text(body, style = Ie.small, color = Ie.dim, textAlign = TextAlign.Center)
        if (actionLabel != null) {
            Spacer(Modifier.height(4.dp))
            // The action pill wraps its content and is not full width. The 23dp radius is half of
            // its 46dp height.
            Row(
                Modifier
                    .height(46.dp)
                    .pressable(haptic = true, bounce = true, onClick = onAction)
                    .clip(RoundedCornerShape(23.dp))
                    .background(Ie.pulse)
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Providing Ie.onAccent as the content colour makes a Glyph passed as actionGlyph
                // pick up the on-accent colour with no explicit tint.
                CompositionLocalProvider(LocalContentColor provides Ie.onAccent) {
                    if (actionGlyph != null) {
                        actionGlyph()
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(actionLabel, style = Ie.head, color = Ie.onAccent)
                }
            }
        }
    }
}

/** A round icon button; [primary] fills it with the brand gradient. */
@Composable
fun CircleAction(icon: ImageVector, label: String, primary: Boolean = false, size: Dp = 44.dp, onClick: () -> Unit) {
    // pressable comes before the shape, so the bounce scales the whole circle.
    Box(
        Modifier
            .size(size)
            .pressable(haptic = true, bounce = true, onClick = onClick)
            .let { if (primary) it.clip(CircleShape).background(Ie.pulse) else it.glass(size / 2) },
        contentAlignment = Alignment.Center,
    ) {
        // The icon is 46% of the button, about 20.2dp at the default 44dp. label is passed as the
        // content description, so this is the only icon in the kit that accessibility services can
        // announce.
        Icon(icon, label, tint = if (primary) Ie.onAccent else Ie.text, modifier = Modifier.size(size * 0.46f))
    }
}

/** Connection dot: green online, red offline, faint until the first attempt is [checked]. */
@Composable
fun LiveDot(online: Boolean, size: Dp = 8.dp, pulse: Boolean = false, checked: Boolean = true) {
    // Before the first check the dot stays faint whatever online says, so a not-yet-known state
    // never shows as offline.
    val c = if (!checked) Ie.faint else if (online) Ie.green else Ie.red
    // The ring animation is created only while pulsing, online and checked. In any other case ring
    // is null and only the solid dot is drawn.
    val ring = if (pulse && online && checked) {
        rememberInfiniteTransition(label = "dot").animateFloat(
            0f, 1f, infiniteRepeatable(tween(1600), RepeatMode.Restart), label = "ring"
        )
    } else null
    Box(
        Modifier
            .padding(4.dp)
            .size(size)
            .drawBehind {
                ring?.let {
                    // The ring value v runs 0..1 every 1600ms and then restarts. The ring grows to
                    // (1 + 1.4v) times the dot radius while fading from 0.5 alpha. For example, at
                    // v = 0.5 an 8dp dot draws a 6.8dp-radius ring at 0.25 alpha. Reading v here
                    // means each frame only redraws and does not recompose.
                    drawCircle(c.copy(alpha = 0.5f * (1f - it.value)), radius = this.size.minDimension / 2f * (1f + it.value * 1.4f))
                }
                // The solid dot is drawn last, on top of the ring.
                drawCircle(c)
            }
    )
}

/** The app backdrop: theme background with soft accent washes, behind [content]. */
@Composable
fun IeBackground(content: @Composable BoxScope.() -> Unit) {
    // Drawing through drawWithCache keeps the cached backdrop work until the size or the state it
    // reads changes. Content is laid out on top, filling the screen.
    Box(Modifier.fillMaxSize().drawWithCache(IeBackgroundDrawWithCache), content = content)
}
