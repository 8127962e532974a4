// Stand-in for a sibling mod's API: EconomyResult (za.co.weldedor.neroeconomy.api): the verdict on one charge and
// the translation key that words it. Written from the project's calls.
package za.co.weldedor.neroeconomy.api;

public record EconomyResult(boolean ok, String translationKey) {
}
