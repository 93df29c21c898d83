package com.netease.ntunisdk.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the UniSDK's client of NetEase's billing server (gas3), which is not rebuilt: the pay channel asks
 * it to create an order for a purchase that came without one, and to fetch the game's product list. The server
 * is out of reach here, so an order is never created (the answer carries code 503, not 200) and the product list
 * stays as the game registered it. Like a server's answer, the callbacks come later on the main thread.
 */
public class JfGas {
    public interface CreateOrderCallback {
        void callbackResult(String retData);
    }

    public interface QueryProductCallback {
        void callbackResult();
    }

    private final SdkBase sdk;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public JfGas(SdkBase sdk) {
        this.sdk = sdk;
    }

    public void createOrder(OrderInfo orderInfo, final CreateOrderCallback callback) {
        UniSdkUtils.i("UniSDK JfGas", sdk.getChannel() + " createOrder " + orderInfo + " " + sdk.getJfPaylMap(orderInfo)
                + ": billing server not reachable");
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.callbackResult("{\"code\":503,\"msg\":\"billing server not reachable\"}");
            }
        });
    }

    public void queryProduct(final QueryProductCallback callback) {
        UniSdkUtils.i("UniSDK JfGas", sdk.getChannel() + " queryProduct: billing server not reachable");
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.callbackResult();
            }
        });
    }
}
