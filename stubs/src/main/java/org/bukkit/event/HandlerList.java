package org.bukkit.event;

/**
 * Stand-in for the Bukkit API's HandlerList. The stand-in host finds handlers by their parameter
 * type, so this only marks an event class as callable.
 */
public class HandlerList {
}
