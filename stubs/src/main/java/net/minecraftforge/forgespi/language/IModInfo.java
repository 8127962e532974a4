// Stand-in for Forge's IModInfo (net.minecraftforge.forgespi.language): one mod's entry in its mods file.
// Written from the project's calls.
package net.minecraftforge.forgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {

    String getModId();

    ArtifactVersion getVersion();
}
