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
			BufferedReader reader = null;
			String line;
			reader = new BufferedReader(new InputStreamReader(stream));
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines and lines starting with "//" are skipped. Any other line needs at
				// least eight whitespace-separated fields, otherwise indexing or parseInt throws.
				if (line.length() < 1 || line.startsWith("//")) {
					continue;
				}
				String[] sections = line.split("\\s+");
				// columns 3 and 4 of a line are stored in swapped order
				int[] tmp = new int[7];
				tmp[0] = Integer
						.parseInt(sections[1]);
				tmp[1] = Integer
						.parseInt(sections[2]);
				tmp[2] = Integer
						.parseInt(sections[4]);
				tmp[3] = Integer
						.parseInt(sections[3]);
				tmp[4] = Integer
						.parseInt(sections[5]);
				tmp[5] = Integer
						.parseInt(sections[6]);
				tmp[6] = Integer
						.parseInt(sections[7]);
				// A later line with the same name, in any case, replaces the earlier entry.
				this.sequences.put(sections[0].toLowerCase(), tmp);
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
	 * Returns the frame after the integer part of animation. Example with tmp = {10, 5, ?, 2}:
	 * animation 13.4 gives frame 14, which is below 15 and is kept; animation 14.2 gives 15, which
	 * wraps to 10 + (5 - 2) = 13.
	 */
	public final int nextFrame(String sequence, float animation) {
		int[] tmp = getSequence(sequence);
		int frame = 1 + (int) animation;
		// past the end of the sequence: wrap to the loop start or the first frame
		if (frame >= tmp[0]
				+ tmp[1]) {
			if (tmp[3] > 0) {
				frame = tmp[0]
						+ (tmp[1] - tmp[3]);
			} else {
				frame = tmp[0];
			}
		}
		return frame;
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
