/*
 * Callback taking a once flag that builds a new rule list and passes it, along with the held
 * context, launcher, scope and states, to schedulesStore.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Rule
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/** Sets whether the rule at [i] runs only once, then stores the updated rules. */
internal class SchedulesRuleToggle(
    private val rules: List<Rule>,
    private val i: Int,
    private val r: Rule,
    private val ctx: Context,
    private val ask: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val place: MutableState<Pair<Double, Double>?>,
    private val waiting: MutableState<List<Rule>?>,
    private val id: String,
    private val err: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(once: Boolean) {
        // Copying leaves [rules] itself unchanged; [i] must lie within its range or the assignment
        // throws.
        val nn = rules.toMutableList()
        // The new entry comes from [r], not from rules[i], with only once altered.
        nn[i] = r.copy(once = once)
        schedulesStore(ctx, ask, scope, place, waiting, id, err, nn)
    }
}
