package app.msx.cas.core.records;

import app.file.model.BlockKind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One file on a tape: its name and kind from the header block (kind null when the tape has no
 * header for it) and the data blocks that follow.
 */
public class Record implements Serializable {

	public String name = "";
	public BlockKind kind;
	/**
	 * Holds data blocks only. The header block is rebuilt from kind and name when the record is
	 * written.
	 */
	public List<char[]> blocks = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
