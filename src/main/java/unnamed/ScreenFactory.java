/*
 * Builds the Screen for an index; the loop calls it in state 0.
 */
package unnamed;

public interface ScreenFactory
{

    public Screen createScreen(byte screenIndex);
}
