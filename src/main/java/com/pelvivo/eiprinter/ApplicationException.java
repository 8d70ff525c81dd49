/*
 * Checked exception that carries a message and a separate string code in a public field.
 */
package com.pelvivo.eiprinter;

public class ApplicationException extends Exception {
    public String code;

    public ApplicationException(String message, String code) {
        super(message);
        this.code = code;
    }
}
