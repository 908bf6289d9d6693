/*
 * Stand-in for the collector framework's Message, which can't be had here: the rows of one table,
 * or the key and text of an error message.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {
    private String tableName;
    private String messageKey;
    private String messageText;
    private Vector dataVector = new Vector();

    public Message(String tableName) {
	this.tableName = tableName;
    }

    Message(String messageKey, String messageText) {
	this.messageKey = messageKey;
	this.messageText = messageText;
    }

    public String getTableName() {
	return tableName;
    }

    public String getMessageKey() {
	return messageKey;
    }

    public String getMessageText() {
	return messageText;
    }

    /**
     * The rows of the table; each row is an array of column values.
     */
    public Vector getDataVector() {
	return dataVector;
    }
}
