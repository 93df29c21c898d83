// Stand-in for the crash-hunter SDK: a file to post, given by its text or by the path it is read from.
package com.netease.androidcrashhandler.other;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class NTAssociatedFile {
    private final String mFileName;
    private final String mContent;
    private final String mPath;

    public NTAssociatedFile(String fileName, String content, String path) {
        mFileName = fileName;
        mContent = content;
        mPath = path;
    }

    /** Puts the file into the folder, with its text or copied from its path. */
    public void writeTo(File dir) throws IOException {
        File out = new File(dir, mFileName);
        if (mContent != null) {
            try (FileOutputStream stream = new FileOutputStream(out)) {
                stream.write(mContent.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            Files.copy(new File(mPath).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
