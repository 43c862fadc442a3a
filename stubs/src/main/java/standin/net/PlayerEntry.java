// Stand-in game network (not part of the game): one row of the PLAYERS frame, a player with position and dimension.
package standin.net;

import java.util.UUID;

public record PlayerEntry(UUID uuid, String name, double x, double y, double z, String dimension) {
}
