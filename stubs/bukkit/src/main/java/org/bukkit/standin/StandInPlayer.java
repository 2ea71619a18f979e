// Stand-in for the Bukkit API's online player: messages, sounds, op flag, permission attachments and an open menu.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile InventoryView view;
    private volatile boolean op;

    StandInPlayer(StandInServer server, String name, UUID id, boolean op) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
    }

    // Every message as sent, colour codes kept.
    public List<String> messages() {
        return messages;
    }

    // Every sound played to this player, by Sound name.
    public List<String> sounds() {
        return sounds;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are ignored and only the sound's name is recorded, whereas
        // Bukkit plays the sound at that spot, loudness and pitch.
        sounds.add(sound.name());
        System.out.println("[sound " + name + "] " + sound.name());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) == this;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(permission, op, attachments);
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String permission, boolean value) {
        // The plug-in argument is ignored, so the attachment belongs to no plug-in, unlike
        // Bukkit's.
        PermissionAttachment attachment = new PermissionAttachment();
        attachment.setPermission(permission, value);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public Location getLocation() {
        // A new default Location on every call, not the player's position as in Bukkit.
        return new Location();
    }

    // Closes the open menu first; a cancelled InventoryOpenEvent leaves nothing open.
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        InventoryView opened = new InventoryView(inventory, this);
        setView(opened);
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.callEvent(event);
        if (!event.isCancelled()) {
            return opened;
        }
        setView(null);
        return null;
    }

    // With no menu open: a view of the player's own (empty) crafting inventory.
    @Override
    public InventoryView getOpenInventory() {
        InventoryView open = view;
        return open != null ? open : new InventoryView(new StandInInventory(null, InventoryType.CRAFTING, 5), this);
    }

    // The view of a menu, or null.
    InventoryView openMenu() {
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView open = view;
        if (open != null) {
            setView(null);
            server.callEvent(new InventoryCloseEvent(open));
        }
    }

    private void setView(InventoryView opened) {
        if (view != null) {
            ((StandInInventory) view.getTopInventory()).viewers.remove(this);
        }
        view = opened;
        if (opened != null) {
            ((StandInInventory) opened.getTopInventory()).viewers.add(this);
        }
    }

    @Override
    public boolean isSleeping() {
        // Always false, unlike Bukkit, which reports whether the player is in a bed.
        return false;
    }

    /**
     * Does nothing, while Bukkit resends the inventory to the client.
     */
    @Override
    public void updateInventory() {
    }
}
