/* Stand-in for the outside SDK class com.pluto.PlutoFile (a plain java.io.File for the prefs store's paths); only the members this project calls. */
package com.pluto;

import java.io.File;

public class PlutoFile extends File {
    public PlutoFile(String path) {
        super(path);
    }
}
