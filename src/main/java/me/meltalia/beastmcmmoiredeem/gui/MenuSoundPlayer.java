/*
 * Plays menu sounds to a player, taking the sound name, volume and pitch from menu config paths,
 * with fallbacks at each level. play reads one shared sound entry. playItem first looks for a
 * sound set on the item itself and otherwise uses the shared entry. Both calls stop early for a
 * null or offline player, or when the parent section's Enabled flag is false. Volume and pitch
 * come from the entry first, then from its parent section, then from 0.7 and 1.0. Sound names are
 * turned into the Bukkit Sound enum, and an unknown name is logged and plays nothing.
 */
package me.meltalia.beastmcmmoiredeem.gui;

import java.util.Locale;

import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

final class MenuSoundPlayer {

    private final BeastMcMMORedeemPlugin pl;
    private final GuiMenuConfig menu;

    MenuSoundPlayer(BeastMcMMORedeemPlugin pl, GuiMenuConfig menu) {
        this.pl = pl;
        this.menu = menu;
    }

    void play(Player player, String soundPath, String fallbackSound) {
        // The gate reads the parent of the path: "Menus.Redeem.Sounds.Click" checks
        // "Menus.Redeem.Sounds.Enabled", which defaults to true.
        if (player == null || !player.isOnline() || !isGlobalEnabled(soundPath)) {
            return;
        }

        SoundSettings settings = readSound(soundPath, fallbackSound);
        if (settings == null || !settings.enabled || settings.sound == null) {
            return;
        }
        player.playSound(player.getLocation(), settings.sound, settings.volume, settings.pitch);
    }

    void playItem(Player player, String itemPath, String fallbackSoundPath, String fallbackSound) {
        // The gate uses the shared path's parent, not itemPath, so switching off the shared sounds
        // section also silences item-level overrides.
        if (player == null || !player.isOnline() || !isGlobalEnabled(fallbackSoundPath)) {
            return;
        }

        SoundSettings settings = readItemSound(itemPath, fallbackSoundPath, fallbackSound);
        if (settings == null || !settings.enabled || settings.sound == null) {
            return;
        }
        player.playSound(player.getLocation(), settings.sound, settings.volume, settings.pitch);
    }

    private SoundSettings readItemSound(String itemPath, String fallbackSoundPath, String fallbackSound) {
        // A blank item-level Sound returns null and mutes this item, even when a shared sound
        // exists.
        if (menu.exists(itemPath + ".Sound")) {
            String soundName = menu.rawString(itemPath + ".Sound", "");
            if (soundName == null || soundName.trim().isEmpty()) {
                return null;
            }
            // The fallback is resolved before the item sound, so an invalid fallback name is
            // logged even when the item sound is valid.
            Sound fallback = resolveSound(fallbackSound, fallbackSoundPath);
            Sound sound = resolveSound(soundName, itemPath + ".Sound");
            if (sound == null) {
                sound = fallback;
            }
            // An item's SoundVolume defaults to the shared section's Volume and then to 0.7, never
            // to the shared entry's own Volume; pitch follows the same rule.
            float volume = (float) menu.decimal(itemPath + ".SoundVolume", defaultVolume(fallbackSoundPath));
            float pitch = (float) menu.decimal(itemPath + ".SoundPitch", defaultPitch(fallbackSoundPath));
            return new SoundSettings(true, sound, volume, pitch);
        }

        return readSound(fallbackSoundPath, fallbackSound);
    }

    private SoundSettings readSound(String path, String fallbackSound) {
        // Only an explicit Enabled set to false disables the sound; a missing Enabled key leaves
        // it on.
        if (menu.exists(path + ".Enabled") && !menu.bool(path + ".Enabled", true)) {
            return null;
        }

        String soundName;
        // Two config shapes are accepted: a section whose Sound key holds the name, or a plain
        // value at the path itself. With neither, fallbackSound is used.
        if (menu.isSection(path)) {
            soundName = menu.rawString(path + ".Sound", fallbackSound);
        } else if (menu.exists(path)) {
            soundName = menu.rawString(path, fallbackSound);
        } else {
            soundName = fallbackSound;
        }

        if (soundName == null || soundName.trim().isEmpty()) {
            return null;
        }

        // An unknown name yields a null sound, and play then returns without a sound.
        Sound sound = resolveSound(soundName, path);
        // For the plain-value shape, path + ".Volume" is read as well; if it is absent, the parent
        // section's Volume applies, then 0.7.
        float volume = (float) menu.decimal(path + ".Volume", defaultVolume(path));
        float pitch = (float) menu.decimal(path + ".Pitch", defaultPitch(path));
        return new SoundSettings(true, sound, volume, pitch);
    }

    private boolean isGlobalEnabled(String soundPath) {
        String parent = parentPath(soundPath);
        return parent == null || menu.bool(parent + ".Enabled", true);
    }

    private float defaultVolume(String path) {
        String parent = parentPath(path);
        return (float) (parent == null ? 0.7D : menu.decimal(parent + ".Volume", 0.7D));
    }

    private float defaultPitch(String path) {
        String parent = parentPath(path);
        return (float) (parent == null ? 1.0D : menu.decimal(parent + ".Pitch", 1.0D));
    }

    /**
     * "a.b.c" gives "a.b"; a path with no dot, or whose only dot is at index 0, gives null, which
     * counts as enabled and uses the built-in defaults.
     */
    private String parentPath(String path) {
        if (path == null) {
            return null;
        }

        int lastDot = path.lastIndexOf('.');
        if (lastDot <= 0) {
            return null;
        }

        return path.substring(0, lastDot);
    }

    private Sound resolveSound(String soundName, String path) {
        if (soundName == null || soundName.trim().isEmpty()) {
            return null;
        }

        try {
            // The name is trimmed, upper-cased with the English locale, and '-', ' ' and '.'
            // become '_'. For example "ui.button click" becomes "UI_BUTTON_CLICK".
            return Sound.valueOf(soundName.trim().toUpperCase(Locale.ENGLISH)
                    .replace('-', '_')
                    .replace(' ', '_')
                    .replace('.', '_'));
        } catch (IllegalArgumentException ignored) {
            pl.getLogger().warning("Invalid sound at " + path + ": " + soundName);
            return null;
        }
    }

    /**
     * Each instance these methods create has enabled set to true; a disabled sound is signalled by
     * returning null instead.
     */
    private static final class SoundSettings {
        private final boolean enabled;
        private final Sound sound;
        private final float volume;
        private final float pitch;

        private SoundSettings(boolean enabled, Sound sound, float volume, float pitch) {
            this.enabled = enabled;
            this.sound = sound;
            this.volume = volume;
            this.pitch = pitch;
        }
    }
}
