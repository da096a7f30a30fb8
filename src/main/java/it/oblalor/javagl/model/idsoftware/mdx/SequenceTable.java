package it.oblalor.javagl.model.idsoftware.mdx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

/**
 * Sequence rows parsed from an ini resource, keyed by lower-cased name. Each entry holds seven
 * ints in the order the constructor stores them.
 */
public final class SequenceTable {

	private Hashtable sequences;

	private SequenceTable(String sequenceIni) throws IOException {
		this.sequences = new Hashtable();
		File tmpFile = null;
		FileInputStream stream = null;
		try {
			tmpFile = ResourceIndex.extractResource(sequenceIni);
			stream = new FileInputStream(tmpFile);
			String line;
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines and lines starting with "//" are skipped. Any other line needs at
				// least eight whitespace-separated fields, otherwise indexing or parseInt throws.
				if (line.length() < 1 || line.startsWith("//")) {
					continue;
				}
				String[] tokens = line.split("\\s+");
				// columns 3 and 4 of a line are stored in swapped order
				int[] sequence = new int[7];
				sequence[0] = Integer
						.parseInt(tokens[1]);
				sequence[1] = Integer
						.parseInt(tokens[2]);
				sequence[2] = Integer
						.parseInt(tokens[4]);
				sequence[3] = Integer
						.parseInt(tokens[3]);
				sequence[4] = Integer
						.parseInt(tokens[5]);
				sequence[5] = Integer
						.parseInt(tokens[6]);
				sequence[6] = Integer
						.parseInt(tokens[7]);
				// A later line with the same name, in any case, replaces the earlier entry.
				this.sequences.put(tokens[0].toLowerCase(), sequence);
			}
		} finally {
			// The stream is closed and the extracted temp file removed even when parsing fails.
			IoUtils.closeQuietly(stream);
			ResourceIndex.deleteTempFile(tmpFile);
		}
	}

	public final int[] getSequence(String name) {
		// Lookup ignores case. It returns null for an unknown name, and a null name throws.
		return (int[]) this.sequences.get(name.toLowerCase());
	}

	/**
	 * Returns the frame after the integer part of frame. Example with range = {10, 5, ?, 2}:
	 * frame 13.4 gives 14, which is below 15 and is kept; frame 14.2 gives 15, which wraps to
	 * 10 + (5 - 2) = 13.
	 */
	public final int nextFrame(String sequence, float frame) {
		int[] range = getSequence(sequence);
		int next = 1 + (int) frame;
		// past the end of the sequence: wrap to the loop start or the first frame
		if (next >= range[0]
				+ range[1]) {
			if (range[3] > 0) {
				next = range[0]
						+ (range[1] - range[3]);
			} else {
				next = range[0];
			}
		}
		return next;
	}

	public static SequenceTable load(RenderHost host, String name)
			throws IOException {
		// Tables are cached on the host under the resource name, so each file is parsed once per
		// host.
		SequenceTable sequenceTable = (SequenceTable) host.getAttribute(name);
		if (sequenceTable == null) {
			sequenceTable = new SequenceTable(name);
			host.setAttribute(name, sequenceTable);
		}
		return sequenceTable;
	}

}
