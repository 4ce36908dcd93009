/**
 * Holds one hall of fame entry: a name with its score.
 */
public final class ScoreEntry {

	String name;
	int score;

	public final void set(String name, int score) {
		this.name = name;
		this.score = score;
	}
}
