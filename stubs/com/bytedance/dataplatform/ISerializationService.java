/* Stand-in for the outside SDK interface com.bytedance.dataplatform.ISerializationService (JSON conversion given to the experiment manager); only the members this project calls. */
package com.bytedance.dataplatform;

import java.lang.reflect.Type;

public interface ISerializationService {
    String object2Json(Object object);

    <T> T parseObject(String json, Type type);
}
