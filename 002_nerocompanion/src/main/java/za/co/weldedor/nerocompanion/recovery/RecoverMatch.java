package za.co.weldedor.nerocompanion.recovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Which lost companions a recover query resolves to.
 */
public final class RecoverMatch {
	private RecoverMatch() {}

	/**
	 * The entries a query selects: companions named {@code query}, or, when no name
	 * matches, companions of entity type {@code query}. A blank query selects every entry.
	 */
	public static List<LedgerEntry> select(List<LedgerEntry> lost, String query) {
		// A null query and a blank one both select everything, and the caller gets the input list
		// itself, not a copy.
		String q = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
		if (q.isEmpty()) {
			return lost;
		}
		List<LedgerEntry> byName = new ArrayList<>();
		for (LedgerEntry entry : lost) {
			// Names match exactly after stripping and lowercasing; an unnamed companion never
			// matches by name.
			if (entry.snapshot().name().map(n -> n.toLowerCase(Locale.ROOT).equals(q)).orElse(false)) {
				byName.add(entry);
			}
		}
		if (!byName.isEmpty()) {
			return byName;
		}
		// A spaced query such as "iron golem" becomes "iron_golem". Only the type's path is
		// compared, so its namespace is ignored. The result is empty when neither names nor types
		// match.
		String type = q.replace(' ', '_');
		List<LedgerEntry> byType = new ArrayList<>();
		for (LedgerEntry entry : lost) {
			if (entry.snapshot().type().getPath().equals(type)) {
				byType.add(entry);
			}
		}
		return byType;
	}
}
