// Stand-in for the game's MinecraftServer (net.minecraft.server): the server's task queue (execute), tick
// counter, player list, levels (overworld, nether, end) and command dispatcher. The host runs the loop on one
// "Server thread": runAllTasks(), tickServer(), then its tick events, 20 times a second.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands(Commands.CommandSelection.DEDICATED);
    private final Consumer<String> console;
    private volatile Thread serverThread;
    private volatile int tickCount;

    /** @param console where the server's own messages (console command output, log lines) go */
    public MinecraftServer(Consumer<String> console) {
        this.console = console;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    /** Queues a task for the server thread; it runs at the next task drain, in order. */
    @Override
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs queued tasks (including ones they queue) until the queue is empty; exceptions are logged. */
    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (RuntimeException e) {
                console.accept("[Server thread/ERROR] Task failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** One tick: the tick counter goes up. */
    public void tickServer() { tickCount++; }

    public int getTickCount() { return tickCount; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** The level with this dimension id ("minecraft:the_nether"), or null. */
    public ServerLevel getLevel(String dimensionId) {
        for (ServerLevel level : levels.values()) {
            if (level.dimension().identifier().toString().equals(dimensionId)) return level;
        }
        return null;
    }

    public void setServerThread(Thread thread) { this.serverThread = thread; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** The console's own messages. */
    public void sendSystemMessage(Component message) { console.accept(message.getString()); }

    /** The console as a command source: operator level 4, in the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, overworld(), new PermissionSet(4), "Server", null, this);
    }
}
