/*
 * Hands out request ids from one process-wide counter, as the decimal strings "1", "2", "3" and so
 * on.
 */
package com.netease.unisdk.netproxy;

import java.util.concurrent.atomic.AtomicInteger;

public class RpcId {
    private static AtomicInteger rpcidCounter = new AtomicInteger(0);
    private int rpcId = 0;

    public RpcId (){
        rpcId = rpcidCounter.incrementAndGet();
    }

    public String getId(){
        return String.valueOf(rpcId);
    }
}
