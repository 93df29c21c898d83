/*
 * Finishes a multi-range download by checking the parent task and then each of its
 * multiChildTasks. For each task, the private process(ItemTask) picks the in-memory, list or
 * normal check. A failing parent has its temporary file deleted, each child gets its own result as
 * finishState, and any failure makes the whole call return MultiRangeError. The response argument
 * is not read.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

public class ClientMergeFileIo extends AbstractDownFileIo
{
    private static final String TAG = ClientMergeFileIo.class.getSimpleName();

    private final ItemTask ref;


    public ClientMergeFileIo(ItemTask ref)
    {
        super(ref.downFile);

        this.ref = ref;
    }


    @Override
    public ErrorState process(Response response)
    {
        ErrorState ret = ErrorState.Success;


        if(ret == ErrorState.Success)
        {
            ErrorState es = process(this.ref);
            if(ErrorState.Success != es)
            {
                LogUtil.w(TAG, es + "," + this.ref.downFile);

                this.ref.downFile.tryDeleteTmp();

                ret = es;
            }
        }

        // Children are checked even after the parent fails, so every child gets a finishState.
        for(ItemTask req : this.ref.multiChildTasks)
        {
            ErrorState es = process(req);

            req.finishState = es;

            if(ErrorState.Success != es)
            {
                LogUtil.w(TAG, es + "," + req.downFile);

                ret = es;
            }
        }

        // Callers see only Success or MultiRangeError, not which check failed.
        return ErrorState.Success == ret ? ErrorState.Success : ErrorState.MultiRangeError;
    }


    /**
     * rammode takes precedence over list type, so a RAM-mode list task goes to InternalBytesIo.
     */
    private ErrorState process(ItemTask req)
    {
        if(req.downFile.base.rammode)
        {
            InternalBytesIo internalBytesIo = new InternalBytesIo(req);

            return internalBytesIo.process();
        }
        else
        {
            if(req.downFile.isListType())
            {
                ListFileIo listFileIo = new ListFileIo(req.downFile);

                return listFileIo.process();
            }
            else
            {
                NormalFileIo normalFileIo = new NormalFileIo(req.downFile);

                return normalFileIo.process();
            }
        }
    }

}
