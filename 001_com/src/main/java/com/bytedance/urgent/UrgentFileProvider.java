package com.bytedance.urgent;

import android.support.v4.content.FileProvider;

/**
 * The FileProvider of the authority "<package>.urgent.provider" that VersionUpdater hands the
 * installer its APK through. A class of its own so the manifest can declare it beside the app's
 * "<package>.fileprovider" and run it in the ":urgent" process, which works while the main
 * process keeps crashing.
 */
public class UrgentFileProvider extends FileProvider {
}
