/*
 * Checked exception that wraps another exception as its cause and adds nothing else.
 */
package eu.ixroto.buscoruna.support;

class ChainedException extends Exception {
    public ChainedException(Exception cause) {
        super(cause);
    }
}
