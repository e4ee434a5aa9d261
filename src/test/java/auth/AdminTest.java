/*
 * Checks Admin's group rules on an empty temporary store. An add returns 0, -7 for a name already
 * used, -8 when a terminal (here IEEE802.b) already belongs to a stored group, and -6 for a null
 * terminal ID. Delete gives 0 and then -4. Name checks put a bundle key in reason[0], and once the
 * store file is gone getAdmin returns null.
 */
package auth;

import static org.junit.Assert.*;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class AdminTest {
    private static UTDtuGroup group(String name, String[] cids) {
	UTDtuGroup g = new UTDtuGroup();
	g.setDtuGroupID(name);
	g.setDtuGroupType("MULTIHEAD");
	g.setPrivateData("geometry=2x1");
	g.setNDtus(cids.length);
	g.setDtuCIDs(cids);
	return g;
    }

    @Test
    public void groupRules() throws Exception {
	File store = File.createTempFile("utadmin", ".store");
	File conf = File.createTempFile("utadmin", ".conf");
	FileWriter w = new FileWriter(conf);
	w.write("store=" + store.getPath() + "\n");
	w.close();
	Admin uta = Admin.getAdmin(conf.getPath());
	assertEquals(0, uta.doAddDtuGrp(group("wall", new String[] {"IEEE802.a", "IEEE802.b"}), 0));
	assertEquals(-7, uta.doAddDtuGrp(group("wall", new String[] {"IEEE802.c", "IEEE802.d"}), 0));
	assertEquals(-8, uta.doAddDtuGrp(group("desk", new String[] {"IEEE802.c", "IEEE802.b"}), 0));
	assertEquals(-6, uta.doAddDtuGrp(group("desk", new String[] {"IEEE802.c", null}), 0));

	// An empty name with type MULTIHEAD returns the one stored group. Using a new Admin shows the
	// group was read back from the store.
	Object[] list = Admin.getAdmin(conf.getPath()).getDtuGrpByDtuGID("", "MULTIHEAD");
	assertEquals(1, list.length);
	UTDtuGroup g = (UTDtuGroup) list[0];
	assertEquals("wall", g.getDtuGroupID());
	assertEquals("geometry=2x1", g.getPrivateData());
	assertEquals("IEEE802.b", g.getDtuCIDs()[1]);

	assertEquals(0, uta.delDtuGrpByDtuGID("wall", "MULTIHEAD"));
	uta.syncGroup("MULTIHEAD", new String[0]);
	assertEquals(0, Admin.getAdmin(conf.getPath()).getDtuGrpByDtuGID("", "MULTIHEAD").length);
	assertEquals(-4, uta.delDtuGrpByDtuGID("wall", "MULTIHEAD"));

	String[] reason = new String[1];
	assertTrue(uta.isValidGroupName("wall-2_a.b", reason));
	assertFalse(uta.isValidGroupName("", reason));
	assertEquals("QueryRC.Bad.Name.Empty", reason[0]);
	assertFalse(uta.isValidGroupName("a b", reason));
	assertEquals("QueryRC.Bad.Name.Chars", reason[0]);
	store.delete();
	assertNull(Admin.getAdmin(conf.getPath()));
	conf.delete();
    }
}
