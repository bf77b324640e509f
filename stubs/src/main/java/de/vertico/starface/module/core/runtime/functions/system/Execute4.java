// Stand-in for the PBX host: runs a shell command with bash as the current user.
package de.vertico.starface.module.core.runtime.functions.system;

import de.vertico.commons.io.CircularByteArrayOutputStream;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.io.IOException;

public class Execute4 implements IBaseExecutable {

    public String command = "";
    public int bufferSize = 1024;
    public String output = "";
    public String errorOutput = "";
    public int resultCode = 0;

    @Override
    public void execute(final IRuntimeEnvironment context) throws Exception {
        run("bash", "-c", command);
    }

    /** Waits for the end, keeping the last bufferSize bytes of each stream. */
    void run(final String... command) throws Exception {
        final Process process = new ProcessBuilder(command).start();
        final CircularByteArrayOutputStream out = new CircularByteArrayOutputStream(bufferSize);
        final CircularByteArrayOutputStream err = new CircularByteArrayOutputStream(bufferSize);
        final Thread errReader = new Thread(() -> {
            try {
                process.getErrorStream().transferTo(err);
            } catch (final IOException e) {
                // stream closed
            }
        });
        errReader.start();
        process.getInputStream().transferTo(out);
        errReader.join();
        resultCode = process.waitFor();
        output = new String(out.toByteArray());
        errorOutput = new String(err.toByteArray());
    }
}
