/* Stand-in for Cobalt's org.squiddev.cobalt.compiler.CompileException (no registry here serves Cobalt). */
package org.squiddev.cobalt.compiler;

public class CompileException extends Exception {
    public CompileException(String message) { super(message); }
}
