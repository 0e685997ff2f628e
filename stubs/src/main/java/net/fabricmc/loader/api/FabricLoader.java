// Stand-in for Fabric Loader: the FabricLoader API (mods are the fabric.mod.json files on the
// classpath).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
	static FabricLoader getInstance() {
		return FabricLoaderImpl.INSTANCE;
	}

	Path getGameDir();
	Path getConfigDir();
	boolean isModLoaded(String id);
	<T> List<T> getEntrypoints(String key, Class<T> type);

	/**
	 * Stand-in only (the real loader does this itself): calls {@code onInitialize()} on every
	 * "main" entrypoint. Only the first call in the process does anything; the stand-in server
	 * calls it at start.
	 */
	void invokeMainEntrypoints();
}
