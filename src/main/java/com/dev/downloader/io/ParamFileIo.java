/*
 * Streams the list file line by line; blank lines are skipped and do not count as rows. Rows
 * before offset are skipped. A row with fewer than six tab fields sets dlListError and is dropped,
 * but still counts. An IOException or NumberFormatException stops reading and records dlListError,
 * and rows already added are kept.
 */
package com.dev.downloader.io;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Reads a [downlist] file into DownFile rows. One file a line, fields separated by tabs:
 * targeturl, first, last, size, hash, filepath[, etag]. Rows offset..count-1 are read.
 */
public class ParamFileIo {

    public void read(BaseModel base, short priority, File listFile, List<DownFile> downFiles) {
        read(base, listFile, downFiles, base.dltOffset, base.dltCount, priority);
    }

    public void read(BaseModel base, File listFile, List<DownFile> downFiles, int offset, int count, short priority) {
        try (BufferedReader reader = new BufferedReader(new FileReader(listFile))) {
            String line;
            int row = 0;
            // count bounds the row index rather than the number of files. Offset 2 and count 5
            // give rows 2, 3 and 4, three files.
            while (row < count && null != (line = reader.readLine())) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                if (row++ < offset) {
                    continue;
                }
                // Limit -1 keeps trailing empty fields, so an empty last column still counts
                // toward the six.
                String[] fields = line.split("\t", -1);
                if (6 > fields.length) {
                    base.dlListError = "invalid row in downlist: " + line;
                    continue;
                }
                downFiles.add(DownFile.newInstance(base, fields, priority));
            }
        } catch (IOException | NumberFormatException e) {
            base.dlListError = "invalid downlist: " + e;
            LogUtil.e("ParamFileIo", base.dlListError);
        }
    }
}
