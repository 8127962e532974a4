// Stand-in for Forge's Capability (net.minecraftforge.common.capabilities): a kind of object that block entities
// and others can expose; one instance per type, from CapabilityManager. Written from the project's calls.
package net.minecraftforge.common.capabilities;

public final class Capability<T> {

    private final String name;

    Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
