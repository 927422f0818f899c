package com.alvabex.storage.sp.item;

/**
 * Where an item is written when its value is set: the settings store it was loaded by.
 */
public interface ItemHost {
    void save(BaseItem<?> item);
}
