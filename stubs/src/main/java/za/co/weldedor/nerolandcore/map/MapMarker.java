// Stand-in for the NeroLand core library's MapMarker (za.co.weldedor.nerolandcore.map): one point on a map layer
// with its label, detail line and icon. Written from the project's calls.
package za.co.weldedor.nerolandcore.map;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public record MapMarker(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos,
        Optional<MapLabel> label, Optional<MapLabel> detail, Optional<Identifier> icon) {

    public static Builder builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) {
        return new Builder(id, layer, dimension, pos);
    }

    public static final class Builder {
        private final String id;
        private final Identifier layer;
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        @Nullable
        private MapLabel label;
        @Nullable
        private MapLabel detail;
        @Nullable
        private Identifier icon;

        private Builder(String id, Identifier layer, ResourceKey<Level> dimension, BlockPos pos) {
            this.id = Objects.requireNonNull(id, "id");
            this.layer = Objects.requireNonNull(layer, "layer");
            this.dimension = Objects.requireNonNull(dimension, "dimension");
            this.pos = Objects.requireNonNull(pos, "pos");
        }

        public Builder label(MapLabel label) {
            this.label = label;
            return this;
        }

        public Builder detail(MapLabel detail) {
            this.detail = detail;
            return this;
        }

        /** Overrides the layer's icon for this marker. */
        public Builder icon(Identifier icon) {
            this.icon = icon;
            return this;
        }

        public MapMarker build() {
            return new MapMarker(id, layer, dimension, pos, Optional.ofNullable(label), Optional.ofNullable(detail),
                    Optional.ofNullable(icon));
        }
    }
}
