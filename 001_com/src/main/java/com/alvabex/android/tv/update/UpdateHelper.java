/*
 * Checks a remote endpoint for a newer build, keeps the answer in the update_info preferences and
 * downloads the package in the background. The package is then handed to the injected
 * IUpdateDepend for install. initUpdateDepend must supply that dependency before getInstance
 * builds the single instance. Most getters call loadData once under the instance lock before
 * reading fields. Download threads report through a main-looper handler. The mInfo counter also
 * serves as the lock that ends downloads and cancels them. Full downloads finish as update.apk and
 * pre-downloads as predownload.apk, each written first to a .part file.
 */
package com.alvabex.android.tv.update;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bytedance.common.utility.DigestUtils;
import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.SignUtils;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.concurrent.ThreadPlus;
import com.bytedance.common.utility.persistent.SharedPrefsEditorCompat;
import com.alvabex.android.tv.hostbase.service.update.IUpdateHelper;
import com.pluto.Pluto;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.json.JSONObject;

public class UpdateHelper implements IUpdateHelper {
	/**
	 * Codes posted to mHandler. handleMsg has no case for MSG_UPDATE_START or MSG_UPDATE_PROGRESS,
	 * so those messages have no effect once they reach the main thread.
	 */
	static final int MSG_UPDATE_READY = 1;
	static final int MSG_UPDATE_START = 3;
	static final int MSG_DOWNLOAD_FAIL = 4;
	static final int MSG_UPDATE_PROGRESS = 5;
	static final int MSG_VERSION_REFRESHED = 6;
	static final int MSG_CHECK_UPDATE_FAIL = 7;
	static final int MSG_DOWNLOAD_CANCEL = 13;

	final Context mContext;
	final String mAppName;
	final String mCurrentChannel;
	final Handler mHandler;

	/**
	 * Stays false until the first lazy loadData. Readers test and set it under the instance lock,
	 * so the preferences are read once.
	 */
	boolean mInited = false;
	String mDownloadUrl = "";
	/**
	 * Update version code taken from the dependency at load time; loadData raises values below 1
	 * to 1.
	 */
	public int mCurrentVersion = 0;
	/**
	 * Tip values describe the version shown to the user and real values the build actually
	 * downloaded. Getters fall back to tip when real is empty ("") or 0.
	 */
	int mTipVersionCode = 0;
	int mRealVersionCode = 0;
	String mTipVersionName = "";
	String mRealVersionName = "";
	String mWhatsNew = "";
	long mLastCheckTime = 0;
	String mAlreadyDownloadTips = "";
	String mTitle = "";
	boolean mForceUpdate = false;
	boolean mPreDownload = false;
	/**
	 * Target is the real version name reduced to its digits by parseVersionCode. Current is the
	 * dependency's manifest version code. The out-of-date checks compare the two as numbers.
	 */
	private int mTargetManifestVersionCode = 0;
	private int mCurManifestVersionCode = 0;
	/**
	 * Server delay in days and in seconds. The defaults 2 and -1 match the defaults in loadData
	 * and checkUpdate.
	 */
	int mIntervalSinceNotifyUpdate = 2;
	long mIntervalSinceNotifyUpdate_second = -1;
	int mLatency = 0; // getLatency() 返回值限定在 [0, 60]
	String mMd5 = "";
	String mChannel = "";

	/**
	 * Persisted by saveDownloadInfo. mDownloadVersion is the real version code the files on disk
	 * belong to, and any mismatch makes stored apks count as stale.
	 */
	String mDownloadEtag = "";
	int mDownloadVersion = 0;
	int mDownloadSize = 0;
	/**
	 * Volatile so startPreDownload can read it without a lock. It is set under the instance lock
	 * when a download starts and cleared under mInfo when it ends.
	 */
	volatile boolean mUpdating = false;

	DownloadThread mDownloadThread = null;
	ProgressNotifyThread mNotifyThread = null;

	int mPreDownloadSize = 0;
	volatile boolean mPreDownloading = false;
	DownloadThread mPreDownloadThread = null;

	String mFilesDir;
	String mApkName;
	String mTmpApkName;
	String mPreDownloadApkName;
	String mTmpPreDownloadApkName;
	/**
	 * Reported in download events as "auto_popup" or "check_update". Whichever dialog method ran
	 * last sets it.
	 */
	boolean mAutoUpdate = true;

	/**
	 * Held weakly. A null or cleared reference just skips the refresh callback.
	 */
	WeakReference<IUpdateHelper.OnVersionRefreshListener> mListenerRef;

	static final String TAG = "UpdateHelper";

	/**
	 * Read by every method through getDepend(). Both initUpdateDepend and the constructor assign
	 * it.
	 */
	private static IUpdateDepend sIUpdateDepend;

	public static IUpdateDepend getDepend(){
		return sIUpdateDepend;
	}

	/**
	 * mInfo holds full-download progress and is the monitor for progress reads, thread end-state
	 * and cancellation. mPreDownloadInfo is only reset when a pre-download starts.
	 */
	final ProgressCounter mInfo;
	final ProgressCounter mPreDownloadInfo;

	/**
	 * Bound to the main looper, so handleMsg and everything it calls (toast, listener, install)
	 * run on the UI thread whichever worker posted the message.
	 */
	static class UpdateMessageHandler extends Handler {
		private final WeakReference<UpdateHelper> helperRef;

		public UpdateMessageHandler(UpdateHelper helper) {
			super(Looper.getMainLooper());
			this.helperRef = new WeakReference<>(helper);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the helper has been collected, the message is dropped.
			UpdateHelper helper = helperRef.get();
			if (null != helper) {
				helper.handleMsg(msg);
			}
		}
	}

	/**
	 * Consumes results posted by worker threads. The cancel code and any code without a case do
	 * nothing.
	 */
	void handleMsg(Message msg) {
		switch (msg.what) {
			case MSG_UPDATE_READY:
				if (Logger.debug()) {
					Logger.d(TAG, "from MSG_UPDATE_READY");
				}
				notifyDownloadReady();
				break;

			case MSG_DOWNLOAD_FAIL:
				// DownloadThread posts this for failed pre-downloads too, so a silent pre-download
				// failure also shows this toast.
				getDepend().toast(mContext, "升级包下载失败");
				if (Logger.debug()) {
					Logger.d(TAG, "升级包下载失败");
				}
				break;
			case MSG_CHECK_UPDATE_FAIL:
				if (Logger.debug()) {
					Logger.d(TAG, "from MSG_CHECK_UPDATE_FAIL");
				}
				break;
			case MSG_VERSION_REFRESHED:
				// May stay null when the dependency returned no listener or the listener was
				// collected.
				IUpdateHelper.OnVersionRefreshListener listener = null;
				if (null != mListenerRef) {
					listener = mListenerRef.get();
				}
				if (null != listener) {
					listener.onVersionRefreshed();
				}
				break;
			case MSG_DOWNLOAD_CANCEL:
				break;
		}
	}

	/**
	 * Reached only through getInstance. It stores the given dependency in the static field and
	 * fixes every apk path under the files dir's update folder. Both progress counters start at
	 * 0/0.
	 */
	private UpdateHelper(Context appContext, IUpdateDepend depend) {
		mListenerRef = new WeakReference<>(depend.getRefreshListener());
		sIUpdateDepend = depend;
		mContext = appContext;
		mAppName = getDepend().getStringAppName();
		mCurrentChannel = getDepend().getChannel();
		mHandler = new UpdateMessageHandler(this);
		mFilesDir = mContext.getFilesDir().toString() + "/update";
		mApkName = mFilesDir + "/update.apk";
		mTmpApkName = mFilesDir + "/update.apk.part";
		mPreDownloadApkName = mFilesDir + "/predownload.apk";
		mTmpPreDownloadApkName = mFilesDir + "/predownload.apk.part";

		mInfo = new ProgressCounter();
		mInfo.current = 0;
		mInfo.max = 0;

		mPreDownloadInfo = new ProgressCounter();
		mPreDownloadInfo.current = 0;
		mPreDownloadInfo.max = 0;
	}


	/**
	 * The first registration wins and later calls only log. It must run before getInstance.
	 */
	public static void initUpdateDepend(IUpdateDepend depend){
		if(sIUpdateDepend == null){
			sIUpdateDepend = depend;
		}else{
			Logger.d("Update:", "update depend has already init");
		}
	}


	static volatile UpdateHelper mInstance;

	/**
	 * Double-checked locking on the volatile mInstance. The Context passed after the first
	 * construction is ignored. A missing dependency is reported through Logger.throwException
	 * before construction is tried.
	 */
	public static UpdateHelper getInstance(Context c) {
		if(sIUpdateDepend == null){
			Logger.throwException(new RuntimeException("update depend has not init"));
		}
		if (mInstance == null) {
			synchronized (UpdateHelper.class) {
				if (mInstance == null) {
					mInstance = new UpdateHelper(c, sIUpdateDepend);
					if (Logger.debug()) {
						Logger.d("Process", " UpdateHelper = " + mInstance.toString() + " pid = " + android.os.Process.myPid());
					}
				}
			}
		}
		return mInstance;
	}

	/**
	 * Returns the tip code, not the real download code.
	 */
	@Override
	public synchronized int getVersionCode() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return mTipVersionCode;
	}

	/**
	 * Returns the update version code captured by loadData, never below 1.
	 */
	public synchronized int getCurrentFiveVersionCode() {
		if (!mInited) {
			loadData();
			mInited = true;
		}

		return mCurrentVersion;
	}

	public synchronized int getCurrentThreeVersionCode() {
		if (!mInited) {
			loadData();
			mInited = true;
		}

		return mCurManifestVersionCode;
	}

	/**
	 * Joins name and code with a space. For example, real name "7.1.0", real code 0 and tip code
	 * 7105 give "7.1.0 7105".
	 */
	@Override
	public synchronized String getLastVersion() {
		return getLastThreeVersion() + " " + getLastFiveVersionCode();
	}

	public synchronized String getLastThreeVersion() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return !TextUtils.isEmpty(mRealVersionName) ? mRealVersionName : mTipVersionName;
	}

	public synchronized String getLastFiveVersionCode() {
		if (!mInited) {
			loadData();
			mInited = true;
		}

		return mRealVersionCode != 0 ? String.valueOf(mRealVersionCode) : String.valueOf(mTipVersionCode);
	}


	public synchronized String getWhatsNew() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return mWhatsNew;
	}

	public synchronized boolean isUpdating() {
		return mUpdating;
	}

	/**
	 * Requires the tip code not to exceed the real code, then the manifest test. For example,
	 * target 710 (from "7.1.0") against manifest 700 is out. At equal manifest codes, update
	 * version 7100 against tip 7105 is also out. Either result is then vetoed by a failed channel
	 * check.
	 */
	@Override
	public synchronized boolean isCurrentVersionOut() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		boolean isOut =
			mTipVersionCode <= mRealVersionCode
				&& (mCurManifestVersionCode < mTargetManifestVersionCode
				|| mCurManifestVersionCode == mTargetManifestVersionCode && mCurrentVersion < mTipVersionCode);

		return isOut && isChannelChecked();
	}

	/**
	 * Same manifest test, but it compares the update version with the real code and has no tip
	 * condition. Downloads and both dialogs are gated on this check.
	 */
	public synchronized boolean isRealCurrentVersionOut() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		boolean isOut =
			mCurManifestVersionCode < mTargetManifestVersionCode
				|| mCurManifestVersionCode == mTargetManifestVersionCode && mCurrentVersion < mRealVersionCode;

		return isOut && isChannelChecked();
	}

	public synchronized boolean isLastCheckingTimeOut() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		// 86400000 ms is 24 hours after the last successful check.
		boolean isOut = System.currentTimeMillis() > mLastCheckTime + 86400000;
		return isOut;
	}

	public synchronized boolean isChannelChecked() {
		if (!mInited) {
			loadData();
			mInited = true;
		}

		// Applies only when the dependency enables channel checking. A mismatch logs a "fail"
		// event on every call, and both out-of-date checks return false.
		if (getDepend().getCheckChannelEnabled() && !mChannel.equals(mCurrentChannel)) {
			getDepend().onEventV3("check_channel",
				"current_channel", "" + mCurrentChannel,
				"upgrade_channel", mChannel,
				"check_result", "fail");
			return false;
		}
		return true;
	}


	/**
	 * Joins every decimal digit of the name in order and ignores everything else. For example,
	 * "7.1.0" scans 0, 1, 7 from the right to give 0 + 10 + 700 = 710. An empty name gives 0.
	 */
	private int parseVersionCode(String versionName) {
		synchronized (this) {
			int versionNum = 0;
			int len = versionName.length();
			if (len > 0) {
				int weight = 0;
				for (int i = len - 1; i >= 0; i--) {
					char c = versionName.charAt(i);
					if (c >= '0' && c <= '9') {
						// Math.pow returns a double, so each step is summed as a double and
						// narrowed back to int by the compound assignment.
						versionNum += Integer.parseInt(String.valueOf(c)) * Math.pow(10, weight);
						weight += 1;
					}
				}
			}
			return versionNum;
		}
	}

	@Override
	public synchronized boolean needPreDownload() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return mPreDownload;
	}

	@Override
	public synchronized int getPreDownloadDelayDays() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return mIntervalSinceNotifyUpdate;
	}

	@Override
	public synchronized long getPreDownloadDelaySecond() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return mIntervalSinceNotifyUpdate_second;
	}

	public synchronized String getMD5() {
		if (!mInited) {
			loadData();
			mInited = true;
		}

		return mMd5;
	}

	@Override
	public synchronized boolean isForceUpdate() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return mForceUpdate;
	}

	public synchronized String getAlreadyDownloadTips() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return mAlreadyDownloadTips;
	}

	public synchronized String getTitle() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		return mTitle;
	}

	@Override
	public synchronized int getLatency() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		// Clamps to [0, 60]. For example, -5 gives 0 and 90 gives 60.
		return Math.min(Math.max(mLatency, 0), 60);
	}

	/**
	 * True only when the stored download version equals the real code and a predownload.apk under
	 * 7 days old exists. Even then it is false if update.apk is under 24 hours old, because that
	 * file takes precedence.
	 */
	public synchronized boolean isUpdateApkPreDownloaded() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		if (mDownloadVersion != mRealVersionCode) {
			return false;
		}
		long now = System.currentTimeMillis();
		File apkFile = new File(mApkName);
		if (apkFile.exists() && apkFile.isFile()) {
			if (now - apkFile.lastModified() < 86400000) {
				return false;
			}
		}
		apkFile = new File(mPreDownloadApkName);
		if (apkFile.exists() && apkFile.isFile()) {
			if (now - apkFile.lastModified() < 7 * 86400000l) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Prefers update.apk when it matches the real code and is under 24 hours old, otherwise
	 * predownload.apk under 7 days old. A file failing its test is deleted as a side effect. Any
	 * exception yields null.
	 */
	@Override
	public synchronized File getUpdateReadyApk() {
		if (!mInited) {
			loadData();
			mInited = true;
		}
		File update = null;
		try {
			long now = System.currentTimeMillis();
			File apkFile = new File(mApkName);
			if (apkFile.exists()) {
				if (mDownloadVersion == mRealVersionCode
					&& now - apkFile.lastModified() < 86400000) {
					update = apkFile;
				} else {
					apkFile.delete();
				}
			}
			apkFile = new File(mPreDownloadApkName);
			if (apkFile.exists()) {
				if (mDownloadVersion == mRealVersionCode
					&& now - apkFile.lastModified() < 7 * 86400000l) {
					if (null == update) {
						update = apkFile;
					}
				} else {
					apkFile.delete();
				}
			}
		} catch (Throwable t) {
			return null;
		}
		return update;
	}

	/**
	 * Removes the partial file and the final file. Exceptions are swallowed, so a cleanup failure
	 * never stops a download from starting.
	 */
	private synchronized void deleteApkFile() {
		try {
			File f = new File(mTmpApkName);
			if (f.exists()) {
				f.delete();
			}
			f = new File(mApkName);
			if (f.exists()) {
				f.delete();
			}
		} catch (Throwable t) {
		}
	}

	private synchronized void deletePreApkFile() {
		try {
			File f = new File(mTmpPreDownloadApkName);
			if (f.exists()) {
				f.delete();
			}
			f = new File(mPreDownloadApkName);
			if (f.exists()) {
				f.delete();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Used when the server sends no tip version. Previously stored info counts as usable if it
	 * holds a download URL.
	 */
	private boolean isUpdateDataValid() {
		if (StringUtils.isEmpty(mDownloadUrl)){
			return false;
		}
		return true;
	}

	/**
	 * Runs on worker threads. It fetches and parses the server response and, on success, replaces
	 * and persists all server fields under the instance lock. Returns true only on that path.
	 * Every path, including early returns and exceptions, ends by posting one app_update_check
	 * event carrying the request, response and error data gathered so far.
	 */
	public boolean checkUpdate() {
		JSONObject statParams = new JSONObject();
		try {
			String request = getDepend().getUrl();
			safePutJsonKV(statParams, "request", request);
			String response = getDepend().getResp(request);
			if (StringUtils.isEmpty(response)) {
				return false;
			}
			safePutJsonKV(statParams, "response", response);
			JSONObject json = new JSONObject(response);
			String msg = json.getString("message");
			// The top-level message must be exactly "success".
			if (!"success".equals(msg)) {
				return false;
			}
			JSONObject obj = json.getJSONObject("data");
			int tipVersionCode = obj.optInt("tip_version_code", -1);
			// A missing (default -1) or non-positive tip code means no new info. Stored data is
			// kept untouched.
			if (tipVersionCode > 0) {
				String tipVersionName = obj.optString("tip_version_name");
				String realVersionName = obj.optString("real_version_name");//多版本更新的下载版本名,默认为""
				int realVersionCode = obj.optInt("real_version_code");//多版本更新的下载版本,默认为0
				String downloadUrl = obj.getString("download_url");
				// The URL is rewritten by the dependency before it is validated, so the stored and
				// validated URL is the rewritten one.
				downloadUrl = getDepend().interceptDownloadUrl(downloadUrl);
				String whatsNew = obj.optString("whats_new", "");
				String title = obj.optString("title", "");
				boolean forceUpdate = obj.optInt("force_update", 0) == 1;
				String alreadyDownloadTips = obj.optString("already_download_tips", "");
				boolean preDownload = obj.optInt("pre_download", 0) == 1;
				int intervalSinceNotifyUpdate = obj.optInt("interval_since_notify_update", 2);
				long preDownloadMaxWaitSeconds = obj.optLong("pre_download_max_wait_seconds", -1);
				int latency = obj.optInt("latency", 0);
				String md5 = obj.optString("md5", "");
				String channel = obj.optString("channel", "");

				// 验证 url 协议是否正确
				new URL(downloadUrl);

				// loadData must run before the assignments, because it overwrites every field and
				// would otherwise undo them. Parsing and URL validation finished before the lock,
				// so a failure there leaves state unchanged.
				synchronized (this) {
					if (!mInited) {
						loadData();
						mInited = true;
					}
					mTipVersionCode = tipVersionCode;
					mRealVersionCode = realVersionCode;
					mTipVersionName = tipVersionName;
					mRealVersionName = realVersionName;
					mDownloadUrl = downloadUrl;
					mWhatsNew = whatsNew;
					mLastCheckTime = System.currentTimeMillis();
					mTitle = title;
					mForceUpdate = forceUpdate;
					mAlreadyDownloadTips = alreadyDownloadTips;
					mPreDownload = preDownload;
					mIntervalSinceNotifyUpdate = intervalSinceNotifyUpdate;
					mIntervalSinceNotifyUpdate_second = preDownloadMaxWaitSeconds;
					mLatency = latency;
					mMd5 = md5;
					mChannel = channel;
					// If the installed manifest code already exceeds the new target, a monitoring
					// event is logged, but the data is still saved.
					mTargetManifestVersionCode = parseVersionCode(mRealVersionName);
					if (mTargetManifestVersionCode != 0) {
						if (mCurManifestVersionCode > mTargetManifestVersionCode) {
							getDepend().monitorDuration("update_version_code_error", "target manifest version too low", mTargetManifestVersionCode);
						}
					}
					saveData();
				}

				Logger.i("UpdateHelper", "update info: latest version " + mTipVersionCode +
					" " + mRealVersionCode + ", now " + mCurrentVersion);
				return true;
			} else {
				// Loads stored data so isUpdateDataValid reads the persisted URL rather than the
				// empty default.
				synchronized (this) {
					if (!mInited) {
						loadData();
						mInited = true;
					}
				}
				return isUpdateDataValid();
			}

		} catch (Throwable th) {
			Logger.w(TAG, "check update error: " + th);
			int errCode = getDepend().checkApiException(mContext, th);
			// The dependency maps the exception to a code. For code 18 the message text is
			// recorded instead of the code.
			if (18 != errCode) {
				safePutJsonKV(statParams, "errorCode", errCode);
			} else {
				safePutJsonKV(statParams, "errorMsg", th.getMessage());
			}
		} finally {
			getDepend().onEventV3("app_update_check", statParams);
		}
		return false;
	}

	/**
	 * Returns at once while a full download is running, because DownloadThread runs its own check.
	 * Otherwise doUpdate runs on a pool thread and any exception from it is discarded.
	 */
	@Override
	public void startCheckUpdate() {
		synchronized (this) {
			if (!mInited) {
				loadData();
				mInited = true;
			}
			if (mUpdating) {
				return;
			}
		}
		ThreadPlus.submitRunnable(new Runnable() {
			@Override
			public void run() {
				try {
					doUpdate();
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Posts the refresh message to the listener on success and the silent fail message otherwise.
	 */
	void doUpdate() {
		if (checkUpdate()) {
			mHandler.sendEmptyMessage(MSG_VERSION_REFRESHED);
		} else {
			mHandler.sendEmptyMessage(MSG_CHECK_UPDATE_FAIL);
		}
	}

	/**
	 * Logs a start event and stops any running pre-download. Under the lock it refuses a second
	 * concurrent download, resets progress and removes old files. When the real code changed, it
	 * resets the stored download size to -1 and the etag to "". Only then does it start the
	 * download and progress threads.
	 */
	public void startDownload() {
		getDepend().onEventV3("upgrade_download_start", "current_version", getDepend().getManifestVersionCode() + " " + mCurrentVersion, "upgrade_version", getLastVersion());
		// Cancellation only flags the pre-download thread. That thread clears mPreDownloading
		// itself when its run ends.
		if (mPreDownloading && null != mPreDownloadThread && mPreDownloadThread.isAlive()) {
			mPreDownloadThread.cancel();
		}
		synchronized (this) {
			if (!mInited) {
				loadData();
				mInited = true;
			}
			if (mUpdating) {
				return;
			}
			mInfo.current = 0;
			mInfo.max = 0;
			mUpdating = true;

			deleteApkFile();
			if (mDownloadVersion != mRealVersionCode) {
				mDownloadVersion = mRealVersionCode;
				saveDownloadInfo(mDownloadVersion, -1, "", false);
			}
		}
		mDownloadThread = new DownloadThread(false);
		mDownloadThread.start();

		mNotifyThread = new ProgressNotifyThread();
		mNotifyThread.start();
	}

	@Override
	public void startPreDownload() {
		// Unlocked read of the volatile flag, so a full download in progress blocks
		// pre-downloading.
		if (mUpdating) {
			return;
		}
		synchronized (this) {
			if (!mInited) {
				loadData();
				mInited = true;
			}
			if (mPreDownloading) {
				return;
			}
			mPreDownloadInfo.current = 0;
			mPreDownloadInfo.max = 0;
			mPreDownloading = true;
			deletePreApkFile();
			// Same reset as startDownload, except the size goes to the pre-download slot.
			if (mDownloadVersion != mRealVersionCode) {
				mDownloadVersion = mRealVersionCode;
				saveDownloadInfo(mDownloadVersion, -1, "", true);
			}
		}
		mPreDownloadThread = new DownloadThread(true);
		mPreDownloadThread.start();
	}

	/**
	 * Skips a null object, an empty key or a null value, and swallows any exception from put, so
	 * logging never interrupts the caller.
	 */
	void safePutJsonKV(JSONObject json, String key, Object value) {
		if (json != null && !StringUtils.isEmpty(key) && value != null) {
			try {
				json.put(key, value);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Every 1.5 s it reads mInfo under its lock and posts a progress percentage. It stops once
	 * cancelled or once the full download has cleared mUpdating.
	 */
	class ProgressNotifyThread extends Thread {
		volatile boolean cancelled = false;

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			while (true) {
				try {
					Thread.sleep(1500);
				} catch (Exception ex) {

				}
				synchronized (mInfo) {
					if (cancelled) {
						break;
					}
					if (!mUpdating) {
						break;
					}
					int current = mInfo.current;
					int max = mInfo.max;
					// For example, 512 of 2048 gives 25. An unknown max (0) gives 1, and the value
					// is capped at 99.
					int percent = (max > 0) ? (int) (current * 100L / max) : 1;
					if (percent > 99) {
						percent = 99;
					}
					Message msg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
					msg.arg1 = percent;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Handles both modes: preDownload picks the .part and final paths and which busy flag is
	 * cleared at the end. Each thread owns its own downloader, so cancel stops only that transfer.
	 */
	class DownloadThread extends Thread {
		volatile boolean cancelled = false;
		UpdateDownloader downloader = new UpdateDownloader(UpdateHelper.this, mContext);
		private volatile boolean preDownload = false;

		public void cancel() {
			cancelled = true;
			downloader.cancel();
		}

		public DownloadThread(boolean preDownload) {
			this.preDownload = preDownload;
		}

		@Override
		public void run() {
			if (!preDownload) {
				mHandler.sendEmptyMessage(MSG_UPDATE_START);
			}
			boolean result = false;
			String failMsg = null;
			JSONObject statParam = new JSONObject();
			try {
				// Checks again so the URL, md5 and real code are current. This also posts a
				// separate app_update_check event.
				boolean checkUpdateResult = checkUpdate();
				if (!checkUpdateResult) {
					failMsg = "checkUpdate = false";
				} else if (!isRealCurrentVersionOut()) {
					failMsg = "isRealCurrentVersionOut = false";
				} else {
					File dir = new File(mFilesDir);
					if (!dir.isDirectory() && !dir.mkdirs()) {
						failMsg = "can not mkdir files dir: " + mFilesDir;
						Logger.e(TAG, failMsg);
					} else {
						String signature;
						String md5;
						final Exception[] ex = new Exception[1];
						// The one-slot array lets the downloader return a boolean and still hand
						// back the exception it hit.
						result = downloader.download(mDownloadUrl, preDownload ? mTmpPreDownloadApkName : mTmpApkName, preDownload, ex);
						signature = null;
						md5 = null;

						File downloadedApk = new File(preDownload ? mPreDownloadApkName : mApkName);
						// The final file is removed before verification, so a failed attempt never
						// leaves an older apk under the final name.
						downloadedApk.delete();
						boolean verified = true;
						if (result) {
							File tmpFile = new File(preDownload ? mTmpPreDownloadApkName : mTmpApkName);
							if (tmpFile.isFile()) {
								md5 = DigestUtils.md5Hex(tmpFile);
								// The .part file becomes the final apk only when its hex MD5
								// equals the server value. The signature hash is computed from the
								// renamed file for the event only.
								if (mMd5.equals(md5)) {
									result = tmpFile.renameTo(downloadedApk);
									if (result) {
										signature = DigestUtils.md5Hex(
											SignUtils.getApkSignature(preDownload ? mPreDownloadApkName : mApkName));
									}
								} else {
									failMsg = (preDownload ? mTmpPreDownloadApkName : mTmpApkName) + " md5 is not equal " + md5;
									result = false;
									verified = false;
								}
							} else {
								result = false;
								verified = false;
								failMsg = (preDownload ? mTmpPreDownloadApkName : mTmpApkName) + " is not a file.";
							}
						}
						// 临时文件缺失或 md5 不符时不记录 md5、签名和下载异常
						if (verified) {
							// Fields are recorded only when verification did not fail. A
							// downloader exception then replaces failMsg with its message and adds
							// a mapped error code.
							if (!StringUtils.isEmpty(md5)) {
								safePutJsonKV(statParam, "md5", md5);
							}
							if (!StringUtils.isEmpty(signature)) {
								safePutJsonKV(statParam, "sig_hash", signature);
							}
							if (ex[0] != null) {
								int errCode = getDepend().checkApiException(mContext, ex[0]);
								safePutJsonKV(statParam, "errorCode", errCode);
								failMsg = ex[0].getMessage();
							}
						}
					}
				}
			} catch (Exception ex) {
				Logger.w(TAG, "download error: " + ex);
				failMsg = ex.getMessage();
			}
			// The final file must exist regardless of earlier steps, so an exception after the
			// rename still counts as success only if the apk is in place.
			if (result) {
				File downloadedApk = new File(preDownload ? mPreDownloadApkName : mApkName);
				result = downloadedApk.isFile();
			}

			// Cleared under mInfo, the lock the progress thread checks mUpdating under, so that
			// thread stops on its next tick.
			synchronized (mInfo) {
				if (preDownload) {
					mPreDownloading = false;
				} else {
					mUpdating = false;
				}

				if (result) {
					safePutJsonKV(statParam, "current_version", getDepend().getManifestVersionCode() + " " + mCurrentVersion);
					safePutJsonKV(statParam, "upgrade_version", getLastVersion());
					safePutJsonKV(statParam, "source", "video");
					safePutJsonKV(statParam, "result", "success");
					safePutJsonKV(statParam, "force", isForceUpdate() ? "1" : "0");
					safePutJsonKV(statParam, "from", mAutoUpdate ? "auto_popup" : "check_update");
					safePutJsonKV(statParam, "pre", preDownload ? "1" : "0");
					safePutJsonKV(statParam, "url", mDownloadUrl);
					getDepend().onEventV3("upgrade_download_result", statParam);
					statParam.toString();
					if (!preDownload) {
						mHandler.sendEmptyMessage(MSG_UPDATE_READY);
					}
				} else {
					// Cancellation is told apart only by this thread's own flag. A transfer that
					// failed after cancel() reports cancel rather than fail.
					if (cancelled){
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_CANCEL);
					}else {
						mHandler.sendEmptyMessage(MSG_DOWNLOAD_FAIL);
					}
					safePutJsonKV(statParam, "current_version", getDepend().getManifestVersionCode() + " " + mCurrentVersion);
					safePutJsonKV(statParam, "upgrade_version", getLastVersion());
					safePutJsonKV(statParam, "source", "video");
					safePutJsonKV(statParam, "result", "fail");
					safePutJsonKV(statParam, "force", isForceUpdate() ? "1" : "0");
					safePutJsonKV(statParam, "from", mAutoUpdate ? "auto_popup" : "check_update");
					safePutJsonKV(statParam, "fail_msg", failMsg);
					safePutJsonKV(statParam, "pre", preDownload ? "1" : "0");
					safePutJsonKV(statParam, "cancled", cancelled ? "1" : "0");
					safePutJsonKV(statParam, "url", mDownloadUrl);
					statParam.toString();
					getDepend().onEventV3("upgrade_download_result", statParam);
				}
			}
		}
	}

	/**
	 * Stops progress polling and the full-download thread. A running pre-download thread is not
	 * touched.
	 */
	@Override
	public void onExit() {
		synchronized (mInfo) {
			if (null != mNotifyThread) {
				mNotifyThread.cancel();
			}
			if (null != mDownloadThread) {
				mDownloadThread.cancel();
			}
		}
	}

	/**
	 * Same as onExit, and also posts the cancel code, which handleMsg ignores. DownloadThread
	 * posts the cancel code again when it ends.
	 */
	public void cancelDownload() {
		synchronized (mInfo) {
			if (null != mNotifyThread) {
				mNotifyThread.cancel();
			}
			if (null != mDownloadThread) {
				mDownloadThread.cancel();
			}
			mHandler.sendEmptyMessage(MSG_DOWNLOAD_CANCEL);
		}
	}

	/**
	 * Writes only server-provided fields. Download bookkeeping is saved separately by
	 * saveDownloadInfo, and apply commits asynchronously.
	 */
	private void saveData() {
		SharedPreferences sp = Pluto.getSharedPreferences(mContext,
			"update_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putInt("tip_version_code", mTipVersionCode);
		et.putInt("real_version_code", mRealVersionCode);
		et.putString("tip_version_name", mTipVersionName);
		et.putString("real_version_name", mRealVersionName);
		et.putString("title", mTitle);
		et.putString("download_url", mDownloadUrl);
		et.putString("whats_new", mWhatsNew);
		et.putLong("last_check_time", mLastCheckTime);
		et.putBoolean("force_update", mForceUpdate);
		et.putString("already_download_tips", mAlreadyDownloadTips);
		et.putBoolean("pre_download", mPreDownload);
		et.putInt("interval_since_notify_update", mIntervalSinceNotifyUpdate);
		et.putLong("pre_download_max_wait_seconds", mIntervalSinceNotifyUpdate_second);
		et.putInt("latency", mLatency);
		et.putString("md5", mMd5);
		et.putString("channel", mChannel);

		SharedPrefsEditorCompat.apply(et);
	}

	/**
	 * Records which real version the files belong to, along with size and etag. The size goes to
	 * the pre-download or full-download slot depending on the flag.
	 */
	synchronized void saveDownloadInfo(int downloadVersion, int downloadSize, String etag, boolean preDownload) {
		mDownloadVersion = downloadVersion;
		if (preDownload) {
			mPreDownloadSize = downloadSize;
		} else {
			mDownloadSize = downloadSize;
		}
		mDownloadEtag = etag;

		SharedPreferences sp = Pluto.getSharedPreferences(mContext,
			"update_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		et.putInt("download_version", mDownloadVersion);
		if (preDownload) {
			et.putInt("pre_download_size", mPreDownloadSize);
		} else {
			et.putInt("download_size", mDownloadSize);
		}
		et.putString("download_etag", mDownloadEtag);

		SharedPrefsEditorCompat.apply(et);
	}

	/**
	 * Same as above but keeps the stored download version.
	 */
	synchronized void saveDownloadInfo(int downloadSize, String etag, boolean preDownload) {
		if (preDownload) {
			mPreDownloadSize = downloadSize;
		} else {
			mDownloadSize = downloadSize;
		}
		mDownloadEtag = etag;

		SharedPreferences sp = Pluto.getSharedPreferences(mContext,
			"update_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor et = sp.edit();
		if (preDownload) {
			et.putInt("pre_download_size", mPreDownloadSize);
		} else {
			et.putInt("download_size", mDownloadSize);
		}
		et.putString("download_etag", mDownloadEtag);

		SharedPrefsEditorCompat.apply(et);
	}

	/**
	 * Sets both numbers under one lock, so the progress thread never pairs a current from one
	 * update with a max from another.
	 */
	void updateProgress(int current, int max) {
		synchronized (mInfo) {
			mInfo.current = current;
			mInfo.max = max;
		}
	}

	/**
	 * Copies under the same lock into the caller's object.
	 */
	public void getProgress(ProgressCounter info) {
		synchronized (mInfo) {
			info.current = mInfo.current;
			info.max = mInfo.max;
		}
	}

	/**
	 * Every caller holds the instance lock. Each field is overwritten from the preferences, with
	 * defaults where a key is missing. The manifest code is read from the dependency, and the
	 * target code is recomputed from the stored real name.
	 */
	private void loadData() {
		mCurrentVersion = getDepend().getUpdateVersionCode();
		if (mCurrentVersion < 1) {
			mCurrentVersion = 1;
		}
		SharedPreferences sp = Pluto.getSharedPreferences(mContext,
			"update_info", Context.MODE_PRIVATE);
		mTipVersionCode = sp.getInt("tip_version_code", 0);
		mRealVersionCode = sp.getInt("real_version_code", 0);
		mTipVersionName = sp.getString("tip_version_name", "");
		mRealVersionName = sp.getString("real_version_name", "");
		mWhatsNew = sp.getString("whats_new", "");
		mLastCheckTime = sp.getLong("last_check_time", 0);
		mTitle = sp.getString("title", "");
		mDownloadUrl = sp.getString("download_url", "");
		mForceUpdate = sp.getBoolean("force_update", false);
		mAlreadyDownloadTips = sp.getString("already_download_tips", "");
		mPreDownload = sp.getBoolean("pre_download", false);

		mIntervalSinceNotifyUpdate = sp.getInt("interval_since_notify_update", 2);

		mIntervalSinceNotifyUpdate_second = sp.getLong("pre_download_max_wait_seconds", -1);
		mLatency = sp.getInt("latency", 0);
		mDownloadEtag = sp.getString("download_etag", "");
		mDownloadVersion = sp.getInt("download_version", 0);
		mDownloadSize = sp.getInt("download_size", -1);
		mPreDownloadSize = sp.getInt("pre_download_size", -1);

		mCurManifestVersionCode = getDepend().getManifestVersionCode();
		mMd5 = sp.getString("md5", "");
		mChannel = sp.getString("channel", "");
		mTargetManifestVersionCode = parseVersionCode(mRealVersionName);
	}

	/**
	 * Returns without showing anything unless the real version is out of date. The dialog is
	 * always created with auto-update on.
	 */
	public void showUpdateAvailDialog(final Activity ac, String title, String whatsNew) {
		if (!isRealCurrentVersionOut()) {
			return;
		}
		parseWhatsNew(getWhatsNew());
		// On click it rechecks the version. It installs a ready apk and sets install_event, or
		// starts a full download when none is usable.
		DialogInterface.OnClickListener installListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (!isRealCurrentVersionOut()) {
					return;
				}
				// This lookup may delete stale apk files before returning null.
				File f = getUpdateReadyApk();
				if (f != null) {
					getDepend().onEventV3("upgrade_install_start", "current_version", getDepend().getManifestVersionCode() + " " + mCurrentVersion, "upgrade_version", getLastVersion());
					getDepend().installApk4Upgrade(ac, f);

					SharedPreferences sp = Pluto.getSharedPreferences(mContext,
						"update_info", Context.MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putBoolean("install_event", true);

					SharedPrefsEditorCompat.apply(et);

				} else {
					startDownload();
				}
			}
		};
		UpdateDialog dialog = new UpdateDialog(ac, true);
		// Only lifecycle-aware activities register the dialog as an observer.
		if (ac instanceof LifecycleOwner) {
			Lifecycle lifecycle = ((LifecycleOwner) ac).getLifecycle();
			lifecycle.addObserver(dialog);
		}
		mAutoUpdate = true;
		dialog.show();
	}

	/**
	 * Splits on a literal backslash followed by n, trims each piece and ends each piece with a
	 * real newline. For example, "a \nb" with a literal backslash gives "a" newline "b" newline.
	 * Null or empty input gives "".
	 */
	public static String parseWhatsNew(String origin) {
		if (origin == null || origin.length() == 0) {
			return "";
		}
		String[] split = origin.split("\\\\n");
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			sb.append(s.trim());
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Same gate as the other overload. Here the caller's autoUpdate flag goes to both the dialog
	 * and mAutoUpdate.
	 */
	@Override
	public void showUpdateAvailDialog(Activity ac, boolean autoUpdate) {
		if (!isRealCurrentVersionOut()) {
			return;
		}
		UpdateDialog dialog = new UpdateDialog(ac, autoUpdate);
		if (ac instanceof LifecycleOwner) {
			Lifecycle lifecycle = ((LifecycleOwner) ac).getLifecycle();
			lifecycle.addObserver(dialog);
		}
		mAutoUpdate = autoUpdate;
		dialog.show();
	}

	/**
	 * Called on the main thread from MSG_UPDATE_READY. It installs only update.apk, never the
	 * pre-downloaded file, and then sets the install_event flag in the preferences.
	 */
	void notifyDownloadReady() {
		File f = new File(mApkName);
		if (f.exists() && f.isFile()) {
			getDepend().onEventV3("upgrade_install_start", "current_version", getDepend().getManifestVersionCode() + " " + mCurrentVersion,
				"upgrade_version", mInstance.getLastVersion(),
					"force", isForceUpdate() ? "1" : "0",
					"from", mAutoUpdate ? "auto_popup" : "check_update",
					"downloaded", "1");
			getDepend().installApk4Upgrade(mContext, f);

			SharedPreferences sp = Pluto.getSharedPreferences(mContext,
				"update_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor et = sp.edit();
			et.putBoolean("install_event", true);

			SharedPrefsEditorCompat.apply(et);

		}
	}
}
