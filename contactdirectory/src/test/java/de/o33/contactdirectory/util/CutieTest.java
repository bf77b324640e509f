/*
 * Tests the Cutie module with a 4-byte output buffer: shell commands run as the module user and as
 * root, and Asterisk application commands with and without a call leg. Tests set the system
 * properties host.version and host.callLegId, which reset clears after each test so they cannot
 * leak into the next.
 */
package de.o33.contactdirectory.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.impl.SimpleLog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stub.Host;

class CutieTest {

    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * The anonymous SimpleLog subclass records each message as a string, so tests can read the
     * last log line.
     */
    private final Host host = new Host(new SimpleLog("test") {
        @Override
        protected void log(final int type, final Object message, final Throwable t) {
            messages.add(String.valueOf(message));
        }
    });

    @AfterEach
    void reset() {
        System.clearProperty("host.version");
        System.clearProperty("host.callLegId");
    }

    private Cutie run(final String executeAs, final String command, final boolean executeAsRoot) throws Exception {
        final Cutie cutie = new Cutie();
        cutie.executeAs = executeAs;
        cutie.command = command;
        cutie.executeAsRoot = executeAsRoot;
        // With four bytes, each output keeps only its tail: "output\n" is cut to "put\n" and
        // "error\n" to "ror\n".
        cutie.bufferSize = 4;
        cutie.execute(host);
        return cutie;
    }

    @Test
    void runsShellCommandsAsModuleUserAndAsRootKeepingTheLastBytes() throws Exception {
        final Cutie user = run("Shell Command", "echo output; echo error >&2; exit 3", false);
        // The result code 3 comes from exit 3.
        assertEquals(List.of("put\n", "ror\n", 3), List.of(user.output, user.errorOutput, user.resultCode));

        // File names in the module repository before the root run, compared afterwards to show
        // that the run leaves no files behind.
        final Set<String> scripts = Set.of(Host.MODULE_REPO.list());
        // id -un prints "root\n", whose last four bytes are "oot\n".
        assertEquals("oot\n", run("Shell Command", "id -un", true).output);
        assertEquals(scripts, Set.of(Host.MODULE_REPO.list()));
    }

    @Test
    void before643ShellCommandsGoThroughSudo() throws Exception {
        System.setProperty("host.version", "6.4.2");
        // The "ab" prefix means an unset SUDO_USER would give "ab"; "root" as the last four bytes
        // shows that the variable was set and ended in root.
        assertEquals("root", run("Shell Command", "printf 'ab%s' \"$SUDO_USER\"", true).output);
    }

    @Test
    void asteriskApplicationCommandsNeedACallAndAWellFormedCommand() throws Exception {
        final String application = "Asterisk Application Command";
        // Without host.callLegId the command gives -10; once it is set, a missing closing
        // parenthesis gives -11 and a well-formed command gives 0.
        assertEquals(-10, run(application, "Dial(a|b)", false).resultCode);

        final UUID callLegId = UUID.randomUUID();
        System.setProperty("host.callLegId", callLegId.toString());
        assertEquals(-11, run(application, "Dial(a|b", false).resultCode);
        assertEquals(0, run(application, "Dial(a|b)", false).resultCode);
        // The expected line carries the application Dial, the text inside the parentheses shown as
        // [a|b], and the call leg id set above.
        assertEquals("Asterisk application Dial [a|b] on channel " + callLegId, messages.get(messages.size() - 1));
    }
}
