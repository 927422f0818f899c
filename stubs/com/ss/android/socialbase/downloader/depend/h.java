/* Stand-in for the outside SDK interface com.ss.android.socialbase.downloader.depend.h (asked before a download starts; true stops it); only the members this project implements. */
package com.ss.android.socialbase.downloader.depend;

public interface h {
    boolean a();
}
