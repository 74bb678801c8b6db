// Stand-in for the Paper API: org.bukkit.event.inventory.InventoryInteractEvent, a player acting on a view (cancellable).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
    private Result result = Result.DEFAULT;

    public InventoryInteractEvent(InventoryView transaction) { super(transaction); }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public void setResult(Result newResult) { result = newResult; }
    public Result getResult() { return result; }
    @Override public boolean isCancelled() { return result == Result.DENY; }
    /**
     * setCancelled(false) resets the result to DEFAULT here, whereas Bukkit sets it to ALLOW.
     */
    @Override public void setCancelled(boolean cancel) { result = cancel ? Result.DENY : Result.DEFAULT; }
}
