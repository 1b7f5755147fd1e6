package com.sz.fspmobile.api.spec;

/***
 * AsyncApi is complete... if long work, implement this interface
 *
 */
public interface FSPApiAsyncResponse{
	/**
	 * Receives the finished result of an action that isAsync reported as async, together with the
	 * api that produced it and the callback id of the call.
	 */
	public void onFinish(FSPApi api, String callbackId, FSPResult result);
}
