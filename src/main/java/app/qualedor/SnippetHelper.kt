package app.qualedor

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import app.util.categoryLabel
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The submission button in the player (shown with show_submission_button) and the dialog it opens: a submit tab
 * that marks a segment's start and end at the playback position and submits it with a category, and a segments tab
 * that lists the video's segments with their votes.
 */
class SnippetHelper(@JvmField val controller: SegmentStore, val tracker: ActivityTracker) {
    @JvmField val state = Draft(category = CategoryKeys.categories.first())
    @JvmField var activeDialog: Dialog? = null
    @JvmField @Volatile var posted = false
    @JvmField val handler: Handler = controller.handler
    @JvmField val runnable: Runnable = app.ui.TaskRunnable(6, this)
    val votedUuids: MutableSet<String> = mutableSetOf()
    private var icon: ImageView? = null
    private var layoutBar: WeakReference<View>? = null
    private var darkTheme = false

    /** Brings the button up to date on the main thread, once however often it is asked. */
    fun schedule() = LayoutHook(1, this).onGlobalLayout()

    /** Shows the button after the player's progress bar, or takes it away. */
    fun post() {
        val snapshot = controller.currentPlayback()
        val bar = findProgressBar(tracker.currentActivity()?.window?.decorView)
        val parent = bar?.parent as? ViewGroup
        if (!snapshot.showSubmissionButton || snapshot.video == null || bar == null || parent == null) {
            icon?.let { (it.parent as? ViewGroup)?.removeView(it) }
            return
        }
        if (layoutBar?.get() !== bar) {
            bar.viewTreeObserver.addOnGlobalLayoutListener(LayoutHook(1, this))
            layoutBar = WeakReference(bar)
        }
        val button = icon?.takeIf { it.context === bar.context } ?: ImageView(bar.context).apply {
            setImageResource(android.R.drawable.ic_input_add)
            contentDescription = "提交片段"
            setOnClickListener { openDialog(context as Activity) }
            icon = this
        }
        SwitchTask(this, button, IconAnchor(bar, ButtonPlacement(parent, parent.indexOfChild(bar) + 1, true, bar)), 6).run()
    }

    fun placeIcon(icon: ImageView, anchor: View, placement: ButtonPlacement) {
        if (icon.parent === placement.parent) return
        (icon.parent as? ViewGroup)?.removeView(icon)
        val size = anchor.height.takeIf { it > 0 } ?: dp(icon, 32)
        placement.parent.addView(icon, placement.index.coerceIn(0, placement.parent.childCount), ViewGroup.LayoutParams(size, size))
        Logger.log("submission button placed after " + summarizeView(anchor))
    }

    fun summarizeView(view: View): String =
        if (view.id == View.NO_ID) "" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")

    fun openDialog(activity: Activity) {
        if (activeDialog?.isShowing == true) return
        val key = controller.currentKey.get()
        if (state.video != key) {
            state.video = key
            state.startMs = null
            state.endMs = null
        }
        val dark = (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        darkTheme = dark
        val submitTab = Button(activity).apply { text = "提交片段" }
        val segmentsTab = Button(activity).apply { text = "片段列表" }
        val frame = FrameLayout(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(activity).apply {
                addView(submitTab, LinearLayout.LayoutParams(0, -2, 1f))
                addView(segmentsTab, LinearLayout.LayoutParams(0, -2, 1f))
            })
            addView(frame, LinearLayout.LayoutParams(-1, -2))
        }
        val dialog = AlertDialog.Builder(activity).setView(root).create()
        submitTab.setOnClickListener(ViewClickListener(this, segmentsTab, dark, submitTab, frame, activity, dialog))
        segmentsTab.setOnClickListener(ButtonClickListener(this, segmentsTab, dark, submitTab, frame, activity))
        dialog.setOnDismissListener(DialogDismissListener(this, dialog))
        activeDialog = dialog
        submitTab.performClick()
        dialog.show()
    }

    fun buildSubmitPage(activity: Activity, dark: Boolean, dialog: Dialog): View {
        val startView = TextView(activity).apply { text = "开始：" + (state.startMs?.let(::formatTime) ?: "未设置") }
        val endView = TextView(activity).apply { text = "结束：" + (state.endMs?.let(::formatTime) ?: "未设置") }
        val startButton = Button(activity).apply { text = "片段现在开始" }
        val endButton = Button(activity).apply { text = "片段现在结束" }
        if (state.startMs == null) {
            endView.visibility = View.GONE
            endButton.visibility = View.GONE
        }
        val spinner = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, CategoryKeys.categories.map(::categoryLabel))
            setSelection(CategoryKeys.categories.indexOf(state.category).coerceAtLeast(0))
        }
        val submit = Button(activity).apply { text = "提交" }
        startButton.setOnClickListener { ClipRangeAction(this, startView, endView, endButton, spinner, submit).invoke() }
        endButton.setOnClickListener { ClipRangeAction(this, activity, startView, endView, spinner, submit).invoke() }
        spinner.onItemSelectedListener = SpinnerSelectListener(0, ToastCallback(this, spinner, submit))
        submit.setOnClickListener { StartUploadAction(this, activity, dialog, submit, spinner, dark).invoke() }
        listOf(startButton, endButton).forEach { applyButtonStyle(it, false, dark, false) }
        refreshSubmitButton(this, spinner, submit)
        return page(activity, startView, startButton, endView, endButton, spinner, submit)
    }

    fun buildSegmentsPage(activity: Activity, dark: Boolean): View {
        val title = TextView(activity)
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val refresh = Button(activity).apply { text = "刷新" }
        refresh.setOnClickListener(ButtonClickListener(this, activity, refresh, list, title, dark))
        applyButtonStyle(refresh, false, dark, false)
        renderSegments(list, title, activity, dark, controller.currentPlayback().allSegments)
        val header = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title, LinearLayout.LayoutParams(0, -2, 1f))
            addView(refresh)
        }
        return page(activity, header, ScrollView(activity).apply { addView(list) })
    }

    /** One row a segment: category and range, its votes, and the up and down vote buttons. */
    fun renderSegments(panel: LinearLayout, title: TextView, activity: Activity, dark: Boolean, segments: List<Segment>) {
        panel.removeAllViews()
        title.text = if (segments.isEmpty()) "暂无片段" else "共 ${segments.size} 个片段"
        for (segment in segments) {
            val range = if (segment.endMs <= segment.startMs) "整个视频" else formatTime(segment.startMs) + " - " + formatTime(segment.endMs)
            val count = TextView(activity).apply { text = "票数 ${segment.votes}" }
            val up = ImageView(activity)
            val down = ImageView(activity)
            updateVoteButton(up, false, dark, true)
            updateVoteButton(down, false, dark, false)
            if (segment.uuid in votedUuids) listOf(up, down).forEach { it.isEnabled = false; it.alpha = 0.4f }
            up.setOnClickListener(ViewClickListener(up, down, this, dark, segment, count, activity, 0))
            down.setOnClickListener(ViewClickListener(up, down, this, dark, segment, count, activity, 1))
            panel.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(activity).apply { text = categoryLabel(segment.category) + "  " + range }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(count)
                addView(up, LinearLayout.LayoutParams(dp(up, 36), dp(up, 36)))
                addView(down, LinearLayout.LayoutParams(dp(up, 36), dp(up, 36)))
            })
        }
    }

    /** A vote button's icon: a spinner while its vote is on the way, else its arrow. */
    fun updateVoteButton(button: ImageView, busy: Boolean, dark: Boolean, up: Boolean) {
        (button.drawable as? SpinnerDrawable)?.spinning = false
        val color = if (dark) 0xFFE0E0E0.toInt() else 0xFF505050.toInt()
        if (busy) {
            button.setImageDrawable(SpinnerDrawable(color, button.resources.displayMetrics.density).also { it.spinning = true; it.run() })
        } else {
            button.setImageResource(if (up) android.R.drawable.arrow_up_float else android.R.drawable.arrow_down_float)
            button.setColorFilter(color)
            button.contentDescription = if (up) "赞成" else "反对"
        }
    }

    fun setButtonState(button: Button, submitting: Boolean, darkTheme: Boolean, done: Boolean) {
        button.isEnabled = !submitting
        applyButtonStyle(button, submitting, darkTheme, done)
    }

    private fun page(activity: Activity, vararg views: View) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        val padding = dp(this, 16)
        setPadding(padding, padding / 2, padding, padding / 2)
        views.forEach { addView(it) }
    }

    companion object {
        private const val ACCENT = 0xFFFB7299.toInt()

        /** [muted] while the button waits or cannot be used; [primary] for the submit button. */
        @JvmStatic
        fun applyButtonStyle(button: Button, muted: Boolean, dark: Boolean, primary: Boolean) {
            val background = if (primary) ACCENT else if (dark) 0xFF3A3A3C.toInt() else 0xFFEDEDED.toInt()
            button.background = GradientDrawable().apply {
                cornerRadius = dp(button, 8).toFloat()
                setColor(background)
            }
            button.setTextColor(if (primary) Color.WHITE else if (dark) 0xFFEEEEEE.toInt() else 0xFF222222.toInt())
            button.isAllCaps = false
            button.alpha = if (muted) 0.5f else 1f
        }

        @JvmStatic
        fun setTabSelected(button: Button, selected: Boolean, dark: Boolean) {
            button.setBackgroundColor(Color.TRANSPARENT)
            button.setTextColor(if (selected) ACCENT else if (dark) 0xFFAAAAAA.toInt() else 0xFF757575.toInt())
            button.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            button.isSelected = selected
        }

        /** m:ss.mmm, e.g. 65250 gives 1:05.250. */
        @JvmStatic
        fun formatTime(ms: Int): String {
            val t = ms.coerceAtLeast(0)
            return String.format(Locale.ROOT, "%d:%02d.%03d", t / 60000, t / 1000 % 60, t % 1000)
        }

        /** The draft takes the picked category, and submitting is possible once start and end are set. */
        @JvmStatic
        fun refreshSubmitButton(helper: SnippetHelper, spinner: Spinner, button: Button) {
            CategoryKeys.categories.getOrNull(spinner.selectedItemPosition)?.let { helper.state.category = it }
            val ready = helper.state.startMs != null && helper.state.endMs != null
            button.isEnabled = ready
            applyButtonStyle(button, !ready, helper.darkTheme, true)
        }

        @JvmStatic
        fun showToast(activity: Activity, text: String, duration: Int) = Toast.makeText(activity, text, duration).show()

        /** Votes on [segment]: [type] 1 up, 0 down; a missing video or user ID is refused with the reason. */
        @JvmStatic
        fun submitVote(up: ImageView, down: ImageView, helper: SnippetHelper, dark: Boolean, segment: Segment, countView: TextView, activity: Activity, type: Int) {
            val store = helper.controller
            val clicked = if (type == 1) up else down
            val callback = VoteCallback(helper, clicked, dark, type == 1, segment, countView, type, activity, up, down)
            listOf(up, down).forEach { it.isEnabled = false; it.alpha = 0.4f }
            helper.updateVoteButton(clicked, true, dark, type == 1)
            val key = store.currentKey.get()
            val settings = store.settings
            val error = when {
                key == null -> "当前视频信息尚未就绪"
                !IdGenerator.isValid(settings.userId) -> "请先在模块设置中填写至少 32 位的提交者 ID"
                segment.uuid in helper.votedUuids -> "已经投过票了"
                else -> null
            }
            if (error != null || key == null) store.handler.post(DispatchTask(callback, error, 5))
            else store.executor.execute(VoteTask(store, segment, settings, type, key, callback))
        }

        private fun dp(view: View, value: Int) = (value * view.resources.displayMetrics.density).toInt()
    }
}

/** "prefix：why", with the HTTP status when the server answered. */
fun errorMessage(prefix: String, result: ApiResponse): String {
    val body = result.message.replace('\n', ' ').trim().take(100)
    return when {
        result.httpCode > 0 && body.isEmpty() -> "$prefix：HTTP ${result.httpCode}"
        result.httpCode > 0 -> "$prefix（HTTP ${result.httpCode}）：$body"
        else -> "$prefix：$body"
    }
}
