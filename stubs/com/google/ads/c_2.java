package com.google.ads;

/** Stand-in for the AdMob SDK's ad request, with its error code a_2. */
public class c_2 {

	public enum a_2 {
		NETWORK_ERROR
	}
}
