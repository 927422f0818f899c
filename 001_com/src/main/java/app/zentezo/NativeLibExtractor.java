package app.zentezo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibExtractor implements LibLoader.LibSource {
    private static class ApkEntry {
        public ZipFile zipFile;
        public ZipEntry entry;

        public ApkEntry(ZipFile zipFile, ZipEntry entry) {
            this.zipFile = zipFile;
            this.entry = entry;
        }
    }

    private ApkEntry findLibraryEntry(Context context, String[] supportedABIs, String targetLibrary, LoaderInstance logger) {
        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile = null;
            int tries = 0;
            while (true) {
                int tries2 = tries + 1;
                if (tries >= 5) {
                    break;
                }
                try {
                    zipFile = new ZipFile(new File(apkPath), 1);
                    break;
                } catch (IOException e) {
                    tries = tries2;
                }
            }
            if (zipFile != null) {
                int tries3 = 0;
                while (true) {
                    int tries4 = tries3 + 1;
                    if (tries3 >= 5) {
                        break;
                    }
                    for (String ABI : supportedABIs) {
                        String zipPath = "lib" + File.separatorChar + ABI + File.separatorChar + targetLibrary;
                        Object[] logArgs = {zipPath, apkPath};
                        if (logger == null) {
                            throw new NullPointerException();
                        }
                        String.format(Locale.US, "Looking for %s in APK %s...", logArgs);
                        ZipEntry zipEntry = zipFile.getEntry(zipPath);
                        if (zipEntry != null) {
                            return new ApkEntry(zipFile, zipEntry);
                        }
                    }
                    tries3 = tries4;
                }
                try {
                    zipFile.close();
                } catch (IOException e2) {
                }
            }
        }
        return null;
    }

    public void extractLibrary(Context context, String[] supportedABIs, String targetLibrary, File libraryFile, LoaderInstance logger) {
        ApkEntry apkEntry = null;
        try {
            apkEntry = findLibraryEntry(context, supportedABIs, targetLibrary, logger);
            if (apkEntry == null) {
                String[] listLibraryABIs;
                try {
                    listLibraryABIs = listLibraryAbis(context, targetLibrary);
                } catch (Exception exception) {
                    listLibraryABIs = new String[]{exception.toString()};
                }
                throw new MissingLibraryException(targetLibrary, supportedABIs, listLibraryABIs);
            }
            int retry_count = 0;
            while (true) {
                int retry_count2 = retry_count + 1;
                if (retry_count >= 5) {
                    break;
                }
                String.format(Locale.US, "Found %s! Extracting...", targetLibrary);
                try {
                    if (libraryFile.exists() || libraryFile.createNewFile()) {
                        InputStream inputStream = null;
                        FileOutputStream fileOutputStream = null;
                        try {
                            inputStream = apkEntry.zipFile.getInputStream(apkEntry.entry);
                            fileOutputStream = new FileOutputStream(libraryFile);
                            long write_count = 0;
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int read_count = inputStream.read(buffer);
                                if (read_count == -1) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, read_count);
                                write_count += (long) read_count;
                            }
                            fileOutputStream.flush();
                            fileOutputStream.getFD().sync();
                            if (write_count == libraryFile.length()) {
                                closeQuietly(inputStream);
                                closeQuietly(fileOutputStream);
                                libraryFile.setReadable(true, false);
                                libraryFile.setExecutable(true, false);
                                libraryFile.setWritable(true);
                                return;
                            }
                            closeQuietly(inputStream);
                            closeQuietly(fileOutputStream);
                        } catch (IOException e2) {
                            closeQuietly(inputStream);
                            closeQuietly(fileOutputStream);
                        } catch (Throwable th) {
                            closeQuietly(inputStream);
                            closeQuietly(fileOutputStream);
                            throw th;
                        }
                    }
                } catch (IOException e4) {
                }
                retry_count = retry_count2;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        } finally {
            try {
                if (apkEntry != null && apkEntry.zipFile != null) {
                    apkEntry.zipFile.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String[] apkPaths = null;
        if (Build.VERSION.SDK_INT >= 21) {
            String[] sourcePaths = applicationInfo.splitSourceDirs;
            if (!(sourcePaths == null || sourcePaths.length == 0)) {
                apkPaths = new String[(sourcePaths.length + 1)];
                apkPaths[0] = applicationInfo.sourceDir;
                System.arraycopy(sourcePaths, 0, apkPaths, 1, sourcePaths.length);
            }
        }
        if (apkPaths == null) {
            apkPaths = new String[]{applicationInfo.sourceDir};
        }
        return apkPaths;
    }

    private String[] listLibraryAbis(Context context, String str) {
        Pattern compile = Pattern.compile("lib" + File.separatorChar + "" + File.separatorChar + "]*)" + File.separatorChar + str);
        HashSet<String> hashSet = new HashSet<>();
        ZipFile zipFile = null;
        for (String str2 : this.getApkPaths(context)) {
            try {
                zipFile = new ZipFile(new File(str2), 1);
            } catch (IOException ignored) {
                continue;
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                Matcher matcher = compile.matcher(((ZipEntry) entries.nextElement()).getName());
                if (matcher.matches()) {
                    hashSet.add(matcher.group(1));
                }
            }
        }
        if (zipFile != null) {
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
        }
        return hashSet.toArray(new String[hashSet.size()]);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
