/*
 * A settings category header that shows a clickable action next to a circular progress spinner.
 * Each bind stores the two views as weak references, so the preference does not keep them alive.
 * Callers set loading and then call updateState to swap the action for the spinner. Clicking the
 * action runs the task with an empty string.
 */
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
    // Returns without effect before the first bind or after the views are collected. The next bind
    // applies the current loading value again.
    val action = viewRef.get() ?: return
    val indicator = indicatorRef.get() ?: return
    // INVISIBLE rather than GONE keeps the action's space, so the header does not shift while
    // loading.
    action.visibility = if (loading) View.INVISIBLE else View.VISIBLE
    action.isEnabled = !loading
    if (loading) {
      indicator.isIndeterminate = true
      indicator.visibility = View.VISIBLE
    } else {
      indicator.visibility = View.GONE
    }
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    val action = holder.findViewById(R.id.text) as View
    val indicator = holder.findViewById(R.id.progress) as CircularProgressIndicator
    viewRef = WeakReference(action)
    indicatorRef = WeakReference(indicator)
    updateState()
    action.setOnClickListener { task.run("") }
  }
}
