package com.norralin.ubimaplib.internal;

public class Preconditions {

	/**
	 * Returns its argument so a value can be checked and assigned in one expression.
	 */
	public static <T> T checkNotNull(T o) {
		if (o == null) {
			throw new NullPointerException();
		}

		return o;
	}

	/**
	 * Throws on the first null element. An empty argument list passes.
	 */
	public static void checkAllNotNull(Object... objs) {
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] == null) {
				throw new NullPointerException();
			}
		}
	}

	public static void checkArgument(boolean condition, String msg) {
		if (condition == false) {
			throw new IllegalArgumentException(msg);
		}
	}

	/**
	 * 检查一个数值是否在数组中
	 * 
	 * @param array
	 * @param value
	 * @param msg
	 */
	public static void checkIntInArray(int[] array, int value, String msg) {
		// A null array throws NullPointerException. An empty array always fails with msg.
		array = checkNotNull(array);
		for (int i = 0; i < array.length; i++) {
			if (value == array[i]) {
				return;
			}
		}
		throw new IllegalArgumentException(msg);
	}

}
