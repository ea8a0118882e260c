/**
 * A loaded sound clip; PlayerCache is its one implementation.
 */
public interface AudioClip {
}
