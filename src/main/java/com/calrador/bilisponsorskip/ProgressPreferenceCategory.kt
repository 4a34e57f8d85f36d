package com.calrador.bilisponsorskip

import android.view.View
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import com.google.android.material.progressindicator.CircularProgressIndicator
import java.lang.ref.WeakReference
import app.qualedor.SettingsTask

class ProgressPreferenceCategory(
  activity: SettingsActivity,
  val task: SettingsTask
) : PreferenceCategory(activity, null) {
  /**
   * Weak so this category never keeps a bound row's views alive; updateState does nothing until a
   * bind stores them, or once they are collected.
   */
  var viewRef: WeakReference<View?> = WeakReference(null)
  var indicatorRef: WeakReference<CircularProgressIndicator?> = WeakReference(null)
  var loading: Boolean = false

  init {
    setTitle("数据展示")
    // Preference's own category layout has no widget frame, so the action would never be inflated.
    layoutResource = R.layout.pref_progress_category
    widgetLayoutResource = R.layout.pref_progress_action
    notifyChanged()
    if (isIconSpaceReserved) {
      isIconSpaceReserved = false
      notifyChanged()
    }
  }

  // Hides the action view and shows the spinner while loading.
  fun updateState() {
    val v = viewRef.get() ?: return
    val i = indicatorRef.get() ?: return
    // INVISIBLE rather than GONE keeps the action's space, so the row does not resize while the
    // spinner shows.
    v.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    v.isEnabled = !loading
    if (loading) {
      i.isIndeterminate = true
      i.visibility = View.VISIBLE
    } else {
      i.visibility = View.GONE
    }
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    val v = holder.findViewById(R.id.text) as View
    val i = holder.findViewById(R.id.progress) as CircularProgressIndicator
    viewRef = WeakReference(v)
    indicatorRef = WeakReference(i)
    // Re-applied on every bind so a recycled row shows the current loading flag.
    updateState()
    v.setOnClickListener { task.run("") }
  }
}
