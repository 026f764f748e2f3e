/**
 * Named by the Scene interface, which nothing in the game implements.
 */
public final class Item {
}
