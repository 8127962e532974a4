// Stand-in for Maven's ArtifactVersion (org.apache.maven.artifact.versioning): a version, as the loaders report a
// mod's version; toString() gives it back as written. Written from the project's calls.
package org.apache.maven.artifact.versioning;

public interface ArtifactVersion {
}
