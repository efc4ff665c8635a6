package com.velverel.plugin.coz2.DownloadService;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * One file to check or download: its name (or path), URL, md5 and size. State 0 is ready, 1 to
 * download, -1 to delete; a file without an md5 starts at -1.
 */
public class DownloaderFile {
    private String fileName;
    private String downloadUrl;
    private String md5;
    private int fileSize;
    private int state;

    public DownloaderFile(String fileName, String downloadUrl, String md5, int fileSize) {
        this.fileName = fileName;
        this.downloadUrl = downloadUrl;
        this.md5 = md5;
        this.fileSize = fileSize;
        // Only a file listed without an md5 is marked for deletion; any other starts as ready
        // until it is checked.
        this.state = md5 == null ? -1 : 0;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The file's md5 in lower-case hex, or null when it can't be read. */
    public static String md5sum(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks, so a file of any size is hashed without loading it whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // The mask keeps negative bytes to two digits: byte -13 is 0xF3 and prints as
                // "f3", so the result is always 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** Reads [[path, url, md5, size], ...]; null for bad JSON. */
    public static List<DownloaderFile> decodeFiles(String json) {
        try {
            JSONArray files = new JSONArray(json);
            List<DownloaderFile> list = new ArrayList<>();
            for (int i = 0; i < files.length(); i++) {
                JSONArray f = files.getJSONArray(i);
                // Each entry needs all four items. A missing one or a non-numeric size throws
                // JSONException, and the whole list comes back null, not a partial list.
                list.add(new DownloaderFile(f.getString(0), f.getString(1), f.getString(2), f.getInt(3)));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }
}
