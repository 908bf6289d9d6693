/*
 * Checked failure whose message is the key plus the printed argument list, e.g. "HCVHC0012E
 * [prog]", or the key alone when args is null.
 */
package any.common;

import java.util.Arrays;

/**
 * The checked exception of the collectors. Its message is the key of the message in the catalog
 * and the arguments of that message.
 */
public class CollectorException extends Exception {
    public CollectorException(String msgKey, String catalog, Object[] args, Throwable cause) {
	super(msgKey + (args == null ? "" : " " + Arrays.asList(args)), cause);
    }
}
