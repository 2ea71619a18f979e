// Stand-in for the Bukkit API: a plain position (the stand-in has no world).
package org.bukkit;

public class Location {
}
