package com.ellavio.nemt_disptach_hospic_premium.WebserviceManger;

/**
 * Request parameters, added to the query string of a GET or sent as the form body of a POST.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
