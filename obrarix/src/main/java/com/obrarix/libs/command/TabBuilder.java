package com.obrarix.libs.command;

/**
 * Builds a command's tab completions; see Completable.getCompletionBuilder.
 */
public interface TabBuilder {
}
