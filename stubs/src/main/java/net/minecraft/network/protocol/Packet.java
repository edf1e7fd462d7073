// Stand-in for the server's internals, written for this project.
package net.minecraft.network.protocol;

import java.io.Serializable;

/** A packet; the stand-in's codec writes packets with Java serialization. */
public interface Packet extends Serializable {
}
