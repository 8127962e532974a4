// Stand-in for the NeroLand core library's MapScope (za.co.weldedor.nerolandcore.map): who a map layer is shown to.
// Written from the project's calls.
package za.co.weldedor.nerolandcore.map;

public enum MapScope {
    /** Only the viewer's own markers. */
    OWNER
}
