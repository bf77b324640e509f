/*
 * Runs a command for other module functions and leaves the result in public output fields that
 * callers read after execute returns. execute picks one of three paths. The Asterisk application
 * type runs on the caller's channel. On STARFACE 6.4.3 or later a command goes to the platform's
 * Execute4 or ExecuteAsRoot functions. On earlier versions the class starts sudo and bash itself
 * with Runtime.exec. execute sets the context field first, and each helper reads it, so helpers
 * cannot run before execute.
 */
package de.o33.contactdirectory.util;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.vertico.commons.io.CircularByteArrayOutputStream;
import de.vertico.starface.StarfaceReleaseInfo;
import de.vertico.starface.module.core.model.Visibility;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.annotations.Function;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;
import de.vertico.starface.module.core.runtime.functions.callHandling.audio.StopBackgroundPlayback;
import de.vertico.starface.module.core.runtime.functions.system.Execute4;
import de.vertico.starface.module.core.runtime.functions.system.ExecuteAsRoot;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Executes a shell command (as the module user or as root) or an Asterisk application command
 * on the active channel, collecting output, error output and result code.
 */
@Function(visibility = Visibility.Private)
public class Cutie implements IBaseExecutable {

	/**
	 * Account used for non-root commands on the direct Runtime.exec path; useradd is run for it
	 * before every such command and its exit code is discarded.
	 */
	private static final String EXECUTE_USER = "moduleuser";
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	private static final String SHELL_COMMAND = "Shell Command";
	private static final String ASTERISK_APPLICATION_COMMAND = "Asterisk Application Command";
	private static final String ASTERISK_CLI_COMMAND = "Asterisk CLI Command";

	/**
	 * Compared ignoring case. Only the Asterisk application value has its own path, and any other
	 * value, including the CLI one, goes down a shell path.
	 */
	@InputVar(possibleValues = {SHELL_COMMAND,
			ASTERISK_APPLICATION_COMMAND,
			ASTERISK_CLI_COMMAND})
	public String executeAs = SHELL_COMMAND;
	
	@InputVar
	public String command = "";

    @InputVar
    public boolean executeAsRoot = false;
	
	/**
	 * Passed to Execute4 and ExecuteAsRoot, and used as the capacity of each circular output
	 * buffer on the direct path.
	 */
	@InputVar
	public int bufferSize = DEFAULT_BUFFER_SIZE;
	
	@OutputVar
	public String output = "";
	
	@OutputVar
	public String errorOutput = "";
	
	/**
	 * Exit code of a shell command. The Asterisk path sets -10 when there is no channel and -11
	 * when the command cannot be parsed. When an Asterisk command is issued, this keeps its prior
	 * value.
	 */
	@OutputVar
	public int resultCode = 0;
	
	/**
	 * Set at the start of execute so the helpers can reach the log, the provider and the call.
	 */
	private IRuntimeEnvironment context = null;
	
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
	    this.context = context;
	    // The elapsed time is logged only on the direct Runtime.exec path.
	    long startTime = System.currentTimeMillis();
	    
		if (executeAs.equalsIgnoreCase(ASTERISK_APPLICATION_COMMAND)) {
			executeAsteriskApplicationCommand();
		} else if (this.isHardenedStarface()) {
			executeShellCommand();
        } else {
            context.getLog().debug("Executing "+executeAs+": "+command);
            executeUnsecureShellCommand();
            context.getLog().debug("Execution took "+(System.currentTimeMillis()-startTime)+" ms");
        }
	}

	/**
	 * @return true if the STARFACE version is at least 6.4.3
	 */
	private boolean isHardenedStarface() {

        // Splits a version such as "6.4.3" into [6, 4, 3]. A part that is not an integer throws
        // NumberFormatException out of execute.
        String[] versionStrings = StarfaceReleaseInfo.getVersion().split(Pattern.quote("."));
        List<Integer> versionParts = new ArrayList<>(4);
        for(String version : versionStrings) {
            versionParts.add(Integer.parseInt(version));
        }

        // Checked as major, then minor, then patch. For example, 6.4.2 fails the third check,
        // while 6.5.0 and 7.0 pass. The patch part is read only when major is 6 and minor is 4, so
        // a two-part "6.4" throws IndexOutOfBoundsException.
        if (versionParts.get(0) < 6) {
            return false;
        }

        if (versionParts.get(0) == 6 && versionParts.get(1) < 4) {
            return false;
        }

        if (versionParts.get(0) == 6 && versionParts.get(1) == 4 && versionParts.get(2) < 3) {
            return false;
        }
        return true;
    }

	private void executeShellCommand() throws Exception {

	    if(executeAsRoot) {
            // ExecuteAsRoot is given a script path rather than a command string, so the command
            // goes into a bash script with a random UUID name to keep concurrent runs apart.
            String scriptFile = "/var/starface/module/modules/repo/" + UUID.randomUUID().toString() + ".sh";
            PrintWriter writer = new PrintWriter(scriptFile, "UTF-8");
            writer.println("#!/bin/bash");
            writer.println(this.command);
            writer.flush();
            writer.close();

            File script = new File(scriptFile);
            script.setExecutable(true);

		    ExecuteAsRoot exe = new ExecuteAsRoot();
		    exe.commandFile = scriptFile;
		    exe.bufferSize = this.bufferSize;
		    exe.execute(this.context);
		    this.output = exe.output;
		    this.errorOutput = exe.errorOutput;
		    this.resultCode = exe.resultCode;

            // Reached only when ExecuteAsRoot returns normally; if it throws, the script file
            // stays in the repo directory.
            Files.delete(Paths.get(scriptFile));
        }
        else {
            Execute4 exe = new Execute4();
            exe.command = this.command;
            exe.bufferSize = this.bufferSize;
            exe.execute(this.context);
            this.output = exe.output;
            this.errorOutput = exe.errorOutput;
            this.resultCode = exe.resultCode;

        }
	}

    private void executeUnsecureShellCommand() throws Exception {

        Process proc;
        if(executeAsRoot) {
            // The command is fed to bash on standard input instead of as an argument. Closing the
            // stream ends that input, so bash can finish and exit.
            proc = Runtime.getRuntime().exec("sudo -u root  bash -s");
            proc.getOutputStream().write(this.command.getBytes());
            proc.getOutputStream().close();
        }
        else {
            Runtime.getRuntime().exec("useradd " + EXECUTE_USER).waitFor();
            proc = Runtime.getRuntime().exec("sudo -u " + EXECUTE_USER + " bash -s");
            proc.getOutputStream().write(this.command.getBytes());
            proc.getOutputStream().close();
        }

        // With a bufferSize of zero or less the output is read and dropped, so output and
        // errorOutput keep their previous values.
        ScheduledExecutorService executor = this.context.provider().fetch(ExecutorComponent.class).getExecutorService();
        if (this.bufferSize > 0) {
            // Each copier counts down once when its stream ends or fails, so the buffers are read
            // only after both copies finish or the wait times out.
            CountDownLatch countdown = new CountDownLatch(2);

            CircularByteArrayOutputStream errOut = new CircularByteArrayOutputStream(this.bufferSize);
            copyStream(executor, proc.getErrorStream(), errOut, countdown);

            CircularByteArrayOutputStream stdOut = new CircularByteArrayOutputStream(this.bufferSize);
            copyStream(executor, proc.getInputStream(), stdOut, countdown);

            // Both pipes are drained on the executor while this thread waits, so a process that
            // fills its output pipe is not left blocked.
            this.resultCode = proc.waitFor();

            // If the copiers have not finished 10 seconds after the process exits, the buffers are
            // read as they stand and may be incomplete.
            countdown.await(10, TimeUnit.SECONDS);
            // new String decodes with the platform default charset.
            this.output = new String(stdOut.toByteArray());
            this.errorOutput = new String(errOut.toByteArray());
        } else {
            CountDownLatch countdown = new CountDownLatch(2);
            // The streams are still drained when output is discarded, so the process cannot block
            // on a full pipe. The latch is never awaited on this branch.
            copyStream(executor, proc.getErrorStream(), OutputStream.nullOutputStream(), countdown);
            copyStream(executor, proc.getInputStream(), OutputStream.nullOutputStream(), countdown);
            this.resultCode = proc.waitFor();
        }
    }

    private void copyStream(ScheduledExecutorService executor, InputStream in, OutputStream out, CountDownLatch countdown) {
    // Runs the copy on the shared executor. The latch is counted down in finally, so it counts
    // down even when the copy throws.
    executor.execute(() -> {
	        try {
	            IOUtils.copy(in, out);
	        } catch (IOException e) {
	            // stream closed; whatever was copied so far is kept
	        } finally {
	            countdown.countDown();
	        }
	    });
	}
	
	private void executeAsteriskApplicationCommand() throws Exception {
		UUID channelId = null;
		
		try {
			// Any failure here, including a failed cast when the context is not an AGI one, leaves
			// channelId null.
			channelId = ((IAGIRuntimeEnvironment)this.context).getModelCall().getCaller().getCallLegId();
		} catch (Exception ignored) { }
		
        if (channelId == null) {
        	context.getLog().error("Execute: No active channel exists. Execute as " + executeAs + " cannot operate without an active channel.");
        	resultCode = -10;
            return;
        }
		
		// Parses Name(params). "Dial(SIP/100|20)" gives "Dial" with parameters "SIP/100|20", and a
		// bare "Answer" parses with null parameters. "Dial(x" fails for lack of a closing
		// parenthesis, and "(x)" fails because its name is blank.
		String asteriskCommand = StringUtils.substringBefore(this.command, "(");
        String asteriskParameters = null;
        boolean isSuccessfullyParsed = false;
        if(StringUtils.isNotBlank(asteriskCommand)){
            if(!asteriskCommand.equals(this.command)){
                if(this.command.startsWith(asteriskCommand + "(") && this.command.endsWith(")")){
                    asteriskParameters = StringUtils.substringBeforeLast(StringUtils.substringAfter(this.command,"("), ")");
                    isSuccessfullyParsed = true;
                }
            }
            else {
                isSuccessfullyParsed = true;
            }
        }

        if(!isSuccessfullyParsed){
        	context.getLog().error("Cannot parse this Asterisk Application Command: " + this.command + ". Please check the syntax to ensure that it is correct; AppCommand(param1|param2()|...)");
        	resultCode = -11;
            return;
        }

        new StopBackgroundPlayback().execute((IAGIRuntimeEnvironment)this.context);
		// Background playback is stopped first. The command then runs on the caller's call leg,
		// with every parameter passed together as one array element, which may be null.
		context.provider().fetch(ModuleBusinessObject.class).executeAsteriskApplicationCommand(channelId, asteriskCommand, new String[] { asteriskParameters });
	}
}
