// Stand-in for NeoForge's IModInfo (net.neoforged.neoforgespi.language): one mod's entry in its mods file.
// Written from the project's calls.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {

    String getModId();

    ArtifactVersion getVersion();
}
