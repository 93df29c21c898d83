/*
 * Reports the outcome of Api.signIn: onSuccess with an account of type T, or onFailed without
 * details.
 */
package com.netease.ntunisdk.google;

public interface SignInCallback<T> {
    void onSuccess(T account);
    void onFailed();
}
