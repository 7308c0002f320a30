/*
 * Mutable holder for an integer type, a requester id and an integer value.
 */
package com.calvodor.sdkbase;

public class Progress {
 
	public int type;
	public String requesterId = null;
	public int value = 0;
	
	public Progress(int type, String requesterId, int value) {
		this.type = type;
		this.requesterId = requesterId;
		this.value = value;
	}
 
}
