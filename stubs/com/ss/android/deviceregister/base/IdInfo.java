/* Stand-in for the outside SDK class com.ss.android.deviceregister.base.IdInfo (an id read from a vendor source); only the members this project's providers use. */
package com.ss.android.deviceregister.base;

class IdInfo {
    String id;
}
