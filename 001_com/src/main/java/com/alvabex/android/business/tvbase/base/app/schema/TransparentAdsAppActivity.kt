package com.alvabex.android.business.tvbase.base.app.schema

/**
 * AdsAppActivity under a transparent theme (given in the manifest): the entry the application
 * names for schema links, so a link from another app shows no window of its own before the plugin
 * takes over.
 */
class TransparentAdsAppActivity : AdsAppActivity()
