package com.pritazo.linkaapikit.module.api;

import retrofit2.Response;

/**
 * The answer to a merchant API call. onResponse gets every HTTP answer below 500 (check() tells
 * a good one); onError gets the API's error codes (504 bad access token, 506/507 lock not found,
 * 516 lock of another merchant, 604 consumer lock) and -1 when the server could not be reached.
 */
public abstract class ResponseCallback<T> {

    public abstract void onResponse(Response<T> response);

    public abstract void onError(int code, String msg);
}
