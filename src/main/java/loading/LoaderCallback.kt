/*
 * Loads EmojiCompat metadata from a downloadable emoji font. createConfig accepts only a content
 * provider from a system app that answers the emoji font action, builds a FontRequest from its
 * authority, package and signing certificates, and wraps a FontRequestLoader in a LoaderConfig.
 * When EmojiCompat calls load, the loader stores the callback under its lock and runs TaskRunnable
 * kind 9, either on the executor set beforehand or on a new thread. fetchFontInfo and cleanUp are
 * the fetch and teardown steps, and ShutdownCallback passes the outcome on and then shuts down its
 * executor.
 */
package loading

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo
import app.ui.TaskRunnable
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/** Receives the emoji metadata once loaded; createConfig finds the device's emoji font provider. */
abstract class LoaderCallback : EmojiCompat.MetadataRepoLoaderCallback() {
    companion object {
        /** The system emoji font provider's request and loader, or null when no such provider is installed. */
        @JvmStatic
        fun createConfig(context: Context): LoaderConfig? {
            val pm = context.packageManager
            // When several providers qualify, the first system-app one wins; a device with none
            // gives null, and no config is made.
            val provider = pm.queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
                .mapNotNull { it.providerInfo }
                .firstOrNull { (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 } ?: return null
            @Suppress("DEPRECATION")
            val signatures = pm.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty()
            val request = FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font",
                listOf(signatures.map { it.toByteArray() }))
            return LoaderConfig(FontRequestLoader(context, request))
        }
    }
}

class LoaderConfig(@JvmField val metadataLoader: FontRequestLoader)

/** Loads the metadata of a downloadable emoji font on [executor] (TaskRunnable kind 9 does the work). */
class FontRequestLoader(@JvmField val context: Context, private val request: FontRequest) : EmojiCompat.MetadataRepoLoader {
    @JvmField val lock = Any()
    @JvmField var callback: EmojiCompat.MetadataRepoLoaderCallback? = null
    @JvmField var executor: Executor? = null

    override fun load(callback: EmojiCompat.MetadataRepoLoaderCallback) {
        // The callback is stored and the executor read under the same lock that cleanUp takes, so
        // the two never interleave.
        val run = synchronized(lock) {
            this.callback = callback
            executor
        }
        (run ?: Executor { Thread(it, "EmojiCompatInitializer").start() }).execute(TaskRunnable(9, this))
    }

    fun fetchFontInfo(): FontsContractCompat.FontInfo {
        val result = FontsContractCompat.fetchFonts(context, null, request)
        // Any status other than OK throws, and so does an OK result with no fonts; otherwise the
        // first font is used.
        if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    fun cleanUp() {
        synchronized(lock) {
            callback = null
            executor = null
        }
    }
}

/** Hands the load result to [callback], then shuts [executor] down since nothing else uses it. */
class ShutdownCallback(private val callback: EmojiCompat.MetadataRepoLoaderCallback, private val executor: ThreadPoolExecutor) :
    EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) {
        // finally shuts the executor down even when the callback throws; shutdown still lets tasks
        // already queued finish.
        try { callback.onLoaded(metadataRepo) } finally { executor.shutdown() }
    }

    override fun onFailed(throwable: Throwable?) {
        try { callback.onFailed(throwable) } finally { executor.shutdown() }
    }
}
