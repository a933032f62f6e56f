/*
 * Keeps a product model string in a process-wide static field.
 */
package com.rentevio.reg;

public class Reg {
	private static String productModel;

	public static void setProductModel (String model) {
		productModel = model;
	}
}
