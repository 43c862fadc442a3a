// Stand-in Paper host (not part of the game): a Bukkit Server that loads the plugin named by plugin.yml,
// ticks its scheduler, serves stand-in clients (standin.net) and runs console and chat commands.
// Everything the plugin sees happens on the thread that calls start() and tick() (the main thread);
// network and console threads only post work to it.
package standin.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.net.Connection;
import standin.net.PlayerEntry;
import standin.net.ServerNetwork;

public final class PaperServer implements Server, ServerNetwork.Listener {
    private static final Logger LOG = Logger.getLogger("Server");
    private static final String OVERWORLD = "minecraft:overworld";

    private final File serverDir;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Messenger messenger = new Messenger();
    private final Map<UUID, PaperPlayer> players = new ConcurrentHashMap<>();
    private final Queue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** Permissions set per player name by the `perm` console line, as a permissions plugin would. */
    private final Map<String, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>(Map.of(
            OVERWORLD, new World("world", World.Environment.NORMAL),
            "minecraft:the_nether", new World("world_nether", World.Environment.NETHER),
            "minecraft:the_end", new World("world_the_end", World.Environment.THE_END)));
    /** plugin.yml: permission node to its default (true, false, op, not op), command name or alias to name. */
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, String> commands = new HashMap<>();
    private final Map<String, String> usages = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            // Colour codes are dropped from console output here, while Paper's console renders
            // them.
            consoleOut.accept(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return PaperServer.this.hasPermission(getName(), permission, true);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private volatile Consumer<String> consoleOut = System.out::println;
    private JavaPlugin plugin;
    private ServerNetwork network;
    private volatile Thread mainThread;
    private volatile boolean running;

    public PaperServer(File serverDir) {
        this.serverDir = serverDir;
    }

    /** Loads and enables the plugin of plugin.yml, then listens on 127.0.0.1:port (0 = any free port). */
    public void start(int port) throws IOException, ReflectiveOperationException {
        mainThread = Thread.currentThread();
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = PaperServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found on the classpath");
            }
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        readCommandsAndPermissions(description);
        plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(new File(serverDir, "plugins"), name));
        LOG.info("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
        running = true;
        network = new ServerNetwork(port, this);
        LOG.info("Done! Listening for stand-in clients on 127.0.0.1:" + network.port());
    }

    @SuppressWarnings("unchecked")
    private void readCommandsAndPermissions(Map<String, Object> description) {
        Map<String, Object> declared = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, value) -> {
            Map<String, Object> spec = value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            commands.put(command.toLowerCase(Locale.ROOT), command);
            for (Object alias : (List<Object>) spec.getOrDefault("aliases", List.of())) {
                commands.put(String.valueOf(alias).toLowerCase(Locale.ROOT), command);
            }
            if (spec.get("usage") != null) {
                // Here <command> becomes the declared command name, whereas Bukkit puts in the
                // label the sender typed.
                usages.put(command, String.valueOf(spec.get("usage")).replace("<command>", command));
            }
        });
        Map<String, Object> permissions = (Map<String, Object>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, value) -> {
            // Children of a node are ignored here, though in Bukkit granting a node also grants
            // its children.
            Object def = value instanceof Map<?, ?> m ? m.get("default") : null;
            permissionDefaults.put(node, def == null ? "op" : String.valueOf(def));
        });
    }

    /** Where the console's replies go (standard output by default). */
    public void setConsoleOutput(Consumer<String> out) {
        consoleOut = out;
    }

    public int port() {
        return network.port();
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public boolean isRunning() {
        return running;
    }

    /** Queues work for the main thread (next tick). */
    public void post(Runnable task) {
        inbox.add(task);
    }

    /** One server tick on the main thread: queued network and console work, then the scheduler. */
    public void tick() {
        for (Runnable task; (task = inbox.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(java.util.logging.Level.WARNING, "Error while handling a queued task", e);
            }
        }
        scheduler.tick();
    }

    /** A console line: the host's own commands (op, perm, give, stop) or a plugin command run by the console. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "" -> { }
            case "op" -> {
                if (words.length < 2) {
                    console.sendMessage("Usage: op <player>");
                    return;
                }
                ops.add(words[1].toLowerCase(Locale.ROOT));
                console.sendMessage("Made " + words[1] + " a server operator");
            }
            case "perm" -> {
                if (words.length < 3) {
                    console.sendMessage("Usage: perm <player> <permission> [true|false]");
                    return;
                }
                boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
                grants.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), n -> new ConcurrentHashMap<>()).put(words[2], value);
                console.sendMessage("Set " + words[2] + "=" + value + " for " + words[1]);
            }
            case "give" -> {
                Player player = words.length < 3 ? null : getPlayerExact(words[1]);
                Material material = words.length < 3 ? null : Arrays.stream(Material.values())
                        .filter(m -> m.name().equalsIgnoreCase(words[2])).findFirst().orElse(null);
                if (player == null || material == null) {
                    console.sendMessage("Usage: give <online player> <MATERIAL>");
                    return;
                }
                player.getInventory().setItemInMainHand(new ItemStack(material));
                console.sendMessage("Gave " + material + " to " + player.getName());
            }
            case "stop" -> stop();
            default -> dispatchCommand(console, line);
        }
    }

    /** Runs a plugin command (a chat line without its '/', or a console line) for the sender. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String name = commands.get(label);
        if (name == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // The command's plugin.yml permission is never tested before onCommand, unlike Bukkit,
        // which refuses senders lacking it. The usage is sent as one message, while Bukkit sends
        // it line by line.
        if (!plugin.onCommand(sender, new Command(name), label, args) && usages.containsKey(name)) {
            sender.sendMessage(usages.get(name));
        }
    }

    /** Disables the plugin and closes every connection. */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        LOG.info("Stopping server");
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        network.close();
        for (PaperPlayer player : players.values()) {
            player.online = false;
            player.connection().close();
        }
        players.clear();
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /** A permission set by `perm`, else the node's plugin.yml default; undeclared nodes are for operators, as in Bukkit. */
    boolean hasPermission(String name, String node, boolean op) {
        Boolean granted = grants.getOrDefault(name.toLowerCase(Locale.ROOT), Map.of()).get(node);
        if (granted != null) {
            return granted;
        }
        // Only these spellings are matched here; other values Bukkit accepts, such as yes or no,
        // fall through to op.
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    // ---- ServerNetwork.Listener: network threads hop to the main thread ----

    @Override
    public void onLogin(Connection c, String name, UUID uuid) {
        post(() -> {
            // Every player joins at 0, 64, 0 in the overworld, not at a saved position or the
            // world spawn as in Paper.
            PaperPlayer player = new PaperPlayer(this, c, new Location(worlds.get(OVERWORLD), 0.0, 64.0, 0.0), OVERWORLD);
            players.put(uuid, player);
            c.sendChannels(messenger.getIncomingChannels());
            LOG.info(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            sendPlayerList();
        });
    }

    @Override
    public void onChannels(Connection c, List<String> channels) {
        post(() -> {
            PaperPlayer player = players.get(c.uuid());
            for (String channel : player == null ? List.<String>of() : channels) {
                if (player.listen(channel)) {
                    pluginManager.callEvent(new PlayerRegisterChannelEvent(player, channel));
                }
            }
        });
    }

    @Override
    public void onPayload(Connection c, String channel, byte[] data) {
        post(() -> {
            PaperPlayer player = players.get(c.uuid());
            if (player != null) {
                messenger.dispatchIncomingMessage(player, channel, data);
            }
        });
    }

    @Override
    public void onCommand(Connection c, String line) {
        post(() -> {
            PaperPlayer player = players.get(c.uuid());
            if (player != null) {
                LOG.info(player.getName() + " issued server command: /" + line);
                dispatchCommand(player, line);
            }
        });
    }

    @Override
    public void onMove(Connection c, double x, double y, double z, String dimension) {
        post(() -> {
            PaperPlayer player = players.get(c.uuid());
            if (player != null) {
                World world = worlds.computeIfAbsent(dimension, d -> new World(d, World.Environment.NORMAL));
                player.location = new Location(world, x, y, z);
                player.dimension = dimension;
                sendPlayerList();
            }
        });
    }

    @Override
    public void onLeave(Connection c) {
        post(() -> {
            PaperPlayer player = players.get(c.uuid());
            if (player == null) {
                return;
            }
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(c.uuid());
            player.online = false;
            LOG.info(player.getName() + " left the game");
            sendPlayerList();
        });
    }

    private void sendPlayerList() {
        List<PlayerEntry> list = new ArrayList<>();
        for (PaperPlayer p : players.values()) {
            Location l = p.location;
            list.add(new PlayerEntry(p.getUniqueId(), p.getName(), l.getX(), l.getY(), l.getZ(), p.dimension));
        }
        for (PaperPlayer p : players.values()) {
            p.connection().sendPlayers(list);
        }
    }

    // ---- org.bukkit.Server ----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy: players who join or leave later don't show in it, unlike Bukkit's live
        // read-only view.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return id == null ? null : players.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (PaperPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }
}
