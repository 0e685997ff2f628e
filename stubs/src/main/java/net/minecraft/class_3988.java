// Stand-in for Minecraft's MerchantEntity: offers, the trading customer, and completing a trade.
package net.minecraft;

public abstract class class_3988 extends class_1296 {
	private final class_1916 offers = new class_1916();
	private class_1657 customer;

	protected class_3988(class_1299<?> type, class_1937 world, class_4095<?> brain) {
		super(type, world, brain);
	}

	public class_1657 method_8257() {
		return customer;
	}

	public void method_8259(class_1657 customer) {
		this.customer = customer;
	}

	public boolean method_18009() {
		return customer != null;
	}

	public class_1916 method_8264() {
		return offers;
	}

	/**
	 * Completes a trade of the offer; the merchant reacts through method_18008.
	 */
	public void method_8262(class_1914 offer) {
		method_18008(offer);
	}

	protected abstract void method_18008(class_1914 offer);
}
