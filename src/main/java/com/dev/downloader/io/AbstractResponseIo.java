/*
 * Shared base for readers that copy HTTP response bytes into a task. Subclasses add to
 * bytesCalculate and call onProgress. onProgress throttles speed through a SpeedRegulator, posts
 * progress to the Worker at most every 500 ms unless forced, and then tries to move the thread to
 * the CPU group named by the static boundToCpuMode. handleException turns a read or write failure
 * into the task's finishState and appends a record to its exMsg.
 */
package com.dev.downloader.io;

import com.dev.downloader.callback.ResponseIoCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.SpeedRegulator;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.Utils;
import com.netease.ntunisdk.cpubound.CpuBound;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Base for writing HTTP response content of a task
 */
public abstract class AbstractResponseIo implements ResponseIoCallback

{
    /**
     * Minimum gap in milliseconds between unforced progress callbacks; because pre starts at 0,
     * the first call always passes.
     */
    private static final long DEFAULT_PROGRESS_INTERVAL = 500L;

    /**
     * Process-wide target CPU mode, read by every instance in toBound; changing it makes each
     * reader try to rebind its thread on its next progress call.
     */
    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;

    /**
     * Time of the last unforced progress callback; the forced path leaves it unchanged.
     */
    private long pre = 0L;                          // previous time
    /**
     * Running count of bytes handled by this reader, passed to the regulator; onStart resets it to
     * 0 for patch-type files.
     */
    protected long bytesCalculate = 0L;
    protected final ItemTask ref;

    /**
     * List-type downloads are never speed-regulated.
     */
    private final boolean shouldRegulate;           // speed limit

    private final SpeedRegulator speedRegulator;

    /**
     * CPU mode this reader takes its thread to be bound to, read from ThreadBoundRecord at
     * construction and updated after a successful bind so that toBound stops retrying.
     */
    private GlobalOptions.Mode mode;

    // ------ constructor ------
    AbstractResponseIo(ItemTask ref)
    {
        this.ref = ref;
        this.shouldRegulate = !ref.downFile.isListType();
        this.speedRegulator = new SpeedRegulator(ref);
        this.mode = ThreadBoundRecord.get();
    }


    /**
     * Regulates transfer speed and posts download progress callback
     *
     * @see #onProgress(boolean)
     */
    protected void onProgress()
    {
        this.onProgress(false);
    }


    /**
     * Regulates transfer speed and posts download progress callback
     *
     * @param needProgress flag indicates if callback is needed forcibly
     */
    protected void onProgress(boolean needProgress)
    {
        if(this.shouldRegulate)
        {
            this.speedRegulator.regulate(this.bytesCalculate);
        }

        if(!needProgress)
        {
            long cur = System.currentTimeMillis();

            // Only the sign of callbackInterval matters here: any positive value enables
            // callbacks, spaced by the fixed 500 ms; for example, calls at 0, 300 and 600 ms after
            // the last post fire only at 600.
            if((null != this.ref) && (0 < this.ref.downFile.base.callbackInterval) &&
               (cur - pre > DEFAULT_PROGRESS_INTERVAL))
            {
                Worker.getWorkerInstance().onProgress(this.ref);
                this.pre = cur;

                onUpdate();
            }
        }
        else
        {
            // Forced path, which the readers use after the last byte so the final count is always
            // reported, even when callbackInterval is 0.
            Worker.getWorkerInstance().onProgress(this.ref);

            onUpdate();
        }

        toBound();
    }


    private void onUpdate() {}


    protected void onStart(Response response)
    {
        if(this.ref.downFile.isPatchType())
        {
            this.bytesCalculate = 0;

            response.request().url();
        }
    }


    protected void onEnd() {}


    protected void toBound()
    {
        // Nothing to do when the thread already has the target mode, or when binding is switched
        // off with None.
        if((this.mode == boundToCpuMode) ||
           (GlobalOptions.Mode.None == boundToCpuMode))
        {
            return;
        }

        try
        {
            boolean ok;
            // Default counts as success without a native call, so Default is recorded and later
            // calls return early.
            if(GlobalOptions.Mode.Default == boundToCpuMode)
            {
                ok = true;

                LogUtil.i(getClass().getSimpleName(), "Default, do nothing");
            }
            else if(GlobalOptions.Mode.Low == boundToCpuMode)
            {
                ok = CpuBound.bindToLowerCpu();

                LogUtil.i(getClass().getSimpleName(), "bindToLowerCpu=" + ok);
            }
            else
            {
                // Any other mode, such as High or Extreme, binds to the higher cores.
                ok = CpuBound.bindToHigherCpu();

                LogUtil.i(getClass().getSimpleName(), "bindToHigherCpu=" + ok);
            }

            if(ok)
            {
                this.mode = boundToCpuMode;

                ThreadBoundRecord.bound(boundToCpuMode);
            }
        }
        catch(Throwable tr)
        {
            // Any Throwable from binding is only logged; mode stays unchanged, so the next
            // onProgress tries again.
            LogUtil.w(getClass().getSimpleName(), "" + tr);
        }
    }


    /**
     * logs exception and sets the finish state of the task
     *
     * @param e        exception
     * @param response HTTP response
     */
    protected void handleException(Exception e, Response response)
    {
        handleException(e, this.ref, response);
    }


    /**
     * logs exception and sets the finish state of the task
     *
     * @param e        exception
     * @param request  task
     * @param response HTTP response
     */
    protected void handleException(Exception e, ItemTask request, Response response)
    {
        // A task whose state is 12 gets only an info log and keeps its finishState and exMsg, and
        // response is not dereferenced on that path.
        final boolean pause = (request.state == 12);
        final String simpleName = getClass().getSimpleName();

        if(pause)
        {
            LogUtil.i(simpleName, e + " ### " + request.downFile);
        }
        else
        {
            // On this path response must be non-null, since its request and headers are logged.
            LogUtil.e(simpleName, e + " ### " + request.downFile);
            LogUtil.e(simpleName, "request headers:\n" + response.request().headers());

            LogUtil.e(simpleName, "response headers:\n" + response.headers());

            // Appends a record shaped like #A-<epoch seconds>#SocketException:<message>, so
            // repeated failures accumulate in order.
            request.exMsg
                    .append("#A-")
                    .append(System.currentTimeMillis() / 1000L)
                    .append("#")
                    .append(e.getClass().getSimpleName())
                    .append(":")
                    .append(e.getMessage());
        }

        if(12 == request.state)
        {
            return;
        }

        // For a broken connection, writeRetry chooses between WriteRetry and LinkError, and a
        // delayed network check is scheduled in either case.
        if((e instanceof StreamResetException) ||
           (e instanceof SocketException))
        {
            request.finishState = request.retry.writeRetry() ? ErrorState.WriteRetry : ErrorState.LinkError;

            NetworkTimeoutRetryUtil.onDelayNetworkCheckAndCallback(request);
        }
        else if(e instanceof SocketTimeoutException)
        {
            request.finishState = ErrorState.ReadContentTimeout;
        }
        else if(e instanceof FileNotFoundException)
        {
            // A FileNotFoundException whose message matches no, space and left through
            // Utils.containsIgnoreCase maps to SpaceNotEnough; any other message maps to
            // WriteFileError.
            if(Utils.containsIgnoreCase(e.getMessage(), "no", "space", "left"))
            {
                request.finishState = ErrorState.SpaceNotEnough;
            }
            else
            {
                request.finishState = ErrorState.WriteFileError;
            }
        }
        else
        {
            // Any other exception is treated as a write failure, marked WriteRetry while
            // writeRetry allows it.
            request.finishState = request.retry.writeRetry() ? ErrorState.WriteRetry : ErrorState.WriteFileError;
        }
    }
}
