/* Stand-in for Mojang's Brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException) (no registry here serves it). */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
