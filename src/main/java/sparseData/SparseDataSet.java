package sparseData;

import Channels.ChannelInfoRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/**
 * Storage of one user (sparse) channel: a text header <base><hdrExt> holding
 * "<records per file>,<ChannelInfoRecord.asString()>", and a values file <base>_000000000 of
 * (long record number, double value) pairs, big-endian. A value holds until the next one; the
 * end-of-sequence marker (negative infinity) ends it. Each value is appended to the file as it is
 * added, so readers opened later see it.
 */
public class SparseDataSet {

	static final String dataFileSuffix = "_000000000";

	private final String basePath;
	private final String baseName;
	private ChannelInfoRecord channelInfoRecord;
	private final TreeMap<Long, Double> values = new TreeMap<Long, Double>();
	private boolean modified = false;

	public SparseDataSet(String basePath, String baseName, String hdrExt) {
		this.basePath = basePath;
		this.baseName = baseName;
		try {
			String header = new String(Files.readAllBytes(new File(basePath + baseName + hdrExt).toPath()), StandardCharsets.UTF_8).trim();
			channelInfoRecord = new ChannelInfoRecord(header.substring(header.indexOf(",") + 1));
		} catch (IOException e) {
			e.printStackTrace();
		}
		load();
	}

	private File dataFile() {
		return new File(basePath + baseName + dataFileSuffix);
	}

	private void load() {
		File f = dataFile();
		if (!f.exists()) {
			return;
		}
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
			while (true) {
				long recNo = in.readLong();
				values.put(recNo, in.readDouble());
			}
		} catch (EOFException e) {
			// end of the values
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public ChannelInfoRecord getChannelInfoRecord() {
		return channelInfoRecord;
	}

	public synchronized void addRecord(long recNo, double value) {
		values.put(recNo, value);
		modified = true;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dataFile(), true))) {
			out.writeLong(recNo);
			out.writeDouble(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * Rewrites the values file in record order, one value per record.
	 */
	public synchronized void save() {
		write(dataFile(), values, 0);
	}

	/**
	 * Drops the values held in memory; the file keeps them.
	 */
	public synchronized void clear() {
		values.clear();
		modified = false;
	}

	/**
	 * Fills dst.remaining() consecutive records from startRecNo; NaN where no value holds.
	 */
	public synchronized void getData(long startRecNo, DoubleBuffer dst) {
		int n = dst.remaining();
		Map.Entry<Long, Double> held = values.floorEntry(startRecNo);
		double value = (held == null) ? Double.NaN : held.getValue();
		Map<Long, Double> changes = values.subMap(startRecNo, false, startRecNo + n, false);
		java.util.Iterator<Map.Entry<Long, Double>> it = changes.entrySet().iterator();
		Map.Entry<Long, Double> next = it.hasNext() ? it.next() : null;
		for (long recNo = startRecNo; recNo < startRecNo + n; recNo++) {
			if (next != null && next.getKey() == recNo) {
				value = next.getValue();
				next = it.hasNext() ? it.next() : null;
			}
			dst.put(Double.isFinite(value) ? value : Double.NaN);
		}
	}

	/**
	 * Writes the values of records rangeStart to rangeEnd into dstDir, numbered from rangeStart as
	 * the saved recording reads them; the value holding at rangeStart comes first.
	 */
	public synchronized void saveTo(String dstDir, long rangeStart, long rangeEnd) {
		TreeMap<Long, Double> range = new TreeMap<Long, Double>(values.subMap(rangeStart, true, rangeEnd, true));
		Map.Entry<Long, Double> held = values.floorEntry(rangeStart);
		if (held != null && !range.containsKey(rangeStart)) {
			range.put(rangeStart, held.getValue());
		}
		write(new File(dstDir + baseName + dataFileSuffix), range, rangeStart);
	}

	private static void write(File f, TreeMap<Long, Double> entries, long offset) {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
			for (Map.Entry<Long, Double> e : entries.entrySet()) {
				out.writeLong(e.getKey() - offset);
				out.writeDouble(e.getValue());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
