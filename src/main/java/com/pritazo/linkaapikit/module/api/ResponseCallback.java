/*
 * Callers subclass this per request. callback() in LinkaMerchantAPIServiceImpl calls exactly one
 * of the two methods for each request, on the main thread.
 */
package com.pritazo.linkaapikit.module.api;

import retrofit2.Response;

/**
 * The answer to a merchant API call. onResponse gets every answer of the server (check() tells a
 * good one), except that fetch_lock and fetch_lock_by_number hand the API's error codes (504 bad
 * access token, 506/507 lock not found, 516 lock of another merchant, 604 consumer lock; every
 * answer of 500 and above) to onError; onError gets -1 when the server could not be reached.
 */
public abstract class ResponseCallback<T> {

    public abstract void onResponse(Response<T> response);

    public abstract void onError(int code, String msg);
}
