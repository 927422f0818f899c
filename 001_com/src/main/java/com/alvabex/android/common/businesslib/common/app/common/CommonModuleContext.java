package com.alvabex.android.common.businesslib.common.app.common;

import com.bytedance.module.container.creator.Creator;
import com.bytedance.module.container.f;

import java.util.ArrayList;
import java.util.List;

public class CommonModuleContext extends f {
    @Override
    public List<Creator<?>> getModuleServices() {
        // A new list is built on every call; this module provides only the common service.
        List<Creator<?>> list = new ArrayList<>();
        list.add(CommonServiceImpl.getCreator());
        return list;
    }
}
