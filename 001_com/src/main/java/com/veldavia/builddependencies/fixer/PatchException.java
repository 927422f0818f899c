package com.veldavia.builddependencies.fixer;

/**
 * Thrown when a patch cannot be verified, prepared or applied. The message says which step failed.
 */
public class PatchException extends Exception {

    public PatchException(String message) {
        super(message);
    }

    public PatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
