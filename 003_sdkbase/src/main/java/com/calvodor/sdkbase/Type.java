/*
 * Holds the counter from which subclasses take sequential integer type codes.
 */
package com.calvodor.sdkbase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Type映射
 */
public class Type
{
	public static AtomicInteger base = new AtomicInteger(0);
}
