/*
 * Persists the sync engine's state in a Room database through the Dispatcher interface: sync
 * cursors, businesses, sync logs, snapshots, the upload queue and history topic logs. The database
 * is opened lazily on the first requireDatabase call, and every method reaches its DAO through
 * that call. Writes that touch several tables run inside runInTransaction, so that, for example, a
 * cursor never advances without the logs stored with it. Some methods catch failures, log or
 * report them and return an empty list or false. The others let the exception reach the caller.
 */
package com.bytedance.sync.v2.presistence

import android.arch.persistence.room.Room
import android.util.Log
import android.content.Context
import com.bytedance.sync.Bridge
import com.bytedance.sync.ExceptionMonitor
import com.bytedance.sync.device.DeviceInfoProvider
import com.bytedance.sync.interfaze.ServiceInfoGetter
import com.bytedance.sync.log.Logger
import com.bytedance.sync.util.TextUtil
import com.bytedance.sync.v2.base.Dispatcher
import com.bytedance.sync.v2.presistence.entity.Business
import com.bytedance.sync.v2.presistence.entity.HistorySyncLog
import com.bytedance.sync.v2.presistence.entity.Snapshot
import com.bytedance.sync.v2.presistence.entity.SyncCursor
import com.bytedance.sync.v2.presistence.entity.SyncLog
import com.bytedance.sync.v2.presistence.entity.UploadItem
import com.bytedance.sync.v2.protocal.Bucket
import com.bytedance.sync.v2.protocal.ConsumeType
import com.bytedance.sync.v2.protocal.PacketStatus
import com.bytedance.sync.v2.protocal.TopicType
import com.ss.android.ug.bus.UgBusFramework
import java.util.concurrent.Callable

class SyncDbImpl(mContext: Context) : Dispatcher {

    private val context = mContext
    /**
     * The builder runs only on first access, after construction has finished, so the migration
     * fields declared at the bottom of the class are already set when they are passed in. An eager
     * initializer here would read them before they were assigned.
     */
    private val dbLazy = lazy {
        Room.databaseBuilder(
            context,
            AppDatabase::class.java, "bd_sync_sdk_v2.db"
        ).addMigrations(migration1To2, migration2To3, migration3To4).build()
    }

    private fun requireDatabase(): AppDatabase {
        return dbLazy.value
    }

    override fun queryCursorById(id: Long): SyncCursor? {
        return requireDatabase().syncCursorDao().querySyncCursor(id)
    }

    /**
     * A failed query is reported and becomes an empty list, so callers always get a list.
     * Device-bucket cursors are kept whatever their uid. App and every other bucket must match the
     * current uid; for example, an App cursor with uid "A" is dropped while the user is "B".
     */
    override fun queryLocalSyncCursors(deviceInfo: DeviceInfoProvider.DeviceInfo): List<SyncCursor> {
        val cursorList = try {
            requireDatabase().syncCursorDao().querySyncCursors(deviceInfo.did)
        } catch (e: Throwable) {
            Logger.e(Log.getStackTraceString(e))
            ExceptionMonitor.report(e, "exception when queryLocalSyncCursorInfo")
            mutableListOf<SyncCursor>()
        }
        return cursorList.filter {
            when (it.bucket) {
                Bucket.App -> {
                    TextUtil.isEqual(it.uid, deviceInfo.uid)
                }
                Bucket.Device -> {
                    true
                }
                else -> TextUtil.isEqual(it.uid, deviceInfo.uid)
            }
        }
    }

    /**
     * Businesses are inserted first, then cursors, then the listed sync ids are deleted, all in
     * one transaction. If any step throws, none of them is applied and the exception reaches the
     * caller.
     */
    override fun commitSyncState(
        syncCursors: List<SyncCursor>,
        pendingDelete: List<String>,
        businesses: List<Business>
    ) {
        requireDatabase().runInTransaction {
            requireDatabase().syncCursorDao().insertBusinesses(businesses)
            requireDatabase().syncCursorDao().insertSyncCursors(syncCursors)
            requireDatabase().syncCursorDao().deleteBySyncIds(pendingDelete)
        }
    }

    /**
     * The logs and the advanced cursor are committed together, so a crash cannot leave a cursor
     * pointing past logs that were never stored.
     */
    override fun saveSyncLogsAndCursor(logs: ArrayList<SyncLog>, newCursor: SyncCursor) {
        requireDatabase().runInTransaction {
            requireDatabase().syncLogDao().insertSyncLogs(logs)
            requireDatabase().syncCursorDao().insertSyncCursors(arrayListOf(newCursor))
        }
    }

    override fun querySyncLogs(
        syncIds: Set<Long>,
        packetStatus: PacketStatus,
        pageNo: Int,
        limit: Int
    ): List<SyncLog> {
        return requireDatabase().syncLogDao().querySyncLogs(syncIds, packetStatus, pageNo, limit)
    }

    override fun insertUploadItem(item: UploadItem): Long {
        return requireDatabase().uploadDao().insertUploadItem(item)
    }

    /**
     * 插入upload请求
     */
    override fun insertUploadItems(items: List<UploadItem>): Long {
        // Whatever the DAO returns, this method returns 0, so the result carries no row count.
        return requireDatabase().uploadDao().insertUploadItems(items).let {
            return 0
        }
    }

    /**
     * 清除上传队列
     */
    override fun clearUploadItems() {
        requireDatabase().uploadDao().clearUploadItems()
    }


    /**
     * Returns true only when at least one row was removed. SQL errors are reported and turned into
     * false instead of being thrown.
     */
    override fun deleteSyncLogs(obj: List<SyncLog>): Boolean {
        try {
            return requireDatabase().syncLogDao().deleteSyncLogs(obj) > 0
        } catch (e: Exception) {
            Bridge.monitor().exception(e, "execute sql failed when deleteSyncLog")
            return false
        }
    }

    override fun querySnapshot(syncId: String, timestamp: Long): Snapshot {
        return requireDatabase().syncLogDao().querySnapshot(syncId, timestamp)
    }

    override fun querySnapshots(pageNo: Int, limit: Int): List<Snapshot> {
        return requireDatabase().syncLogDao().querySnapshots(pageNo, limit)
    }

    /**
     * If the snapshot insert reports no row, the && skips the log delete and the result is false.
     * deleteSyncLogs swallows its own errors, so a failed delete yields false without an
     * exception, and the transaction still commits the inserted snapshot.
     */
    override fun saveSnapshotWithLogs(snapshot: Snapshot, syncLogs: List<SyncLog>): Boolean {
        return requireDatabase().runInTransaction(Callable {
            //需要返回值
            if (requireDatabase().syncLogDao().insertSnapshot(snapshot) > 0 && deleteSyncLogs(syncLogs)) {
                return@Callable true
            }
            false
        })
    }

    override fun deleteSnapshot(it: Snapshot) {
        requireDatabase().syncLogDao().deleteSnapshot(it)
    }

    /**
     * Only logs whose consume type is OneByOne are returned. A failure is logged and reported, and
     * then falls through to the empty list.
     */
    override fun queryPendingSyncLogs(syncId: Long, pageNo: Int, limit: Int): List<SyncLog> {

        try {
            return requireDatabase().syncLogDao().querySyncLogsByConsumeType(syncId, pageNo, ConsumeType.OneByOne, limit)
        } catch (e: Throwable) {
            Logger.e(Log.getStackTraceString(e))
            Bridge.monitor().exception(e, e.message)
        }

        return listOf()
    }

    override fun queryUploadItems(bucket: Bucket, did: String, limit: Int): List<UploadItem> {
        return requireDatabase().uploadDao().queryUploadItems(bucket, did, limit)
    }

    override fun queryUploadItemsByUid(bucket: Bucket, did: String, uid: String, limit: Int): List<UploadItem> {
        return requireDatabase().uploadDao().queryUploadItemsByUid(bucket, did, uid, limit)
    }


    /**
     * The result starts true only when there are undistributed items and the update changed rows.
     * A non-empty delete list replaces that value with its own outcome. The cursor is then updated
     * only if the result so far is true. Example: no undistributed items, and 2 pending items
     * deleted, gives true, and the call returns true if the cursor row updates. With both lists
     * empty the result is false and the cursor is left untouched.
     */
    override fun updateUploadCursor(
        undistributedUploads: List<UploadItem>,
        syncCursor: SyncCursor,
        pendingDeleteList: List<UploadItem>
    ): Boolean {
        return try {
            requireDatabase().runInTransaction(Callable {
                var result = undistributedUploads.isNotEmpty() && requireDatabase().uploadDao().updateUploadItems(undistributedUploads) > 0
                result = when (pendingDeleteList.isNotEmpty()) {
                    true -> requireDatabase().uploadDao().deleteUploadItems(pendingDeleteList) > 0
                    false -> result
                }
                result && requireDatabase().syncCursorDao().updateCursor(syncCursor.syncId, syncCursor.cursor) > 0
            })
        } catch (e: Exception) {
            Bridge.monitor().exception(e, "execute sql failed when updateUploadCursor")
            Logger.e(Log.getStackTraceString(e))
            false
        }
    }

    override fun queryUploadItemsBySyncId(syncId: String, limit: Int): List<UploadItem> {
        return requireDatabase().uploadDao().queryUploadItemsBySyncId(syncId, limit)
    }

    override fun deleteUploadItemsInRange(startId: Long, endId: Long) {
        requireDatabase().uploadDao().deleteUploadItemsInRange(startId, endId)
    }

    /**
     * Logs, snapshots and the cursor for this syncId are removed in one transaction. The method
     * returns true once it commits, even when nothing matched, and false after a reported failure.
     */
    override fun deleteSyncData(syncId: String): Boolean {
        try {
            return requireDatabase().runInTransaction(Callable {
                requireDatabase().syncLogDao().deleteSyncLogsBySyncId(syncId)
                requireDatabase().syncLogDao().deleteSnapshotsBySyncId(syncId)
                requireDatabase().syncCursorDao().deleteBySyncId(syncId)
                true
            })
        } catch (e: Exception) {
            Logger.e(Log.getStackTraceString(e))
            Bridge.monitor().exception(e, "error when delete $syncId")
        }
        return false
    }

    /**
     * The did and uid come from the ServiceInfoGetter service on the bus. A custom topic is
     * matched on the key "businessId:topic"; businessId 7 with topic "news" gives "7:news", and a
     * null topic gives "7:null". Other topic types return an empty list. Errors here are only
     * logged and are not reported.
     */
    fun queryLocalTopics(topicType: TopicType, businessId: Long, topic: String?, limit: Int): List<HistorySyncLog> {
        try {
            //userId、did
            val deviceInfo = UgBusFramework.getService(ServiceInfoGetter::class.java).getDeviceInfo()
            return when (topicType) {
                TopicType.SpecTopic -> {
                    requireDatabase().historySyncLogDao().querySpecTopicLogs(deviceInfo.did, deviceInfo.uid, businessId, topicType, limit)
                }
                TopicType.CustomTopic -> {
                    val topicValue = "$businessId:${topic}"
                    requireDatabase().historySyncLogDao().queryCustomTopicLogs(deviceInfo.did, deviceInfo.uid, businessId, topicType, topicValue, limit)
                }
                TopicType.GlobalTopic -> {
                    requireDatabase().historySyncLogDao().queryGlobalTopicLogs(deviceInfo.did, deviceInfo.uid, businessId, topicType, limit)
                }
                else -> {
                    listOf()
                }
            }
        } catch (e: Throwable) {
            Logger.e(Log.getStackTraceString(e))
            return listOf()
        }

    }

    // 查询全部记录后去除前 skip 条
    override fun queryTopicLogsSkipping(topicType: TopicType, businessId: Long, topic: String?, skip: Int): List<HistorySyncLog> {
        try {
            val result: ArrayList<HistorySyncLog> = arrayListOf()
            queryLocalTopics(topicType, businessId, topic, -1).forEachIndexed { index, historySyncLog ->
                if (index >= skip) {
                    result.add(historySyncLog)
                }
            }
            return result
        } catch (e: Throwable) {
            Logger.e(Log.getStackTraceString(e))
            ExceptionMonitor.report(e, "deleteLimitHistorySyncLog failed, error: ${Log.getStackTraceString(e)}")
        }
        return listOf()
    }

    /**
     * Failures are logged and reported but not rethrown, so the caller cannot tell whether the
     * rows were deleted.
     */
    override fun deleteHistorySyncLogs(deleteHistoryLogs: List<HistorySyncLog>) {
        try {
            requireDatabase().historySyncLogDao().deleteHistorySyncLogs(deleteHistoryLogs)
        } catch (e: Throwable) {
            Logger.e(Log.getStackTraceString(e))
            ExceptionMonitor.report(e, "deleteHistorySyncLogs failed, error: ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * As with deletion, an insert failure is swallowed after it is logged and reported.
     */
    override fun insertHistorySyncLogs(historyLogs: ArrayList<HistorySyncLog>) {
        try {
            requireDatabase().historySyncLogDao().insertHistorySyncLogs(historyLogs)
        } catch (e: Throwable) {
            Logger.e(Log.getStackTraceString(e))
            ExceptionMonitor.report(e, "insertHistorySyncLog failed, error: ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Each migration takes the schema one version forward, and Room chains them to bring a version
     * 1, 2 or 3 database up to 4.
     */
    private val migration1To2 = Migration1To2(1, 2)
    private val migration2To3 = Migration2To3(2, 3)
    private val migration3To4 = Migration3To4(3, 4)
}
