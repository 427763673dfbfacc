package app.file.writer;

import app.file.error.RomException;
import app.msx.cas.converter.options.LoaderOptions;
import app.msx.cas.core.records.Record;

import java.util.List;

/**
 * Puts records on tape: each file's header block behind a long header tone, each data block
 * behind a short one.
 */
public class RecordWriter extends BaseWriter {

	public final List<Record> records;

	public RecordWriter(LoaderOptions options, List<Record> records) {
		super(options);
		this.records = records;
	}

	@Override
	public void writeData() throws RomException {
		for (Record record : records) {
			writeSilence(2); writeLongHeader();
			// A headerless record starts its first data block right after the long tone. With a
			// header, the first data block gets its own short tone.
			if (record.kind != null) {
				writeBytes(record.kind.header()); writeBytes(tapeName(record.name)); writeSilence(1); writeShortHeader();
			}
			for (int i = 0; i < record.blocks.size(); i++) {
				if (i > 0) {
					writeSilence(1); writeShortHeader();
				}
				writeBytes(record.blocks.get(i));
			}
		}
	}
}
