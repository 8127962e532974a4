// Stand-in for the NeroLand core library's UpgradeType (za.co.weldedor.nerolandcore.upgrade): the kinds of machine
// upgrade a core upgrade slot counts. Written from the project's calls.
package za.co.weldedor.nerolandcore.upgrade;

public enum UpgradeType {
    SPEED, EFFICIENCY, RANGE, CAPACITY
}
