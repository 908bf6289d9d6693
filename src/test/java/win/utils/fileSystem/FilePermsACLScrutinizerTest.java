/*
 * Exercises FilePermsACLScrutinizer, which runs the permission-listing program on given paths and
 * parses its sectioned output into FilePermissions objects. It also exercises
 * FilePermissionsFormatter, which flattens one such object into rows ordered by a column template.
 * The tests cover a path the program cannot read, a name list too long for one run of the program,
 * and direct parsing of a hand-written section, including one without its end marker.
 */
package win.utils.fileSystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import any.common.CollectorException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import win.any.AnonFtpIISV1;

/**
 * Runs the stand-in for FilePerms.exe from the PATH.
 */
public class FilePermsACLScrutinizerTest {
    /**
     * Column order of every formatted row: file name, user, permission type, error code, then the
     * read flag. The expected arrays below follow this order.
     */
    private static final List TEMPLATE = Arrays.asList(new String[] {
	GenericFP.FILE_NAME, GenericFP.USER_NAME, GenericFP.PERMISSIONS_TYPE, GenericFP.MSAPI_ERROR, GenericFP.PROP_F_READ });

    @Test
    public void missingPathGivesError216InOneRowAndLogsIt() throws CollectorException {
	FilePermsACLScrutinizer scrutinizer = new FilePermsACLScrutinizer(new AnonFtpIISV1());
	scrutinizer.forFile("/no/such/dir");
	// logMessage prints to System.out, so stdout is captured to check the logged line. It is
	// restored in finally, so a failing call does not leave it redirected.
	PrintStream stdout = System.out;
	ByteArrayOutputStream log = new ByteArrayOutputStream();
	System.setOut(new PrintStream(log, true));
	Collection perms;
	try {
	    perms = scrutinizer.scrutinizeACL();
	} finally {
	    System.setOut(stdout);
	}

	assertTrue(log.toString(), log.toString().contains("GetFileSecurity failed with Windows error 2 for the file /no/such/dir"));
	assertEquals(1, perms.size());
	FilePermissions fp = (FilePermissions) perms.iterator().next();
	// The program's Windows error 2 becomes code 216 on the object. The formatted row carries it
	// as the string "216", with user, type and flag left null.
	assertEquals(Integer.valueOf(216), fp.error_code);
	Object[] rows = new FilePermissionsFormatter(TEMPLATE).format2Message(fp);
	assertEquals(1, rows.length);
	assertArrayEquals(new Object[] { "/no/such/dir", null, null, "216", null }, (Object[]) rows[0]);
    }

    @Test
    public void namesLongerThanOneRunAreSplitAcrossRunsInOrder() throws CollectorException {
	FilePermsACLScrutinizer scrutinizer = new FilePermsACLScrutinizer(new AnonFtpIISV1());
	List names = new ArrayList();
	// 30 names such as "/no/0" followed by 300 copies of 'a', each about 305 characters long, so
	// the whole list cannot go in one run. The results must keep both the count and the input
	// order.
	for (int i = 0; i < 30; i++) {
	    char[] name = new char[300];
	    Arrays.fill(name, (char) ('a' + i % 26));
	    names.add("/no/" + i + new String(name));
	}
	scrutinizer.forFiles(names);

	Collection perms = scrutinizer.scrutinizeACL();

	assertEquals(names.size(), perms.size());
	Iterator it = perms.iterator();
	for (int i = 0; i < names.size(); i++) {
	    assertEquals(names.get(i), ((FilePermissions) it.next()).file_name);
	}
    }

    @Test
    public void sectionsSplitPermissionTypesKeepUserErrorsAndMustEnd() throws CollectorException {
	FilePermsACLScrutinizer scrutinizer = new FilePermsACLScrutinizer(new AnonFtpIISV1());
	List lines = Arrays.asList(new String[] {
	    "junk", "FILE:C:\\ftp\\pub", "USER_COUNT:2", "USER:BUILTIN\\Users",
	    "PERMISSION:1:10000000000000", "ERROR:1411", "PERMISSION:2:00000000000000",
	    "USER:Everyone", "PERMISSION:x:1", "PERMISSION:1:1", "END_OF_PERMS" });

	// Lines before FILE: are skipped, and each USER: starts a user. Every valid
	// PERMISSION:<type>:<flags> line adds one row for that user. The user's ERROR applies to all
	// of that user's rows, even a row listed before it. "PERMISSION:x:1" has a type that is not a
	// number and yields no row. This gives 3 rows.
	FilePermissions fp = scrutinizer.processFilePermissions(lines.listIterator());

	Object[] rows = new FilePermissionsFormatter(TEMPLATE).format2Message(fp);
	assertEquals(3, rows.length);
	assertArrayEquals(new Object[] { "C:\\ftp\\pub", "BUILTIN\\Users", "1", "1411", "1" }, (Object[]) rows[0]);
	assertArrayEquals(new Object[] { "C:\\ftp\\pub", "BUILTIN\\Users", "2", "1411", "0" }, (Object[]) rows[1]);
	assertArrayEquals(new Object[] { "C:\\ftp\\pub", "Everyone", "1", null, "1" }, (Object[]) rows[2]);

	try {
	    // The first five lines stop before END_OF_PERMS, and parsing must throw rather than return
	    // a partial result.
	    scrutinizer.processFilePermissions(lines.subList(0, 5).listIterator());
	    fail("output without END_OF_PERMS was accepted");
	} catch (CollectorException expected) {
	}
    }
}
