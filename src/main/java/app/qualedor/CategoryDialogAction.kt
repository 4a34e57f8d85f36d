/*
 * Opens a dialog for changing one category's settings, styled from the host panel's current
 * colors. A ColorPickerView inside a ScrollView collects the choice. Only the positive button
 * passes the picker to the apply handler through ConfirmDialogListener; cancelling just dismisses
 * the dialog.
 */
package app.qualedor

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ScrollView

import app.util.categoryLabel

class CategoryDialogAction(
    val host: StatsPanel,
    val category: String,
    val mode: Category,
    val customColor: String,
    val container: LinearLayout
) : () -> Any {
    override fun invoke(): Any {
        val dialogContext = host.activity
        val colors = host.colors
        val theme = ColorDialogTheme(
            colors.backgroundColor,
            colors.textColor,
            colors.hintColor,
            colors.accentColor
        )
        // Type 1 binds this handler to the panel and the container holding the category rows,
        // while type 0 binds its counterpart to the dialog's context and theme.
        val apply = ActionHandler(host, category, container, 1)
        val pick = ActionHandler(dialogContext, category, theme, 0)
        val picker = ColorPickerView(
            dialogContext,
            category,
            mode,
            customColor,
            theme,
            MultiFunction(2),
            MultiFunction(3),
            pick
        )
        val dialog = AlertDialog.Builder(dialogContext)
            .setTitle(categoryLabel(category))
            .setView(ScrollView(dialogContext).apply { addView(picker) })
            .setNegativeButton("取消", null)
            .setPositiveButton("确定", ConfirmDialogListener(apply, picker, 0))
            .create()
        // Registered before show() so the styling applies to this first showing.
        dialog.setOnShowListener(DialogStyleListener(dialog, theme))
        dialog.show()
        return Unit
    }
}
