package com.sz.fspmobile.api.spec;

/***
 * AsyncApi is complete... if long work, implement this interface
 *
 */
public interface FSPApiAsyncResponse{
	/**
	 * Receives the finished result of an action that isAsync reported as async, together with the
	 * api and action that produced it.
	 */
	public void onFinish(FSPApi api, String action, FSPResult result);
}
