// Stand-in for a sibling mod's API: Hazard (za.co.weldedor.nerospace.api): an environmental hazard at a position.
// Written from the project's calls.
package za.co.weldedor.nerospace.api;

public enum Hazard {
    NONE, RADIATION
}
