/*
 * Manages a patch on disk and in memory. verifyAndPreparePatch checks an archive's signature,
 * unpacks it into a per-process temp dir, validates its PatchInfo against the host version, then
 * renames it to one raw dir shared by all processes. applyPatch and applyPatchSync recheck that
 * info. applyPatchInner then copies the dex into a per-process, per-version optimized dir,
 * installs it into this class's loader via DexPatchInstaller, and stores a new fixer instance in
 * each target class's static fixer field. currentPatchedFields and usingPatchVersions are the
 * shared static state. Every public method except getLocalPatchVersionCode synchronizes on the
 * class.
 */
package com.veldavia.builddependencies.fixer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.veldavia.builddependencies.compat.VersionCompat;
import com.veldavia.builddependencies.util.ImportantLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class PatchManager {

    public static final String TAG = "PatchManager";

    /**
     * 目标类中固定用 __fixer_ly06__ 字段来持有它的 Fixer 实例
     */
    public static final String FIXER_FIELD_NAME = "__fixer_ly06__";

    private PatchManager() {
        // no instance
    }

    /**
     * 获取原始补丁文件的存放目录
     */
    private static File getRawPatchDirWithoutCreate(Context context) {
        // One raw dir per app rather than per process, so only one prepared patch exists at a time
        // for all processes.
        File dir = new File(context.getFilesDir(), "jupiter_patch/raw");
        return dir;
    }

    /**
     * 获取优化补丁文件的存放目录
     */
    private static File getOptimizedRootDirWithoutCreate(Context context, String processName) {
        // Colons are replaced so a process name becomes a single path segment. For example,
        // "com.app:push" becomes "com.app_push".
        String procSubDir = processName.replace(':', '_');
        File dir = new File(context.getFilesDir(), "jupiter_patch/optimized/" + procSubDir);
        return dir;
    }

    private static File getOptimizedPatchDir(Context context, String processName, int patchVersion) {
        File root = getOptimizedRootDirWithoutCreate(context, processName);
        // Returns null when the version dir cannot be created, and applyPatchInner checks for
        // this.
        return ensureDir(root, String.valueOf(patchVersion));
    }

    /**
     * 获取补丁文件临时存放目录
     */
    private static File getTmpPatchDir(Context context, String processName) {
        String procSubDir = processName.replace(':', '_');
        // Each process unpacks into its own temp dir, keyed the same way as the optimized root.
        return ensureDir(context.getFilesDir(), "jupiter_patch/tmp_" + procSubDir);
    }

    /**
     * 确保保存补丁的目录路径已创建，创建失败返回 null
     */
    private static File ensureDir(File parent, String dirName) {
        File dir = new File(parent, dirName);
        // An existing path is returned as is. mkdirs also creates any missing parents.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        }
        return dir;
    }

    /**
     * 验证补丁包签名合法性，如果合法放到临时目录保存
     */
    public static synchronized void verifyAndPreparePatch(Context context,
                                                          File patchFile,
                                                          int hostVersion,
                                                          String processName) throws PatchException {
        // Order matters: the signature is checked before anything is unpacked. The input file is
        // deleted on a bad signature and after a successful unzip, so a prepared archive is
        // consumed either way.
        if (patchFile == null || !patchFile.exists() || !patchFile.isFile()) {
            throw new PatchException("PatchManager.verifyAndPreparePatch, invalid patch file");
        }
        if (processName == null || processName.isEmpty()) {
            throw new PatchException("PatchManager.verifyAndPreparePatch, process name can't be empty");
        }
        // 验证补丁包签名
        if (!ApkFileUtils.checkSignature(context, patchFile)) {
            // delete invalid patch file
            ApkFileUtils.deleteRecursively(patchFile);
            throw new PatchException("PatchManager.verifyAndPreparePatch, signature verify error");
        }
        // 先放到临时目录
        File tmpPatchDir = getTmpPatchDir(context, processName);
        if (tmpPatchDir == null) {
            throw new PatchException("PatchManager.verifyAndPreparePatch, get tmp patch dir failed");
        }
        // Clears leftovers from an earlier attempt so stale files cannot mix with the new
        // contents.
        ApkFileUtils.deleteContents(tmpPatchDir);
        // 将补丁包里的内容解压到临时目录
        ApkFileUtils.unzip(patchFile, tmpPatchDir);
        // delete file
        ApkFileUtils.deleteRecursively(patchFile);
        // 加载 patchInfo 检查补丁的信息是否符合预期，不符合则移除
        PatchInfo patchInfo = PatchInfo.load(tmpPatchDir);
        // Every rejection after the unzip deletes the temp dir, so no half-prepared patch is left
        // behind.
        if (patchInfo == null) {
            // delete
            ApkFileUtils.deleteRecursively(tmpPatchDir);
            throw new PatchException("PatchManager.verifyAndPreparePatch, failed to load patch info");
        }
        // 判断主应用版本号是否在支持版本范围内
        if (!patchInfo.isHostVersionSupported(hostVersion)) {
            // delete
            ApkFileUtils.deleteRecursively(tmpPatchDir);
            throw new PatchException("PatchManager.verifyAndPreparePatch, "
                    + "patch not support, hostVersion: " + hostVersion
                    + ", patchVersion: " + patchInfo.patchVersion
                    + ", supportVersion: [" + patchInfo.minHostVersion
                    + ", " + patchInfo.maxHostVersion + "]");
        }

        /*
         * 通过校验后，先删除 raw 目录下已有的文件
         */
        File rawPatchDir = getRawPatchDirWithoutCreate(context);
        // The old raw dir is removed first so renameTo gets a free target. If the rename then
        // fails, both the old and the new patch are gone.
        if (rawPatchDir.exists()) {
            ApkFileUtils.deleteRecursively(rawPatchDir);
        }
        // 补丁放到固定目录进行待应用
        if (!tmpPatchDir.renameTo(rawPatchDir)) {
            // delete
            ApkFileUtils.deleteRecursively(tmpPatchDir);
            throw new PatchException("PatchManager.verifyAndPreparePatch, rename "
                    + tmpPatchDir.getAbsolutePath() + " to " + rawPatchDir.getAbsolutePath() + " failed");
        }
    }

    /**
     * 获取当前已应用的补丁版本号，未应用时返回 null
     */
    public synchronized static Integer getCurrentPatchVersionCode() {
        // Null until applyPatchInner reaches its fixer step, and null again after dereference. The
        // version is published even if no field ends up patched.
        return currentPatchedFields == null ? null : currentPatchedFields.first;
    }

    /**
     * 获取本地缓存中的补丁版本号
     */
    public static Integer getLocalPatchVersionCode(Context context) {
        // Reads the version on disk, which can differ from getCurrentPatchVersionCode. For
        // example, after a new patch is prepared but before it is applied.
        File rawPatchDir = getRawPatchDirWithoutCreate(context);
        if (!rawPatchDir.exists()) {
            return null;
        }
        PatchInfo patchInfo = PatchInfo.load(rawPatchDir);
        if (patchInfo == null) {
            return null;
        }
        return patchInfo.patchVersion;
    }

    /**
     * 删除并卸载当前补丁包
     */
    public synchronized static void unapplyPatch(Context context, String processName) {
        // Clears the fixer fields, but installed dex elements stay in the class loader. Only the
        // main process, whose name equals the package name, deletes the shared raw dir. Every
        // process prunes its own optimized dirs, sparing versions recorded in usingPatchVersions.
        dereference();
        File rawPatchDir;
        if (context.getPackageName().equals(processName)) {
            rawPatchDir = getRawPatchDirWithoutCreate(context);
            if (rawPatchDir.exists()) {
                ApkFileUtils.deleteRecursively(rawPatchDir);
                ImportantLog.i(TAG, "delete local patch file");
            }
        }
        deleteOldOptimizedVersion(context, processName);
    }

    /**
     * Versions applied in this process. Entries are only ever added, so the dirs of any version
     * used since start are never pruned.
     */
    private static final Set<Integer> usingPatchVersions = new HashSet<>();

    /**
     * Pairs the applied version with the list of fields that hold fixers. It is the same list
     * object that applyPatchInner fills afterwards.
     */
    private static Pair<Integer, List<Field>> currentPatchedFields;

    /**
     * 解除当前 fixer 类引用
     */
    private synchronized static void dereference() {
        if (currentPatchedFields == null) {
            ImportantLog.i(TAG, "unapplyPatch, no patch applied");
            return;
        }
        List<Field> lastPatchedFields = currentPatchedFields.second;
        // Cleared before the loop, so a second call returns early instead of walking the same
        // fields again.
        currentPatchedFields = null;
        if (lastPatchedFields == null || lastPatchedFields.isEmpty()) {
            ImportantLog.w(TAG, "unapplyPatch, patched fields empty");
            return;
        }
        // 解除引用
        for (Field field : lastPatchedFields) {
            try {
                field.setAccessible(true);
                // Writing null to the static field removes the fixer from the target class. A
                // failure on one field is logged and the rest are still cleared.
                field.set(null, null);
            } catch (Throwable e) {
                ImportantLog.e(TAG, Log.getStackTraceString(e));
            }
        }
        ImportantLog.i(TAG, "unapplyPatch: " + lastPatchedFields);
    }

    /**
     * 删除未在使用的补丁版本的 Optimized 目录
     */
    private static void deleteOldOptimizedVersion(Context context, String processName) {
        // Each subdirectory is named by patch version. For example, with version 3 in use, dirs
        // "2" and "3" leave only "3". A non-numeric name such as "opt" is skipped.
        File rootDir = getOptimizedRootDirWithoutCreate(context, processName);
        if (!rootDir.exists()) {
            return;
        }
        File[] subDirs = rootDir.listFiles();
        if (subDirs == null) {
            return;
        }
        for (File subDir : subDirs) {
            try {
                String subDirName = subDir.getName();
                int oldVersion = Integer.parseInt(subDirName);
                if (!usingPatchVersions.contains(oldVersion)) {
                    ApkFileUtils.deleteRecursively(subDir);
                    ImportantLog.i(TAG, "delete unused patch optimized dir: " + subDirName + ", deleted: " + oldVersion);
                }
            } catch (NumberFormatException e) {
                // ignored, bad optimized sub dir name
            }
        }
    }

    /**
     * 判断补丁是否需要在指定进程加载
     */
    private static boolean needLoadForProcess(Context context, PatchInfo patchInfo, String processName) {
        // An empty list means the main process only. Otherwise any entry may match: "*" matches
        // every process, ":" matches the main process, and other values match by suffix. For
        // example, ":push" matches "com.app:push".
        boolean isMainProcess = context.getPackageName().equals(processName);
        if (patchInfo.processNames.isEmpty()) {
            /*
             * 如果 process names 配置为空，则只在主进程生效
             */
            return isMainProcess;
        } else {
            for (String procName : patchInfo.processNames) {
                // 如果匹配所有
                if ("*".equals(procName)) {
                    return true;
                }
                // 配置为 ":"，表示主进程
                if (isMainProcess && ":".equals(procName)) {
                    return true;
                }
                // processName 以配置的值结尾
                if (processName.endsWith(procName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 读取并校验补丁信息，校验不通过返回 null
     */
    private synchronized static PatchInfo preparePatchInfo(Context context,
                                                           int hostVersion,
                                                           String processName) {
        // Each failed check logs and returns null without deleting anything. Callers then only
        // prune optimized dirs.
        File rawPatchDir = getRawPatchDirWithoutCreate(context);
        if (!rawPatchDir.exists()) {
            ImportantLog.i(TAG, "PatchManager.applyPatch, no patch to apply");
            return null;
        }
        PatchInfo patchInfo = PatchInfo.load(rawPatchDir);
        if (patchInfo == null) {
            ImportantLog.i(TAG, "PatchManager.applyPatch, patchInfo == null");
            return null;
        }
        if (!patchInfo.isHostVersionSupported(hostVersion)) {
            ImportantLog.w(TAG, "PatchManager.applyPatch, "
                    + "patch not support, hostVersion: " + hostVersion
                    + ", patchVersion: " + patchInfo.patchVersion
                    + ", supportVersion: [" + patchInfo.minHostVersion
                    + ", " + patchInfo.maxHostVersion + "]");
            return null;
        }
        if (!needLoadForProcess(context, patchInfo, processName)) {
            ImportantLog.w(TAG, "PatchManager.applyPatch, ignore process: " + processName);
            return null;
        }
        return patchInfo;
    }

    /**
     * Always applies on the calling thread and ignores the patch's applySync flag.
     */
    public synchronized static void applyPatchSync(Context context,
                                                   int hostVersion,
                                                   String processName) throws PatchException {
        final PatchInfo patchInfo = preparePatchInfo(context, hostVersion, processName);
        if (patchInfo != null) {
            ImportantLog.w(TAG, "applyPatchSync sync...");
            applyPatchInner(context, processName, patchInfo);
        } else {
            deleteOldOptimizedVersion(context, processName);
        }
    }

    /**
     * @param context       上下文
     * @param hostVersion   主应用版本号
     * @param processName   需要加载补丁的进程名
     * @param optimizeQueue 可选的异步执行器，为 null 时新建线程
     */
    public synchronized static void applyPatch(Context context,
                                               int hostVersion,
                                               String processName,
                                               Executor optimizeQueue) throws PatchException {
        final PatchInfo patchInfo = preparePatchInfo(context, hostVersion, processName);
        if (patchInfo != null) {
            // applySync comes from the patch itself and decides whether the caller waits.
            if (patchInfo.applySync) {
                ImportantLog.w(TAG, "applyPatch sync...");
                applyPatchInner(context, processName, patchInfo);
            } else {
                ImportantLog.i(TAG, "applyPatch async...");
                final Context appContext = context;
                final String proc = processName;
                // Errors are logged and swallowed because no caller is waiting for them.
                // applyPatchInner is synchronized, so the worker waits for the class lock.
                Runnable apply = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            applyPatchInner(appContext, proc, patchInfo);
                        } catch (Throwable e) {
                            // 异步调用，不抛异常
                            ImportantLog.e(TAG, Log.getStackTraceString(e));
                        }
                    }
                };
                if (optimizeQueue != null) {
                    optimizeQueue.execute(apply);
                } else {
                    // Without an executor, each call starts a new thread.
                    new Thread(apply).start();
                }
            }
        } else {
            deleteOldOptimizedVersion(context, processName);
        }
    }

    static synchronized void applyPatchInner(Context context,
                                             String processName,
                                             PatchInfo patchInfo) throws PatchException {
        // Shared state is ordered as follows: the version is recorded, old fixers are cleared,
        // unused dirs are pruned, the dex is installed, and then new fixers are set. Between
        // dereference and the fixer loop, target classes have no fixer.
        int pathVersion = patchInfo.patchVersion;
        File patchDir = getOptimizedPatchDir(context, processName, pathVersion);
        if (patchDir == null) {
            throw new PatchException("PatchManager.applyPatch, get optimized patch dir failed");
        }
        /*
         * 将当前使用的补丁版本添加记录，以便删除旧补丁 dex 时不误删
         */
        usingPatchVersions.add(pathVersion);
        /*
         * 解除 Fixer 类引用，在新补丁加载完成后，会使用新的 fixer 进行补丁
         */
        dereference();
        /*
         * 删除历史 optimize 目录下未使用的 patch 文件
         * 必须放在当前 patch 版本加入 usingPatchVersions 之后
         * 否则会把当前 patch 删掉
         */
        deleteOldOptimizedVersion(context, processName);
        /*
         * 系统指纹变化时清空当前 patch 的 optimize 目录
         */
        boolean isSystemUpgrade = false;
        // On a modern runtime, a stored fingerprint that differs from Build.FINGERPRINT empties
        // the whole version dir, so the dex and its optimized output are rebuilt. The new
        // fingerprint is written only after the install succeeds, so a failed install repeats the
        // wipe on the next run.
        File fingerprintFile = new File(patchDir, "fingerprint");
        String fingerprint = fingerprintFile.exists() ? ApkFileUtils.readFile(fingerprintFile) : "";
        if (VersionCompat.isModernRuntime()) {
            if (!TextUtils.equals(fingerprint, Build.FINGERPRINT)) {
                isSystemUpgrade = true;
                ApkFileUtils.deleteContents(patchDir);
            }
        }
        File patchDexFile = new File(patchDir, patchInfo.dexFile.getName());
        // A copy left from an earlier run is reused. A copy failure logs and returns without
        // throwing, leaving no fixer applied because dereference already ran.
        if (!patchDexFile.exists()) {
            if (!ApkFileUtils.copyFile(patchInfo.dexFile, patchDexFile)) {
                ImportantLog.e(TAG, "copy patchDexFile from: " + patchInfo.dexFile.getAbsolutePath()
                        + " to: " + patchDexFile.getAbsolutePath() + " failed");
                return;
            }
        }
        File optDir = ensureDir(patchDir, "opt");
        if (optDir == null) {
            ImportantLog.e(TAG, "create opt dir failed");
            return;
        }
        // The patch dex goes into the loader that loaded this class, and target and fixer classes
        // are then resolved through that same loader.
        ClassLoader classLoader = PatchManager.class.getClassLoader();
        /*
         * 先安装 Dex
         */
        try {
            ImportantLog.i(TAG, "start install patch dex: " + patchDexFile);
            DexPatchInstaller.installDex(classLoader, Collections.singletonList(patchDexFile), optDir);
            ImportantLog.i(TAG, "patch dex install succeed");
        } catch (Throwable e) {
            // Any failure is wrapped, including the IOException that the installers throw after
            // already appending elements.
            throw new PatchException("install patch dex failed", e);
        }
        // mark
        if (isSystemUpgrade) {
            ApkFileUtils.writeString(fingerprintFile, Build.FINGERPRINT);
        }

        /*
         * 读取补丁配置的 Fixer 进行字段替换
         */
        List<Field> patchedFields = new ArrayList<>(patchInfo.fixerClasses.size());
        // Published before the loop, so dereference sees every field added below through the
        // shared list.
        currentPatchedFields = Pair.create(patchInfo.patchVersion, patchedFields);
        // Keys are target class names and values are fixer class names. A failing entry is logged
        // and skipped while the others still apply.
        for (Map.Entry<String, String> entry : patchInfo.fixerClasses.entrySet()) {
            String targetClassName = entry.getKey();
            Class<?> targetClass = loadClass(classLoader, targetClassName);
            if (targetClass == null) {
                // 找不到目标类，打印后忽略
                ImportantLog.e(TAG, targetClassName + " not found");
                continue;
            }
            // 获取 IFixer 实例
            String f = entry.getValue();
            Class fixerClass = loadClass(classLoader, f);
            if (fixerClass == null) {
                ImportantLog.e(TAG, f + " not found");
                continue;
            }
            Object fixerObj;
            try {
                // Needs an accessible no-argument constructor. Anything it throws skips this entry
                // only.
                fixerObj = fixerClass.newInstance();
            } catch (Throwable e) {
                ImportantLog.e(TAG, Log.getStackTraceString(e));
                continue;
            }
            if (!(fixerObj instanceof IFixer)) {
                ImportantLog.e(TAG, f + " is not implement IFixer");
                continue;
            }
            // 进行字段替换
            Field field = patchClass(targetClass, fixerObj);
            if (field != null) {
                patchedFields.add(field);
                ImportantLog.i(TAG, "patch " + targetClassName + " succeed with: " + f);
            } else {
                ImportantLog.e(TAG, "patch " + targetClassName + " failed with: " + f);
            }
        }
        ImportantLog.i(TAG, "applied patch: " + patchedFields);
    }

    /**
     * Only ClassNotFoundException is turned into null, and callers skip that entry.
     */
    private static Class<?> loadClass(ClassLoader classLoader, String className) {
        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            ImportantLog.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * 将 targetClass 类中的 __fixer_ly06__ 字段强制赋值为 fixerObj
     */
    private static Field patchClass(Class<?> targetClass, Object fixerObj) {
        try {
            // getDeclaredField looks only at targetClass itself, not its superclasses. Any
            // failure, such as a missing or non-static field, is logged and yields null.
            Field field = targetClass.getDeclaredField(FIXER_FIELD_NAME);
            field.setAccessible(true);
            field.set(null, fixerObj);
            return field;
        } catch (Throwable e) {
            ImportantLog.e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

}
