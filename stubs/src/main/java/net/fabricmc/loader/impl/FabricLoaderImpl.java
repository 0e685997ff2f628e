// Stand-in for Fabric Loader: the loader implementation, reading every fabric.mod.json on the
// classpath once.
package net.fabricmc.loader.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
	public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
	private static List<JsonObject> mods;
	private boolean initialized;

	/**
	 * The parsed fabric.mod.json of every mod on the classpath.
	 */
	public static synchronized List<JsonObject> mods() {
		if (mods == null) {
			List<JsonObject> list = new ArrayList<>();
			try {
				Enumeration<URL> urls = ClassLoader.getSystemClassLoader().getResources("fabric.mod.json");
				while (urls.hasMoreElements()) {
					try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
						list.add(JsonParser.parseReader(reader).getAsJsonObject());
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			mods = List.copyOf(list);
		}
		return mods;
	}

	@Override
	public Path getGameDir() {
		return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
	}

	@Override
	public Path getConfigDir() {
		return getGameDir().resolve("config");
	}

	/**
	 * Knows only classpath fabric.mod.json files, so ids Fabric Loader supplies itself, such as
	 * minecraft or java, read as not loaded.
	 */
	@Override
	public boolean isModLoaded(String id) {
		return mods().stream().anyMatch(mod -> id.equals(mod.get("id").getAsString()));
	}

	/**
	 * Makes new instances on each call from plain class names, unlike Fabric Loader, which reuses
	 * one instance per entry and accepts adapter objects.
	 */
	@Override
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (JsonObject mod : mods()) {
			JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
			JsonArray names = entrypoints == null ? null : entrypoints.getAsJsonArray(key);
			if (names == null) {
				continue;
			}
			for (JsonElement name : names) {
				try {
					Class<?> c = Class.forName(name.getAsString(), true, ClassLoader.getSystemClassLoader());
					result.add(type.cast(c.getDeclaredConstructor().newInstance()));
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException("Cannot create entrypoint " + name, e);
				}
			}
		}
		return result;
	}

	@Override
	public synchronized void invokeMainEntrypoints() {
		if (initialized) {
			return;
		}
		initialized = true;
		for (ModInitializer initializer : getEntrypoints("main", ModInitializer.class)) {
			initializer.onInitialize();
		}
	}
}
