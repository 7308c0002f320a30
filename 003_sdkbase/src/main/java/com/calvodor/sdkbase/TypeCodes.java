/*
 * Takes five consecutive codes from the shared counter at class initialization, in field order;
 * their values depend on earlier draws.
 */
package com.calvodor.sdkbase;

/**
 * TypeCodes映射
 */
final class TypeCodes extends Type
{
	public static final int getProfile = base.getAndIncrement();
	public static final int getMessage = base.getAndIncrement();
	public static final int ackMessage = base.getAndIncrement();
	public static final int typeFour = base.getAndIncrement();
	public static final int typeFive = base.getAndIncrement();
}
