/*
 * Callback interface with one method taking no arguments.
 */
package cc.fenlabex.printservice.callback;

public interface Callback {

    void callback();
}
