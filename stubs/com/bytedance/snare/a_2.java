/* Stand-in for the outside SDK interface com.bytedance.snare.a_2 (crash reporter's common-params provider); only the members this project implements. */
package com.bytedance.snare;

import java.util.Map;

public interface a_2 {
    /** Common params sent with every report. */
    Map<String, Object> a();

    /** Device id. */
    String b();

    /** User id. */
    long c();
}
