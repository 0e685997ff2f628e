// Stand-in for Minecraft's SinglePreparationResourceReloader: prepare, then apply.
package net.minecraft;

public abstract class class_4080<T> implements class_3302 {
	private static final class_3695 PROFILER = new class_3695() {
	};

	@Override
	public final void reload(class_3300 manager) {
		// Prepares and applies synchronously, whereas Minecraft reloads asynchronously.
		method_18788(method_18789(manager, PROFILER), manager, PROFILER);
	}

	protected abstract T method_18789(class_3300 manager, class_3695 profiler);

	protected abstract void method_18788(T prepared, class_3300 manager, class_3695 profiler);
}
