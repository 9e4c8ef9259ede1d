/*
 * Stand-in for the instrument server (QIS) and the power modules behind it, which can't be had
 * here. It answers the text commands the program sends, in the reply forms the program parses,
 * on 127.0.0.1 (default port 9722), to any number of clients at once. Each module keeps its
 * state (outputs, voltages, averaging, triggers, pattern, stream) and streams values computed
 * from that state and the sample time.
 *
 * Run from source: java stubs/qis/QisStandIn.java [port]
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class QisStandIn {

	static final List<Device> devices = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9722;
		devices.add(new Device("USB", "QTL1999-02-001", true));
		devices.add(new Device("USB", "QTL1999-02-002", false));
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("QIS stand-in listening on 127.0.0.1:" + port);
		while (true) {
			Socket client = server.accept();
			Thread t = new Thread(() -> serve(client), "client-" + client.getPort());
			t.setDaemon(true);
			t.start();
		}
	}

	static void serve(Socket client) {
		try (Socket s = client) {
			s.setTcpNoDelay(true);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (c == '\n' || c == '\r') {
					if (line.length() > 0) {
						out.write(answer(line.toString().trim()));
						out.flush();
						line.setLength(0);
					}
				} else {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
			// client gone
		}
	}

	/** A text reply: its lines, then the ">" prompt, in one piece. */
	static byte[] text(String... lines) {
		StringBuilder sb = new StringBuilder();
		for (String l : lines) {
			sb.append(l).append("\r\n");
		}
		sb.append(">");
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	static byte[] answer(String command) {
		String lower = command.toLowerCase(Locale.ROOT);
		if (lower.startsWith("$")) {
			return serverCommand(lower);
		}
		int space = command.indexOf(' ');
		String target = space < 0 ? command : command.substring(0, space);
		String rest = space < 0 ? "" : command.substring(space + 1).trim();
		for (Device d : devices) {
			if (d.specifier().equalsIgnoreCase(target)) {
				synchronized (d) {
					return d.command(rest);
				}
			}
		}
		return text("FAIL: 0x70 -Device not found");
	}

	static byte[] serverCommand(String cmd) {
		if (cmd.equals("$help")) {
			return text("QIS stand-in", "Commands: $help $list $list details $scan $shutdown, <device> <command>");
		}
		if (cmd.startsWith("$list")) {
			List<String> lines = new ArrayList<>();
			int n = 1;
			for (Device d : devices) {
				lines.add(n++ + ") " + d.connection + "::" + d.serial
						+ (cmd.contains("details") ? " Stream:Yes Name:Power Analysis Module" : ""));
			}
			return text(lines.toArray(new String[0]));
		}
		if (cmd.equals("$scan")) {
			return text("Scanning for devices...");
		}
		if (cmd.equals("$shutdown")) {
			new Thread(() -> {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// exit anyway
				}
				System.exit(0);
			}).start();
			return text("Shutting down");
		}
		return text("FAIL: Unknown command");
	}
}

/** One pattern step as the device holds it. */
class PatternStep {
	final int time;
	final String units;
	final int mV;
	final boolean interpolate;

	PatternStep(int time, String units, int mV, boolean interpolate) {
		this.time = time;
		this.units = units;
		this.mV = mV;
		this.interpolate = interpolate;
	}

	long timeUS() {
		return units.equals("S") ? time * 1000000L : units.equals("mS") ? time * 1000L : time;
	}
}

/** A power module with 12V and 5V outputs, each measured as voltage, current and power. */
class Device {
	static final List<String> averages = Arrays.asList("0", "2", "4", "8", "16", "32", "64", "128", "256", "512",
			"1k", "2k", "4k", "8k", "16k", "32k");
	static final String[][] channels = { { "5V", "Voltage", "mV" }, { "5V", "Current", "uA" }, { "5V", "Power", "uW" },
			{ "12V", "Voltage", "mV" }, { "12V", "Current", "uA" }, { "12V", "Power", "uW" } };
	static final int maxStripes = 32764 / channels.length;

	final String connection;
	final String serial;
	final boolean xmlHeader;

	boolean powerOn = true;
	String outMode = "5V";
	int v12 = 12000;
	int v5 = 5000;
	int limit12 = 14400;
	int averageIdx = 6;
	String recTrigMode = "MANUAL";
	String runTrigMode = "MANUAL";
	boolean patTrigExt = false;
	String patTrigType = "EDGE";
	int patRepeat = 1;
	final TreeMap<Long, PatternStep> pattern12 = new TreeMap<>();
	final TreeMap<Long, PatternStep> pattern5 = new TreeMap<>();
	long patternStart = -1;
	int patternCycles = 0;

	boolean streaming = false;
	long streamStart;
	long sent;
	long stopAt = -1;
	String lastStop = "Stopped: Idle";

	Device(String connection, String serial, boolean xmlHeader) {
		this.connection = connection;
		this.serial = serial;
		this.xmlHeader = xmlHeader;
	}

	String specifier() {
		return connection + "::" + serial;
	}

	int limit5() {
		return outMode.equals("3V3") ? 3600 : 6000;
	}

	int periodUS() {
		return 4 << averageIdx;
	}

	byte[] command(String cmd) {
		String c = cmd.toLowerCase(Locale.ROOT);
		String arg = cmd.indexOf(' ') < 0 ? "" : cmd.substring(cmd.indexOf(' ') + 1).trim();
		if (c.equals("hello?")) return QisStandIn.text("Hello from " + specifier());
		if (c.equals("stream?")) return QisStandIn.text(streamState(), "Sample period " + periodUS() + "uS");
		if (c.equals("rec stream?")) return QisStandIn.text(streaming ? "Running" : "Stopped");
		if (c.equals("stream mode header v3")) return xmlHeader ? QisStandIn.text("OK") : QisStandIn.text("FAIL: 0x41 -Header v3 not supported");
		if (c.equals("stream mode header v2") || c.equals("stream mode power total")) return QisStandIn.text("OK");
		if (c.equals("rec stream")) {
			if (streaming) return QisStandIn.text("FAIL: 0x50 -Device already streaming");
			if (recTrigMode.equals("EXTERNAL")) return QisStandIn.text("FAIL: 0x52 -External trigger recording not supported");
			streaming = true;
			streamStart = System.nanoTime();
			sent = 0;
			stopAt = -1;
			return QisStandIn.text("OK");
		}
		if (c.equals("stream text header")) return streaming ? header() : QisStandIn.text("Header Not Available");
		if (c.equals("stream bin all")) return packet();
		if (c.equals("rec stop")) {
			if (!streaming) return QisStandIn.text("FAIL: 0x51 -Stream not running");
			stopAt = available();
			return QisStandIn.text("OK");
		}
		if (c.equals("rec terminate")) {
			if (streaming) {
				streaming = false;
				lastStop = "Stopped: Terminated";
			}
			return QisStandIn.text("OK");
		}
		if (c.equals("rec:ave?")) return QisStandIn.text(averages.get(averageIdx) + " samples averaged");
		if (c.startsWith("rec:ave ")) return set(averages.indexOf(arg.toLowerCase(Locale.ROOT)) >= 0 && !streaming, () -> averageIdx = averages.indexOf(arg.toLowerCase(Locale.ROOT)));
		if (c.equals("rec:trig:mode?")) return QisStandIn.text(recTrigMode);
		if (c.startsWith("rec:trig:mode ")) return set(Arrays.asList("PATTERN", "POWER", "MANUAL", "EXTERNAL").contains(arg.toUpperCase()), () -> recTrigMode = arg.toUpperCase());
		if (c.equals("conf:run:trig:mode?")) return QisStandIn.text(runTrigMode);
		if (c.startsWith("conf:run:trig:mode ")) return set(arg.equalsIgnoreCase("MANUAL") || arg.equalsIgnoreCase("EXTERNAL"), () -> runTrigMode = arg.toUpperCase());
		if (c.equals("conf:out:mode?")) return QisStandIn.text(outMode);
		if (c.startsWith("conf:out:mode ")) return set(Arrays.asList("5V", "3V3", "DISABLED").contains(arg.toUpperCase()), () -> {
			outMode = arg.toUpperCase();
			v5 = Math.min(v5, limit5());
		});
		if (c.equals("run:power?")) return QisStandIn.text(powerOn ? "ON" : "OFF");
		if (c.equals("run:power up")) {
			if (outMode.equals("DISABLED")) return QisStandIn.text("FAIL: 0x60 -Outputs Disabled");
			powerOn = true;
			return QisStandIn.text("OK");
		}
		if (c.equals("run:power down")) {
			powerOn = false;
			return QisStandIn.text("OK");
		}
		if (c.equals("conf:out:limit 12v voltage?")) return QisStandIn.text(limit12 + "mV");
		if (c.equals("conf:out:limit 5v voltage?")) return QisStandIn.text(limit5() + "mV");
		if (c.startsWith("conf:out:limit 12v voltage ")) return setInt(cmd, v -> limit12 = v, 0, 14400);
		if (c.equals("sig:12v:voltage?")) return QisStandIn.text(v12 + "mV");
		if (c.equals("sig:5v:voltage?")) return QisStandIn.text(v5 + "mV");
		if (c.startsWith("sig:12v:voltage ")) return setInt(cmd, v -> v12 = v, 0, limit12);
		if (c.startsWith("sig:5v:voltage ")) return setInt(cmd, v -> v5 = v, 0, limit5());
		if (c.startsWith("signal:12v:pattern:")) return patternCommand(pattern12, limit12, "12v", cmd);
		if (c.startsWith("signal:5v:pattern:")) return patternCommand(pattern5, limit5(), "5v", cmd);
		if (c.equals("run:pattern?")) return QisStandIn.text(patternStart >= 0 ? "RUNNING" : "STOPPED");
		if (c.startsWith("run:pattern ")) return runPattern(arg.toLowerCase(Locale.ROOT));
		if (c.equals("pat:trig:ext?")) return QisStandIn.text(patTrigExt ? "ON" : "OFF");
		if (c.startsWith("pat:trig:ext:type ")) return set(arg.equalsIgnoreCase("EDGE") || arg.equalsIgnoreCase("LEVEL"), () -> patTrigType = arg.toUpperCase());
		if (c.equals("pat:trig:ext:type?")) return QisStandIn.text(patTrigType);
		if (c.startsWith("pat:trig:ext ")) return set(arg.equalsIgnoreCase("ON") || arg.equalsIgnoreCase("OFF"), () -> patTrigExt = arg.equalsIgnoreCase("ON"));
		if (c.equals("pat:rep?")) return QisStandIn.text(Integer.toString(patRepeat));
		if (c.startsWith("pat:rep ")) return setInt(cmd, v -> patRepeat = v, 1, 65535);
		if (c.startsWith("record:") && c.endsWith(":enable?")) return QisStandIn.text("on");
		if (c.startsWith("record:") && c.contains(":enable ")) return QisStandIn.text("OK");
		return QisStandIn.text("FAIL: 0x40 -Command not recognised");
	}

	static byte[] set(boolean valid, Runnable change) {
		if (!valid) return QisStandIn.text("FAIL: 0x42 -Invalid parameter");
		change.run();
		return QisStandIn.text("OK");
	}

	static byte[] setInt(String cmd, java.util.function.IntConsumer change, int min, int max) {
		try {
			int v = Integer.parseInt(cmd.substring(cmd.lastIndexOf(' ') + 1).trim());
			return set(v >= min && v <= max, () -> change.accept(v));
		} catch (NumberFormatException e) {
			return QisStandIn.text("FAIL: 0x42 -Invalid parameter");
		}
	}

	byte[] patternCommand(TreeMap<Long, PatternStep> steps, int limit, String ch, String cmd) {
		String op = cmd.substring(cmd.toLowerCase(Locale.ROOT).indexOf(":pattern:") + 9);
		String lop = op.toLowerCase(Locale.ROOT);
		if (lop.startsWith("add ")) {
			String[] f = op.substring(4).trim().split("\\s+");
			try {
				String t = f[0];
				int unitStart = t.length();
				while (unitStart > 0 && !Character.isDigit(t.charAt(unitStart - 1))) unitStart--;
				String units = t.substring(unitStart);
				if (!units.equals("uS") && !units.equals("mS") && !units.equals("S")) {
					return QisStandIn.text("FAIL: 0x42 -Invalid time units");
				}
				int mV = Integer.parseInt(f[1]);
				if (mV < 0 || mV > limit) return QisStandIn.text("FAIL: 0x43 -Voltage out of range");
				PatternStep step = new PatternStep(Integer.parseInt(t.substring(0, unitStart)), units, mV, f.length > 2 && f[2].equalsIgnoreCase("i"));
				steps.put(step.timeUS(), step);
				return QisStandIn.text("OK");
			} catch (RuntimeException e) {
				return QisStandIn.text("FAIL: 0x42 -Invalid parameter");
			}
		}
		if (lop.startsWith("delete ")) {
			try {
				int idx = Integer.parseInt(op.substring(7).trim());
				if (idx < 0 || idx >= steps.size()) return QisStandIn.text("FAIL: 0x44 -No such entry");
				steps.remove(new ArrayList<>(steps.keySet()).get(idx));
				return QisStandIn.text("OK");
			} catch (NumberFormatException e) {
				return QisStandIn.text("FAIL: 0x42 -Invalid parameter");
			}
		}
		if (lop.equals("clear")) {
			steps.clear();
			return QisStandIn.text("OK");
		}
		if (lop.equals("dump")) {
			List<String> lines = new ArrayList<>();
			lines.add("Pattern " + ch + ": " + steps.size() + " entries");
			int i = 0;
			for (PatternStep s : steps.values()) {
				lines.add(i++ + ", " + s.time + s.units + ", " + s.mV + "mV, " + (s.interpolate ? "TRUE" : "FALSE"));
			}
			return QisStandIn.text(lines.toArray(new String[0]));
		}
		return QisStandIn.text("FAIL: 0x40 -Command not recognised");
	}

	byte[] runPattern(String option) {
		if (option.equals("stop")) {
			patternStart = -1;
		} else if (option.equals("end")) {
			patternCycles = Math.max(1, cycleCount(System.nanoTime()) + 1);
		} else {
			try {
				patternCycles = option.equals("cycle") ? Integer.MAX_VALUE : Integer.parseInt(option);
			} catch (NumberFormatException e) {
				return QisStandIn.text("FAIL: 0x42 -Invalid parameter");
			}
			patternStart = System.nanoTime();
		}
		return QisStandIn.text("OK");
	}

	long patternLengthUS() {
		long len = 0;
		if (!pattern12.isEmpty()) len = Math.max(len, pattern12.lastKey());
		if (!pattern5.isEmpty()) len = Math.max(len, pattern5.lastKey());
		return Math.max(len, 1);
	}

	int cycleCount(long nanos) {
		return patternStart < 0 ? 0 : (int) (((nanos - patternStart) / 1000) / patternLengthUS());
	}

	/** The set voltage, or the pattern's while a pattern runs. */
	double outputMV(TreeMap<Long, PatternStep> steps, int setMV, boolean enabled, long nanos) {
		if (!enabled) return 0;
		if (patternStart < 0 || steps.isEmpty() || nanos < patternStart || cycleCount(nanos) >= patternCycles) return setMV;
		long t = ((nanos - patternStart) / 1000) % patternLengthUS();
		java.util.Map.Entry<Long, PatternStep> before = steps.floorEntry(t);
		java.util.Map.Entry<Long, PatternStep> after = steps.ceilingEntry(t + 1);
		double from = before == null ? setMV : before.getValue().mV;
		if (after != null && after.getValue().interpolate) {
			long t0 = before == null ? 0 : before.getKey();
			return from + (after.getValue().mV - from) * (t - t0) / (double) (after.getKey() - t0);
		}
		return from;
	}

	long available() {
		return (System.nanoTime() - streamStart) / 1000 / periodUS();
	}

	String streamState() {
		if (!streaming) return lastStop;
		if (stopAt >= 0 && sent >= stopAt) {
			streaming = false;
			lastStop = "Stopped: User request";
			return lastStop;
		}
		return "Running";
	}

	/** Values of one record: voltage in mV, current in uA and power in uW for each output. */
	int[] record(long recNo) {
		long nanos = streamStart + recNo * periodUS() * 1000L;
		double seconds = recNo * periodUS() / 1e6;
		double wave = Math.sin(2 * Math.PI * seconds);
		double mV5 = outputMV(pattern5, v5, powerOn && !outMode.equals("DISABLED"), nanos);
		double mV12 = outputMV(pattern12, v12, powerOn, nanos);
		double uA5 = mV5 > 0 ? 250000 * (1 + 0.2 * wave) : 0;
		double uA12 = mV12 > 0 ? 400000 * (1 - 0.1 * wave) : 0;
		return new int[] { (int) mV5, (int) uA5, (int) (mV5 * uA5 / 1000), (int) mV12, (int) uA12, (int) (mV12 * uA12 / 1000) };
	}

	byte[] packet() {
		long until = streaming ? available() : sent;
		if (stopAt >= 0) until = Math.min(until, stopAt);
		int stripes = (int) Math.max(0, Math.min(maxStripes, until - sent));
		ByteBuffer bb = ByteBuffer.allocate(16 + 4 * channels.length * stripes).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(4).putInt(channels.length).putInt(stripes).putInt((int) sent);
		for (int s = 0; s < stripes; s++) {
			for (int v : record(sent + s)) bb.putInt(v);
		}
		sent += stripes;
		return bb.array();
	}

	byte[] header() {
		List<String> lines = new ArrayList<>();
		if (xmlHeader) {
			lines.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			lines.add("<header>");
			lines.add("<legacyVersion>3</legacyVersion>");
			lines.add("<legacyAverage>" + averageIdx + "</legacyAverage>");
			lines.add("<legacyFormat>15</legacyFormat>");
			lines.add("<devicePeriod>4uS</devicePeriod>");
			lines.add("<mainPeriod>" + periodUS() + "uS</mainPeriod>");
			lines.add("<channels>");
			for (String[] ch : channels) {
				lines.add("<channel>");
				lines.add("<name>" + ch[0] + "</name>");
				lines.add("<group>" + ch[1] + "</group>");
				lines.add("<units>" + ch[2] + "</units>");
				lines.add("<maxTValue>1000000</maxTValue>");
				lines.add("</channel>");
			}
			lines.add("</channels>");
			lines.add("</header>");
		} else {
			lines.add("Version: 2");
			lines.add("Format: 15");
			lines.add("Average: " + averageIdx);
			lines.add("@channels");
			for (String[] ch : channels) lines.add(ch[0] + " " + ch[1] + " " + ch[2]);
			lines.add("@channels_end");
		}
		return QisStandIn.text(lines.toArray(new String[0]));
	}
}
