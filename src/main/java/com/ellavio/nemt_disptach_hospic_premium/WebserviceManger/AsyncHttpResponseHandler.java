package com.ellavio.nemt_disptach_hospic_premium.WebserviceManger;

/**
 * Callbacks of one request (onStart, onSuccess, onFailure, onFinish...), as loopj's handler gives them.
 */
public abstract class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
}
