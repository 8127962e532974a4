// Stand-in for a sibling mod's API: NeroLogisticsStorage (za.co.weldedor.nerologistics.api): each level's logistics
// networks as a run builds them: storage nodes (drive bays holding up to a number of items) and cables, each
// belonging to a named network. Items go into one node, or into a network's nodes in the order they were added.
// Written from the project's calls.
package za.co.weldedor.nerologistics.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class NeroLogisticsStorage {

    private static final class Stored {
        final ItemStack kind;
        long count;

        Stored(ItemStack kind, long count) {
            this.kind = kind;
            this.count = count;
        }
    }

    private static final class Node {
        final String network;
        final long capacity;
        final List<Stored> contents = new ArrayList<>();

        Node(String network, long capacity) {
            this.network = network;
            this.capacity = capacity;
        }

        long used() {
            long total = 0L;
            for (Stored s : contents) {
                total += s.count;
            }
            return total;
        }

        long insert(ItemStack stack, long amount, boolean simulate) {
            long moved = Math.max(0L, Math.min(amount, capacity - used()));
            if (simulate || moved == 0L) {
                return moved;
            }
            for (Stored s : contents) {
                if (ItemStack.isSameItemSameComponents(s.kind, stack)) {
                    s.count += moved;
                    return moved;
                }
            }
            contents.add(new Stored(stack.copyWithCount(1), moved));
            return moved;
        }
    }

    private static final class Grid {
        /** Every block on a network (cables and nodes) and the network it belongs to. */
        final Map<BlockPos, String> members = new HashMap<>();
        final Map<BlockPos, Node> nodes = new LinkedHashMap<>();
    }

    private static final Map<ServerLevel, Grid> GRIDS = new WeakHashMap<>();

    private NeroLogisticsStorage() {
    }

    /** Places a storage node holding up to {@code capacity} items on {@code network}. */
    public static void addStorageNode(ServerLevel level, BlockPos pos, String network, long capacity) {
        Grid grid = grid(level);
        synchronized (grid) {
            BlockPos at = pos.immutable();
            grid.members.put(at, network);
            grid.nodes.put(at, new Node(network, Math.max(0L, capacity)));
        }
    }

    public static boolean isStorageNode(ServerLevel level, BlockPos pos) {
        Grid grid = grid(level);
        synchronized (grid) {
            return grid.nodes.containsKey(pos);
        }
    }

    public static boolean hasNetworkAt(ServerLevel level, BlockPos pos) {
        Grid grid = grid(level);
        synchronized (grid) {
            return grid.members.containsKey(pos);
        }
    }

    /** Stores the stack in the node at the position; returns how many items were (or would be) taken. */
    public static long insertAt(ServerLevel level, BlockPos pos, ItemStack stack, boolean simulate) {
        if (stack == null || stack.isEmpty()) {
            return 0L;
        }
        Grid grid = grid(level);
        synchronized (grid) {
            Node node = grid.nodes.get(pos);
            return node == null ? 0L : node.insert(stack, stack.getCount(), simulate);
        }
    }

    /** Stores the stack across the nodes of the network at the position; returns how many items were taken. */
    public static long insertIntoNetwork(ServerLevel level, BlockPos pos, ItemStack stack, boolean simulate) {
        if (stack == null || stack.isEmpty()) {
            return 0L;
        }
        Grid grid = grid(level);
        synchronized (grid) {
            String network = grid.members.get(pos);
            if (network == null) {
                return 0L;
            }
            long left = stack.getCount();
            for (Node node : grid.nodes.values()) {
                if (left <= 0L) {
                    break;
                }
                if (node.network.equals(network)) {
                    left -= node.insert(stack, left, simulate);
                }
            }
            return stack.getCount() - left;
        }
    }

    /** What the node at the position holds, one stack per kind of item (counts may exceed a stack's size). */
    public static List<ItemStack> contents(ServerLevel level, BlockPos pos) {
        Grid grid = grid(level);
        synchronized (grid) {
            Node node = grid.nodes.get(pos);
            List<ItemStack> out = new ArrayList<>();
            if (node != null) {
                for (Stored s : node.contents) {
                    out.add(s.kind.copyWithCount((int) Math.min(Integer.MAX_VALUE, s.count)));
                }
            }
            return out;
        }
    }

    private static Grid grid(ServerLevel level) {
        synchronized (GRIDS) {
            return GRIDS.computeIfAbsent(level, l -> new Grid());
        }
    }
}
