// Stand-in for the NeroLand core library's LinkModuleInfo (za.co.weldedor.nerolandcore.link): what a mod announces
// about its NeroLink module (id, version, snapshot schema, sections and action ids). Written from the project's
// calls.
package za.co.weldedor.nerolandcore.link;

import java.util.List;

public record LinkModuleInfo(String moduleId, String modVersion, int schemaVersion, List<String> sections,
        List<String> actionIds) {

    public LinkModuleInfo {
        sections = List.copyOf(sections);
        actionIds = List.copyOf(actionIds);
    }
}
