/**
 * Named by the Actor and Scene interfaces, which nothing in the game implements.
 */
public final class Enemy {
}
