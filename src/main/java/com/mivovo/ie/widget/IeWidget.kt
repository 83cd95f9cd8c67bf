package com.mivovo.ie.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.mivovo.ie.R
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.QuickControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The Home-Screen **quick-control** widget. It switches devices through [QuickControl],
 * the same path as the in-app controls.
 *
 * Layout: a master ON-ALL / OFF-ALL pair, then up to four rows (saved devices that are not
 * displays), each a name + ON/OFF. A tap runs that device's power in the background and
 * shows the outcome as a short status line. The system periodically calls [onUpdate]; every
 * tap is an explicit broadcast handled in [onReceive].
 */
class IeWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // A periodic redraw passes null, so any old status line disappears.
        for (id in ids) mgr.updateAppWidget(id, views(ctx, null))
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        // Other actions, including the system's widget update, go to super, which dispatches to
        // onUpdate.
        if (intent.action != ACTION) { super.onReceive(ctx, intent); return }
        val on = intent.getBooleanExtra("on", false)
        val dev = intent.getStringExtra("dev")              // null ⇒ all devices
        show(ctx, "Switching ${if (on) "on" else "off"}…")
        // Without goAsync() the receiver may be finished as soon as onReceive returns.
        val pending = goAsync()                            // keep the broadcast alive while the work runs on IO
        scope.launch {
            try {
                val fail = QuickControl.power(ctx, dev?.let { listOf(it) }, on)
                // A non-null result is the failure message and is shown as is; null means success.
                show(ctx, fail ?: run {
                    val name = if (dev == null) "all" else HomeStore.device(dev)?.name ?: "it"
                    "Done: $name ${if (on) "on" else "off"}"
                })
            } finally {
                // Runs in finally so the broadcast is released even when power() throws.
                pending.finish()
            }
        }
    }

    companion object {
        private const val ACTION = "com.mivovo.ie.WIDGET_POWER"
        /**
         * SupervisorJob keeps one failed tap from cancelling the scope for later taps.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Redraw every placed widget with the given status line (hidden when null or empty). */
        fun show(ctx: Context, status: String?) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, IeWidget::class.java))
            for (id in ids) mgr.updateAppWidget(id, views(ctx, status))
        }

        // Row = (row, name, on to off) view ids; 4 rows, extra devices just don't show.
        private val ROWS = listOf(
            Triple(R.id.w_row1, R.id.w_name1, R.id.w_on1 to R.id.w_off1),
            Triple(R.id.w_row2, R.id.w_name2, R.id.w_on2 to R.id.w_off2),
            Triple(R.id.w_row3, R.id.w_name3, R.id.w_on3 to R.id.w_off3),
            Triple(R.id.w_row4, R.id.w_name4, R.id.w_on4 to R.id.w_off4)
        )

        private fun tap(ctx: Context, code: Int, dev: String?, on: Boolean): PendingIntent {
            val i = Intent(ctx, IeWidget::class.java).setAction(ACTION).putExtra("on", on)
            if (dev != null) i.putExtra("dev", dev)
            // Request codes must differ per button: PendingIntent matching ignores extras, so two
            // taps sharing a code would collapse into one, and FLAG_UPDATE_CURRENT would overwrite
            // the first one's "dev"/"on".
            return PendingIntent.getBroadcast(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        private fun views(ctx: Context, status: String?): RemoteViews {
            // The device list is read below, so the store is initialized first.
            HomeStore.init(ctx)
            val v = RemoteViews(ctx.packageName, R.layout.ie_widget)
            v.setOnClickPendingIntent(R.id.w_alloff, tap(ctx, 1, null, false))
            v.setOnClickPendingIntent(R.id.w_allon, tap(ctx, 2, null, true))
            v.setOnClickPendingIntent(R.id.w_title, PendingIntent.getActivity(ctx, 3,
                Intent(ctx, com.mivovo.ie.MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))

            // Display devices are excluded (a screen has no power to switch);
            // the first ROWS.size of the rest fill the rows.
            val entries = HomeStore.data.value.devices
                .filter { com.mivovo.ie.core.Kind.of(it.kind) != com.mivovo.ie.core.Kind.DISPLAY }
                .take(ROWS.size)
            for ((i, row) in ROWS.withIndex()) {
                val dev = entries.getOrNull(i)
                // Rows without a device are hidden, so fewer than four devices leave no blank
                // rows.
                v.setViewVisibility(row.first, if (dev != null) View.VISIBLE else View.GONE)
                if (dev == null) continue
                v.setTextViewText(row.second, dev.name)
                // Row i uses codes 10+2i (ON) and 11+2i (OFF); e.g. row 3 (i=3) gets 16 and 17,
                // never clashing with 1–3.
                v.setOnClickPendingIntent(row.third.first, tap(ctx, 10 + i * 2, dev.id, true))
                v.setOnClickPendingIntent(row.third.second, tap(ctx, 11 + i * 2, dev.id, false))
            }
            v.setTextViewText(R.id.w_status, status ?: "")
            v.setViewVisibility(R.id.w_status,
                if (status.isNullOrEmpty()) View.GONE else View.VISIBLE)
            return v
        }
    }
}
