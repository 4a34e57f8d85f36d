/*
 * Shows a donation dialog when this object is called as a plain function. The image is scaled to
 * fit and sits in a FrameLayout padded 16 dp on each side, and the dialog has only a close button.
 */
package com.calrador.bilisponsorskip

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

class DonationDialogAction(
  private val fragment: SettingsActivity.SettingsFragment
) : () -> Unit {
  override fun invoke() {
    val imageView = ImageView(fragment.requireActivity()).apply {
      setImageResource(R.drawable.donate)
      adjustViewBounds = true
      // On a screen 2000 pixels tall, the image is capped at 1300 pixels. adjustViewBounds then
      // shrinks the width to keep the aspect ratio.
      maxHeight = (resources.displayMetrics.heightPixels * 0.65f).toInt()
      scaleType = ImageView.ScaleType.FIT_CENTER
      contentDescription = "开发者赞赏码"
    }
    val imageHorizontalPadding = (fragment.requireActivity() as SettingsActivity).dp(16)
    val container = FrameLayout(fragment.requireActivity()).apply {
      setPadding(imageHorizontalPadding, 0, imageHorizontalPadding, 0)
      addView(imageView, FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ))
    }
    MaterialAlertDialogBuilder(fragment.requireActivity())
      .setTitle("支持开发者")
      .setView(container)
      .setNegativeButton("关闭", null)
      .create()
      .show()
  }
}
