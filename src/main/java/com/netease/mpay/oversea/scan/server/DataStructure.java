/*
 * Holds the container for one request's outcome.
 */
package com.netease.mpay.oversea.scan.server;

import com.netease.mpay.oversea.scan.server.modules.ApiError;

public class DataStructure {

    /**
     * 一次请求的结果: 成功时的数据, 或失败时的错误码和错误
     */
    public static class StInfo<Data> {
        public boolean success;
        public Data data;
        public int code;
        public ApiError error;

        /**
         * Each setter returns this, so a result is built in one expression, for example new
         * StInfo<X>().fail(3, err) gives success false, code 3 and that error.
         */
        public StInfo<Data> success(Data data) {
            this.success = true;
            this.data = data;
            return this;
        }

        public StInfo<Data> fail(int code, ApiError error) {
            this.success = false;
            this.code = code;
            this.error = error;
            return this;
        }
    }
}
