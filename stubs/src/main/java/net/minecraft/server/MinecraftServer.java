// Stand-in for Minecraft's dedicated server: one overworld, data packs, saving, and the console. It
// does the host's part only.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1282;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1914;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.class_7654;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9383;

public class MinecraftServer {
	public static final class_5321<class_1937> OVERWORLD = class_5321.method_29179(class_7924.field_41223,
			class_2960.method_60654("minecraft:overworld"));
	private static final class_243 SPAWN = new class_243(0.0D, 64.0D, 0.0D);
	private final Path runDir;
	private final Path worldDir;
	private final PrintStream out;
	private final class_3218 world;
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
	private final Set<String> ops = new LinkedHashSet<>();
	private class_9383 lootTables = new class_9383(Map.of());

	public MinecraftServer(Path runDir, long seed, PrintStream out) {
		this.runDir = runDir.toAbsolutePath();
		this.worldDir = this.runDir.resolve("world");
		this.out = out;
		this.world = new class_3218(this, OVERWORLD, worldDir.resolve("data"), seed);
	}

	/**
	 * Loads the mods once per process, then the saved world, the data packs and the commands.
	 */
	public void start() {
		try {
			System.setProperty("fabric.gameDir", runDir.toString());
			Files.createDirectories(worldDir.resolve("datapacks"));
			Files.createDirectories(runDir.resolve("config"));
			FabricLoader.getInstance().invokeMainEntrypoints();
			Path opsFile = runDir.resolve("ops.txt");
			if (Files.exists(opsFile)) {
				ops.addAll(Files.readAllLines(opsFile));
			}
			loadWorld();
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		reload();
		CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
		}, class_2170.class_5364.field_25420);
		print("Done! Type a command, or \"<player>: <command>\" to run it as a player.");
	}

	public class_3218 getOverworld() {
		return world;
	}

	public class_9383 method_58576() {
		return lootTables;
	}

	public void print(String line) {
		out.println(line);
	}

	/**
	 * Reloads the loot tables and tags from the mods' data and world/datapacks, then runs every
	 * reload listener.
	 */
	public void reload() {
		List<Path> packs = new ArrayList<>();
		try {
			for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
				URI uri = url.toURI();
				if ("jar".equals(uri.getScheme())) {
					try {
						FileSystems.newFileSystem(uri, Map.of());
					} catch (FileSystemAlreadyExistsException ignored) {
						// Opened by an earlier reload.
					}
				}
				packs.add(Path.of(uri).getParent());
			}
			try (Stream<Path> datapacks = Files.list(worldDir.resolve("datapacks"))) {
				// Only folder packs are used, in name order, whereas Minecraft also loads zip
				// packs and orders packs by its enabled-pack list.
				datapacks.filter(Files::isDirectory).sorted().forEach(packs::add);
			}
		} catch (IOException | URISyntaxException exception) {
			throw new IllegalStateException(exception);
		}
		class_3300 manager = new class_3300(packs);
		Map<class_2960, class_52> tables = new HashMap<>();
		load(manager, "loot_table", (id, json) -> tables.put(id, new class_52(json)));
		lootTables = new class_9383(tables);
		for (Map.Entry<String, class_2378<?>> registry : Map.of("block", class_7923.field_41175, "entity_type", class_7923.field_41177).entrySet()) {
			Map<class_2960, Set<class_2960>> tags = new HashMap<>();
			// Only the last pack's file for a tag counts, and its values must be plain ids,
			// whereas Minecraft merges a tag's files across packs unless one sets replace, and
			// also accepts #tag references and {id, required} entries.
			load(manager, "tags/" + registry.getKey(), (id, json) -> {
				Set<class_2960> values = new HashSet<>();
				json.getAsJsonArray("values").forEach(value -> values.add(class_2960.method_60654(value.getAsString())));
				tags.put(id, values);
			});
			registry.getValue().setTags(tags);
		}
		for (IdentifiableResourceReloadListener listener : ResourceManagerHelper.get(class_3264.field_14190).listeners()) {
			listener.reload(manager);
		}
	}

	/**
	 * Hands each JSON file of data/<ns>/<directory>/ to the loader under its id; a bad file is
	 * reported and skipped.
	 */
	private void load(class_3300 manager, String directory, BiConsumer<class_2960, JsonObject> loader) {
		class_7654 finder = class_7654.method_45114(directory);
		for (Map.Entry<class_2960, class_3298> entry : finder.method_45113(manager).entrySet()) {
			try (Reader reader = entry.getValue().method_43039()) {
				loader.accept(finder.method_45115(entry.getKey()), JsonParser.parseReader(reader).getAsJsonObject());
			} catch (IOException | RuntimeException exception) {
				print("Error: Couldn't load " + entry.getKey() + ": " + exception);
			}
		}
	}

	/**
	 * One game tick: the world ticks, then END_WORLD_TICK fires.
	 */
	public void tick() {
		// Only END_WORLD_TICK fires here, while Fabric's server tick events and START_WORLD_TICK
		// never run.
		world.method_18765();
		ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
	}

	/**
	 * Runs one console line; false once the server has stopped.
	 */
	public boolean runLine(String line) {
		line = line.trim();
		int colon = line.indexOf(": ");
		if (colon > 0 && !line.substring(0, colon).contains(" ")) {
			String name = line.substring(0, colon);
			class_1297 player = findEntity(name);
			if (!(player instanceof class_3222)) {
				print("Error: No player named " + name + " is online");
				return true;
			}
			dispatch(line.substring(colon + 2), new class_2168(this, world, player.method_19538(), player, ops.contains(name) ? 4 : 0));
			return true;
		}
		if (line.startsWith("/")) {
			line = line.substring(1);
		}
		if (line.isEmpty()) {
			return true;
		}
		String[] words = line.split("\\s+");
		try {
			// Minecraft sends every console line to its command dispatcher, but here these words
			// are handled directly with their own syntax, and only other words reach the
			// dispatcher.
			switch (words[0]) {
				case "join" -> join(words[1], position(words, 2));
				case "tp" -> {
					class_1297 entity = requireEntity(words[1]);
					class_243 pos = position(words, 2);
					entity.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
					print("Teleported " + entity.method_5477().getString() + " to " + pos);
				}
				case "op" -> {
					ops.add(words[1]);
					Files.write(runDir.resolve("ops.txt"), ops);
					print("Made " + words[1] + " a server operator");
				}
				case "summon" -> summon(words);
				case "setblock" -> {
					world.method_8501(blockPos(words, 1), class_2246.byId(class_2960.method_60654(words[4])).method_9564());
					print("Changed the block at " + words[1] + ", " + words[2] + ", " + words[3]);
				}
				case "time" -> {
					// Any time subcommand sets the day time to the third word, so "time add" acts
					// like "time set", unlike Minecraft, which adds for add and accepts names such
					// as day.
					world.setTime(world.method_8510(), Long.parseLong(words[2]), world.method_8419());
					print("Set the time to " + words[2]);
				}
				case "weather" -> {
					// Any word but rain clears the rain, so "weather thunder" clears it too,
					// unlike Minecraft.
					world.setTime(world.method_8510(), world.method_8532(), words[1].equals("rain"));
					print("Set the weather to " + words[1]);
				}
				case "tick" -> {
					int count = Integer.parseInt(words[1]);
					for (int i = 0; i < count; i++) {
						tick();
					}
					print("Ticked " + count + " (time " + world.method_8510() + ", day time " + world.method_8532() + ")");
				}
				case "damage" -> damage(words);
				case "trade" -> trade(words);
				case "breed" -> breed(requireEntity(words[1]), requireEntity(words[2]));
				// Lists every entity with its details, whereas Minecraft's list shows only the
				// online players.
				case "list" -> list();
				case "reload" -> {
					// The command dispatcher is kept as it is, while Minecraft builds a new one on
					// reload and registers the commands again.
					reload();
					print("Reloaded the data packs");
				}
				case "save" -> {
					save();
					print("Saved the game");
				}
				case "stop" -> {
					print("Stopping the server");
					save();
					return false;
				}
				// Console commands run from the fixed point 0, 64, 0, whereas Minecraft uses the
				// world's spawn point.
				default -> dispatch(line, new class_2168(this, world, SPAWN, null, 4));
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		} catch (RuntimeException exception) {
			print("Error: " + exception.getMessage() + " (in: " + line + ")");
		}
		return true;
	}

	private void dispatch(String command, class_2168 source) {
		try {
			dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
		} catch (CommandSyntaxException exception) {
			source.method_9213(class_2561.method_43470(exception.getMessage()));
		} catch (RuntimeException exception) {
			exception.printStackTrace();
			source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command: " + exception));
		}
	}

	/**
	 * An entity by UUID, player name or custom name (an unnamed entity answers to its type name).
	 */
	public class_1297 findEntity(String selector) {
		for (class_1297 entity : world.entities()) {
			if (!entity.method_31481() && (entity.method_5667().toString().equals(selector) || entity.method_5477().getString().equals(selector))) {
				return entity;
			}
		}
		return null;
	}

	private class_1297 requireEntity(String selector) {
		class_1297 entity = findEntity(selector);
		if (entity == null) {
			throw new IllegalArgumentException("No entity was found: " + selector);
		}
		return entity;
	}

	private static class_243 position(String[] words, int start) {
		return new class_243(Double.parseDouble(words[start]), Double.parseDouble(words[start + 1]), Double.parseDouble(words[start + 2]));
	}

	private static class_2338 blockPos(String[] words, int start) {
		return new class_2338(Integer.parseInt(words[start]), Integer.parseInt(words[start + 1]), Integer.parseInt(words[start + 2]));
	}

	private void join(String name, class_243 pos) {
		class_1297 player = findEntity(name);
		if (!(player instanceof class_3222)) {
			player = new class_3222(world, name);
			world.method_8649(player);
		}
		player.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
		print(name + " joined the game (uuid " + player.method_5667() + ")");
	}

	private void summon(String[] words) {
		class_1299<?> type = class_1299.byId(class_2960.method_60654(words[1]));
		if (type == null || type == class_1299.PLAYER || type == class_1299.ITEM) {
			throw new IllegalArgumentException("Can't summon " + words[1]);
		}
		class_1297 entity = type.method_5883(world);
		class_243 pos = position(words, 2);
		entity.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
		class_3854 villagerType = class_3854.field_17073;
		class_3852 profession = class_3852.field_17051;
		for (int i = 5; i < words.length; i++) {
			String key = words[i].contains("=") ? words[i].substring(0, words[i].indexOf('=')) : words[i];
			String value = words[i].substring(key.length() + (words[i].contains("=") ? 1 : 0));
			switch (key) {
				case "name" -> entity.method_5665(class_2561.method_43470(value));
				case "baby" -> ((class_1296) entity).method_5614(-24000);
				case "type" -> villagerType = class_3854.byId(class_2960.method_60654(value));
				case "profession" -> profession = class_7923.field_41195.get(class_2960.method_60654(value));
				case "home", "meeting" -> ((class_1646) entity).method_18868().method_18878(
						key.equals("home") ? class_4140.field_18438 : class_4140.field_18440,
						class_4208.method_19443(OVERWORLD, blockPos(value.split(","), 0)));
				default -> throw new IllegalArgumentException("Unknown summon option " + key);
			}
		}
		if (profession == null) {
			throw new IllegalArgumentException("Unknown profession");
		}
		if (entity instanceof class_1646 villager) {
			villager.method_7195(new class_3850(villagerType, profession));
		}
		world.method_8649(entity);
		print("Summoned new " + entity.method_5477().getString() + " id=" + entity.method_5628() + " uuid=" + entity.method_5667());
	}

	private void damage(String[] words) {
		if (!(requireEntity(words[1]) instanceof class_1309 target)) {
			throw new IllegalArgumentException(words[1] + " can't take damage");
		}
		class_1297 attacker = words.length > 4 && words[3].equals("by") ? requireEntity(words[4]) : null;
		target.damage(new class_1282(attacker), Float.parseFloat(words[2]));
		print("Applied " + words[2] + " damage to " + target.method_5477().getString() + (target.method_5805() ? "" : ", which died"));
	}

	private void trade(String[] words) {
		if (words[1].equals("close")) {
			for (class_1297 entity : world.entities()) {
				if (entity instanceof class_1646 villager && villager.method_8257() == findEntity(words[2])) {
					villager.method_8259(null);
				}
			}
			print(words[2] + " stopped trading");
			return;
		}
		if (!(requireEntity(words[1]) instanceof class_3222 player) || !(requireEntity(words[2]) instanceof class_1646 villager)) {
			throw new IllegalArgumentException("trade needs a player and a villager");
		}
		villager.method_8259(player);
		if (words.length > 3) {
			class_1914 offer = villager.method_8264().get(Integer.parseInt(words[3]) - 1);
			villager.method_8262(offer);
			print(player.method_5477().getString() + " traded " + offer.method_19272() + " for " + offer.method_8250());
			return;
		}
		print(player.method_5477().getString() + " is trading with " + villager.method_5477().getString());
		for (int i = 0; i < villager.method_8264().size(); i++) {
			class_1914 offer = villager.method_8264().get(i);
			print("offer " + (i + 1) + ": " + offer.method_19272() + " (base " + offer.method_8246().method_7947() + ", special "
					+ offer.method_19277() + ") -> " + offer.method_8250());
		}
	}

	private void breed(class_1297 first, class_1297 second) {
		if (!(first instanceof class_1296 parent) || !(second instanceof class_1296 mate)) {
			throw new IllegalArgumentException("Only passive mobs breed");
		}
		class_1296 child = parent.method_7225(world, mate);
		child.method_5814(parent.method_19538().field_1352 + 1.0D, parent.method_19538().field_1351, parent.method_19538().field_1350);
		world.method_8649(child);
		print("Born " + child.method_5477().getString() + " id=" + child.method_5628() + " uuid=" + child.method_5667());
	}

	private void list() {
		world.entities().removeIf(class_1297::method_31481);
		for (class_1297 entity : world.entities()) {
			StringBuilder line = new StringBuilder("#" + entity.method_5628() + " " + class_7923.field_41177.method_10221(entity.method_5864())
					+ " \"" + entity.method_5477().getString() + "\" " + entity.method_5667() + " at " + entity.method_24515().method_10263()
					+ "," + entity.method_24515().method_10264() + "," + entity.method_24515().method_10260());
			if (entity instanceof class_1309 living) {
				line.append(living.method_6109() ? " baby" : "").append(living.method_6113() ? " sleeping" : "");
			}
			if (entity instanceof class_1646 villager) {
				line.append(" type=").append(villager.method_7231().method_16919())
						.append(" profession=").append(villager.method_7231().method_16924().comp_818());
				villager.method_18868().method_46873(class_4140.field_18445).ifPresent(target -> line.append(" walk=").append(target));
			}
			if (entity instanceof class_1542 item) {
				line.append(" item=").append(item.method_6983());
			}
			print(line.toString());
		}
		print(world.entities().size() + " entities");
	}

	/**
	 * Writes the world clock, the blocks, the entities (players rejoin) and every dirty saved
	 * state.
	 */
	public void save() {
		class_2487 level = new class_2487();
		level.method_10544("Time", world.method_8510());
		level.method_10544("DayTime", world.method_8532());
		level.method_10556("Raining", world.method_8419());
		class_2499 blocks = new class_2499();
		world.blocks().forEach((pos, state) -> {
			class_2487 block = new class_2487();
			block.method_10569("x", pos.method_10263());
			block.method_10569("y", pos.method_10264());
			block.method_10569("z", pos.method_10260());
			block.method_10582("id", class_7923.field_41175.method_10221(state.method_26204()).toString());
			blocks.add(block);
		});
		level.method_10566("Blocks", blocks);
		class_2499 entities = new class_2499();
		world.entities().stream().filter(entity -> !(entity instanceof class_3222) && !entity.method_31481())
				.forEach(entity -> entities.add(entity.method_5647(new class_2487())));
		level.method_10566("Entities", entities);
		try {
			Files.createDirectories(worldDir);
			// level.dat is written as SNBT text, while Minecraft writes compressed binary NBT and
			// keeps blocks and entities in region files.
			Files.writeString(worldDir.resolve("level.dat"), level.toString(), StandardCharsets.UTF_8);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		world.method_17983().method_125();
	}

	private void loadWorld() throws IOException {
		Path file = worldDir.resolve("level.dat");
		if (!Files.exists(file)) {
			return;
		}
		class_2487 level = class_2522.method_10718(Files.readString(file, StandardCharsets.UTF_8));
		world.setTime(level.method_10537("Time"), level.method_10537("DayTime"), level.method_10577("Raining"));
		class_2499 blocks = level.method_10554("Blocks", 10);
		for (int i = 0; i < blocks.size(); i++) {
			class_2487 block = blocks.method_10602(i);
			class_2680 state = class_2246.byId(class_2960.method_60654(block.method_10558("id"))).method_9564();
			world.method_8501(new class_2338(block.method_10550("x"), block.method_10550("y"), block.method_10550("z")), state);
		}
		class_2499 entities = level.method_10554("Entities", 10);
		for (int i = 0; i < entities.size(); i++) {
			class_2487 nbt = entities.method_10602(i);
			class_1297 entity = class_1299.byId(class_2960.method_60654(nbt.method_10558("id"))).method_5883(world);
			entity.method_5651(nbt);
			world.method_8649(entity);
		}
	}
}
