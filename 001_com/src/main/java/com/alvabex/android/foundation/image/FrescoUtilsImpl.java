/*
 * Sets up the Fresco image pipeline once per process and wraps common request, display and cache
 * calls. mInitStatue moves from NO_INITED to INITING to SUCCESS_INITED. initFrescoLib claims the
 * first step with compareAndSet, builds the pipeline config, renames executor threads, opens retry
 * timeouts, initializes Fresco and then releases sInitLock. doubleCheckFrescoLibInitForAsync
 * either returns, waits on that latch, or runs initialization with the values stored by
 * injectConfig. sEnableFrescoCacheOpt must be set before initialization, because the decode
 * strategy, memory cache and executor size all read it then.
 */
package com.alvabex.android.foundation.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.bytedance.common.utility.Logger;
import com.bytedance.common.utility.StringUtils;
import com.bytedance.common.utility.concurrent.SimpleThreadFactory;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.cache.disk.FileCache;
import com.facebook.common.internal.Supplier;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imagepipeline.cache.BufferedDiskCache;
import com.facebook.imagepipeline.cache.CacheKeyFactory;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.common.ImageDecodeBitmapConfigStrategy;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.DefaultExecutorSupplier;
import com.facebook.imagepipeline.core.ExecutorSupplier;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.core.PriorityThreadFactory;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.net.RetryInterceptManager;
import com.alvabex.android.foundation.image.network.FrescoNetworkFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class FrescoUtilsImpl {
    /**
     * Set only by the caller that wins the init compareAndSet; null before that.
     */
    private static Context sAppContext = null;
    public static final int SUCCESS_INITED = 2;
    public static final int NO_INITED = 0;
    public static final int INITING = 1;
    /**
     * Shared init state; compareAndSet on it lets a single caller run initFrescoLib's body.
     */
    private static final AtomicInteger mInitStatue = new AtomicInteger(NO_INITED);
    /**
     * One-shot latch counted down after a successful init, so threads waiting in
     * doubleCheckFrescoLibInitForAsync wake once the pipeline is ready.
     */
    private static final CountDownLatch sInitLock = new CountDownLatch(1);
    /**
     * Written by injectConfig and passed to initFrescoLib only from
     * doubleCheckFrescoLibInitForAsync.
     */
    private static volatile MemoryTrimmableRegistry sMemoryTrimmableRegistry = null;
    private static volatile DiskCacheConfig sDiskCacheConfig = null;
    private static volatile CacheKeyFactory sCacheKeyFactory = null;
    /**
     * Read during initFrescoLib and again each time the memory cache supplier computes its limits.
     */
    public static volatile boolean sEnableFrescoCacheOpt = false;

    public static Context getAppContext() {
        return sAppContext;
    }

    /**
     * A null image gives an empty array. With no url_list, it builds one request from url, or from
     * local_uri when url is empty. Otherwise it builds one request per url_list entry in order and
     * ignores url, so a list of three gives three requests.
     */
    public static ImageRequest[] createImageRequests(Image image) {
        if (image == null) {
            return new ImageRequest[0];
        }
        if (image.url_list == null || image.url_list.isEmpty()) {
            return new ImageRequest[]{ImageRequest.fromUri(TextUtils.isEmpty(image.url) ? image.local_uri : image.url)};
        }
        ImageRequest[] imageRequests = new ImageRequest[image.url_list.size()];
        for (int i = 0; i < image.url_list.size(); i++) {
            imageRequests[i] = ImageRequest.fromUri(image.url_list.get(i).url);
        }
        return imageRequests;
    }

    /**
     * Same fallbacks as the overload above, and every request is auto-rotated and resized to width by
     * height.
     */
    public static ImageRequest[] createImageRequests(Image image, int width, int height) {
        if (image == null) {
            return new ImageRequest[0];
        }
        if (image.url_list == null || image.url_list.isEmpty()) {
            return new ImageRequest[]{ImageRequestBuilder.newBuilderWithSource(Uri.parse(TextUtils.isEmpty(image.url) ? image.local_uri : image.url)).setAutoRotateEnabled(true).setResizeOptions(new ResizeOptions(width, height)).build()};
        }
        ImageRequest[] imageRequests = new ImageRequest[image.url_list.size()];
        for (int i = 0; i < image.url_list.size(); i++) {
            imageRequests[i] = ImageRequestBuilder.newBuilderWithSource(Uri.parse(image.url_list.get(i).url)).setAutoRotateEnabled(true).setResizeOptions(new ResizeOptions(width, height)).build();
        }
        return imageRequests;
    }

    /**
     * Does nothing unless the view is non-null, the url is non-empty and both sizes are positive.
     * Passing the old controller lets the builder reuse it.
     */
    public static void displayImage(SimpleDraweeView simpleDraweeView, String url, int width, int height) {
        if (simpleDraweeView != null && !StringUtils.isEmpty(url) && width > 0 && height > 0) {
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).setAutoRotateEnabled(true);
            requestBuilder.setResizeOptions(new ResizeOptions(width, height));
            simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(requestBuilder.build()).setOldController(simpleDraweeView.getController()).build());
        }
    }

    public static boolean isImageDownloaded(Uri uri) {
        if (uri == null) {
            return false;
        }
        // Builds the same encoded key the pipeline uses for this uri with no caller context, so
        // lookups match stored entries.
        CacheKey encodedCacheKey = Fresco.getImagePipeline().getCacheKeyFactory().getEncodedCacheKey(ImageRequest.fromUri(uri), null);
        ImagePipelineFactory pipelineFactory = ImagePipelineFactory.getInstance();
        BufferedDiskCache mainBufferedDiskCache = pipelineFactory.getMainBufferedDiskCache();
        FileCache smallImageFileCache = pipelineFactory.getSmallImageFileCache();
        // Downloaded means present in either the main buffered disk cache or the small-image file
        // cache.
        if ((mainBufferedDiskCache == null || !mainBufferedDiskCache.containsSync(encodedCacheKey)) && (smallImageFileCache == null || !smallImageFileCache.hasKey(encodedCacheKey))) {
            return false;
        }
        return true;
    }

    public static File getCachedImageOnDisk(Uri uri) {
        if (uri != null) {
            BinaryResource binaryResource = null;
            CacheKey encodedCacheKey = Fresco.getImagePipeline().getCacheKeyFactory().getEncodedCacheKey(ImageRequest.fromUri(uri), null);
            ImagePipelineFactory pipelineFactory = ImagePipelineFactory.getInstance();
            FileCache mainFileCache = pipelineFactory.getMainFileCache();
            FileCache smallImageFileCache = pipelineFactory.getSmallImageFileCache();
            // The main file cache is checked first; the small-image cache is consulted only on a
            // main miss.
            if (mainFileCache != null && mainFileCache.hasKey(encodedCacheKey)) {
                binaryResource = mainFileCache.getResource(encodedCacheKey);
            } else if (smallImageFileCache != null && smallImageFileCache.hasKey(encodedCacheKey)) {
                binaryResource = smallImageFileCache.getResource(encodedCacheKey);
            }
            // A resource that is not file-backed, or a miss in both caches, yields null.
            if (binaryResource instanceof FileBinaryResource) {
                return ((FileBinaryResource) binaryResource).getFile();
            }
        }
        return null;
    }

    /**
     * Replaces the thread factory of the local-storage-read, decode, background and
     * lightweight-background executors. New threads run the task inside RunnableWrapper and send
     * uncaught throwables to Logger.throwException.
     */
    public static void assignThreadPoolName(ImagePipelineConfig imagePipelineConfig) {
        if (imagePipelineConfig == null) {
            return;
        }
        ExecutorSupplier executorSupplier = imagePipelineConfig.getExecutorSupplier();
        if (executorSupplier == null) {
            return;
        }
        final Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable th) {
                Logger.throwException(th);
            }
        };
        final PriorityThreadFactory priorityThreadFactory = new PriorityThreadFactory(10) {
            // One counter is shared by every pool given this factory, so thread names stay unique
            // across pools, starting at Fresco-Background-1.
            private AtomicInteger threadCounter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = super.newThread(new RunnableWrapper(runnable));
                thread.setName("Fresco-Background-" + this.threadCounter.incrementAndGet());
                thread.setUncaughtExceptionHandler(exceptionHandler);
                return thread;
            }
        };
        final SimpleThreadFactory simpleThreadFactory = new SimpleThreadFactory("Fresco") {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = super.newThread(new RunnableWrapper(runnable));
                thread.setUncaughtExceptionHandler(exceptionHandler);
                return thread;
            }
        };
        assignExecutorThreadFactory(executorSupplier.forLocalStorageRead(), priorityThreadFactory, simpleThreadFactory);
        assignExecutorThreadFactory(executorSupplier.forDecode(), priorityThreadFactory, simpleThreadFactory);
        assignExecutorThreadFactory(executorSupplier.forBackgroundTasks(), priorityThreadFactory, simpleThreadFactory);
        assignExecutorThreadFactory(executorSupplier.forLightweightBackgroundTasks(), priorityThreadFactory, simpleThreadFactory);
    }

    // Keeps priority-based pools on the priority factory and moves all others to the simple factory.
    private static void assignExecutorThreadFactory(Executor executor, PriorityThreadFactory priorityThreadFactory, SimpleThreadFactory simpleThreadFactory) {
        ThreadFactory threadFactory = priorityThreadFactory;
        // Executors that are not ThreadPoolExecutor are left unchanged.
        if (!ThreadPoolExecutor.class.isInstance(executor)) {
            return;
        }
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
        if (!PriorityThreadFactory.class.isInstance(threadPoolExecutor.getThreadFactory())) {
            threadFactory = simpleThreadFactory;
        }
        if (threadFactory == null) {
            return;
        }
        threadPoolExecutor.setThreadFactory(threadFactory);
    }

    public static boolean isHasInited() {
        return getInitStatue() == SUCCESS_INITED;
    }

    public static void setInitStatue(int status) {
        mInitStatue.set(status);
    }

    public static int getInitStatue() {
        return mInitStatue.get();
    }

    /**
     * Only stores the values; a pipeline that is already initialized is not affected.
     */
    public synchronized static void injectConfig(MemoryTrimmableRegistry memoryTrimmableRegistry, DiskCacheConfig diskCacheConfig, CacheKeyFactory cacheKeyFactory) {
        sMemoryTrimmableRegistry = memoryTrimmableRegistry;
        sDiskCacheConfig = diskCacheConfig;
        sCacheKeyFactory = cacheKeyFactory;
    }

    public static MemoryTrimmableRegistry getMemoryTrimmableRegistry() {
        return sMemoryTrimmableRegistry;
    }

    public static DiskCacheConfig getDiskCacheConfig() {
        return sDiskCacheConfig;
    }

    public static void doubleCheckFrescoLibInitForAsync(Context context) {
        if (isHasInited()) {
            return;
        }
        // While another thread is initializing, this waits on the latch and loops until the status
        // reads SUCCESS_INITED, retrying after interrupts.
        if (getInitStatue() == INITING) {
            do {
                try {
                    sInitLock.await();
                } catch (InterruptedException unused) {
                }
            } while (getInitStatue() != SUCCESS_INITED);
            return;
        }
        // From NO_INITED, this runs initialization on the calling thread with the injected config.
        initFrescoLib(context, sMemoryTrimmableRegistry, sDiskCacheConfig, sCacheKeyFactory);
    }

    public static void initFrescoLib(final Context context, MemoryTrimmableRegistry memoryTrimmableRegistry, DiskCacheConfig diskCacheConfig, CacheKeyFactory cacheKeyFactory) {
        // Any caller that finds the status other than NO_INITED returns at once, even while
        // another thread is still initializing.
        if (!mInitStatue.compareAndSet(NO_INITED, INITING)) {
            return;
        }
        sAppContext = context;
        if (sEnableFrescoCacheOpt) {
            // With the option on, bitmaps decode at two bytes per pixel: ARGB_4444 when the image
            // has alpha, RGB_565 otherwise.
            ImageDecodeBitmapConfigStrategy.setStrategy(new ImageDecodeBitmapConfigStrategy() {
                @Override
                public Bitmap.Config getBitmapConfig(boolean hasAlpha, ImageFormat imageFormat) {
                    return hasAlpha ? Bitmap.Config.ARGB_4444 : Bitmap.Config.RGB_565;
                }
            });
        }
        PoolFactory poolFactory = new PoolFactory(PoolConfig.newBuilder().build());
        Set<RequestListener> requestListeners = new HashSet<>();
        requestListeners.add(new com.optimize.statistics.StatisticsRequestListener());
        final ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context).setNetworkFetcher(new FrescoNetworkFetcher()).setRequestListeners(requestListeners).setBitmapMemoryCacheParamsSupplier(new Supplier<MemoryCacheParams>() {
            // Bitmap cache entry limit: 32 with the option on, 128 otherwise.
            private int maxCacheEntries = FrescoUtilsImpl.sEnableFrescoCacheOpt ? 32 : 128;
            private ActivityManager activityManager = null;

            @Override
            public MemoryCacheParams get() {
                return createMemoryCacheParams();
            }

            public MemoryCacheParams createMemoryCacheParams() {
                // The eviction-queue size, eviction-queue entry count and per-entry size limits
                // are Integer.MAX_VALUE, so only total size and entry count constrain the cache.
                return new MemoryCacheParams(computeMaxCacheSize(), this.maxCacheEntries, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }

            // Bitmap cache size in bytes, scaled from the app's memory class.
            private int computeMaxCacheSize() {
                if (this.activityManager == null) {
                    // The ActivityManager is looked up once and reused on later calls.
                    this.activityManager = (ActivityManager) context.getSystemService("activity");
                }
                // Memory class is in megabytes; multiplying by 1048576 gives bytes.
                int maxMemory = Math.min(this.activityManager.getMemoryClass() * 1048576, Integer.MAX_VALUE);
                // Below 32 MiB the cache is 4 MiB, and below 64 MiB it is 6 MiB. Otherwise it is a
                // tenth of the budget, capped at 10 MiB with the option on. For example, a memory
                // class of 192 gives 201326592 bytes, whose tenth is 20132659, capped to 10485760.
                if (maxMemory < 33554432) {
                    return 4194304;
                }
                if (maxMemory < 67108864) {
                    return 6291456;
                }
                return FrescoUtilsImpl.sEnableFrescoCacheOpt ? Math.min(10485760, maxMemory / 10) : maxMemory / 10;
            }
        }).setDownsampleEnabled(true).setPoolFactory(poolFactory).setMemoryTrimmableRegistry(memoryTrimmableRegistry);
        if (diskCacheConfig == null) {
            // Without a supplied config, a default disk cache is built from the context.
            diskCacheConfig = DiskCacheConfig.newBuilder(context).build();
        }
        builder.setMainDiskCacheConfig(diskCacheConfig).setCacheKeyFactory(cacheKeyFactory);
        // The vendor's Fresco build also turned on its Pie decoder on API level 28
        // (experiment().setPieDecoderEnabled); stock Fresco 1.13 has no such switch and decodes
        // there with its platform decoder.
        if (sEnableFrescoCacheOpt) {
            // Pool size is a quarter of the cores, but at least 2: 8 cores give 2 and 16 cores
            // give 4.
            builder.setExecutorSupplier(new DefaultExecutorSupplier(Math.max(Runtime.getRuntime().availableProcessors() / 4, 2)));
        }
        final ImagePipelineConfig pipelineConfig = builder.build();
        // Thread factories are swapped on the built config before Fresco.initialize receives it.
        assignThreadPoolName(pipelineConfig);
        // Passes two timeout lists in milliseconds, 3000/5000/15000 and 5000/10000/20000, to
        // RetryInterceptManager.open.
        initRetryAndMd5();
        Fresco.initialize(context, pipelineConfig);
        // The status is set before the latch opens, so woken waiters see SUCCESS_INITED and leave
        // their loop.
        setInitStatue(SUCCESS_INITED);
        sInitLock.countDown();
    }

    private static void initRetryAndMd5() {
        ArrayList<Integer> firstTimeoutsMs = new ArrayList<>();
        firstTimeoutsMs.add(3000);
        firstTimeoutsMs.add(5000);
        firstTimeoutsMs.add(15000);
        ArrayList<Integer> secondTimeoutsMs = new ArrayList<>();
        secondTimeoutsMs.add(5000);
        secondTimeoutsMs.add(10000);
        secondTimeoutsMs.add(20000);
        RetryInterceptManager.inst().open(firstTimeoutsMs, secondTimeoutsMs);
    }

    public static void clearMemoryCaches() {
        // Clears only in-memory caches; disk entries stay.
        ImagePipelineFactory.getInstance().getImagePipeline().clearMemoryCaches();
    }

    public static void clearDiskCaches() {
        ImagePipelineFactory.getInstance().getImagePipeline().clearDiskCaches();
    }

    public static void clearCaches() {
        // Clears both memory and disk caches.
        ImagePipelineFactory.getInstance().getImagePipeline().clearCaches();
    }
}
