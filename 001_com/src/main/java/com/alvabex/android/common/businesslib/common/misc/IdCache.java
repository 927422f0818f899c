/*
 * Keeps a bounded set of IdEntry records, each a numeric key and a time, in a TreeMap ordered by
 * time, so the first key is always the oldest entry. Identity is by key alone: equals, hashCode
 * and the linear search in findId look only at key, so adding a known key replaces its stored
 * time. When the cache is full, adding a new key first evicts the entry with the smallest time.
 * saveIds writes the entries in time order as "key|time" joined by "@", and loadIds clears the
 * cache and re-adds each parsed entry through addId, which keeps the size limit. The public
 * methods are synchronized, and nested calls such as addId calling containsId re-enter the same
 * lock.
 */
package com.alvabex.android.common.businesslib.common.misc;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IdCache {
    /**
     * Inner (non-static) class, so instances are created from an IdCache instance, as loadIds
     * does. A null key makes equals and hashCode throw.
     */
    public class IdEntry {
        public Long key;
        public long time;

        @Override
        public boolean equals(Object o) {
            if (o instanceof IdEntry && o != null) {
                return key.equals(((IdEntry) o).key);
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return (int) (key.hashCode());
        }

        public String toString() {
            return key + "|" + time;
        }

        /**
         * A string without exactly one "|" leaves the fields unchanged. A non-numeric part throws
         * NumberFormatException, and the caller must handle it.
         */
        public void parse(String value) {
            if (value == null) {
                return;
            }

            String[] strlist = value.split("\\|");
            if (strlist != null && strlist.length == 2) {
                key = Long.valueOf(strlist[0]);
                time = Long.valueOf(strlist[1]);
            }
        }
    }

    private final TreeMap<IdEntry, IdEntry> ids;
    private final int maxSize;

    public IdCache(int max) {
        // The TreeMap uses only this comparator, never hashCode. It orders by time, then by key,
        // and reports a match only when keys are equal, so firstKey() is the entry with the
        // smallest time.
        ids = new TreeMap(new Comparator() {

            @Override
            public int compare(Object object1, Object object2) {
                return compareIds((IdEntry) object1, (IdEntry) object2);
            }

            public int compareIds(IdEntry object1, IdEntry object2) {

                if (object1 == null) {
                    return 1;
                }
                if (object2 == null) {
                    return -1;
                }
                if (object1.equals(object2)) {
                    return 0;
                }
                if (object1.time != object2.time) {
                    return object1.time > object2.time ? 1 : -1;
                }
                return object1.key.compareTo(object2.key);
            }
        });

        this.maxSize = max;
    }

    /**
     * Linear scan by key, needed because a TreeMap lookup navigates by time and would miss an
     * entry with the same key but a different time.
     */
    private IdEntry findId(IdEntry id) {
        for (IdEntry e : ids.keySet()) {
            if (e.equals(id)) {
                return e;
            }
        }
        return null;
    }

    public synchronized boolean containsId(IdEntry id) {
        if (id == null) {
            return false;
        }
        boolean rets = findId(id) != null;
        if (Logger.debug()) {
            Logger.d("IdCache", "isidExist : " + rets);
        }
        return rets;
    }

    public synchronized IdEntry getId(IdEntry id) {
        if (id == null) {
            return null;
        }
        IdEntry ret = null;
        try {
            ret = findId(id);
            if (Logger.debug()) {
                if (ret != null) {
                    Logger.d("IdCache", "getId : " + ret.toString());
                }
            }

        } catch (Exception e) {
        }
        return ret;
    }

    public synchronized void addId(IdEntry idEntry) {
        if (idEntry == null) {
            return;
        }
        try {
            if (Logger.debug()) {
                Logger.d("IdCache", "addId : " + idEntry.toString());
            }
            if (Logger.debug()) {
                Logger.d("IdCache", "before removeIds");
                saveIds();
            }
            // Eviction happens only for a new key, and it removes the smallest time present even
            // if the incoming entry is older. With maxSize 0, firstKey throws on the empty map and
            // the exception is swallowed, so nothing is ever stored.
            if (ids.size() >= maxSize) {
                if (!containsId(idEntry)) {
                    if (Logger.debug()) {
                        Logger.d("IdCache", "removeId : " + ids.get(ids.firstKey()).toString());
                    }
                    ids.remove(ids.firstKey());
                }
            }
            // The stored entry must be removed first and looked up by key, because put would
            // navigate by the new time and could insert a second entry with the same key.
            if (containsId(idEntry)) {
                if (Logger.debug()) {
                    Logger.d("IdCache", "removeId : " + getId(idEntry).toString());
                }
                ids.remove(getId(idEntry));
            }

            ids.put(idEntry, idEntry);
            if (Logger.debug()) {
                Logger.d("IdCache", "after removeIds");
                saveIds();
            }
            if (Logger.debug()) {
                Logger.d("IdCache", "Ids size : " + ids.size());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example: entries (7, 200) and (5, 100) give "5|100@7|200", ordered by time rather than by
     * insertion. An empty cache gives "".
     */
    public synchronized String saveIds() {
        String ret = "";
        try {
            StringBuilder sb = new StringBuilder();
            Set<Map.Entry<IdEntry, IdEntry>> set = ids.entrySet();
            int i = 0;
            for (Map.Entry<IdEntry, IdEntry> e : set) {
                IdEntry idEntry = e.getValue();
                if (idEntry == null) {
                    continue;
                }
                if (i != set.size() - 1) {
                    sb.append(idEntry.toString()).append("@");
                } else {
                    sb.append(idEntry.toString());
                }
                i++;
            }

            ret = sb.toString();
            if (Logger.debug()) {
                Logger.d("IdCache", "saveIds : " + ret);
            }
        } catch (Throwable t) {
        }

        return ret;
    }

    /**
     * Null or empty input leaves the current contents unchanged. Otherwise the cache is cleared
     * first, and a NumberFormatException from a non-numeric field stops the load there, keeping
     * only the entries added before it.
     */
    public synchronized void loadIds(String loadContent) {
        if (StringUtils.isEmpty(loadContent)) {
            return;
        }
        if (Logger.debug()) {
            Logger.d("IdCache", "loadIds : " + loadContent);
        }
        try {
            ids.clear();
            String strIds[] = loadContent.split("@");
            if (strIds != null) {
                for (String strId : strIds) {
                    IdEntry idEntry = new IdEntry();
                    idEntry.parse(strId);
                    addId(idEntry);
                }
            }
        } catch (Exception e) {
        }
    }


}
