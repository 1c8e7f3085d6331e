package app.privimex.ui.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens [uri] in a Custom Tab of an installed browser (one that supports Custom Tabs when there is
 * one). Returns false when no browser can take it.
 */
fun launchInTrustedBrowser(context: Context, uri: Uri): Boolean {
    val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")).addCategory(Intent.CATEGORY_BROWSABLE)
    val browsers = context.packageManager.queryIntentActivities(probe, 0).map { it.activityInfo.packageName }.distinct()
    val browser = CustomTabsClient.getPackageName(context, browsers) ?: browsers.firstOrNull() ?: return false
    val tab = CustomTabsIntent.Builder().build()
    tab.intent.setPackage(browser)
    if (context !is Activity) tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        tab.launchUrl(context, uri)
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}
