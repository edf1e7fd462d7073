// Stand-in for the Paper server API, written for this project.
package org.bukkit.event;

/** Base of every event the plugin manager dispatches. */
public abstract class Event {
    /** Allow, deny or leave to the server an action an event is about. */
    public enum Result { DENY, DEFAULT, ALLOW }
}
