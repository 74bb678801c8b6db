// Stand-in for the Paper API: org.bukkit.event.entity.PlayerDeathEvent: drops, experience, keep flags, death message
// (fired through EntityDeathEvent's handler list, as on Paper).
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import java.util.List;

public class PlayerDeathEvent extends EntityDeathEvent {
    private Component deathMessage;
    private int newExp, newLevel, newTotalExp;
    private boolean keepLevel, keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, Component deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override public Player getEntity() { return (Player) entity; }
    public Player getPlayer() { return (Player) entity; }

    public Component deathMessage() { return deathMessage; }
    public void deathMessage(Component message) { this.deathMessage = message; }
    public String getDeathMessage() { return deathMessage == null ? null : LegacyComponentSerializer.legacySection().serialize(deathMessage); }
    public void setDeathMessage(String message) { this.deathMessage = message == null ? null : LegacyComponentSerializer.legacySection().deserialize(message); }

    public int getNewExp() { return newExp; }
    public void setNewExp(int exp) { newExp = exp; }
    public int getNewLevel() { return newLevel; }
    public void setNewLevel(int level) { newLevel = level; }
    public int getNewTotalExp() { return newTotalExp; }
    public void setNewTotalExp(int totalExp) { newTotalExp = totalExp; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keepLevel) { this.keepLevel = keepLevel; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keepInventory) { this.keepInventory = keepInventory; }
}
