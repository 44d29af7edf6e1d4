/*
 * Checks that the name rules reject a path separator, a leading dot and a name one character over
 * MAX_NAME_LENGTH, and that a name written by commandName parses back unchanged, with or without a
 * trailing confirm.
 */
package com.galvavan.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BackupNamesTest {
    @Test
    void badNamesAreRefused() {
        assertNull(BackupNames.nameProblem("My save 2"));
        assertNotNull(BackupNames.nameProblem("a/b"));
        assertNotNull(BackupNames.nameProblem(".hidden"));
        assertNotNull(BackupNames.nameProblem("x".repeat(BackupLimits.MAX_NAME_LENGTH + 1)));
    }

    @Test
    void commandNamesParseBackWithConfirm() {
        // The cases cover a space, a name that itself ends in the word confirm, and a name holding
        // a quote and a backslash.
        for (String name : new String[] {"my save", "old confirm", "\"quoted\\"}) {
            CommandFlags.NameConfirm typed = CommandFlags.parseNameConfirm(BackupNames.commandName(name) + " confirm");
            assertEquals(name, typed.name());
            assertTrue(typed.confirm());
            assertEquals(name, CommandFlags.parseNameConfirm(BackupNames.commandName(name)).name());
        }
    }
}
