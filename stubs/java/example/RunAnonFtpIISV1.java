/*
 * Example host: does the collector framework's part, which can't be had here. It creates the
 * collector, hands it the USER values given on the command line, calls executeV2() and prints
 * each returned message's table and rows, tab-separated, or its error key and text.
 */
package example;

import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.Vector;

import win.any.AnonFtpIISV1;

public class RunAnonFtpIISV1 {
    public static void main(String[] args) {
	AnonFtpIISV1 collector = new AnonFtpIISV1();
	if (args.length > 0) {
	    collector.setParameterValues("USER", new Vector(Arrays.asList(args)));
	}
	Message[] messages = collector.executeV2();
	for (int i = 0; i < messages.length; i++) {
	    if (messages[i].getMessageKey() != null) {
		System.out.println(messages[i].getMessageKey() + " " + messages[i].getMessageText());
		continue;
	    }
	    System.out.println("TABLE " + messages[i].getTableName());
	    Vector rows = messages[i].getDataVector();
	    for (int j = 0; j < rows.size(); j++) {
		Object[] row = (Object[]) rows.elementAt(j);
		StringBuffer line = new StringBuffer();
		for (int k = 0; k < row.length; k++) {
		    line.append(k > 0 ? "\t" : "").append(row[k] == null ? "" : row[k]);
		}
		System.out.println(line);
	    }
	}
    }
}
