/*
 * Stand-in for the maker's vibration helper, which is not available. GameMIDlet only declares a
 * field of this type, so the class is empty.
 */
public class SumeaVibra {
}
