// Stand-in for Maven's DefaultArtifactVersion (org.apache.maven.artifact.versioning): a version kept as the text it
// was written as. Written from the project's calls.
package org.apache.maven.artifact.versioning;

import java.util.Objects;

public class DefaultArtifactVersion implements ArtifactVersion {

    private final String version;

    public DefaultArtifactVersion(String version) {
        this.version = Objects.requireNonNull(version, "version");
    }

    @Override
    public String toString() {
        return version;
    }
}
