/*
 * Drives AnonFtpIISV1 end to end. Each test writes site lines of the form "true <dir>" or "false
 * <dir>" to the file named by IIS_FTP_SITES, sets USER values if it has any, calls executeV2 and
 * checks the rows of the single table returned. Row 0 is a header whose first cell is DIRECTORY.
 * Each later row holds a directory path, a user name and fourteen one-character permission flags.
 * The directories get mode rwxr-x---, so the owner, group and everyone are expected to show the
 * ALL, READ_EXECUTE and NONE patterns.
 */
package win.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2.CollectorTable;
import com.ibm.jac.Message;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the collector as the framework does, with the stand-ins for cscript and FilePerms.exe on
 * the PATH; the stand-in for cscript reads the sites from the file named by IIS_FTP_SITES.
 */
public class AnonFtpIISV1Test {
    private static final String ALL = "11111111111111";
    /**
     * The flag pattern the collector must report for the group's r-x access, one character per
     * column from the third on.
     */
    private static final String READ_EXECUTE = "10010101001001";
    private static final String NONE = "00000000000000";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Message[] run(String sites, String[] users) throws IOException {
	// IIS_FTP_SITES must be set, or new File(null) throws. The old file is deleted first, so a
	// null sites argument leaves no file at all.
	File siteFile = new File(System.getenv("IIS_FTP_SITES"));
	siteFile.delete();
	if (sites != null) {
	    siteFile.getParentFile().mkdirs();
	    FileWriter w = new FileWriter(siteFile);
	    w.write(sites);
	    w.close();
	}
	AnonFtpIISV1 collector = new AnonFtpIISV1();
	if (users != null) {
	    // Without users, no USER parameter is set, which is the case that keeps every user.
	    collector.setParameterValues("USER", new Vector(Arrays.asList(users)));
	}
	return collector.executeV2();
    }

    private File dir750(File dir) throws IOException {
	dir.mkdirs();
	Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
	return dir;
    }

    /**
     * Builds an expected 16-cell row: the path, the user, then one flag per cell from index 2. For
     * example, NONE fills cells 2 to 15 with "0".
     */
    private String[] row(File dir, String user, String bits) {
	String[] row = new String[16];
	row[0] = dir.getPath();
	row[1] = user;
	for (int i = 0; i < bits.length(); i++) {
	    row[i + 2] = bits.substring(i, i + 1);
	}
	return row;
    }

    @Test
    public void anonymousRootAndItsSubdirectoriesGiveARowPerUserWithTheBitsOfTheirModes() throws IOException {
	File root = dir750(tmp.newFolder("pub"));
	File[] dirs = { root, dir750(new File(root, "a")), dir750(new File(root, "a/b")) };
	// A plain file inside the tree must add no row, since the count below allows rows for the
	// three directories only.
	new File(root, "a/file.txt").createNewFile();
	File closed = dir750(tmp.newFolder("closed"));
	// Owner and group names are read once from the root; the subdirectories are made by the same
	// process and have the same owner and group.
	PosixFileAttributes attrs = Files.readAttributes(root.toPath(), PosixFileAttributes.class);

	Message[] results = run("true " + root + "\nfalse " + closed + "\n", null);

	assertEquals(1, results.length);
	Vector rows = results[0].getDataVector();
	// 1 header plus 3 users for each of 3 directories gives 10 rows. Directories appear in the
	// order of dirs, three rows each: owner, group, then Everyone.
	assertEquals(1 + 3 * dirs.length, rows.size());
	for (int i = 0; i < dirs.length; i++) {
	    assertArrayEquals(row(dirs[i], attrs.owner().getName(), ALL), (Object[]) rows.get(1 + 3 * i));
	    assertArrayEquals(row(dirs[i], attrs.group().getName(), READ_EXECUTE), (Object[]) rows.get(2 + 3 * i));
	    assertArrayEquals(row(dirs[i], "Everyone", NONE), (Object[]) rows.get(3 + 3 * i));
	}
    }

    @Test
    public void userKeepsOnlyUsersWhoseNameContainsAValueInAnyCase() throws IOException {
	File root = dir750(tmp.newFolder("pub"));

	// "EVERY" matches "Everyone" regardless of case, and "no-such-user" matches no one, so only
	// the header and the Everyone row remain.
	Vector rows = run("true " + root + "\n", new String[] { "no-such-user", "EVERY" })[0].getDataVector();

	assertEquals(2, rows.size());
	assertArrayEquals(row(root, "Everyone", NONE), (Object[]) rows.get(1));
    }

    @Test
    public void missingRootGivesOnlyItsDirectoryAndAFileRootGivesNone() throws IOException {
	File missing = new File(tmp.getRoot(), "missing");
	File file = tmp.newFile("file.txt");

	// A missing root still gives one row holding only its path, with the other 15 cells null. A
	// root that is a file gives nothing, so the total is header plus one.
	Vector rows = run("true " + missing + "\ntrue " + file + "\n", null)[0].getDataVector();

	assertEquals(2, rows.size());
	Object[] expected = new Object[16];
	expected[0] = missing.getPath();
	assertArrayEquals(expected, (Object[]) rows.get(1));
    }

    @Test
    public void scriptHostAnswersGiveTheHeaderOnlyOrAnError() throws IOException {
	// With no site file, the result is a table holding only its header.
	Message[] noIis = run(null, null);
	assertEquals(1, noIis.length);
	assertEquals(1, noIis[0].getDataVector().size());
	assertEquals("DIRECTORY", ((Object[]) noIis[0].getDataVector().get(0))[0]);

	// A flag that is neither true nor false makes the collector return just an HCVHC0018E error,
	// and its text quotes the bad line.
	Message[] unreadable = run("maybe /srv/ftp\n", null);
	assertEquals(1, unreadable.length);
	assertEquals("HCVHC0018E", unreadable[0].getMessageKey());
	assertTrue(unreadable[0].getMessageText(), unreadable[0].getMessageText().contains("maybe /srv/ftp"));
    }

    @Test
    public void describesTableParametersOsAndRelease() {
	AnonFtpIISV1 collector = new AnonFtpIISV1();
	CollectorTable[] tables = collector.getTables();
	assertEquals(1, tables.length);
	assertEquals("WIN_ANON_FTP_IIS_V1", tables[0].getName());
	Vector columns = tables[0].getColumns();
	assertEquals(16, columns.size());
	assertEquals("DIRECTORY", ((CollectorTable.Column) columns.get(0)).getName());
	assertEquals("SYNCHRONIZE", ((CollectorTable.Column) columns.get(15)).getName());
	assertEquals(Arrays.asList(new String[] { "USER" }), collector.getParameters());
	assertArrayEquals(new String[] { "Windows" }, collector.getCompatibleOS());
	assertEquals(16, collector.getReleaseNumber());
    }
}
