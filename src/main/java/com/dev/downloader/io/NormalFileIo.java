/*
 * Checks a finished download file: first its size must match, then its hash. A failed check
 * deletes the temporary file and returns SizeError or HashError. The response argument is not
 * read.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;
import okhttp3.Response;

public class NormalFileIo extends AbstractDownFileIo
{
    public NormalFileIo(DownFile downFile)
    {
        super(downFile);
    }


    @Override
    public ErrorState process(Response response)
    {
        ErrorState ret = ErrorState.Success;

        if(!this.downFile.isDlSizeEqual())
        {
            ret = ErrorState.SizeError;
        }

        if(ErrorState.Success == ret)
        {
            // Passes when either isHashEquals call accepts: first with the fixed NotMD5 marker,
            // then with the value of localDlHash().
            final boolean hashOk = this.downFile.isHashEquals("NotMD5") ||
                                   this.downFile.isHashEquals(this.downFile.localDlHash());

            if(!hashOk)
            {
                ret = ErrorState.HashError;
            }
        }

        if(ErrorState.Success != ret)
        {
            this.downFile.tryDeleteTmp();
        }

        return ret;
    }
}
