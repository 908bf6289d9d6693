/*
 * Stand-in for the collector framework's CollectorV2, which can't be had here. It holds what the
 * collector calls and what the host hands it: the USER parameter values. Messages are printed
 * with their key and default text, since no message catalog is loaded; the method trace goes to
 * java.util.logging.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CollectorV2 implements Collector {
    private Map parameterValues = new HashMap();

    public abstract CollectorTable[] getTables();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract Vector getParameters();

    public abstract String[] getCompatibleOS();

    public abstract Message[] executeV2();

    /**
     * The host's part: hands the collector the values of one parameter.
     */
    public void setParameterValues(String name, Vector values) {
	parameterValues.put(name, values);
    }

    /**
     * @return the values of the parameter, or null when the host set none
     */
    public Vector getParameterValues(String name) {
	return (Vector) parameterValues.get(name);
    }

    public void entry(Object obj, String method) {
	Logger.getLogger(getClass().getName()).entering(obj.getClass().getName(), method);
    }

    public void exit(Object obj, String method) {
	Logger.getLogger(getClass().getName()).exiting(obj.getClass().getName(), method);
    }

    public void stackTrace(Throwable t, Object obj, String method) {
	Logger.getLogger(getClass().getName()).log(Level.SEVERE, obj.getClass().getName() + "." + method, t);
    }

    public void logMessage(String msgKey, String catalog, String defaultText) {
	System.out.println(msgKey + " " + defaultText);
    }

    public void logMessage(String msgKey, String catalog, String defaultText, Object[] args) {
	System.out.println(msgKey + " " + MessageFormat.format(defaultText, args));
    }

    public Message errorMessage(String msgKey, String catalog, String defaultText, Object[] args) {
	return new Message(msgKey, MessageFormat.format(defaultText, args));
    }

    /**
     * A table that the collector returns: its name and its columns in order.
     */
    public static class CollectorTable {
	private String name;
	private Vector columns = new Vector();

	public CollectorTable(String name) {
	    this.name = name;
	}

	public String getName() {
	    return name;
	}

	public void addColumn(Column column) {
	    columns.addElement(column);
	}

	public Vector getColumns() {
	    return columns;
	}

	/**
	 * A column: its name, its java.sql.Types type and its size.
	 */
	public static class Column {
	    private String name;
	    private int type;
	    private int size;

	    public Column(String name, int type, int size) {
		this.name = name;
		this.type = type;
		this.size = size;
	    }

	    public String getName() {
		return name;
	    }
	}
    }
}
