/*
 * Writes one-line log entries tagged with a level and, when a collector owns the logger, that
 * collector's class name. info, warn and error all go through write, which picks stderr or stdout
 * on each call from the appendToStdout flag, so changing the flag affects only later lines. The
 * entry and result helpers read the owner's class and release and each table's row count, so they
 * need a logger built with a collector rather than the shared one.
 */
package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.PrintStream;

/**
 * Log of a collector. Each line names its level and the collector that logs it. Lines go to
 * stderr, or to stdout once setAppendToStdout(true) is called.
 */
public class Logger {
    private static final Logger INSTANCE = new Logger(null);
    private CollectorV2 owner;
    private boolean appendToStdout = false;

    public Logger(CollectorV2 owner) {
	this.owner = owner;
    }

    /**
     * @return the log shared by the code that has no collector of its own
     */
    public static Logger getInstance() {
	return INSTANCE;
    }

    public void setAppendToStdout(boolean appendToStdout) {
	this.appendToStdout = appendToStdout;
    }

    public void info(String text) {
	write("INFO", text);
    }

    public void warn(String text) {
	write("WARN", text);
    }

    public void error(String text) {
	write("ERROR", text);
    }

    public void logCollectorEntryInformation() {
	info("Collector " + owner.getClass().getName() + " release " + owner.getReleaseNumber() + " started");
    }

    public void logResultMessages(Message[] results) {
	for (int i = 0; i < results.length; i++) {
	    info("Table " + results[i].getTableName() + ": " + results[i].getDataVector().size() + " rows");
	}
    }

    private void write(String level, String text) {
	PrintStream out = appendToStdout ? System.out : System.err;
	// With owner com.x.C and level WARN the line reads "WARN com.x.C: text"; the shared instance
	// has no owner and gives "WARN: text".
	out.println(level + (owner == null ? "" : " " + owner.getClass().getName()) + ": " + text);
    }
}
