// Stand-in for the Bukkit API: the value kinds the callers store.
package org.bukkit.persistence;

/**
 * These types have no conversion methods here, unlike Bukkit's.
 */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() {
    };
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
