/*
 * Shows the items left in a stored grave in a 54-slot paged view: 45 item slots above a bottom row
 * with arrows, a close button and an info paper. open creates a CollectHolder and inventory and
 * renders them, while refresh re-renders an inventory that is already open with the same holder.
 * Each render rebuilds the holder's slot map, linking view slots to ItemRef values that name
 * either a numbered grave slot or the helmet, so a click can find the grave entry it hit. The
 * holder also carries the grave id and the original item and XP counts passed to open.
 */
package relish.relishDeath.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.database.SmartSQLiteManager;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.util.PlayerPaginator;
import relish.relishDeath.util.SoundUtil;
import relish.relishDeath.util.TimeUtil;

public class GraveCollectGUI {
    private static final int GUI_SIZE = 54;
    private static final int ITEM_SLOTS = 45;
    private final RelishDeath plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    public GraveCollectGUI(RelishDeath plugin){ this.plugin = plugin; }
    /**
     * The original item and XP counts are only stored in the holder; rendering does not use them.
     */
    public void open(Player player, SmartSQLiteManager.GraveData grave, int originalItemCount, int originalXpAmount){
        if(player==null||grave==null||grave.uuid==null) return;
        int page = PlayerPaginator.getPlayerPage(player);
        CollectHolder holder = new CollectHolder(grave.uuid, originalItemCount, originalXpAmount);
        Inventory inv = Bukkit.createInventory(holder, GUI_SIZE, MessageUtil.parse(MessageUtil.getConfig("gui.grave-collect.title")));
        holder.setInventory(inv);
        render(inv, grave, holder, player, page);
        player.openInventory(inv);
        SoundUtil.uiOpen(plugin, player);
    }
    public void refresh(Inventory inv, SmartSQLiteManager.GraveData grave, CollectHolder holder, Player player){
        if(inv==null||grave==null||holder==null) return;
        int page = PlayerPaginator.getPlayerPage(player);
        render(inv, grave, holder, player, page);
    }
    private void render(Inventory inv, SmartSQLiteManager.GraveData grave, CollectHolder holder, Player player, int page){
    // Clearing first stops items and buttons from the previous page or render from staying behind.
    inv.clear();
    List<Map.Entry<ItemRef, ItemStack>> entries = new ArrayList<>();
    // Null and air entries are dropped, and the shown stacks are clones, so changes to the view's
    // stacks do not touch the grave's own stacks.
    if(grave.items!=null){ for(Map.Entry<Integer, ItemStack> e : grave.items.entrySet()){ if(e.getValue()!=null && e.getValue().getType()!=Material.AIR){ entries.add(Map.entry(ItemRef.slot(e.getKey()), e.getValue().clone())); } } }
    if(grave.helmet!=null && grave.helmet.getType()!=Material.AIR){ entries.add(Map.entry(ItemRef.helmet(), grave.helmet.clone())); }
    // Numbered slots sort ascending and the helmet's key of Integer.MAX_VALUE puts it last; for
    // example, slots 3 and 0 plus a helmet show as 0, 3, helmet.
    entries.sort(Comparator.comparingInt(a -> a.getKey().sortKey()));
    // Cleared before refilling so no mapping from an earlier render points at a slot that now
    // holds something else.
    holder.slotMap.clear();
    // 46 entries gives 2 pages, but 0 entries gives 0 pages, which clamps the page to 0 and the
    // start index to -45.
    int totalPages = (int)Math.ceil(entries.size()/(double)ITEM_SLOTS);
    if(page>totalPages){ page = totalPages; PlayerPaginator.setPlayerPage(player, page); }
    int startIndex = (page-1)*ITEM_SLOTS;
    // The entryIndex >= 0 check is what keeps an empty grave (start index -45) from reading
    // outside the list: every index from -45 to -1 is skipped.
    for(int i=0;i<ITEM_SLOTS;i++){ int entryIndex = startIndex + i; if(entryIndex >= 0 && entryIndex < entries.size()){ inv.setItem(i, entries.get(entryIndex).getValue()); holder.slotMap.put(i, entries.get(entryIndex).getKey()); } }
    addNavigationItem(inv, 45, Material.ARROW, MessageUtil.getConfig("gui.common.nav.previous.title"), page>1 ? MessageUtil.getConfig("gui.common.nav.previous.lore", "page", String.valueOf(page-1)) : "");
    addNavigationItem(inv, 53, Material.ARROW, MessageUtil.getConfig("gui.common.nav.next.title"), page<totalPages ? MessageUtil.getConfig("gui.common.nav.next.lore", "page", String.valueOf(page+1)) : "");
    inv.setItem(49, createCloseButton());
    // On the last page the next arrow in slot 53 is replaced by the info paper, and with 0 pages
    // the check 0 >= 0 also shows it.
    if(page>=totalPages){ inv.setItem(53, createInfoItem(grave, entries.size())); }
    }
    /**
     * Lore is set only when configured lines exist, so an empty list leaves the button with just
     * its name.
     */
    private ItemStack createCloseButton(){ ItemStack close = new ItemStack(Material.BARRIER); ItemMeta meta = close.getItemMeta(); if(meta!=null){ meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("gui.grave-collect.close.title"))); List<String> loreLines = MessageUtil.getConfigList("gui.grave-collect.close.lore"); if(!loreLines.isEmpty()){ List<Component> lore = new ArrayList<>(); for(String line : loreLines){ lore.add(miniMessage.deserialize(line)); } meta.lore(lore); } close.setItemMeta(meta); } return close; }
    /**
     * {count} is the total of non-air entries across all pages. {expires} is "n/a" when
     * expirationTime is 0 or less, and otherwise the milliseconds left from now, passed to
     * TimeUtil.formatDuration.
     */
    private ItemStack createInfoItem(SmartSQLiteManager.GraveData grave, int remainingCount){ ItemStack info = new ItemStack(Material.PAPER); ItemMeta meta = info.getItemMeta(); if(meta!=null){ meta.displayName(miniMessage.deserialize(MessageUtil.getConfig("gui.grave-collect.info.title"))); List<Component> lore = new ArrayList<>(); List<String> loreLines = MessageUtil.getConfigList("gui.grave-collect.info.lore"); String expires = "n/a"; if(grave.expirationTime>0){ expires = TimeUtil.formatDuration(grave.expirationTime - System.currentTimeMillis()); } for(String line : loreLines){ lore.add(miniMessage.deserialize(line.replace("{count}", String.valueOf(remainingCount)).replace("{expires}", expires))); } meta.lore(lore); info.setItemMeta(meta);} return info; }
    /**
     * Blank or null lore leaves the arrow without lore, which is how the first and last pages show
     * a disabled direction.
     */
    private void addNavigationItem(Inventory inv, int slot, Material material, String name, String lore){ ItemStack item = new ItemStack(material); ItemMeta meta = item.getItemMeta(); if(meta!=null){ meta.displayName(miniMessage.deserialize(name)); if(lore!=null && !lore.isBlank()){ List<Component> loreList = new ArrayList<>(); loreList.add(miniMessage.deserialize(lore)); meta.lore(loreList);} item.setItemMeta(meta);} inv.setItem(slot, item); }
    /**
     * getSlotMap returns the live map that render fills, so callers see the current page's
     * slot-to-ItemRef links.
     */
    public static final class CollectHolder implements InventoryHolder { private final UUID graveId; private final int originalItemCount; private final int originalXpAmount; private Inventory inventory; private final Map<Integer, ItemRef> slotMap = new HashMap<>(); public CollectHolder(UUID graveId, int originalItemCount, int originalXpAmount){ this.graveId=graveId; this.originalItemCount=originalItemCount; this.originalXpAmount=originalXpAmount; } public UUID getGraveId(){ return graveId;} public int getOriginalItemCount(){ return originalItemCount;} public int getOriginalXpAmount(){ return originalXpAmount;} public Map<Integer, ItemRef> getSlotMap(){ return slotMap; } public void setInventory(Inventory inventory){ this.inventory=inventory; } @Override public Inventory getInventory(){ return inventory; } }
    /**
     * Sealed to exactly two kinds of reference; sortKey sets the display order used by render.
     */
    public sealed interface ItemRef permits ItemRef.SlotRef, ItemRef.HelmetRef {
        record SlotRef(int slot) implements ItemRef { @Override public int sortKey(){ return slot; } }
        record HelmetRef() implements ItemRef { @Override public int sortKey(){ return Integer.MAX_VALUE; } }
        int sortKey();
        static ItemRef slot(int s){ return new SlotRef(s); }
        static ItemRef helmet(){ return new HelmetRef(); }
    }
}
