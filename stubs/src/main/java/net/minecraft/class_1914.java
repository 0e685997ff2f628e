// Stand-in for Minecraft's TradeOffer: what the customer pays, the special-price adjustment, and
// what the merchant gives.
package net.minecraft;

public class class_1914 {
	private final class_1799 firstBuyItem;
	private final class_1799 sellItem;
	private int specialPrice;

	public class_1914(class_1799 firstBuyItem, class_1799 sellItem) {
		this.firstBuyItem = firstBuyItem;
		this.sellItem = sellItem;
	}

	public class_1799 method_8246() {
		return firstBuyItem;
	}

	/**
	 * The price after the special-price adjustment, never below 1.
	 */
	public class_1799 method_19272() {
		return new class_1799(firstBuyItem.itemId(), Math.max(1, firstBuyItem.method_7947() + specialPrice));
	}

	public class_1799 method_8250() {
		return sellItem;
	}

	public int method_19277() {
		return specialPrice;
	}

	public void method_19273(int specialPrice) {
		this.specialPrice = specialPrice;
	}
}
