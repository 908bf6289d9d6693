/*
 * Builds a command from a program name and its appended arguments, runs it as a child process and
 * waits for it to end. Calls go in order: addArgument, start, getProcess to reach the child's
 * streams, then join. getProcess is null before start, and getExitValue stays -1 until join
 * returns. A failure to launch or to wait is rethrown as HCVHC0012E with the program name as its
 * argument.
 */
package any.common;

import com.ibm.jac.CollectorV2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a program, found on the PATH, with the arguments added to it.
 */
public class ScriptRuntime {
    private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
    private List command = new ArrayList();
    private CollectorV2 caller;
    private Process process;
    private int exitValue = -1;

    public ScriptRuntime(String program, CollectorV2 caller) {
	command.add(program);
	this.caller = caller;
    }

    public void addArgument(String argument) {
	command.add(argument);
    }

    public void start() throws CollectorException {
	try {
	    process = new ProcessBuilder(command).start();
	} catch (IOException e) {
	    caller.stackTrace(e, this, "start()");
	    throw new CollectorException("HCVHC0012E", COMMON_MESSAGE_CATALOG, new Object[] { command.get(0) }, e);
	}
    }

    public Process getProcess() {
	return process;
    }

    /**
     * Waits for the program to end and keeps its exit value.
     */
    public void join() throws CollectorException {
	try {
	    // waitFor blocks until the child exits, so the child's output pipes should already be
	    // drained on other threads; a full pipe can keep the child from ever ending.
	    exitValue = process.waitFor();
	} catch (InterruptedException e) {
	    throw new CollectorException("HCVHC0012E", COMMON_MESSAGE_CATALOG, new Object[] { command.get(0) }, e);
	}
    }

    public int getExitValue() {
	return exitValue;
    }
}
