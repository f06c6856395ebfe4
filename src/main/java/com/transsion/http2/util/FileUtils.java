/*
 * Static helpers for a sliced download: whole-file read and write, presizing, MD5 hashing, copying
 * a finished slice into the temp file at its offset, and removing cache files beside the target.
 */
package com.transsion.http2.util;

import h2.h2.h2.h15.DownloadParams;
import h2.h2.h2.h18.SliceManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Pattern;

public class FileUtils {
    // 文件不存在时返回 null
    public static String read(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) return null;
        byte[] bytes = new byte[(int) file.length()];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(bytes);
        }
        // Decoded as UTF-8, as SliceManifest.save writes it.
        return new String(bytes, "UTF-8");
    }

    public static void write(String path, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }

    // 创建(或保留已有内容)指定大小的文件
    public static void createFile(String path, long size) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // setLength also truncates a longer file to size.
            file.setLength(size);
        }
    }

    public static String getFileMD5String(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            // Signum 1 keeps the digest positive and %032x restores leading zeros, so the result
            // is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, md5.digest()));
        } catch (Exception e) {
            // Any failure, such as a missing file, yields null instead of throwing.
            return null;
        }
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // An already absent file counts as deleted.
        return !file.exists() || file.delete();
    }

    // 删除该下载在目标文件旁的缓存: 临时文件, 分片文件和校验清单
    public static boolean deleteFiles(String finalPath) {
        // Absolute form so getParentFile is not null for a bare file name.
        File target = new File(finalPath).getAbsoluteFile();
        // Matches the name plus exactly one suffix, e.g. for app.apk: app.apk.tmp007,
        // app.apk.checksum.json, app.apk.temp, but not app.apk or app.apk.tmp7.
        Pattern cache = Pattern.compile(Pattern.quote(target.getName())
                + "(\\.tmp\\d{3}|\\.checksum\\.json|" + Pattern.quote(DownloadParams.TEMP_SUFFIX) + ")");
        File[] files = target.getParentFile().listFiles();
        boolean all = true;
        // A directory that cannot be listed is treated as empty, giving true.
        for (File file : files == null ? new File[0] : files) {
            if (cache.matcher(file.getName()).matches()) {
                // One failed delete makes the result false, but the loop still tries the rest.
                all &= file.delete();
            }
        }
        return all;
    }

    // 分片文件写入临时文件的 slice.start 处, 然后删除分片文件
    public static void writeSlice(String tempPath, SliceManifest.Slice slice) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(tempPath, "rw");
             InputStream in = new FileInputStream(slice.path)) {
            out.seek(slice.start);
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // Reached only after the copy succeeds, so a failed copy keeps the slice file.
        deleteFile(slice.path);
    }
}
