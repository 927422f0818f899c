/* Stand-in for the outside SDK interface com.bytedance.dataplatform.ISettings (settings lookup given to the experiment manager); only the members this project calls. */
package com.bytedance.dataplatform;

import java.lang.reflect.Type;

public interface ISettings {
    <T> T getValue(String key, Type type, T defaultValue);
}
