// Stand-in server: loads plug-in jars from <root>/plugins by their plugin.yml, runs a main thread at 20 ticks a second
// with the scheduler, holds one flat world and the players, and takes console lines (stdin or the test API below).
// Everything a player or the console is shown, and every item or orb dropped in the world, is printed and kept.
//
// Console lines (each runs on the main thread; run() waits for it):
//   join NAME [op] | quit NAME | as NAME <command line> (leading slash optional) | give NAME MATERIAL [AMOUNT]
//   xp NAME LEVELS (adds levels) | tp NAME X Y Z (PlayerTeleportEvent)
//   kill NAME [by OTHER | CAUSE] | respawn NAME | use NAME (right-click the nearest visible Interaction within 5 blocks)
//   click NAME RAWSLOT [left|right|shift|double] | close NAME | inv NAME (print inventory and XP)
//   perm NAME NODE true|false|unset | tab NAME|console <command line> | wait TICKS | stop
//   anything else: a command run by the console (e.g. "rd reload").
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

public class StandInServer implements Server {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static final long TICK_NANOS = 50_000_000L;

    private final File root, pluginsDir;
    private final Logger logger;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler;
    private final World world;
    private final ConsoleCommandSender console;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> saved = new ConcurrentHashMap<>();          // state of players who quit
    private final Map<UUID, long[]> played = new ConcurrentHashMap<>();         // first, last
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, int[]> pendingXpReset = new ConcurrentHashMap<>(); // newLevel, newExp, newTotalExp

    private final Map<String, List<String>> shown = new ConcurrentHashMap<>();
    private final List<String> consoleLines = Collections.synchronizedList(new ArrayList<>());
    private final List<String> drops = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<String>> sounds = new ConcurrentHashMap<>();
    private final Map<String, Integer> particles = new ConcurrentHashMap<>();

    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private volatile long tick;
    private volatile boolean running, stopped;
    private Thread mainThread;

    // ------------------------------------------------------------------------------------------------ test API

    /** Starts a server in root (plug-in jars in root/plugins): loads and enables them, then ticks. */
    public static StandInServer start(File root) {
        StandInServer server = new StandInServer(root);
        Bukkit.setServer(server);
        CompletableFuture<Void> started = new CompletableFuture<>();
        server.running = true;
        server.mainThread = new Thread(() -> {
            try {
                server.startup();
                started.complete(null);
            } catch (Throwable t) {
                started.completeExceptionally(t);
                return;
            }
            server.loop();
        }, "Server thread");
        server.mainThread.start();
        try {
            started.get();
        } catch (InterruptedException | ExecutionException e) {
            server.running = false;
            Bukkit.setServer(null);
            HandlerList.unregisterAll();
            throw new IllegalStateException("The stand-in server failed to start", e instanceof ExecutionException ? e.getCause() : e);
        }
        return server;
    }

    /** Runs one console line on the main thread and waits for it (see the class comment of the console commands). */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].equalsIgnoreCase("wait") && !isPrimaryThread()) { ticks(w.length > 1 ? parseInt(w[1]) : 1); return; }
        if (isPrimaryThread()) { execute(line); return; }
        if (line.trim().equalsIgnoreCase("stop")) { stop(); return; }
        if (stopped) throw new IllegalStateException("The server has stopped");
        onMainThread(() -> { execute(line); return null; });
    }

    /** Waits until n more ticks have run. */
    public void ticks(int n) {
        if (isPrimaryThread()) throw new IllegalStateException("ticks() cannot wait on the main thread");
        long target = tick + n;
        synchronized (tickLock) {
            while (tick < target && running) {
                try {
                    tickLock.wait(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The plain-text lines shown to that player so far. */
    public List<String> shown(String playerName) {
        List<String> l = shown.get(playerName);
        if (l == null) return List.of();
        synchronized (l) { return new ArrayList<>(l); }
    }

    /** The lines the console sender was sent. */
    public List<String> console() { synchronized (consoleLines) { return new ArrayList<>(consoleLines); } }

    /** The drop lines: "dropped DIAMOND x5 at world 10.5 64 3.5", "dropped XP 30 at world ...". */
    public List<String> drops() { synchronized (drops) { return new ArrayList<>(drops); } }

    /** The sounds played to that player (names). */
    public List<String> sounds(String playerName) {
        List<String> l = sounds.get(playerName);
        if (l == null) return List.of();
        synchronized (l) { return new ArrayList<>(l); }
    }

    /** Particles spawned in the world through World.spawnParticle, counted by particle name. */
    public Map<String, Integer> worldParticles() { return new HashMap<>(particles); }

    /** Forgets the shown, console, drop and sound lines kept so far. */
    public void clearShown() {
        shown.values().forEach(l -> { synchronized (l) { l.clear(); } });
        consoleLines.clear();
        drops.clear();
        sounds.values().forEach(l -> { synchronized (l) { l.clear(); } });
    }

    /** The online player of that name (exact, any case), or null. */
    public Player player(String name) { return getPlayerExact(name); }

    public World world() { return world; }

    /** Tab completions of a command line ("rd l") for an online player, or for the console when senderName is null. */
    public List<String> tabComplete(String senderName, String commandLine) {
        return onMainThread(() -> complete(senderName == null ? console : requirePlayer(senderName), commandLine));
    }

    /** Runs the job on the main thread (at once when already on it) and waits for its result. */
    private <T> T onMainThread(java.util.concurrent.Callable<T> job) {
        CompletableFuture<T> f = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                f.complete(job.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        };
        if (isPrimaryThread()) task.run(); else jobs.add(task);
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Disables the plug-ins (onDisable, their tasks cancelled, class loaders closed) and stops the threads. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        if (isPrimaryThread()) {
            shutdown();
        } else {
            CompletableFuture<Void> done = new CompletableFuture<>();
            jobs.add(() -> {
                try { shutdown(); } finally { done.complete(null); }
            });
            try {
                done.get(60, TimeUnit.SECONDS);
                mainThread.join(10_000);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Shutdown did not finish cleanly", e);
            }
        }
        scheduler.shutdown();
        synchronized (tickLock) { tickLock.notifyAll(); }
        Bukkit.setServer(null);
        HandlerList.unregisterAll();
        out("[Server] Stopped");
    }

    /** Console: root = the current directory; reads lines from stdin until "stop" or end of input. */
    public static void main(String[] args) throws IOException {
        StandInServer server = start(new File(".").getAbsoluteFile());
        out("Ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equalsIgnoreCase("stop")) break;
            if (line.isBlank()) continue;
            try {
                server.run(line);
            } catch (RuntimeException e) {
                out("[Server] error: " + e.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }

    // ------------------------------------------------------------------------------------------------ setup

    private StandInServer(File root) {
        this.root = root.getAbsoluteFile();
        this.pluginsDir = new File(this.root, "plugins");
        this.logger = Logger.getLogger("StandInServer");
        for (var h : logger.getHandlers()) logger.removeHandler(h);
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        ConsoleHandler handler = new ConsoleHandler() {
            @Override public synchronized void publish(LogRecord record) {
                if (isLoggable(record)) out(getFormatter().format(record).stripTrailing());
            }
        };
        handler.setFormatter(new Formatter() {
            private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
            @Override public synchronized String format(LogRecord r) {
                StringBuilder sb = new StringBuilder("[").append(time.format(new Date(r.getMillis()))).append(' ')
                        .append(r.getLevel().getName()).append("]: ").append(formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append('\n').append(sw);
                }
                return sb.toString();
            }
        });
        handler.setLevel(Level.INFO);
        logger.addHandler(handler);
        this.pluginManager = new PluginManager(logger);
        this.scheduler = new BukkitScheduler(logger);
        this.world = new World(this, "world");
        this.console = new ConsoleCommandSender(this);
    }

    private void startup() throws Exception {
        pluginsDir.mkdirs();
        logger.info("Starting stand-in server in " + root);
        PluginDescriptionFile peDesc = new PluginDescriptionFile(PacketEventsPlugin.NAME, PacketEventsPlugin.VERSION, PacketEventsPlugin.class.getName());
        JavaPlugin pe = JavaPlugin.instantiate(PacketEventsPlugin.class, this, peDesc, new File(pluginsDir, PacketEventsPlugin.NAME),
                null, StandInServer.class.getClassLoader());
        pluginManager.addPlugin(pe);
        pluginManager.enablePlugin(pe);

        Map<String, Object[]> found = new LinkedHashMap<>(); // name -> {description, jar}
        File[] jars = pluginsDir.listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar)) {
                    ZipEntry e = jf.getEntry("plugin.yml");
                    if (e == null) { logger.severe("Could not load '" + jar + "': no plugin.yml"); continue; }
                    try (InputStream in = jf.getInputStream(e)) {
                        PluginDescriptionFile d = new PluginDescriptionFile(in);
                        found.put(d.getName(), new Object[]{d, jar});
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Could not load '" + jar + "'", ex);
                }
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        Set<String> done = new HashSet<>(Set.of(PacketEventsPlugin.NAME));
        boolean progress = true;
        while (!found.isEmpty() && progress) {
            progress = false;
            for (var it = found.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                PluginDescriptionFile d = (PluginDescriptionFile) entry.getValue()[0];
                boolean ready = true;
                for (String dep : d.getDepend()) {
                    if (!done.contains(dep) && !found.containsKey(dep)) {
                        logger.severe("Could not load '" + entry.getValue()[1] + "': Unknown/missing dependency plugins: [" + dep + "]");
                        it.remove();
                        ready = false;
                        progress = true;
                        break;
                    }
                    if (!done.contains(dep)) ready = false;
                }
                if (!ready) continue;
                for (String soft : d.getSoftDepend()) if (found.containsKey(soft) && !done.contains(soft)) ready = false;
                if (!ready) continue;
                it.remove();
                progress = true;
                JavaPlugin p = load(d, (File) entry.getValue()[1]);
                if (p != null) { loaded.add(p); done.add(d.getName()); }
            }
        }
        for (String left : found.keySet()) logger.severe("Could not load '" + left + "': circular dependency");
        for (JavaPlugin p : loaded) pluginManager.enablePlugin(p);
        logger.info("Done; " + loaded.size() + " plug-in(s) loaded");
    }

    private JavaPlugin load(PluginDescriptionFile d, File jar) {
        try {
            logger.info("Loading " + d.getFullName());
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            loaders.add(loader);
            Class<? extends JavaPlugin> main = Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class);
            JavaPlugin p = JavaPlugin.instantiate(main, this, d, new File(pluginsDir, d.getName()), jar, loader);
            pluginManager.addPlugin(p);
            for (var c : d.getCommands().entrySet()) registerCommand(p, c.getKey(), c.getValue());
            p.onLoad();
            return p;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Could not load '" + jar + "' in folder '" + pluginsDir + "'", t);
            return null;
        }
    }

    private void registerCommand(Plugin p, String name, Map<String, Object> spec) {
        PluginCommand c = new PluginCommand(name, p);
        if (spec.get("description") != null) c.setDescription(spec.get("description").toString());
        if (spec.get("usage") != null) c.setUsage(spec.get("usage").toString());
        if (spec.get("permission") != null) c.setPermission(spec.get("permission").toString());
        if (spec.get("permission-message") != null) c.setPermissionMessage(spec.get("permission-message").toString());
        List<String> aliases = new ArrayList<>();
        Object a = spec.get("aliases");
        if (a instanceof List<?> l) l.forEach(x -> aliases.add(x.toString()));
        else if (a != null) aliases.add(a.toString());
        c.setAliases(aliases);
        String lower = name.toLowerCase(Locale.ROOT);
        commands.putIfAbsent(lower, c);
        commands.put(p.getName().toLowerCase(Locale.ROOT) + ":" + lower, c);
        for (String al : aliases) commands.putIfAbsent(al.toLowerCase(Locale.ROOT), c);
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait > 0) { // console jobs run between ticks; a due tick is never held back by them
                Runnable job;
                try {
                    job = jobs.poll(wait, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                    break;
                }
                if (job != null) {
                    runJob(job);
                    continue;
                }
            }
            if (!running) break;
            long now = System.nanoTime();
            next = Math.max(next + TICK_NANOS, now - 10 * TICK_NANOS); // catch up a little after a long job, no more
            try {
                scheduler.mainThreadHeartbeat(tick + 1);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception in tick " + (tick + 1), t);
            }
            synchronized (tickLock) {
                tick++;
                tickLock.notifyAll();
            }
        }
        Runnable job; // leftover jobs (e.g. the shutdown) still run
        while ((job = jobs.poll()) != null) runJob(job);
    }

    private void runJob(Runnable job) {
        try {
            job.run();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in a console job", t);
        }
    }

    private void shutdown() {
        logger.info("Stopping the server");
        pluginManager.clearPlugins();
        for (URLClassLoader l : loaders) {
            try { l.close(); } catch (IOException e) { logger.log(Level.WARNING, "Could not close a plug-in class loader", e); }
        }
        loaders.clear();
        for (Player p : online) { p.setOnline(false); saved.put(p.getUniqueId(), p); }
        online.clear();
        running = false;
    }

    // ------------------------------------------------------------------------------------------------ output

    private static final Object OUT = new Object();

    static void out(String line) {
        synchronized (OUT) { System.out.println(line); }
    }

    /** Prints and keeps a line shown to a player (one entry per text line). */
    public void show(Player p, String text) {
        List<String> l = shown.computeIfAbsent(p.getName(), k -> Collections.synchronizedList(new ArrayList<>()));
        for (String line : text.split("\n", -1)) {
            l.add(line);
            out("[" + p.getName() + "] " + line);
        }
    }

    public void showConsole(String text) {
        for (String line : text.split("\n", -1)) {
            consoleLines.add(line);
            out("[Console] " + line);
        }
    }

    /** "gui: title" then one line per filled slot of the top inventory. */
    public void showGui(Player p, InventoryView view) {
        StringBuilder sb = new StringBuilder("gui: ").append(PLAIN.serialize(view.title()));
        Inventory top = view.getTopInventory();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack s = top.getItem(i);
            if (s != null) sb.append("\n  slot ").append(i).append(": ").append(describe(s));
        }
        show(p, sb.toString());
    }

    /** DIAMOND x5 "Name" lore: line 1 | line 2 */
    public static String describe(ItemStack s) {
        StringBuilder sb = new StringBuilder(s.getType().name()).append(" x").append(s.getAmount());
        ItemMeta m = s.hasItemMeta() ? s.getItemMeta() : null;
        if (m != null && m.hasDisplayName()) sb.append(" \"").append(PLAIN.serialize(m.displayName())).append('"');
        if (m != null && m.hasLore()) {
            List<String> lines = new ArrayList<>();
            for (Component c : m.lore()) lines.add(PLAIN.serialize(c));
            sb.append(" lore: ").append(String.join(" | ", lines));
        }
        return sb.toString();
    }

    static String num(double d) {
        BigDecimal b = BigDecimal.valueOf(d).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
    }

    public static String where(Location l) {
        return (l.getWorld() == null ? "?" : l.getWorld().getName()) + " " + num(l.getX()) + " " + num(l.getY()) + " " + num(l.getZ());
    }

    public void recordDrop(ItemStack item, Location at) {
        String line = "dropped " + describe(item).replaceFirst(" lore: .*$", "") + " at " + where(at);
        drops.add(line);
        out("[World] " + line);
    }

    public void recordOrb(int experience, Location at) {
        String line = "dropped XP " + experience + " at " + where(at);
        drops.add(line);
        out("[World] " + line);
    }

    public void recordSound(Player p, String sound) {
        sounds.computeIfAbsent(p.getName(), k -> Collections.synchronizedList(new ArrayList<>())).add(sound);
    }

    public void recordParticles(String particle, int count) { particles.merge(particle, count, Integer::sum); }

    private static void info(String text) { out("[Server] " + text); }

    // ------------------------------------------------------------------------------------------------ console lines

    private void execute(String rawLine) {
        String line = rawLine.trim();
        if (line.isEmpty()) return;
        String[] w = line.split("\\s+");
        String cmd = w[0].toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "join" -> {
                need(w, 2, "join NAME [op]");
                join(w[1], w.length > 2 && w[2].equalsIgnoreCase("op"));
            }
            case "quit" -> { need(w, 2, "quit NAME"); quit(requirePlayer(w[1])); }
            case "as" -> {
                need(w, 3, "as NAME <command line>");
                Player p = requirePlayer(w[1]);
                dispatchCommand(p, line.split("\\s+", 3)[2]);
            }
            case "give" -> {
                need(w, 3, "give NAME MATERIAL [AMOUNT]");
                Player p = requirePlayer(w[1]);
                Material m = Material.matchMaterial(w[2]);
                if (m == null || !m.isItem() || m.isAir()) throw new IllegalArgumentException("Unknown item: " + w[2]);
                int amount = w.length > 3 ? parseInt(w[3]) : 1;
                int left = amount;
                while (left > 0) {
                    int n = Math.min(left, m.getMaxStackSize());
                    for (ItemStack rest : p.getInventory().addItem(new ItemStack(m, n)).values()) world.dropItemNaturally(p.getLocation(), rest);
                    left -= n;
                }
                info("Gave " + amount + " " + m + " to " + p.getName());
            }
            case "xp" -> {
                need(w, 3, "xp NAME LEVELS");
                Player p = requirePlayer(w[1]);
                p.setLevel(p.getLevel() + parseInt(w[2]));
                p.setTotalExperience(totalExpFor(p.getLevel(), p.getExp()));
                info(p.getName() + " is now level " + p.getLevel());
            }
            case "tp" -> {
                need(w, 5, "tp NAME X Y Z");
                Player p = requirePlayer(w[1]);
                Location to = new Location(world, parseDouble(w[2]), parseDouble(w[3]), parseDouble(w[4]),
                        p.getLocation().getYaw(), p.getLocation().getPitch());
                boolean ok = p.teleport(to, PlayerTeleportEvent.TeleportCause.COMMAND);
                info(ok ? "Teleported " + p.getName() + " to " + where(p.getLocation()) : "Teleport of " + p.getName() + " was cancelled");
            }
            case "kill" -> {
                need(w, 2, "kill NAME [by OTHER | CAUSE]");
                Player p = requirePlayer(w[1]);
                if (p.isDead()) throw new IllegalArgumentException(p.getName() + " is already dead");
                Entity killer = null;
                EntityDamageEvent.DamageCause cause = p.getLocation().getY() < world.getMinHeight()
                        ? EntityDamageEvent.DamageCause.VOID : EntityDamageEvent.DamageCause.KILL;
                if (w.length > 3 && w[2].equalsIgnoreCase("by")) {
                    killer = requirePlayer(w[3]);
                    cause = EntityDamageEvent.DamageCause.ENTITY_ATTACK;
                } else if (w.length > 2) {
                    try {
                        cause = EntityDamageEvent.DamageCause.valueOf(w[2].toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("Unknown damage cause: " + w[2]);
                    }
                }
                killPlayer(p, killer, cause);
            }
            case "respawn" -> {
                need(w, 2, "respawn NAME");
                Player p = requirePlayer(w[1]);
                if (!p.isDead()) throw new IllegalArgumentException(p.getName() + " is not dead");
                respawnPlayer(p);
            }
            case "use" -> { need(w, 2, "use NAME"); use(requirePlayer(w[1])); }
            case "click" -> {
                need(w, 3, "click NAME SLOT [left|right|shift|double]");
                click(requirePlayer(w[1]), parseInt(w[2]), w.length > 3 ? w[3].toLowerCase(Locale.ROOT) : "left");
            }
            case "close" -> {
                need(w, 2, "close NAME");
                Player p = requirePlayer(w[1]);
                p.closeInventory(InventoryCloseEvent.Reason.PLAYER);
            }
            case "inv" -> {
                need(w, 2, "inv NAME");
                Player p = requirePlayer(w[1]);
                StringBuilder sb = new StringBuilder(p.getName() + ": level " + p.getLevel() + ", exp " + num(p.getExp())
                        + ", total " + p.getTotalExperience() + ", health " + num(p.getHealth()) + (p.isDead() ? ", dead" : "")
                        + ", at " + where(p.getLocation()));
                ItemStack[] c = p.getInventory().getContents();
                for (int i = 0; i < c.length; i++) if (c[i] != null) sb.append("\n[Server]   slot ").append(i).append(": ").append(describe(c[i]));
                if (!p.getItemOnCursor().getType().isAir()) sb.append("\n[Server]   cursor: ").append(describe(p.getItemOnCursor()));
                info(sb.toString());
            }
            case "perm" -> {
                need(w, 4, "perm NAME NODE true|false|unset");
                Player p = requirePlayer(w[1]);
                p.setPermission(w[2], w[3].equalsIgnoreCase("unset") ? null : Boolean.parseBoolean(w[3]));
                info("Set " + w[2] + " of " + p.getName() + " to " + w[3]);
            }
            case "tab" -> {
                need(w, 3, "tab NAME|console <command line>");
                CommandSender sender = w[1].equalsIgnoreCase("console") ? console : requirePlayer(w[1]);
                info("completions: " + complete(sender, rawLine.stripLeading().split("\\s+", 3)[2])); // keeps a trailing space
            }
            case "wait" -> throw new IllegalArgumentException("wait cannot run on the main thread");
            default -> dispatchCommand(console, line);
        }
    }

    private static void need(String[] w, int n, String usage) {
        if (w.length < n) throw new IllegalArgumentException("Usage: " + usage);
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new IllegalArgumentException("Not a number: " + s); }
    }

    private static double parseDouble(String s) {
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { throw new IllegalArgumentException("Not a number: " + s); }
    }

    private Player requirePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return p;
    }

    static int totalExpFor(int level, float progress) {
        int total = 0;
        for (int l = 0; l < level; l++) total += Player.expToLevel(l);
        return total + Math.round(progress * Player.expToLevel(level));
    }

    // ------------------------------------------------------------------------------------------------ players

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = null;
        for (var e : names.entrySet()) if (e.getValue().equalsIgnoreCase(name)) { id = e.getKey(); name = e.getValue(); }
        if (id == null) id = offlineUuid(name);
        long now = System.currentTimeMillis();
        long[] times = played.computeIfAbsent(id, k -> new long[]{now, now});
        names.put(id, name);
        Player p = new Player(this, name, id, times[0]);
        Player old = saved.remove(id);
        if (old != null) {
            p.getInventory().setContents(old.getInventory().getContents());
            p.setLevel(old.getLevel());
            p.setExp(old.getExp());
            p.setTotalExperience(old.getTotalExperience());
            p.placeIn(world, old.getLocation());
            p.setMaxHealth(old.getMaxHealth());
            p.setDead(old.isAwaitingRespawn());
            if (!old.isAwaitingRespawn()) p.setHealth(old.getHealth());
            p.setGameMode(old.getGameMode());
            old.getExplicitPermissions().forEach(p::setPermission);
        } else {
            p.placeIn(world, world.getSpawnLocation());
        }
        if (op) ops.add(id);
        online.add(p);
        p.setOnline(true);
        info(name + " joined at " + where(p.getLocation()) + (isOp(id) ? " (op)" : ""));
        PlayerJoinEvent event = new PlayerJoinEvent(p, Component.text(name + " joined the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) broadcast(event.joinMessage());
    }

    private void quit(Player p) {
        p.closeInventory(InventoryCloseEvent.Reason.DISCONNECT);
        PlayerQuitEvent event = new PlayerQuitEvent(p, Component.text(p.getName() + " left the game", NamedTextColor.YELLOW));
        pluginManager.callEvent(event);
        online.remove(p);
        p.setOnline(false);
        played.get(p.getUniqueId())[1] = System.currentTimeMillis();
        saved.put(p.getUniqueId(), p);
        if (event.quitMessage() != null) broadcast(event.quitMessage());
        info(p.getName() + " left");
    }

    /**
     * A death: for a killer, an EntityDamageByEntityEvent first (a cancelled one prevents the death); then the
     * PlayerDeathEvent with every inventory item as drops (a cancelled one: the player lives on, health restored).
     * Afterwards, unless keepInventory, the inventory is cleared;
     * the remaining drops and droppedExp (as an orb) go into the world; the XP reset (unless keepLevel) happens on respawn.
     */
    public void killPlayer(Player p, Entity killer, EntityDamageEvent.DamageCause cause) {
        if (cause != null) {
            double dmg = Math.max(p.getHealth(), 1);
            EntityDamageEvent damage = killer != null
                    ? new EntityDamageByEntityEvent(killer, p, cause, dmg)
                    : new EntityDamageEvent(p, cause, dmg);
            pluginManager.callEvent(damage);
            if (damage.isCancelled()) {
                info("The damage to " + p.getName() + " was cancelled");
                return;
            }
            p.setLastDamageCause(damage);
        }
        p.setKiller(killer instanceof Player k ? k : null);
        p.setDead(true);
        p.setHealth(0);
        p.closeInventory(InventoryCloseEvent.Reason.DEATH);
        Location at = p.getLocation();
        List<ItemStack> dropList = new ArrayList<>();
        for (ItemStack s : p.getInventory().getContents()) if (s != null) dropList.add(s.clone());
        int droppedExp = Math.min(p.getLevel() * 7, 100);
        String how = killer != null ? " was slain by " + killer.getName()
                : cause == EntityDamageEvent.DamageCause.VOID ? " fell out of the world" : " died";
        PlayerDeathEvent event = new PlayerDeathEvent(p, dropList, droppedExp, Component.text(p.getName() + how));
        info(p.getName() + how + " at " + where(at));
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            p.setDead(false);
            p.setHealth(p.getMaxHealth());
            info("The death of " + p.getName() + " was cancelled");
            return;
        }
        if (event.deathMessage() != null) broadcast(event.deathMessage());
        if (!event.getKeepInventory()) p.getInventory().clear();
        for (ItemStack s : event.getDrops()) {
            if (s != null && !s.getType().isAir() && s.getAmount() > 0) world.dropItemNaturally(at, s);
        }
        if (event.getDroppedExp() > 0) world.spawnExperienceOrb(at, event.getDroppedExp());
        if (event.getKeepLevel()) pendingXpReset.remove(p.getUniqueId());
        else pendingXpReset.put(p.getUniqueId(), new int[]{event.getNewLevel(), event.getNewExp(), event.getNewTotalExp()});
    }

    /** PlayerRespawnEvent at the world spawn (changeable), then the player lives again there. */
    public void respawnPlayer(Player p) {
        PlayerRespawnEvent event = new PlayerRespawnEvent(p, world.getSpawnLocation(), false, false, PlayerRespawnEvent.RespawnReason.DEATH);
        pluginManager.callEvent(event);
        int[] reset = pendingXpReset.remove(p.getUniqueId());
        if (reset != null) {
            p.setLevel(reset[0]);
            p.setExp(0);
            p.setTotalExperience(reset[2]);
            p.giveExp(reset[1]);
        }
        p.setDead(false);
        p.setHealth(p.getMaxHealth());
        p.setLastDamageCause(null);
        p.setKiller(null);
        p.moveTo(event.getRespawnLocation());
        info(p.getName() + " respawned at " + where(p.getLocation()));
    }

    /** Right-clicks the nearest Interaction entity within 5 blocks that the player can see. */
    private void use(Player p) {
        Location eye = p.getEyeLocation();
        Interaction best = null;
        double bestD = 25.0;
        for (Interaction i : world.getEntitiesByClass(Interaction.class)) {
            if (!i.isValid() || !p.canSee(i)) continue;
            double d = Math.min(i.getLocation().distanceSquared(eye), i.getLocation().distanceSquared(p.getLocation()));
            if (d <= bestD) { best = i; bestD = d; }
        }
        if (best == null) { info(p.getName() + " has no Interaction entity in reach"); return; }
        info(p.getName() + " uses the Interaction at " + where(best.getLocation()));
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(p, best, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
    }

    private static boolean empty(ItemStack s) { return s == null || s.getType().isAir() || s.getAmount() <= 0; }

    /** An InventoryClickEvent for a raw slot of the open view; when not cancelled its effect is applied. */
    private void click(Player p, int raw, String how) {
        InventoryView view = p.getOpenInventory();
        if (raw != InventoryView.OUTSIDE && (raw < 0 || raw >= view.countSlots())) {
            throw new IllegalArgumentException("Raw slot " + raw + " is outside the view (0-" + (view.countSlots() - 1) + ")");
        }
        ClickType type = switch (how) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift", "shift-left", "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift-right", "shift_right" -> ClickType.SHIFT_RIGHT;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> throw new IllegalArgumentException("Click must be left, right, shift or double: " + how);
        };
        ItemStack current = raw == InventoryView.OUTSIDE ? null : view.getItem(raw);
        ItemStack cursor = p.getItemOnCursor();
        InventoryAction action;
        if (type == ClickType.DOUBLE_CLICK) {
            action = empty(cursor) ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
        } else if (type.isShiftClick()) {
            action = empty(current) ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (raw == InventoryView.OUTSIDE) {
            action = empty(cursor) ? InventoryAction.NOTHING : type.isLeftClick() ? InventoryAction.DROP_ALL_CURSOR : InventoryAction.DROP_ONE_CURSOR;
        } else if (empty(cursor)) {
            action = empty(current) ? InventoryAction.NOTHING : type.isLeftClick() ? InventoryAction.PICKUP_ALL : InventoryAction.PICKUP_HALF;
        } else if (empty(current)) {
            action = type.isLeftClick() ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_ONE;
        } else if (current.isSimilar(cursor)) {
            int room = current.getMaxStackSize() - current.getAmount();
            if (room <= 0) action = InventoryAction.NOTHING;
            else if (type.isRightClick()) action = InventoryAction.PLACE_ONE;
            else action = cursor.getAmount() <= room ? InventoryAction.PLACE_ALL : InventoryAction.PLACE_SOME;
        } else {
            action = InventoryAction.SWAP_WITH_CURSOR;
        }
        InventoryType.SlotType slotType = view.getSlotType(raw);
        InventoryClickEvent event = new InventoryClickEvent(view, slotType, raw, type, action);
        pluginManager.callEvent(event);
        boolean stillOpen = p.getOpenInventory() == view;
        info(p.getName() + " clicked slot " + raw + " (" + type + ", " + action + ")"
                + (event.isCancelled() ? ": cancelled" : stillOpen ? "" : ": the view was replaced"));
        if (event.isCancelled() || !stillOpen) return;
        apply(p, view, raw, action);
    }

    private void apply(Player p, InventoryView view, int raw, InventoryAction action) {
        ItemStack current = raw == InventoryView.OUTSIDE ? null : view.getItem(raw);
        ItemStack cursor = p.getItemOnCursor();
        switch (action) {
            case PICKUP_ALL -> { p.setItemOnCursor(current); view.setItem(raw, null); }
            case PICKUP_HALF -> {
                ItemStack take = current.clone();
                take.setAmount((current.getAmount() + 1) / 2);
                ItemStack keep = current.clone();
                keep.setAmount(current.getAmount() / 2);
                p.setItemOnCursor(take);
                view.setItem(raw, keep);
            }
            case PLACE_ALL, PLACE_SOME -> {
                if (empty(current)) {
                    view.setItem(raw, cursor);
                    p.setItemOnCursor(null);
                } else {
                    int move = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
                    ItemStack placed = current.clone();
                    placed.setAmount(current.getAmount() + move);
                    view.setItem(raw, placed);
                    ItemStack rest = cursor.clone();
                    rest.setAmount(cursor.getAmount() - move);
                    p.setItemOnCursor(rest.getAmount() > 0 ? rest : null);
                }
            }
            case PLACE_ONE -> {
                ItemStack placed = cursor.clone();
                placed.setAmount(empty(current) ? 1 : current.getAmount() + 1);
                view.setItem(raw, placed);
                ItemStack rest = cursor.clone();
                rest.setAmount(cursor.getAmount() - 1);
                p.setItemOnCursor(rest.getAmount() > 0 ? rest : null);
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack c = cursor.clone();
                p.setItemOnCursor(current);
                view.setItem(raw, c);
            }
            case DROP_ALL_CURSOR -> { world.dropItemNaturally(p.getLocation(), cursor); p.setItemOnCursor(null); }
            case DROP_ONE_CURSOR -> {
                ItemStack one = cursor.clone();
                one.setAmount(1);
                world.dropItemNaturally(p.getLocation(), one);
                ItemStack rest = cursor.clone();
                rest.setAmount(cursor.getAmount() - 1);
                p.setItemOnCursor(rest.getAmount() > 0 ? rest : null);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory top = view.getTopInventory();
                boolean fromTop = raw < top.getSize();
                if (!fromTop && top.getType() == InventoryType.CRAFTING) return; // nothing to move into
                Inventory target = fromTop ? view.getBottomInventory() : top;
                Map<Integer, ItemStack> rest = target.addItem(current.clone());
                view.setItem(raw, rest.isEmpty() ? null : rest.get(0));
            }
            case COLLECT_TO_CURSOR -> { // fills the cursor from like stacks anywhere in the view, top first
                ItemStack collected = cursor.clone();
                for (int i = 0; i < view.countSlots() && collected.getAmount() < collected.getMaxStackSize(); i++) {
                    ItemStack s = view.getItem(i);
                    if (empty(s) || !s.isSimilar(collected)) continue;
                    int take = Math.min(s.getAmount(), collected.getMaxStackSize() - collected.getAmount());
                    collected.setAmount(collected.getAmount() + take);
                    ItemStack rest = s.clone();
                    rest.setAmount(s.getAmount() - take);
                    view.setItem(i, rest.getAmount() > 0 ? rest : null);
                }
                p.setItemOnCursor(collected);
            }
            default -> { }
        }
    }

    // ------------------------------------------------------------------------------------------------ permissions, ops

    public boolean isOp(UUID id) { return ops.contains(id); }

    public void setOp(UUID id, boolean op) { if (op) ops.add(id); else ops.remove(id); }

    /** Explicit setting, else a declared parent's child entry, else the declared default, else op only. */
    public boolean hasPermission(Player p, String node) { return resolve(p, node.toLowerCase(Locale.ROOT), 0); }

    private boolean resolve(Player p, String node, int depth) {
        Boolean explicit = p.getExplicitPermissions().get(node);
        if (explicit != null) return explicit;
        if (depth < 8) {
            for (Permission parent : pluginManager.getPermissions()) {
                for (var child : parent.getChildren().entrySet()) {
                    if (child.getKey().equalsIgnoreCase(node) && resolve(p, parent.getName().toLowerCase(Locale.ROOT), depth + 1)) {
                        return child.getValue();
                    }
                }
            }
        }
        Permission declared = pluginManager.getPermission(node);
        if (declared == null) {
            for (Permission d : pluginManager.getPermissions()) if (d.getName().equalsIgnoreCase(node)) declared = d;
        }
        return declared != null ? declared.getDefault().getValue(p.isOp()) : p.isOp();
    }

    long firstPlayed(UUID id) { long[] t = played.get(id); return t == null ? 0 : t[0]; }

    public long lastPlayed(UUID id) { long[] t = played.get(id); return t == null ? 0 : t[1]; }

    // ------------------------------------------------------------------------------------------------ commands

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, label, args);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    private List<String> complete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length <= 1) {
            List<String> names = new ArrayList<>();
            for (var e : commands.entrySet()) {
                if (e.getKey().startsWith(parts[0].toLowerCase(Locale.ROOT)) && e.getValue().testPermissionSilent(sender)) names.add(e.getKey());
            }
            Collections.sort(names);
            return names;
        }
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        List<String> out = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return out == null ? List.of() : new ArrayList<>(out);
    }

    // ------------------------------------------------------------------------------------------------ Server API

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(new ArrayList<>(online)); }
    @Override public int getMaxPlayers() { return 20; }

    @Override public Player getPlayerExact(String name) {
        if (name == null) return null;
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Exact name first, else the online player whose name starts with it (the closest in length). */
    @Override public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null || name == null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : online) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) { found = p; delta = d; }
            }
        }
        return found;
    }

    @Override public Player getPlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new StandInOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new StandInOfflinePlayer(this, id, names.get(id));
    }

    @Override public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (var e : names.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return new StandInOfflinePlayer(this, e.getKey(), e.getValue());
        return null;
    }

    @Override public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> out = new ArrayList<>();
        for (UUID id : names.keySet()) out.add(getOfflinePlayer(id));
        return out.toArray(new OfflinePlayer[0]);
    }

    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public World getWorld(UUID uid) { return world.getUID().equals(uid) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    @Override public int broadcast(Component message) {
        for (Player p : online) p.sendMessage(message);
        return online.size();
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size) { return new Inventory(owner, InventoryType.CHEST, size, null); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(owner, InventoryType.CHEST, size, title); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(owner, InventoryType.CHEST, size,
                title == null ? null : net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.legacySection().deserialize(title));
    }
    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type) { return new Inventory(owner, type, type.getDefaultSize(), null); }
    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) { return new Inventory(owner, type, type.getDefaultSize(), title); }

    @Override public PlayerProfile createProfile(UUID id, String name) { return new PlayerProfile(id, name); }
    @Override public PlayerProfile createProfile(UUID id) { return new PlayerProfile(id, names.get(id)); }
    @Override public PlayerProfile createProfile(String name) { return new PlayerProfile(null, name); }
}
