package com.ellavio.nemt_disptach_hospic_premium.WebserviceManger;

/**
 * The app's HTTP client: loopj's asynchronous client, which delivers each response to the looper of
 * the thread that made the request.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
