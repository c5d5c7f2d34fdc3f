package com.google.ads;

/** Stand-in for the AdMob SDK's ad request, with its error codes. */
public class AdRequest {

	public enum ErrorCode {
		NETWORK_ERROR
	}
}
