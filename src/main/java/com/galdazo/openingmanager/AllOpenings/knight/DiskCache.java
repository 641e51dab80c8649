package com.galdazo.openingmanager.AllOpenings.knight;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A small string cache kept as files in one directory: each entry is one file named by the SHA-1
 * of its key, holding the key on the first line and the value after it. When the files grow past
 * the size limit, the least recently used ones are deleted. A different app version clears the
 * cache on open.
 */
public class DiskCache {
    private static final String VERSION_FILE = "version";

    private final File directory;
    private final long maxSize;

    private DiskCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * The entries live in a "positions" folder inside the given directory.
     */
    public static DiskCache open(File directory, int appVersion, long maxSize) throws IOException {
        File cacheDir = new File(directory, "positions");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Can't create cache directory " + cacheDir);
        }
        File versionFile = new File(cacheDir, VERSION_FILE);
        String version = String.valueOf(appVersion);
        if (!versionFile.exists() || !version.equals(readFile(versionFile))) {
            File[] files = cacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            writeFile(versionFile, version);
        }
        return new DiskCache(cacheDir, maxSize);
    }

    /**
     * Returns null when there is no entry for the key.
     */
    public synchronized DiskCacheSnapshot get(String key) throws IOException {
        File file = new File(directory, fileName(key));
        if (!file.exists()) {
            return null;
        }
        String content = readFile(file);
        int lineEnd = content.indexOf('\n');
        if (lineEnd < 0 || !content.substring(0, lineEnd).equals(key)) {
            return null;
        }
        file.setLastModified(System.currentTimeMillis());
        return new DiskCacheSnapshot(content.substring(lineEnd + 1));
    }

    public synchronized void put(String key, String value) throws IOException {
        File file = new File(directory, fileName(key));
        File tmp = new File(directory, file.getName() + ".tmp");
        writeFile(tmp, key + "\n" + value);
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Can't write cache entry " + file);
        }
        trimToSize();
    }

    private void trimToSize() {
        File[] files = directory.listFiles((dir, name) -> !name.equals(VERSION_FILE));
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        // Oldest use first.
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }

    private static String fileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            return new String(bytes, 0, read, StandardCharsets.UTF_8);
        }
    }

    private static void writeFile(File file, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * One entry's value as read from disk.
     */
    public static class DiskCacheSnapshot {
        private final String value;

        DiskCacheSnapshot(String value) {
            this.value = value;
        }

        public String getString() {
            return value;
        }
    }
}
