/*
 * Unchecked, package-private exception carrying a message and optionally its cause.
 */
package pl.net.vallato.burze.error;

class BurzeException extends RuntimeException {
    public BurzeException(String msg) {
        super(msg);
    }

    public BurzeException(String msg, Exception e) {
        super(msg, e);
    }
}
