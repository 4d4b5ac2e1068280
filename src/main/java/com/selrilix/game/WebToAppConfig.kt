package com.selrilix.game

/**
 * App-generation configuration.
 */
object WebToAppConfig {
    // Basic app configuration
    const val appTitle = "SelriLix"
    /**
     * The start page is bundled in the app's assets, so it loads without network access.
     */
    const val websiteUrl = "file:///android_asset/index.html"

    // Theme configuration
    const val themeColor = "#0B0D10"
    /**
     * Same value as themeColor, so the status bar blends with the app background.
     */
    const val statusBarColor = "#0B0D10"

    // UI configuration
    const val showTitleBar = false
    const val followPageTitle = false
    const val enablePullToRefresh = false

    // Link handling configuration
    const val openExternalLinksInBrowser = true

    // Feature configuration
    const val enableFileUpload = false
    const val enableFileDownload = false

    // Domain restriction
    val allowedDomains = setOf<String>()
}
