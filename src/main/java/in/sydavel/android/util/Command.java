/*
 * An action that CommandFactory builds and callers run through process().
 */
package in.sydavel.android.util;

public interface Command {
    public void process();
}
