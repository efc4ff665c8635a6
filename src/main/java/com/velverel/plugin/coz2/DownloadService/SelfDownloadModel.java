/*
 * A plain holder that mirrors one download_info row. The file name and md5 identify the file, and
 * start, end and finished track the range. downloaderFile links the range back to the file entry
 * it belongs to. The getters and setters do no checking of their own.
 */
package com.velverel.plugin.coz2.DownloadService;

/** One byte range [start, end) of a file to download, with the bytes of it finished so far. */
public class SelfDownloadModel {
    /**
     * The row's _id; it can be set but has no getter here.
     */
    private int dbId;
    private String fileName;
    private String md5;
    private int start;
    private int end;
    private int finished;
    private DownloaderFile downloaderFile;

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public DownloaderFile getDownloaderFile() {
        return downloaderFile;
    }

    public void setDownloaderFile(DownloaderFile downloaderFile) {
        this.downloaderFile = downloaderFile;
    }
}
