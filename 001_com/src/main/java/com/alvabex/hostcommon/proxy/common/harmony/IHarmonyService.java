/*
 * Declares an initialisation call plus operations that record play events and add or delete
 * favourites and play history; no implementation is given in this interface.
 */
package com.alvabex.hostcommon.proxy.common.harmony;

import java.util.List;

public interface IHarmonyService {


    void init();


    void addPlayEvent(String app, String app2, int i, int i2, int i3, int i4);


    void addFavorite(long j, long j2);


    void deleteFavorite(List<String> list);


    void deletePlayHistory(List<String> list);
}
