// Stand-in for the NeroLand core library's LinkSnapshotProvider (za.co.weldedor.nerolandcore.link): answers NeroLink
// snapshot requests for one module's sections, scoped to one player. Written from the project's calls.
package za.co.weldedor.nerolandcore.link;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonObject;

public interface LinkSnapshotProvider {

    String moduleId();

    int schemaVersion();

    List<String> sections();

    JsonObject snapshot(UUID player, String section, Map<String, String> params);
}
