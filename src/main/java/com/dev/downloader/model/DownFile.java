/*
 * Models one file to download. The two newInstance factories build it from a text-record array or
 * a JSON object: relative URLs are resolved against base.rooturi, relative paths against
 * base.rootpath, and a temp path is placed in the same folder, named from simpleHash. newInstances
 * gathers entries from the JSON "downfile" array and from a list file read by ParamFileIo, and
 * check validates each one. For a download, onDlStart prepares the temp folder, data goes to
 * tmpfilepath, and onDlFinish renames it onto filepath. dlFinished caches its verdict in
 * ogDownloaded until resetDlState clears it. The length is either the explicit size or last minus
 * first, and the type checks combine subType with flags on base.
 */
package com.dev.downloader.model;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.io.DigestIo;
import com.dev.downloader.io.ParamFileIo;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.Utils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DownFile implements Cloneable {
    private static final String TAG = DownFile.class.getSimpleName();
    ////input
    public String targeturl;
    public String filepath;
    public String tmpfilepath;
    public String filepathOrigin;
    private long size;
    public long first;
    public long last;
    public String hash;
    public String chf;
    public String etag;
    public String subType;

    public BaseModel base;

    // Download verdict cache used by dlFinished: 0 means not yet checked, 1 means finished (also
    // set by onDlFinish), 2 means not finished.
    private int ogDownloaded = 0;
    // Stays -1 until a mirror is chosen; setMirrorIndex records each new non-negative index in
    // mirrorBit.
    private short mirrorIndex = -1;
    public MirrorBit mirrorBit = null;
    private int simpleHashCode = 0;

    public long woffset = 0;
    // Both factories set this to true only when priority is above 5.
    public boolean preemptive = false;
    public short priority;
    public List<DownFile> originals = null;

    //// cache
    public long cachedTmpLength = 0;
    public String cachedLocalOgHash;
    public String cachedLocalDlHash;
    // A value of 0 means not yet computed, so simpleHashCode recomputes it whenever the stored
    // value is 0.
    public int cachedHashCode = 0;
    public String historyListKey;// when etag/AUTO
    public String lastHost;

    private DigestIo digest;

    public DownFile(BaseModel base) {
        this.base = base;
    }

    // Record layout: fields[0] URL, [1] first, [2] last, [3] size, [4] hash, [5] path, optional
    // [6] etag. Long.parseLong throws NumberFormatException on a non-numeric first, last or size.
    public static DownFile newInstance(BaseModel base, String[] fields, short priority) {
        DownFile downFile = new DownFile(base);
        // The URL is kept as given when there is no root URI, it already contains the root, or it
        // starts with "http"; otherwise it is appended to the root.
        if (base.rooturi == null || fields[0].contains(base.rooturi.toString()) || fields[0].startsWith("http")) {
            downFile.targeturl = fields[0];
        } else {
            downFile.targeturl = Uri.withAppendedPath(base.rooturi, fields[0]).toString();
        }
        downFile.targeturl = Utils.getEncodedUrl(downFile.targeturl);
        downFile.first = Long.parseLong(fields[1]);
        downFile.last = Long.parseLong(fields[2]);
        // An empty size is recorded as an error on base, which checkDlList later reports, and is
        // parsed as 0.
        if (TextUtils.isEmpty(fields[3])) {
            fields[3] = "0";
            base.dlListError = "invalid param [size], [first-last] or [size] must set one";
        }
        downFile.size = Long.parseLong(fields[3]);
        // Example: first=-1, last=-1, size=-1 gives size 0, so size() returns 0.
        if (0 > downFile.first && 0 > downFile.last && 0 > downFile.size) {
            downFile.size = 0;
        }
        // All zeros turn off range mode: first=last=-1, size 0.
        if (0 == downFile.first && 0 == downFile.last && 0 == downFile.size) {
            downFile.first = downFile.last = -1;
        }
        downFile.chf = base.chf;
        downFile.hash = fields[4];
        // An etag is read only when the hash field is "etag", a seventh field exists and base is
        // not in renew mode.
        if (Utils.equalsIgnoreCase(downFile.hash, "etag") && 6 < fields.length && !base.isrenew) {
            downFile.etag = fields[6];
        }
        downFile.filepathOrigin = fields[5];
        File ogFile;
        // contains, not startsWith, decides: any path that includes rootpath anywhere is used
        // unchanged.
        if (!downFile.filepathOrigin.contains(base.rootpath)) {
            ogFile = new File(base.rootpath, downFile.filepathOrigin);
        } else {
            ogFile = new File(downFile.filepathOrigin);
        }
        downFile.filepath = ogFile.getPath();
        // simpleHash reads filepath, targeturl, size, first and last, so the temp name is built
        // only after all of them are set.
        downFile.tmpfilepath = new File(ogFile.getParentFile(), downFile.tmpFileName()).getPath();
        downFile.subType = DownloadTypeUtil.parseType(downFile.targeturl);
        // The first file whose type is not Other fills base.type when it is still empty.
        if (TextUtils.isEmpty(base.type) && !DownloadType.Other.value.equalsIgnoreCase(downFile.subType)) {
            base.type = downFile.subType;
        }
        downFile.priority = priority;
        downFile.preemptive = downFile.priority > 5;
        return downFile;
    }

    // Missing numeric keys default to -1, the hash falls back to the "md5" key, and priority is
    // capped at BaseModel.getMaxPriority().
    public static DownFile newInstance(BaseModel base, JSONObject downfile, short defaultPriority) {
        DownFile downFile = new DownFile(base);
        String tmpUrl = downfile.optString("targeturl");
        if (base.rooturi == null || tmpUrl.contains(base.rooturi.toString()) || tmpUrl.startsWith("http")) {
            downFile.targeturl = downfile.optString("targeturl");
        } else {
            downFile.targeturl = Uri.withAppendedPath(base.rooturi, tmpUrl).toString();
        }
        downFile.targeturl = Utils.getEncodedUrl(downFile.targeturl);
        downFile.filepath = downfile.optString("filepath");
        downFile.size = Utils.parseLong(downfile.optString("size", "-1"));
        downFile.first = Utils.parseLong(downfile.optString("first", "-1"));
        downFile.last = Utils.parseLong(downfile.optString("last", "-1"));
        downFile.woffset = Utils.parseLong(downfile.optString("woffset", "-1"));
        downFile.chf = base.chf;
        downFile.hash = downfile.optString("hash", downfile.optString("md5"));
        if (Utils.equalsIgnoreCase(downFile.hash, "etag")) {
            downFile.etag = downfile.optString("etag");
        }
        downFile.filepathOrigin = downFile.filepath;
        File ogFile = null;
        if (!downFile.filepathOrigin.contains(base.rootpath)) {
            ogFile = new File(base.rootpath, downFile.filepathOrigin);
        } else {
            ogFile = new File(downFile.filepathOrigin);
        }
        downFile.filepath = ogFile.getPath();
        downFile.tmpfilepath = new File(ogFile.getParentFile(), downFile.tmpFileName()).getPath();
        downFile.subType = DownloadTypeUtil.parseType(downFile.targeturl);
        if (TextUtils.isEmpty(base.type) && !DownloadType.Other.value.equalsIgnoreCase(downFile.subType)) {
            base.type = downFile.subType;
        }
        downFile.priority = (short)Math.min(downfile.optInt("priority", defaultPriority), BaseModel.getMaxPriority());
        downFile.preemptive = downFile.priority > 5;
        return downFile;
    }

    /** Splits this file into count ranged slices; the first slice takes the remainder and keeps the tmp path. */
    public DownFile[] split(int count, long length) {
        // count must be at least 1, because length / count divides by it. Example: size()=100,
        // start=0, count=3, length=100 gives step 33 and slice 0 from 0 to 34, then 34 to 67 and
        // 67 to 100.
        DownFile[] slices = new DownFile[count];
        long total = size();
        long step = length / count;
        long start = Math.max(0, first);
        int lastIdx = count - 1;
        // The first slice takes whatever the equal steps leave over, so the slices together still
        // cover the whole range start to start+total.
        long from = total - lastIdx * step + start;
        // Slice 0 reuses this file's temp path as its target; slices get hash "NotMD5" and size
        // -1, so only their first/last ranges define them.
        slices[0] = newInstance(base, new String[]{targeturl, "" + start, "" + from, "-1", "NotMD5", tmpfilepath},
                base.priority);
        int idx = 1;
        while (idx < lastIdx) {
            long to = from + step;
            slices[idx] = newInstance(base,
                    new String[]{targeturl, "" + from, "" + to, "-1", "NotMD5",
                    filepath + "-slice-" + from + "-" + to + ".orbit.tmp"}, base.priority);
            idx++;
            from = to;
        }
        long end = start + total;
        // With count 1 there is no last slice, and slice 0 spans start to start+total.
        if (0 < lastIdx) {
            slices[lastIdx] = newInstance(base,
                    new String[]{targeturl, "" + from, "" + end, "-1", "NotMD5",
                    filepath + "-slice-" + from + "-" + end + ".orbit.tmp"}, base.priority);
        }
        for (DownFile slice : slices) {
            // Set directly, bypassing setMirrorIndex, so the slices' mirrorBit is left null.
            slice.mirrorIndex = mirrorIndex;
        }
        return slices;
    }

    // The JSON "downfile" entries come first and null entries are skipped. A non-empty
    // base.dltFilelist takes precedence over the "downlist" object, which reads only the
    // offset/count window of its list file.
    public static List<DownFile> newInstances(BaseModel base, JSONObject download) {
        List<DownFile> downFiles = new LinkedList<DownFile>();
        short priority = (short)download.optInt("priority", BaseModel.getDefaultPriority());
        JSONArray arr = download.optJSONArray("downfile");
        if (null != arr && 0 < arr.length()) {
            for (int idx = 0; idx != arr.length(); ++idx) {
                JSONObject downfile = arr.optJSONObject(idx);
                if (null == downfile) {
                    continue;
                }
                DownFile file = newInstance(base, downfile, priority);
                downFiles.add(file);
            }
        }
        if (!TextUtils.isEmpty(base.dltFilelist)) {
            File listFile = new File(base.dltFilelist);
            if (listFile.exists() && listFile.isFile() && 0 < listFile.length()) {
                ParamFileIo fileOp = new ParamFileIo();
                fileOp.read(base, priority, listFile, downFiles);
            }
        } else {
            if (download.has("downlist")) {
                JSONObject downlist = download.optJSONObject("downlist");
                if (null != downlist) {
                    String filelist = downlist.optString("filelist");
                    File listFile = new File(filelist);
                    int count = downlist.optInt("count");
                    int offset = downlist.optInt("offset");
                    if (listFile.exists() && listFile.isFile() && 0 < listFile.length()) {
                        ParamFileIo fileOp = new ParamFileIo();
                        fileOp.read(base, listFile, downFiles, offset, count, priority);
                    }
                }
            }
        }
        return downFiles;
    }

    // Returns null when there is no "downlist" or every check passes. Later checks overwrite
    // earlier ones, so base.dlListError wins over a bad offset, and a bad offset wins over a bad
    // count. Example: count 10, offset 2 and downFileSize 5 fail because 8 > 5.
    public static String checkDlList(BaseModel base, JSONObject download, int downFileSize) {
        String err = null;
        JSONObject downlist = download.optJSONObject("downlist");
        if (null != downlist) {
            int count = downlist.optInt("count");
            int offset = downlist.optInt("offset");
            if (0 >= count || (count - offset) > downFileSize) {
                err = "invalid [count] in downlist";
                LogUtil.e(TAG, err);
            }
            if (0 > offset) {
                err = "invalid [offset] in downlist";
                LogUtil.e(TAG, err);
            }
            if (!TextUtils.isEmpty(base.dlListError)) {
                err = base.dlListError;
                LogUtil.e(TAG, err);
            }
        }
        return err;
    }

    /** Validates the parameters; returns an error message, or an empty string when valid. */
    public String check() {
        String err = "";
        // Example: first=10, last=10 fails; last=-1 skips the check because range mode is off.
        if (this.first >= this.last && 0 <= this.last) {
            err = "invalid param [first]"
                    + ", [first] must be smaller than [last]";
        }
        if (0 < this.last && 0 > this.first) {
            err = "invalid param [first]"
                    + ", [first] and [last] should not be less than 0 either";
        }
        // When a range and a size are both given, the range wins and the size is cleared.
        if (0 < this.last && 0 < this.size) {
            LogUtil.i(TAG, "invalid param [last]"
                    + ", [first-last] mode should not work with [size]");
            this.size = -1;
        }
        if (TextUtils.isEmpty(targeturl) || !Utils.isHttpsUrl(targeturl)) {
            err = "invalid param [targeturl]: " + targeturl + " must be a valid url";
        }

        if (!isOtherType() && targeturl.startsWith("http:")) {
            err = "invalid param [targeturl]"
                    + ": list/patch mode do not support http, https is required";
        }
        // Each failing check replaces err, so only the last failing condition is reported, with
        // this file's description appended.
        if (!targeturl.startsWith("http")) {
            err = "invalid param [targeturl]"
                    + ": url https is required";
        }
        if (TextUtils.isEmpty(filepath)) {
            if (!base.rammode) {
                err = "invalid param [filepath]"
                        + ": filepath";
            }
        }
        if (isListType() && isFirstLastType()) {
            err = "invalid param [first/last]"
                    + ", list mode not support [first/last] mode";
        }
        if (isFirstLastType() && TextUtils.equals(subType, DownloadType.Update.value)) {
            err = "[" + this.targeturl + "] may be list type url, but first/last set";
        }
        // file name length limit
        if (new File(tmpfilepath).getName().length() > 200
                || new File(filepath).getName().length() > 200) {
            err = "please shorten the file name, its length's been too long: " + filepath;
        }

        if (!TextUtils.isEmpty(err)) {
            err += ": " + this;
            LogUtil.e(TAG, err);
        }
        return err;
    }

    // Example: first=100, last=300 returns 200; when last is not greater than first, the stored
    // size is returned.
    public long size() {
        return this.last > this.first ?
                this.last - this.first : size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public short getMirrorIndex() {
        return this.mirrorIndex;
    }

    // Only a changed index is recorded. Negative indexes update mirrorIndex but add no bit, and
    // earlier bits are kept.
    public void setMirrorIndex(short mirrorIndex) {
        if (mirrorIndex != this.mirrorIndex) {
            this.mirrorIndex = mirrorIndex;
            if (null == mirrorBit) {
                mirrorBit = new MirrorBit();
            }
            if (0 <= this.mirrorIndex) {
                this.mirrorBit.set(this.mirrorIndex);
            }
        }
    }

    public boolean isFirstLastType() {
        // Range mode needs no positive explicit size and last greater than first.
        return 0 >= size && last > first;
    }

    // The length is remembered before deleting. If the delete fails, the path moves to a retry
    // name so later writes do not reuse the stale file.
    public void tryDeleteTmp() {
        File file = new File(tmpfilepath);
        long len = file.length();
        if (0 < len) {
            this.cachedTmpLength = len;
        }
        boolean rst = file.delete();
        LogUtil.i(TAG, "del tmp file:" + tmpfilepath + ":" + rst);
        if (!rst) {
            changeTmp();
        }
    }

    private void changeTmp() {
        File tmp = new File(tmpfilepath);
        tmpfilepath = new File(tmp.getParentFile(), tmpRetryFileName()).getPath();
    }

    public boolean dlParted() {
        long len = tmpFileLength();
        return 0 < len;
    }

    public long tmpFileLength() {
        File tmp = new File(tmpfilepath);
        return tmp.exists() && tmp.isFile() ? tmp.length() : 0;
    }

    public long fmFileLength() {
        File fm = new File(filepath);
        return fm.exists() && fm.isFile() ? fm.length() : 0;
    }

    public boolean isRenew() {
        // List-type files with no etag always download again.
        if (isListType() && TextUtils.isEmpty(etag)) {
            return true;
        }
        return base.isrenew || base.rammode;
    }

    // Always false for renew or list files. Otherwise the target is checked once, and the result
    // is kept in ogDownloaded until resetDlState.
    public boolean dlFinished() {
        if (!isRenew() && !isListType()) {
            if (0 == ogDownloaded) {
                File fm = new File(filepath);
                if (fm.exists()) {
                    long size = size();
                    // A size of 0 or less means the length is unknown and any length passes; the
                    // hash passes when it is empty or "NotMD5", or when isHashEquals accepts the
                    // local hash.
                    boolean sizeOk = 0 >= size || size == fm.length();
                    boolean hashOk = sizeOk && (TextUtils.isEmpty(hash) || "NotMD5".equalsIgnoreCase(hash)
                            || isHashEquals(localOgHash()));
                    ogDownloaded = sizeOk && hashOk ? 1 : 2;
                } else {
                    ogDownloaded = 2;
                }
            }
            return ogDownloaded == 1;
        }
        return false;
    }

    // Acts only when etag is "AUTO". If the local file passes the size and hash checks, a stored
    // Base64 etag under the key prefix+localHash replaces it and the key is kept in
    // historyListKey; otherwise etag becomes empty.
    public void matchLocalEtag(String historyPrefix) {
        if (Utils.equalsIgnoreCase(etag, "AUTO")) {
            if (TextUtils.isEmpty(historyPrefix)) {
                historyPrefix = targeturl;
            }
            File fm = new File(filepath);
            long size = size();
            String localHash = localOgHash();

            boolean sizeOk = false;
            boolean hashOk = false;
            sizeOk = fm.exists() && (0 >= size || size == fm.length());
            hashOk = fm.exists() && (TextUtils.isEmpty(localHash)
                    || "NotMD5".equalsIgnoreCase(localHash)
                    || isHashEquals(localOgHash()));
            if (sizeOk && hashOk) {
                String localkey = historyPrefix + localHash;
                String tmpEtag = SpUtil.getString(localkey, "");
                if (!TextUtils.isEmpty(tmpEtag)) {
                    try {
                        etag = new String(Base64.decode(tmpEtag, Base64.NO_WRAP));
                        historyListKey = localkey;
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG, "" + e);
                    }
                } else {
                    etag = "";
                }
            } else {
                etag = "";
            }
        }
    }

    public void onDlStart() {
        if (!base.rammode) {
            File tmp = new File(tmpfilepath);
            Utils.mkdir(tmp.getParentFile());
            // List-type downloads always start from an empty temp file.
            if (isListType()) {
                tmp.delete();
            }
        } else {
            LogUtil.i(TAG, "no mkdir in rammode");
        }
    }

    // The rename result is not checked, and ogDownloaded becomes 1 even in rammode.
    public void onDlFinish() {
        if (!base.rammode) {
            File ogFile = new File(filepath);
            File tmpFile = new File(tmpfilepath);
            if (ogFile.exists() && ogFile.isFile() && ogFile.length() > 0) {
                LogUtil.i(TAG, "[" + ogFile + "] already exist");
            }
            if (tmpFile.exists() && tmpFile.isFile()) {
                tmpFile.renameTo(ogFile);
            }
        } else {
            LogUtil.i(TAG, "no rename in rammode");
        }

        ogDownloaded = 1;
    }

    public void onDlError() {
    }

    public void resetDlState() {
        ogDownloaded = 0;
    }

    public boolean isHashEquals(final String compare) {
        // An empty, "NotMD5" or "etag" expected hash matches anything; otherwise both hashes are
        // compared lowercased with Locale.US, and an empty compare never matches.
        return TextUtils.isEmpty(hash)
                || "NotMD5".equalsIgnoreCase(hash) || "etag".equalsIgnoreCase(hash)
                || !TextUtils.isEmpty(compare)
                && TextUtils.equals(hash.toLowerCase(Locale.US), compare.toLowerCase(Locale.US));
    }

    private boolean isSizeEqual(String file) {
        long size = size();
        long length = new File(file).length();
        return 0 >= size || size == length;
    }

    public boolean isDlSizeEqual() {
        return isSizeEqual(tmpfilepath);
    }

    // The DigestIo is created on first use and shared by both hash methods, and each result is
    // cached in its field.
    public String localDlHash() {
        if (null == digest) {
            digest = new DigestIo(this);
        }
        cachedLocalDlHash = digest.digestDl();
        return cachedLocalDlHash;
    }

    public String localOgHash() {
        if (null == digest) {
            digest = new DigestIo(this);
        }
        cachedLocalOgHash = digest.digestOg();
        return cachedLocalOgHash;
    }

    private String tmpFileName() {
        return simpleHash() + ".orbit.tmp";
    }

    private String tmpRetryFileName() {
        return simpleHash() + "rty" + ".orbit.tmp";
    }

    // Three '_'-joined parts: the hash of path+url, the hash of the raw size/first/last fields
    // (not size()), and the summed lengths of path and URL. Changing any of these renames the temp
    // file.
    public String simpleHash() {
        return (this.filepath + "_" + this.targeturl).hashCode()
                + "_" + ((this.size + "_" + this.first + "_" + this.last).hashCode())
                + "_" + (this.filepath.length() + this.targeturl.length());
    }

    public int simpleHashCode() {
        if (0 == cachedHashCode) {
            cachedHashCode = simpleHash().hashCode();
        }

        return cachedHashCode;
    }

    public boolean isOtherType() {
        return DownloadType.Other.value.equalsIgnoreCase(subType) || base.isOtherType();
    }

    public boolean isListType() {
        // The base list flag wins. Otherwise, when base is neither other nor patch type, a subType
        // of Update or List makes it a list file.
        return base.isListType() || !base.isOtherType() && !base.isPatchType()
                && (TextUtils.equals(subType, DownloadType.Update.value) || TextUtils.equals(subType, DownloadType.List.value));
    }

    public boolean isPatchType() {
        return base.isPatchType() || !base.isOtherType() && !base.isListType()
                && (TextUtils.equals(subType, DownloadType.Gdl.value) || TextUtils.equals(subType, DownloadType.Gph.value)
                || TextUtils.equals(subType, DownloadType.Gsf.value) || TextUtils.equals(subType, DownloadType.Patch.value));
    }

    @Override
    public String toString() {
        return "[targeturl='" + targeturl + '\'' +
                ", filepath='" + filepath + '\'' +
                ", size=" + size +
                ", first=" + first +
                ", last=" + last +
                ", hash='" + hash + '\'' +
                ", etag='" + etag + '\'' +
                ", mirrorIndex=" + mirrorIndex + "]";
    }
}
