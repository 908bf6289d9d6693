/*
 * Drains one stream of a child process on its own thread, decoding it with the given charset and
 * keeping each line without its line terminator. Start it before waiting on the process, and read
 * getOutputLines only after join() on this thread, which makes the added lines visible to the
 * reader.
 */
package any.utils.DB2;

import any.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a stream of a program line by line in the given charset and keeps the lines.
 */
public class StreamManager extends Thread {
    private InputStream in;
    private String charset;
    private List outputLines = new ArrayList();

    public StreamManager(InputStream in, String charset, String name) {
	super(name);
	this.in = in;
	this.charset = charset;
    }

    public void run() {
	try {
	    BufferedReader rd = new BufferedReader(new InputStreamReader(in, charset));
	    String line;
	    while ((line = rd.readLine()) != null) {
		outputLines.add(line);
	    }
	    rd.close();
	} catch (IOException e) {
	    // A read error, or a charset name that is not supported, is only logged; any lines read
	    // before it stay in the list.
	    Logger.getInstance().error("Can't read " + getName() + ": " + e.getMessage());
	}
    }

    public List getOutputLines() {
	return outputLines;
    }
}
