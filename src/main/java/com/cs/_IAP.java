/*
 * Pairs one product ID with its price string, which stays null until GetIAPInfo fills it.
 */
package com.cs;

class _IAP {
	public String iap;
	public String price;

	public _IAP(String i) { iap = i; price = null; }
};
