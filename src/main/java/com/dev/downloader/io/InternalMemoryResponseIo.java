/*
 * Reads a whole response body into ref.bytes instead of a file and rejects bodies larger than the
 * task's ramlimit. onResponse takes the length from Utils.getContentLength, or else from the
 * task's bytesTotal. With a positive length the body is read straight into a preallocated array;
 * otherwise it is gathered in 8 KiB chunks and joined once the size is known. Both paths update
 * the task's byte counters, report progress through the base class, and record failures in
 * finishState while returning false.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Utils;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the response content into the memory of the task
 */
public class InternalMemoryResponseIo extends AbstractResponseIo
{
    private static final String TAG = InternalMemoryResponseIo.class.getSimpleName();

    /**
     * Upper bound in bytes for a body held in memory, taken from ramlimit (32 MiB unless
     * configured).
     */
    private final long MAX_SIZE;


    // ------ constructor ------
    InternalMemoryResponseIo(ItemTask req)
    {
        super(req);

        this.MAX_SIZE = req.downFile.base.ramlimit;
    }


    @Override
    public boolean onResponse(Call call, Response response) throws IOException
    {
        long totalLength = Utils.getContentLength(response);
        if(0 >= totalLength)
        {
            totalLength = this.ref.bytesTotal;
        }

        // Checked before any allocation; an unknown length (0 or less) passes here and is checked
        // chunk by chunk instead.
        if(totalLength > this.MAX_SIZE)
        {
            this.ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;

            return false;
        }

        try
        {
            if(0 < totalLength)
            {
                return processWithLength(response, totalLength);
            }
            else
            {
                return processWithoutLength(response);
            }
        }
        finally
        {
            // Closes the response after either reader returns or throws.
            response.close();
        }
    }


    /**
     * One filled chunk of an unknown-length body; len fits in a short because a chunk holds at
     * most 8192 bytes.
     */
    private static final class ByteUnit
    {
        byte[] bs;
        short len;

        ByteUnit(byte[] bs, int len)
        {
            this.bs = bs;
            this.len = (short) len;
        }

        void clear()
        {
            this.bs = null;
            this.len = 0;
        }
    }


    private boolean processWithLength(Response response, long totalLength) throws IOException
    {
        try
        {
            // An array of exactly the right length is reused; otherwise a new one is allocated.
            if((null == this.ref.bytes) || (totalLength != this.ref.bytes.length))
            {
                this.ref.bytes = new byte[(int) totalLength];
            }
        }
        catch(Error e)
        {
            // Catching Error covers an OutOfMemoryError from the allocation, which is reported as
            // InternalMemoryNotEnough.
            LogUtil.e(TAG, "" + e);

            this.ref.finishState = ErrorState.InternalMemoryNotEnough;

            return false;
        }

        final byte[] bytes = this.ref.bytes;

        this.ref.bytesRead = 0L;

        onStart(response);

        ResponseBody body = response.body();
        InputStream is = body.byteStream();

        this.ref.retry.reset();

        int read, off = 0;
        try
        {
            // Each read asks only for the space left, so the loop stops when the array is full (a
            // zero-length read returns 0) or the stream ends; for 100 bytes read as 60 then 40,
            // off reaches 100 and the next read returns 0.
            while((read = is.read(bytes, off, bytes.length - off)) > 0)
            {
                off += read;

                this.ref.bytesRead += read;
                this.ref.bytesTransfer += read;
                this.bytesCalculate += read;

                if(bytes.length < off)
                {
                    throw new IllegalStateException("read more than length");
                }

                onProgress();
            }

            // The body must fill the array exactly and have no further byte; a short or long body
            // becomes SizeError.
            if(bytes.length != off || -1 != is.read())
            {
                throw new IllegalStateException("read other than length");
            }

            onProgress(true);

            return true;
        }
        catch(IOException e)
        {
            handleException(e, response);
        }
        catch(IllegalStateException e)
        {
            this.ref.finishState = ErrorState.SizeError;
        }
        finally
        {
            onEnd();

            is.close();
        }

        return false;
    }


    private boolean processWithoutLength(Response response) throws IOException
    {
        List<ByteUnit> buffs = new LinkedList<>();

        ResponseBody body = response.body();
        InputStream is = body.byteStream();

        this.ref.retry.reset();

        this.ref.bytesRead = 0L;

        int read;

        try
        {
            byte[] filebytes = new byte[8 * 1024];

            while((read = is.read(filebytes)) > 0)
            {
                this.ref.bytesRead += read;
                this.ref.bytesTransfer += read;

                // The limit is checked on the running total before the chunk is kept, so at most
                // ramlimit bytes are ever stored.
                if(this.ref.bytesRead > this.MAX_SIZE)
                {
                    buffs.clear();

                    this.ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;

                    return false;
                }

                buffs.add(new ByteUnit(filebytes, read));

                onProgress();

                // A fresh array is needed after each chunk because the list keeps a reference to
                // the previous one.
                filebytes = new byte[8 * 1024];
            }

            // After the stream ends, bytesRead is the exact size; chunks of 8192, 8192 and 100
            // bytes give a 16484-byte array filled in that order.
            if((null == this.ref.bytes) ||
               (this.ref.bytesRead != this.ref.bytes.length))
            {
                this.ref.bytes = new byte[(int) this.ref.bytesRead];
            }

            int offset = 0;
            for(ByteUnit unit : buffs)
            {
                System.arraycopy(unit.bs, 0, this.ref.bytes, offset, unit.len);

                offset += unit.len;
                // Clearing each chunk once it is copied drops its array reference before the loop
                // ends.
                unit.clear();
            }

            buffs.clear();

            onProgress(true);

            return true;
        }
        catch(IOException e)
        {
            handleException(e, response);
        }
        catch(IllegalStateException e)
        {
            this.ref.finishState = ErrorState.SizeError;
        }
        finally
        {
            is.close();
        }

        return false;
    }

}
