/*
 * Carries several separate actions behind one function type, picked by kind, with the receiver
 * cast accordingly. Kind 0 loads a donation QR image and shows it in a dialog using the panel's
 * colors, or shows a toast when no image can be read. The other kinds forward to refresh,
 * change-notification, update-posting or player-refresh calls on the overlay controller or the
 * segment store.
 */
package app.qualedor

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

class DonationQrAction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    val kind: Int
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, 0), () -> Any? {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val panel = receiver as StatsPanel
                val dialogContext = panel.activity
                // Read the image from the APK at the known path first, then from the installed package.
                val bitmap = runCatching {
                    val apkPath = panel.moduleInfo.apkPath
                    apkPath?.let {
                        dialogContext.packageManager.getPackageArchiveInfo(it, 0)
                    }?.let { packageInfo ->
                        packageInfo.applicationInfo?.let { applicationInfo ->
                            applicationInfo.sourceDir = apkPath
                            applicationInfo.publicSourceDir = apkPath
                            val resources = dialogContext.packageManager.getResourcesForApplication(applicationInfo)
                            val resId = resources.getIdentifier(
                                "developer_donation_qr",
                                "drawable",
                                packageInfo.packageName
                            ).takeIf { it != 0 }
                            resId?.let { BitmapFactory.decodeResource(resources, it) }
                        }
                    }
                }.getOrNull() ?: runCatching {
                    val context = dialogContext.createPackageContext(
                        "com.calrador.bilisponsorskip",
                        Context.CONTEXT_IGNORE_SECURITY
                    )
                    val resId = context.resources.getIdentifier(
                        "developer_donation_qr",
                        "drawable",
                        "com.calrador.bilisponsorskip"
                    ).takeIf { it != 0 }
                    resId?.let { BitmapFactory.decodeResource(context.resources, it) }
                }.getOrNull()

                if (bitmap == null) {
                    Toast.makeText(dialogContext, "无法读取赞赏码图片", Toast.LENGTH_LONG).show()
                } else {
                    val imageView = ImageView(dialogContext).apply {
                        setImageBitmap(bitmap)
                        adjustViewBounds = true
                        // maxHeight only takes effect with adjustViewBounds on; on a screen 2400
                        // pixels tall it caps the image at 1560 pixels, scaled to fit without
                        // cropping.
                        maxHeight = (resources.displayMetrics.heightPixels * 0.65f).toInt()
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        contentDescription = "开发者赞赏码"
                    }
                    val container = FrameLayout(dialogContext).apply {
                        setBackgroundColor(panel.colors.backgroundColor)
                        // 16 dp of horizontal padding keeps the image off the dialog edges, with
                        // the panel's background color filling behind it.
                        setPadding(DialogUtils.dpToPx(dialogContext, 16), 0, DialogUtils.dpToPx(dialogContext, 16), 0)
                        addView(
                            imageView,
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        )
                    }
                    val dialog = AlertDialog.Builder(dialogContext)
                        .setTitle("支持开发者")
                        .setView(container)
                        .setPositiveButton("关闭", null)
                        .create()
                    dialog.setOnShowListener(DialogStyleListener(panel, dialog, 0))
                    dialog.show()
                }
            }
            // Kinds 1 and 2 and the final branch act only on the receiver; the final branch
            // refreshes the player only when the holder currently has one.
            1 -> (receiver as OverlayController).refresh()
            2 -> (receiver as SegmentStore).notifyChanged()
            3 -> {
                val updater = receiver as OverlayController
                // Post the pending update only once.
                if (!updater.updatePosted) {
                    // The flag is set before posting, so further calls post nothing while it stays
                    // set.
                    updater.updatePosted = true
                    updater.handler.post(updater.updateRunnable)
                }
            }
            else -> {
                (receiver as SegmentStore).playerHolder.current()?.let { SegmentStore.refreshPlayer(it) }
            }
        }
        // Every kind ends here with Unit, including the path that only shows a toast.
        return Unit
    }
}
