/*
 * Gathers memory, storage, CPU and descriptor figures for the device and current process from
 * ActivityManager, the Java runtime, StatFs, /sys and the process's /proc files. reportDeviceInfo
 * packs them into a JSON event sent through AppLogNewUtils under the caller's tag. It keeps a
 * static baseline so that each call after the first adds a rate measured since the previous call.
 * getUserData returns a string map of similar figures for the crash library to attach to a report.
 * Both paths share the static helpers, whose /proc readers and counters fall back to partial maps
 * or fixed values on failure.
 */
package com.alvabex.android.common.businesslib.common.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import com.bytedance.apm.util.b;
import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;
import com.ss.android.common.lib.AppLogNewUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoCollector implements AttachUserData {

    /**
     * Baseline from the previous reportDeviceInfo call; a lastUptime of 0 means no baseline yet,
     * so that call only records one.
     */
    private static long lastCpuTime;
    private static long lastUptime;

    public static void reportDeviceInfo(String tag) {
        ActivityManager am = (ActivityManager) BaseApplication.getInst().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // Device memory is divided by 1000000 but heap figures below by 1024*1024. E.g. 4000000000
        // bytes of RAM reports 4000, while a 268435456-byte heap reports 256.0.
        long deviceTotalMem = memoryInfo.totalMem / 1000000;//从 byte 转换成 ,兆
        long availMem = memoryInfo.availMem / 1000000;
        int vmMaxAvailMem = am.getLargeMemoryClass();

        double vmAllocTemp = Runtime.getRuntime().totalMemory();
        float vmAllocRealMemory = (float) (vmAllocTemp * 1.0 / 1024.0 / 1024.0);

        double vmAllocNotusedTemp = Runtime.getRuntime().freeMemory();
        float vmAllocNotUsedMemory = (float) (vmAllocNotusedTemp * 1.0 / 1024.0 / 1024.0);

        Map<String, String> storageInfo = new HashMap<>();
        fillStorageInfo(storageInfo);

        JSONObject jsonObject = new JSONObject();

        int availProcessors = Runtime.getRuntime().availableProcessors();
        int allProcessors = getCpuCoreCount();

        Map<String, String> procStatus = SystemInfoCollector.readProcessStatus();
        int fdcount = SystemInfoCollector.countOpenFds();

        double appCpuRate = 0;
        long cpuTime = b.c();
        long uptime = b.b();

        // The rate is the growth of cpuTime over the growth of uptime since the last call, rounded
        // half up to 4 places. E.g. cpuTime from 1500 to 1800 against uptime from 10000 to 11000
        // gives 300/1000 = 0.3. A negative uptime skips both the rate and the baseline update.
        if (uptime > -1) {
            if (SystemInfoCollector.lastUptime != 0) {
                appCpuRate = BigDecimal.valueOf(cpuTime - SystemInfoCollector.lastCpuTime)
                        .multiply(BigDecimal.valueOf(1))
                        .divide(BigDecimal.valueOf(uptime - SystemInfoCollector.lastUptime), 4, BigDecimal.ROUND_HALF_UP)
                        .doubleValue();
                SystemInfoCollector.lastCpuTime = cpuTime;
                SystemInfoCollector.lastUptime = uptime;
            } else {
                SystemInfoCollector.lastCpuTime = cpuTime;
                SystemInfoCollector.lastUptime = uptime;
            }
        }

        // A parse failure stops filling at the failing field, but the fields already put are still
        // printed and sent.
        try {
            jsonObject.put("deviceTotalMem", deviceTotalMem);// 设备内存容量
            jsonObject.put("deviceAvailMem", availMem);// 设备可用内存
            jsonObject.put("vmMaxAvailMem", vmMaxAvailMem); // APP java 可用内存
            jsonObject.put("vmAllocRealMemory", vmAllocRealMemory); // APP java 内存已分配
            jsonObject.put("vmAllocNotUsedMemory", vmAllocNotUsedMemory); // APP java 内存已分配未使用

            // When external storage is not mounted, the sd keys are absent and the sd fields are
            // left out.
            if (storageInfo.containsKey("sdAvailSize") && storageInfo.containsKey("sdSize")) {
                jsonObject.put("sdAvailSize", Long.parseLong(storageInfo.get("sdAvailSize"))); //外部存储，SD可用存储
                jsonObject.put("sdTotalSize", Long.parseLong(storageInfo.get("sdSize"))); //外部存储，SD总存储
            }

            jsonObject.put("rootAvailSize", Long.parseLong(storageInfo.get("rootAvailSize"))); //内部存储，Rom可用存储
            jsonObject.put("rootTotalSize", Long.parseLong(storageInfo.get("rootSize"))); //内部存储，Rom总存储

            // Ratio of cores the runtime can use to cores listed under /sys; e.g. 4 of 8 gives
            // 0.5.
            jsonObject.put("availCpuCorePct", (float) availProcessors / (float) allProcessors); // 可用Cpu核心数占总核心数的比例
            if (procStatus.containsKey("Threads")) {
                jsonObject.put("threadCount", Integer.parseInt(procStatus.get("Threads")));//当前进程下的总线程数
            }
            jsonObject.put("fdCount", fdcount); // 当前进程下的总 FileDescripter 数

            // Left out when zero, which includes the first call, when only the baseline is stored.
            if (appCpuRate != 0) {
                jsonObject.put("appCpuRate", appCpuRate);
            }
        } catch (JSONException | NumberFormatException e) {
        }


        System.out.println("DeviceInfo" + jsonObject.toString());

        AppLogNewUtils.onEventV3(tag, jsonObject);
    }

    @Override
    public Map<? extends String, ? extends String> getUserData(CrashType crashType) {
        Map<String, String> context = new HashMap<>();
        context.put("abi", System.getProperty("os.arch"));

        Map<String, String> procStatus = readProcessStatus();

        context.put("VmPeak", procStatus.get("VmPeak")); //虚拟内存，历史最高
        context.put("VmSize", procStatus.get("VmSize")); //虚拟内存，当前

        context.put("threadCount", procStatus.get("Threads")); //当前进程下的总线程数

        context.put("vmToRealMem", procStatus.get("VmRSS")); //当前真实内存
        context.put("vmToRealMemMost", procStatus.get("VmHWM")); //历史最高真实内存

        Context ctx = BaseApplication.getInst();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        context.put("deviceTotalMem", Formatter.formatFileSize(ctx, memoryInfo.totalMem));
        context.put("availMem", Formatter.formatFileSize(ctx, memoryInfo.availMem));

        context.put("vmMaxAvailMem", "" + am.getLargeMemoryClass()); // APP java 可用内存
        double temp = Runtime.getRuntime().totalMemory();
        float vmAllocRealMemory = (float) (temp * 1.0 / 1024.0 / 1024.0);

        context.put("vmAllocRealMemory", "" + vmAllocRealMemory); // APP java 内存已分配
        temp = Runtime.getRuntime().freeMemory();
        float vmAllocNotUsedMemory = (float) (temp * 1.0 / 1024.0 / 1024.0);

        context.put("vmAllocNotUsedMemory", "" + vmAllocNotUsedMemory); // APP java 内存已分配未使用

        fillStorageInfo(context);

        int availProcessors = Runtime.getRuntime().availableProcessors();
        int allProcessors = getCpuCoreCount();

        context.put("allProcessors", "" + allProcessors); // 设备拥有CPU核心数量
        context.put("availProcessors", "" + availProcessors); // 当前可用CPU核心数量

        context.put("fdCount", String.valueOf(countOpenFds()));
        // First value column of the open-files row in the limits table, the soft limit, e.g.
        // "1024"; null if that row was not read.
        context.put("maxFdCount", readProcessLimits().get("Max open files"));

        return context;
    }

    /**
     * Writes sizes in MiB as decimal strings: external storage only when it is mounted, the system
     * root partition always. E.g. 1000000 blocks of 4096 bytes give 4096000000 / 1048576,
     * truncated to 3906.
     */
    static void fillStorageInfo(Map<String, String> context) {
        //SD卡
        long blockCount;
        long availableBlocks;
        long sz;
        long availSable;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            blockCount = sf.getBlockCount();
            availableBlocks = sf.getAvailableBlocks();
            sz = blockCount * blockSize / 1024 / 1024;
            availSable = availableBlocks * blockSize / 1024 / 1024;

            context.put("sdSize", "" + sz);
            context.put("sdAvailSize", "" + availSable);
        }

        //rom
        File rootPath = Environment.getRootDirectory();
        StatFs sf = new StatFs(rootPath.getPath());
        long blockSize = sf.getBlockSize();
        blockCount = sf.getBlockCount();
        availableBlocks = sf.getAvailableBlocks();
        sz = blockCount * blockSize / 1024 / 1024;
        availSable = availableBlocks * blockSize / 1024 / 1024;
        context.put("rootSize", "" + sz);
        context.put("rootAvailSize", "" + availSable);
    }

    /**
     * Counts entries named cpu followed by digits, so cpu0 to cpu7 gives 8. If the directory can't
     * be listed, listFiles returns null, the length access throws and the method returns 1.
     */
    public static int getCpuCoreCount() {
        try {
            return new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }).length;
        } catch (Exception e) {
            return 1;
        }
    }

    public static Map<String, String> readProcessStatus() {
        Map<String, String> result = new HashMap<String, String>();
        BufferedReader bufferedReader = null;
        // A line such as "VmRSS:   123456 kB" maps key VmRSS to "123456 kB". Lines that don't
        // match are skipped, and a read error returns whatever was parsed so far.
        Pattern keyValPattern = Pattern.compile("(\\w+)\\:\\s*(.*)$"); // key: value
        try {
            bufferedReader = new BufferedReader(new FileReader(new File("/proc/" + android.os.Process
                    .myPid() + "/status")));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Matcher matcher = keyValPattern.matcher(line);
                if (matcher.matches()) {
                    result.put(matcher.group(1), matcher.group(2));
                }
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(bufferedReader);
        }

        return result;
    }

    public static Map<String, String> readProcessLimits() {
        Map<String, String> result = new HashMap<String, String>();
        BufferedReader bufferedReader = null;
        // Group 1 takes a name of words separated by single spaces, and group 3 the first value
        // after it. E.g. "Max open files   1024   4096   files" stores "Max open files" to "1024";
        // the second value, in group 4, is not kept.
        Pattern keyValPattern = Pattern.compile("(\\S+( \\S+)*)\\s*(\\S+)\\s*(\\S+)\\s*.*$"); // key: soft limit  hard limit
        try {
            bufferedReader = new BufferedReader(new FileReader(new File("/proc/" + android.os.Process
                    .myPid() + "/limits")));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                Matcher matcher = keyValPattern.matcher(line);
                if (matcher.matches()) {
                    result.put(matcher.group(1), matcher.group(3));
                }
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(bufferedReader);
        }
        return result;
    }

    /**
     * Each entry under the process's fd directory is one open descriptor; -1 means the directory
     * is missing or could not be listed.
     */
    public static int countOpenFds() {
        File pidFd = new File("/proc/" + android.os.Process.myPid() + "/fd");
        if (pidFd.isDirectory()) {
            File[] files = pidFd.listFiles();

            return files == null ? -1 : files.length;
        }
        return -1;
    }

    /**
     * Null resources are ignored and close failures are swallowed, so the finally blocks above
     * never throw from here.
     */
    public static void closeQuietly(Closeable resource) {
        try {
            if (resource != null) {
                resource.close();
            }
        } catch (Exception e) {
            //ignore
        }
    }
}
