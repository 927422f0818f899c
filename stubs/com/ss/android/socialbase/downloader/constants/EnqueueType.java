/* Stand-in for the outside SDK enum com.ss.android.socialbase.downloader.constants.EnqueueType (run a download at once or queued behind others); only the members this project uses. */
package com.ss.android.socialbase.downloader.constants;

public enum EnqueueType {
    ENQUEUE_NONE,
    ENQUEUE_TAIL
}
