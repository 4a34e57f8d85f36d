/*
 * Implements three callbacks whose meaning of context and payload depends on which entry point is
 * used. As a preference click listener, context must be a SettingsFragment and payload the clicked
 * Preference. It opens a category dialog with a ColorPickerView and passes in a second
 * ActionHandler with mode 2 as the colour-dialog opener. As a two-argument function, context is a
 * StatsPanel and payload the row's LinearLayout; it records a category value and colour, then
 * redraws that row. As a one-argument function, payload is a ColorDialogTheme and it opens the
 * colour dialog for the given picker.
 */
package app.qualedor

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.preference.Preference
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.calrador.bilisponsorskip.SettingsActivity
import app.util.categoryLabel

/**
 * 设置界面共用的回调：分类偏好被点击时打开分类对话框；统计面板更新分类选项与自定义颜色；
 * 按 [mode] 打开自定义颜色对话框（0 = 系统 AlertDialog，其余 = 带 HEX 输入框的对话框）。
 */
class ActionHandler(private val context: Any, private val key: String, private val payload: Any, private val mode: Int) :
    Preference.OnPreferenceClickListener, (Any?) -> Any, (Any?, Any?) -> Any {

    /* 分类偏好点击：读出已保存的选项与自定义颜色，打开带「保存」按钮的对话框 */
    override fun onPreferenceClick(preference: Preference): Boolean {
        // The casts throw ClassCastException if this handler was built with a different context or
        // payload than this entry point expects.
        val panel = context as SettingsActivity.SettingsFragment
        val activity = panel.requireActivity() as SettingsActivity
        val sp = activity.preferences()
        val seg = payload as Preference
        val saved = sp.getString(seg.key, null)
        val defKey = CategoryKeys.defaultValue(key)
        val initial = Category.parse(saved, defKey)
        // The empty-string default means initialName is never null, even when no custom colour was
        // ever stored.
        val initialName = sp.getString(CategoryKeys.colorKey(key), "")
        val onSave = ModeSaveCallback(sp, seg, key, panel)

        // 主题颜色属性，取不到时用白/黑/灰/蓝
        val theme = ColorDialogTheme(
            MaterialColors.getColor(activity, 2130968825, Color.WHITE),
            MaterialColors.getColor(activity, 2130968809, Color.BLACK),
            MaterialColors.getColor(activity, 2130968811, Color.GRAY),
            MaterialColors.getColor(activity, 2130968816, Color.BLUE)
        )

        // The nested handler gets mode 2, so its one-argument invoke takes the HEX-input branch;
        // activity and theme line up with the casts made there.
        val body = ColorPickerView(activity, key, initial, initialName, theme, MultiFunction(5), MultiFunction(6), ActionHandler(activity, key, theme, 2))

        val builder = MaterialAlertDialogBuilder(activity)
        builder.setTitle(categoryLabel(key))
        val scroll = ScrollView(activity)
        scroll.addView(body)
        builder.setView(scroll)
        builder.setNegativeButton("取消", null)
        // A null negative listener just dismisses the dialog, while saving goes through
        // ConfirmDialogListener, which gets the callback and the picker body.
        builder.setPositiveButton("保存", ConfirmDialogListener(onSave, body, 1))
        builder.create().show()
        // Returning true marks the click as handled.
        return true
    }

    /* 统计面板：记录分类选项与自定义颜色（null 表示清除），再刷新该行 */
    override fun invoke(p1: Any?, p2: Any?): Any {
        val value = p1 as Category
        // A null colour means clear the custom colour rather than set one.
        val color = p2 as String?
        val data = context as StatsPanel
        // The category value is stored before refreshRow, so the redrawn row reads the new value.
        data.categoryValues[key] = value
        val map = data.customColors
        // Removing the key instead of storing null keeps customColors limited to categories that
        // have a colour set.
        if (color == null) {
            map.remove(key)
        } else {
            map[key] = color
        }
        val row = payload as LinearLayout
        StatsPanel.refreshRow(row, data, key)
        return Unit
    }

    /* 自定义颜色对话框：mode 0 用系统 AlertDialog，其余用带 HEX 输入框的对话框 */
    override fun invoke(p1: Any?): Any {
        val cpv = p1 as ColorPickerView
        // Both branches need payload to be a ColorDialogTheme; only mode 0 accepts any Context,
        // and every other mode requires a SettingsActivity.
        when (mode) {
            0 -> {
                val customColor = cpv.customColor
                val ctx = context as Context
                val theme = payload as ColorDialogTheme
                val picker = ColorPaletteView(ctx, key, customColor, theme, null, null)
                val builder = AlertDialog.Builder(ctx)
                    .setTitle(categoryLabel(key) + " · 颜色")
                val scroll = ScrollView(ctx)
                scroll.addView(picker)
                val d = builder.setView(scroll).setNegativeButton("取消", null)
                    .setNeutralButton("恢复默认", SettingsClickListener(0, cpv))
                    .setPositiveButton("确定", null).create()
                d.setOnShowListener(AlertDialogShowListener(d, theme, picker, cpv))
                d.show()
            }
            else -> {
                val act = context as SettingsActivity
                val edt = TextInputEditText(act, null)
                val til = TextInputLayout(act, null).apply { setHint("HEX 颜色"); addView(edt) }
                val customColor = cpv.customColor
                val picker = ColorPaletteView(act, key, customColor, payload as ColorDialogTheme,
                    app.views.SavedViews(til, edt), MultiFunction(0))
                val builder = MaterialAlertDialogBuilder(act)
                builder.setTitle(categoryLabel(key) + " · 颜色")
                val scroll = ScrollView(act)
                scroll.addView(picker)
                builder.setView(scroll)
                builder.setNegativeButton("取消", null)
                val restore = SettingsClickListener(1, cpv)
                builder.setNeutralButton("恢复默认", restore)
                builder.setPositiveButton("确定", null)
                val d = builder.create()
                // Unlike mode 0, this branch passes no theme to the show listener.
                d.setOnShowListener(DialogShowListener(d, picker, cpv))
                d.show()
            }
        }
        // Unit is returned to satisfy the Any return type of the function interface.
        return Unit
    }

}
