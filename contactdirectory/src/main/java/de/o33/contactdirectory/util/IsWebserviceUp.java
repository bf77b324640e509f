/*
 * Reports whether anything accepts TCP connections on local port 8082 by opening a socket and
 * closing it at once. A refused connection, or one that does not connect within one second, sets
 * isRunning to false.
 */
package de.o33.contactdirectory.util;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

@Function
public class IsWebserviceUp implements IBaseExecutable {

    @OutputVar
    public Boolean isRunning = false;

    public void execute(IRuntimeEnvironment context) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 8082), 1000);
            isRunning = true;
        } catch (IOException e) {
            isRunning = false;
        }
    }
}
