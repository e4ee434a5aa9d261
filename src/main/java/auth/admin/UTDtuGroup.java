/*
 * Holds one terminal group as Admin reads and writes it: type, ID, primary index, private data and
 * terminal CIDs. Nothing links nDtus to the CID array, and Admin.doAddDtuGrp rejects a group where
 * they differ, so callers set both.
 */
package auth.admin;

/**
 * A group of terminals (DTUs), e.g. a multihead group.
 */
public class UTDtuGroup {
	private String dtuGroupID;
	private String dtuGroupType;
	/**
	 * Empty rather than null, since Admin calls replace on this when storing a group.
	 */
	private String privateData = "";
	private int primaryIdx = 0;
	private int nDtus = 0;
	private String[] dtuCIDs = new String[0];

	public String getDtuGroupID() {
		return dtuGroupID;
	}

	public void setDtuGroupID(String id) {
		dtuGroupID = id;
	}

	public String getDtuGroupType() {
		return dtuGroupType;
	}

	public void setDtuGroupType(String type) {
		dtuGroupType = type;
	}

	public String getPrivateData() {
		return privateData;
	}

	public void setPrivateData(String data) {
		privateData = data;
	}

	public int getPrimaryIdx() {
		return primaryIdx;
	}

	public void setPrimaryIdx(int idx) {
		primaryIdx = idx;
	}

	public int getNDtus() {
		return nDtus;
	}

	public void setNDtus(int n) {
		nDtus = n;
	}

	public String[] getDtuCIDs() {
		return dtuCIDs;
	}

	public void setDtuCIDs(String[] cids) {
		dtuCIDs = cids;
	}
}
