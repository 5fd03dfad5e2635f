/*
 * Runs an external chart-generating executable as a child process and drives it through a
 * line-based text protocol on the child's stdin and stdout. Construction resolves an install
 * directory and launches the child. Each request writes a command id, then its arguments one per
 * line, flushes, reads any result and finally reads an acknowledgement that throws on failure.
 * Strings are percent-encoded with '_' as the escape character so that each fits on one line, and
 * decodeString reverses this. Reads must match the child's replies one for one, so every request
 * method reads exactly the values it expects before returning.
 */
package com.jaldalor.swiffchart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

public class SwiffChartEngine
{
	/**
	 * Command ids: putCmd sends each as the first line of a request, and the child dispatches on
	 * the number, so values must not be renumbered; id 0 ends the session and is sent by close.
	 */
	static final int SCGMID_Quit                      =  0;
	static final int SCGMID_GetVersion                =  1;
	static final int SCGMID_LoadStyle                 =  2;
	static final int SCGMID_SetStyleData              =  3;
	static final int SCGMID_SetWidth                  =  4;
	static final int SCGMID_GetWidth                  =  5;
	static final int SCGMID_SetHeight                 =  6;
	static final int SCGMID_GetHeight                 =  7;
	static final int SCGMID_SetCompressed             =  8;
	static final int SCGMID_IsCompressed              =  9;
	static final int SCGMID_AnimateChart              = 10;
	static final int SCGMID_IsAnimated                = 11;
	static final int SCGMID_SetFrameRate              = 12;
	static final int SCGMID_GetFrameRate              = 13;
	static final int SCGMID_SetLooping                = 14;
	static final int SCGMID_IsLooping                 = 15;
	static final int SCGMID_ProtectSWF                = 16;
	static final int SCGMID_IsSWFProtected            = 17;
	static final int SCGMID_SetTitle                  = 18;
	static final int SCGMID_GetTitle                  = 19;
	static final int SCGMID_SetSubtitle               = 20;
	static final int SCGMID_GetSubtitle               = 21;
	static final int SCGMID_SetSeparators             = 22;
	static final int SCGMID_GetSeparators             = 23;
	static final int SCGMID_SetLocaleInfo             = 24;
	static final int SCGMID_SetUnicode                = 25;
	static final int SCGMID_SetDataFromTxtFile        = 26;
	static final int SCGMID_SetCategoriesFromString   = 27;
	static final int SCGMID_SetCategoriesFromArray    = 28;
	static final int SCGMID_SetCategory               = 29;
	static final int SCGMID_GetCategory               = 30;
	static final int SCGMID_ClearAll                  = 31;
	static final int SCGMID_AddSeries                 = 32;
	static final int SCGMID_SetSeriesCaptionsFromString    = 33;
	static final int SCGMID_SetSeriesCaptionsFromArray     = 34;
	static final int SCGMID_SetSeriesCaption          = 35;
	static final int SCGMID_GetSeriesCaption          = 36;
	static final int SCGMID_GetSeriesCount            = 37;
	static final int SCGMID_GetValuesCount            = 38;
	static final int SCGMID_SetSeriesXValuesFromString     = 39;
	static final int SCGMID_SetSeriesXValuesFromArray      = 40;
	static final int SCGMID_SetSeriesYValuesFromString     = 41;
	static final int SCGMID_SetSeriesYValuesFromArray      = 42;
	static final int SCGMID_SetSeriesXYValuesFromString    = 43;
	static final int SCGMID_GetSeriesXValue           = 44;
	static final int SCGMID_GetSeriesYValue           = 45;
	static final int SCGMID_SetAxisMinValue           = 46;
	static final int SCGMID_SetAxisMaxValue           = 47;
	static final int SCGMID_SetAxisCrossValue         = 48;
	static final int SCGMID_ResetAxisBounds           = 49;
	static final int SCGMID_SetAxisTitle              = 50;
	static final int SCGMID_GetAxisTitle              = 51;
	static final int SCGMID_SetOutputFormat           = 52;
	static final int SCGMID_SetJPGQuality             = 53;
	static final int SCGMID_SetPNGCompLevel           = 54;
	static final int SCGMID_ExportAsBinary            = 55;
	static final int SCGMID_ExportAsFile              = 56;
	static final int SCGMID_SetDocumentRoot           = 57;
	static final int SCGMID_GetHTMLTag                = 58;
	static final int SCGMID_GetOutputLocation         = 59;
	static final int SCGMID_GetHTTPContentType        = 60;
	static final int SCGMID_ClearCache                = 61;
	static final int SCGMID_SetCacheName              = 62;
	static final int SCGMID_SetPrivateCacheDir        = 63;
	static final int SCGMID_SetMaxCacheSize           = 64;
	static final int SCGMID_UseCache                  = 65;
	static final int SCGMID_SetTTFontsDir             = 66;
	static final int SCGMID_BatchCommands             = 67;
	static final int SCGMID_SetDebugMode              = 68;
	static final int SCGMID_SetSeriesZValuesFromString = 69;
	static final int SCGMID_SetSeriesZValuesFromArray  = 70;
	static final int SCGMID_GetSeriesZValue            = 71;
	static final int SCGMID_SetSeriesColor             = 72;
	static final int SCGMID_SetSeriesValueColor        = 73;
	static final int SCGMID_SetSeriesTrendlineColor    = 74;
	static final int SCGMID_SetAppRootUrl             = 75;

	/**
	 * Indexed by a 4-bit value in urlencode to emit uppercase hex, e.g. byte 0x2F gives '2' then
	 * 'F'.
	 */
	static final String hexchars = "0123456789ABCDEF";

	/**
	 * Resolved directory used both to locate the executable and as the value of the install-dir
	 * option.
	 */
	String install_dir;
	Process process;
	/**
	 * Child's stdout; getLine and getData read replies from it one byte or block at a time.
	 */
	InputStream is;
	OutputStream os;
	/**
	 * Wraps os without autoflush, so nothing reaches the child until a request method calls
	 * ps.flush().
	 */
	PrintStream ps;
	/**
	 * Chooses the executable file name, the quoting and the option prefix in start.
	 */
	boolean is_windows;

	/**
	 * Uses the platform default directory and launches the child at once; an IOException means no
	 * process was started.
	 */
	public SwiffChartEngine() throws IOException
	{
		init(null);
	}

	public SwiffChartEngine(String install_dir) throws IOException
	{
		init(install_dir);
	}

	/**
	 * A null or empty argument falls back to a fixed per-platform default, so install_dir is never
	 * empty when start runs.
	 */
	private void init(String install_dir) throws IOException
	{
		// Case-insensitive substring test, e.g. an os.name of "Windows 10" lowercases to contain
		// "windows".
		is_windows = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;

		if ((install_dir == null) || (install_dir.length() == 0))
		{
			if (is_windows) {
				install_dir = "C:/Program files/JaldaLor/Swiff Chart Generator 3";
			} else {
				install_dir = "/usr/local/SwiffChart";
			}
		}
		this.install_dir = install_dir;

		// Launching here means a constructed engine either has a running child or the constructor
		// has thrown.
		start();
	}

	/**
	 * Builds one command line and launches the child; for a directory D on a non-Windows system it
	 * is "D/swfchart --int --utf8 --install-dir E", where E is encodeOption(D). Calling it again
	 * after close relaunches the child with fresh streams.
	 */
	public void start() throws IOException
	{
		String exe;
		String opt_prefix;

		if (is_windows) {
			// Windows wraps the executable path in quotes and uses "/" as the option prefix, while
			// other systems use "--".
			exe = "\"" + install_dir + "/swfchart.exe" + "\"";
			opt_prefix = "/";
		} else {
			exe = install_dir + "/swfchart";
			opt_prefix = "--";
		}

		String command = exe + " ";
		command += opt_prefix + "int";

		command += " " + opt_prefix + "utf8"; // Turn on utf8 support

		// encodeOption percent-encodes the directory so that spaces become %20 and the value stays
		// one whitespace-free token.
		command += " " + opt_prefix + "install-dir " + encodeOption(install_dir);

		// getInputStream is the child's stdout and getOutputStream its stdin; the request methods
		// write to the latter and read from the former.
		process = Runtime.getRuntime().exec(command);
		is = process.getInputStream();
		os = process.getOutputStream();
		ps = new PrintStream(os);
	}

	/**
	 * Asks the child to quit when the engine is collected; super.finalize runs in the finally
	 * block even if close throws.
	 */
	protected void finalize() throws Throwable
	{
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	/**
	 * Same as close.
	 */
	public void Release() throws Exception
	{
		close();
	}

	/**
	 * Does nothing once process is null, so repeated calls are harmless. It sends Quit and waits
	 * for its ack before destroying the child; if getAck throws, destroy is not reached and the
	 * fields stay set.
	 */
	public void close() throws Exception
	{
		if (process == null) return;

		putCmd(SCGMID_Quit);
		ps.flush();
		getAck();
		process.destroy();
		process = null;
		is = null;
		os = null;
		ps = null;
	}

	/**
	 * Writes the id as a decimal line; the caller must flush after adding the arguments.
	 */
	public void putCmd(int cmd)
	{
		ps.println(cmd);
	}

	public void putLine(String s)
	{
		ps.println(s);
	}

	public void putInteger(int i)
	{
		ps.println(i);
	}

	/**
	 * Uses Java's double formatting, e.g. 1e10 is written as "1.0E10".
	 */
	public void putDouble(double d)
	{
		ps.println(d);
	}

	/**
	 * Sends "1" or "0"; getBool treats any reply other than "0" as true.
	 */
	public void putBool(boolean b)
	{
		ps.print(b?"1\n":"0\n");
	}

	/**
	 * Encoding keeps the value on one line; a null string is sent as an empty line.
	 */
	public void putString(String s)
	{
		putLine(encodeString(s));
	}

	/**
	 * Sends a count line, then one encoded line per element, e.g. {"a","b"} gives "2", "a", "b"; a
	 * null element is sent as an empty line.
	 */
	public void putArray(String a[])
	{
		putInteger(a.length);

		for (int i=0; i<a.length; i++)
		{
			putString(a[i]);
		}
	}

	/**
	 * Numbers are turned into text and then encoded like strings, e.g. -1.5 becomes "-1.5" and
	 * then "_2D1.5".
	 */
	public void putArray(int a[])
	{
		putInteger(a.length);

		for (int i=0; i<a.length; i++)
		{
			putString(Integer.toString(a[i]));
		}
	}

	/**
	 * Float.toString keeps the float's shortest form, e.g. 0.1f is sent as "0.1" rather than its
	 * widened double value.
	 */
	public void putArray(float a[])
	{
		putInteger(a.length);

		for (int i=0; i<a.length; i++)
		{
			putString(Float.toString(a[i]));
		}
	}

	public void putArray(double a[])
	{
		putInteger(a.length);

		for (int i=0; i<a.length; i++)
		{
			putString(Double.toString(a[i]));
		}
	}

	/**
	 * Sends the byte length of d in the platform default charset, then the raw text with no
	 * encoding and no trailing newline, so d may contain line breaks.
	 */
	public void putData(String d)
	{
		putInteger(d.getBytes().length);
		ps.print(d);
	}

	/* replace all occurences of search with replacement in subject */
	private static String str_replace(String search, String replacement, String subject)
	{
		// A one-character search and replacement take the faster String.replace path. Otherwise
		// the scan resumes just past each inserted replacement so it is never rescanned, e.g.
		// "%2F" to "/" in "a%2Fb%2F" matches at 1 then 3 and gives "a/b/".
		int sLen = search.length();
		int rLen = replacement.length();

		if ((sLen == 1) && (rLen == 1))
		{
			return subject.replace(search.charAt(0), replacement.charAt(0));
		}

		StringBuffer sb = new StringBuffer(subject);
		int i = 0;

		while(true)
		{
			int j = sb.indexOf(search,i);
			if (j == -1) break;
			sb.replace(j,j+sLen,replacement);
			i = j + rLen;
		}

		// When nothing matched, i is still 0 and the untouched subject is returned.
		if (i==0)
		{
			return subject;
		}

		return sb.toString();
	}

	/**
	 * "UTF8" is Java's alias for the UTF-8 charset. The fallback keeps each char below 0x100 as
	 * one byte and turns higher chars into '?'.
	 */
	private static byte[] utf8_encode(String s)
	{
		byte[] bytes = null;
		try
		{
			bytes = s.getBytes("UTF8");
		}
		catch(Exception e)
		{
		}
		if (bytes == null)
		{
			// Old jvm.. emulate by replacing all > 0xff with '?'
			bytes = new byte[s.length()];
			for (int i=0; i<s.length(); i++)
			{
				char c = s.charAt(i);
				if (c >= 0x100) c = '?';
				bytes[i] = (byte)c;
			}
			return bytes;
		}
		return bytes;
	}

	/**
	 * The fallback maps each byte to the char with the same unsigned value.
	 */
	private static String utf8_decode(byte a[], int offset, int len)
	{
		String s = null;
		try
		{
			s = new String(a, offset, len, "UTF8");
		}
		catch(Exception e)
		{
		}
		if (s == null)
		{
			// Old jvm.. emulate by mapping each byte to one char
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<len; i++)
			{
				int c = a[i+offset];
				// Java bytes are signed, e.g. 0xE9 reads as -23, and adding 0x100 gives 233.
				if (c<0) c += 0x100;
				sb.append((char)c);
			}
			return sb.toString();
		}
		else
		{
			return s;
		}
	}

	private static String utf8_decode(byte a[])
	{
		return utf8_decode(a,0,a.length);
	}

	/**
	 * Returns "" for null. It percent-encodes the UTF-8 bytes of t, keeping only ASCII letters,
	 * digits, '.', '-' and '_', e.g. "é" (bytes C3 A9) becomes "%C3%A9" and a space becomes "%20"
	 * rather than '+'.
	 */
	public String urlencode(String t)
	{
		if (t == null) return "";

		byte s[] = utf8_encode(t);
		StringBuffer out = new StringBuffer(s.length);

		for (int p=0; p<s.length; p++)
		{
			int c = s[p];
			// Makes the byte unsigned so that c>>4 and c&15 both index hexchars within 0..15.
			if (c < 0) {
				c = c + 0x100;
			}
			if (((c >= 0x30) && (c <= 0x39)) // 0-9
			||  ((c >= 0x61) && (c <= 0x7a)) // a-z
			||  ((c >= 0x41) && (c <= 0x5a)) // A-Z
			||   (c == 0x2e)                 // .
			||   (c == 0x2d)                 // -
			||   (c == 0x5f)                 // _
			)
			{
				out.append((char) c);
			} else {
				out.append('%');
				out.append(hexchars.charAt(c>>4));
				out.append(hexchars.charAt(c&15));
			}
		}
		return out.toString();
	}

	/**
	 * Maps an ASCII hex digit of either case to 0..15, and anything else to -1.
	 */
	private static int HEX_DIGIT(int c)
	{
		if ((c >= 0x30) && (c <= 0x39)) return c-0x30;
		if ((c >= 0x61) && (c <= 0x66)) return c-0x61+10;
		if ((c >= 0x41) && (c <= 0x46)) return c-0x41+10;
		return -1;
	}

	/**
	 * Each input char yields at most one byte, so an output buffer of t.length() bytes is large
	 * enough; p2 counts the bytes actually written.
	 */
	public String urldecode(String t)
	{
		if (t == null) return "";

		byte s[] = new byte[t.length()];
		int p,p2;
		char c,c1,c2;

		for (p=0,p2=0; p<t.length(); p++)
		{
			c = t.charAt(p);

			if (c == '+')
			{
				s[p2++] = 32;
			}
			else if (c == '%')
			{
				// A '%' without two following chars ends decoding, so a trailing partial escape
				// and anything after it are dropped.
				if ((p+2) >= t.length()) break;
				c1 = t.charAt(p+1);
				c2 = t.charAt(p+2);
				int d1 = HEX_DIGIT(c1);
				int d2 = HEX_DIGIT(c2);
				// An invalid escape drops only the '%', and the next two chars are then read as
				// literals, e.g. "%zz" gives "zz".
				if ((d1 == -1) || (d2 == -1)) continue;
				int code = (d1 << 4) + d2;
				// A decoded NUL becomes a space, as a raw NUL char does below.
				if (code == 0) code = 32;
				s[p2++] = (byte)code;
				p += 2;
			}
			else
			{
				if (c == 0) c = 32;
				// Literal chars are stored as their low byte, so the input is expected to be
				// ASCII, as produced by urlencode.
				s[p2++] = (byte)c;
			}
		}

		return utf8_decode(s,0,p2);
	}

	/**
	 * urlencode leaves '-' and '_' literal, so these are first rewritten as %2D and %5F; every '%'
	 * then becomes '_', which leaves only letters, digits, '.' and '_'. For example, "a b_c" gives
	 * "a%20b_c", then "a%20b%5Fc", then "a_20b_5Fc".
	 */
	protected String encodeString(String s)
	{
		if (s == null) return "";
		s = urlencode(s);
		s = str_replace("-","%2D",s);
		s = str_replace("_","%5F",s);
		s = str_replace("%","_",s);
		return s;
	}

	/**
	 * Inverse of encodeString: "a_20b_5Fc" returns to "a%20b%5Fc" and then decodes to "a b_c".
	 */
	protected String decodeString(String s)
	{
		s = str_replace("_","%",s);
		s = urldecode(s);
		return s;
	}

	/**
	 * Like encodeString, but '%' stays and '/' is restored from %2F so paths remain readable, e.g.
	 * "C:/a b" gives "C%3A/a%20b".
	 */
	protected String encodeOption(String s)
	{
		if (s == null) return "";
		s = urlencode(s);
		s = str_replace("-","%2D",s);
		s = str_replace("%2F","/",s);
		return s;
	}

	/**
	 * Reads byte by byte up to '\n' and skips '\r', so both LF and CRLF endings work. At end of
	 * stream it returns whatever it has read, possibly "", without throwing.
	 */
	public String getLine() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;

		while (true)
		{
			c = is.read();
			if (c == -1) break;
			if (c == '\r') continue;
			if (c == '\n') break;

			// Each byte becomes one char with the same value; replies are expected to be ASCII
			// escapes that decodeString turns back into text.
			sb.append((char)c);
		}

		return sb.toString();
	}

	public String getString() throws IOException
	{
		return(decodeString(getLine()));
	}

	public int getInteger() throws IOException
	{
		String l = getLine();
		// An empty line, such as one read at end of stream, makes parseInt throw
		// NumberFormatException.
		return(Integer.parseInt(l));
	}

	public double getDouble() throws IOException
	{
		String d = getLine();
		return(Double.parseDouble(d));
	}

	public boolean getBool() throws IOException
	{
		String b = getLine();
		// Anything other than exactly "0" counts as true, including an empty line.
		return (b.compareTo("0") != 0);
	}

	/**
	 * Reads a length line, then exactly that many raw bytes; a length of zero or less gives an
	 * empty array.
	 */
	public byte [] getData() throws IOException
	{
		int l = getInteger();
		if (l <= 0) {
			return new byte[0];
		}
		byte d[] = new byte[l];
		int p=0,n;
		while (p < l)
		{
			// read may return fewer bytes than asked for, so the loop continues until l bytes have
			// arrived; end of stream first raises IOException.
			if ((n=is.read(d,p,l-p)) < 0) throw new IOException();
			p += n;
		}
		return d;
	}

	//
	// Process an acknowledgement
	//

	public void getAck() throws Exception
	{
		String ack = getString();
		if (ack.compareTo("0") != 0) {
			ack = getString();
			if (ack.length() == 0) ack = "Unexpected error in acknowledgement";
			throw new Exception("SwiffChart: " + ack);
		}
	}

	/**
	 * Helper names list argument kinds before the underscore and the result kind after it: v none,
	 * i int, s string, b boolean, d double; e.g. cmd_ii_d sends two ints and returns a double.
	 */
	public void cmd_v_v(int cmd) throws Exception
	{
		// Simple command, nothing returned, no args
		putCmd(cmd);
		ps.flush();
		getAck();
	}

	public String cmd_v_s(int cmd) throws Exception
	{
		// Get one string, no args
		putCmd(cmd);
		ps.flush();
		// The result is read before the ack, which is the order in which the child replies.
		String r = getString();
		getAck();
		return r;
	}

	public boolean cmd_v_b(int cmd) throws Exception
	{
		// Get one boolean, no args
		putCmd(cmd);
		ps.flush();
		boolean r = getBool();
		getAck();
		return r;
	}

	/**
	 * One int arg, no result.
	 */
	public void cmd_i_v(int cmd, int a1) throws Exception
	{
		putCmd(cmd);
		putInteger(a1);
		ps.flush();
		getAck();
	}

	public void cmd_s_v(int cmd, String s) throws Exception
	{
		// No result, one string arg
		putCmd(cmd);
		putString(s);
		ps.flush();
		getAck();
	}

	public int cmd_v_i(int cmd) throws Exception
	{
		// Get one integer, no args
		putCmd(cmd);
		ps.flush();
		int r = getInteger();
		getAck();
		return r;
	}

	public void cmd_b_v(int cmd, boolean a1) throws Exception
	{
		// One Bool arg
		putCmd(cmd);
		putBool(a1);
		ps.flush();
		getAck();
	}

	public String cmd_i_s(int cmd, int i1) throws Exception
	{
		// Get one string, one int arg
		putCmd(cmd);
		putInteger(i1);
		ps.flush();
		String r = getString();
		getAck();
		return r;
	}

	public String cmd_is_s(int cmd, int i1, String s2) throws Exception
	{
		// Get one string, one int arg and string arg
		putCmd(cmd);
		putInteger(i1);
		putString(s2);
		ps.flush();
		String r = getString();
		getAck();
		return r;
	}

	public void cmd_is_v(int cmd, int i1, String s2) throws Exception
	{
		// No result, one int arg and one string arg
		putCmd(cmd);
		putInteger(i1);
		putString(s2);
		ps.flush();
		getAck();
	}

	public void cmd_iis_v(int cmd, int i1, int i2, String s3) throws Exception
	{
		// No result, two int args and one string arg
		putCmd(cmd);
		putInteger(i1);
		putInteger(i2);
		putString(s3);
		ps.flush();
		getAck();
	}

	public double cmd_ii_d(int cmd, int i1, int i2) throws Exception
	{
		// Get one double, two int args
		putCmd(cmd);
		putInteger(i1);
		putInteger(i2);
		ps.flush();
		double r = getDouble();
		getAck();
		return r;
	}

	public void cmd_id_v(int cmd, int i1, double d2) throws Exception
	{
		// One integer and one double arg
		putCmd(cmd);
		putInteger(i1);
		putDouble(d2);
		ps.flush();
		getAck();
	}

	/**
	 * Returns the text the child reports for the version request.
	 */
	public String GetVersion() throws Exception
	{
		return cmd_v_s(SCGMID_GetVersion);
	}

	public void LoadStyle(String file) throws Exception
	{
		cmd_s_v(SCGMID_LoadStyle,file);
	}

	public void SetStyleData(String stylescr) throws Exception
	{
		// Unlike the other string setters, the text is sent raw through putLine, so it must not
		// contain a line break or the child would read the remainder as further input.
		putCmd(SCGMID_SetStyleData);
		putLine(stylescr);
		ps.flush();
		getAck();
	}

	public void SetWidth(int width) throws Exception
	{
		cmd_i_v(SCGMID_SetWidth,width);
	}

	public int GetWidth() throws Exception
	{
		return cmd_v_i(SCGMID_GetWidth);
	}

	public void SetHeight(int height) throws Exception
	{
		cmd_i_v(SCGMID_SetHeight,height);
	}

	public int GetHeight() throws Exception
	{
		return cmd_v_i(SCGMID_GetHeight);
	}

	public void SetCompressed(boolean comp) throws Exception
	{
		cmd_b_v(SCGMID_SetCompressed,comp);
	}

	public boolean IsCompressed() throws Exception
	{
		return cmd_v_b(SCGMID_IsCompressed);
	}

	/**
	 * Same request as SetCompressed.
	 */
	public void CompressSWF(boolean b) throws Exception
	{
		SetCompressed(b);
	}

	public boolean IsSWFCompressed() throws Exception
	{
		return IsCompressed();
	}

	public void AnimateChart(boolean animate) throws Exception
	{
		cmd_b_v(SCGMID_AnimateChart,animate);
	}

	public boolean IsAnimated() throws Exception
	{
		return cmd_v_b(SCGMID_IsAnimated);
	}

	public void SetFrameRate(int framerate) throws Exception
	{
		cmd_i_v(SCGMID_SetFrameRate,framerate);
	}

	public int GetFrameRate() throws Exception
	{
		return cmd_v_i(SCGMID_GetFrameRate);
	}

	public void SetLooping(boolean loop) throws Exception
	{
		cmd_b_v(SCGMID_SetLooping,loop);
	}

	public boolean IsLooping() throws Exception
	{
		return cmd_v_b(SCGMID_IsLooping);
	}

	public void ProtectSWF(boolean protect) throws Exception
	{
		cmd_b_v(SCGMID_ProtectSWF,protect);
	}

	public boolean IsSWFProtected() throws Exception
	{
		return cmd_v_b(SCGMID_IsSWFProtected);
	}

	public void SetTitle(String title) throws Exception
	{
		cmd_s_v(SCGMID_SetTitle,title);
	}

	public String GetTitle() throws Exception
	{
		return cmd_v_s(SCGMID_GetTitle);
	}

	public void SetSubtitle(String subtitle) throws Exception
	{
		cmd_s_v(SCGMID_SetSubtitle,subtitle);
	}

	public String GetSubtitle() throws Exception
	{
		return cmd_v_s(SCGMID_GetSubtitle);
	}

	/**
	 * Sends the separator string, then the swap flag; the child reads them in that order.
	 */
	public void SetSeparators(String sep, boolean swap) throws Exception
	{
		putCmd(SCGMID_SetSeparators);
		putString(sep);
		putBool(swap);
		ps.flush();
		getAck();
	}

	public String GetSeparators() throws Exception
	{
		return cmd_v_s(SCGMID_GetSeparators);
	}

	/**
	 * Sends the category as an int line, then the encoded locale string.
	 */
	public void SetLocaleInfo(int category, String localestring) throws Exception
	{
		cmd_is_v(SCGMID_SetLocaleInfo,category,localestring);
	}

	public void SetUnicode(boolean flag) throws Exception
	{
		cmd_b_v(SCGMID_SetUnicode,flag);
	}

	/**
	 * Sends the file name, then the three flags in this fixed order: categories, captions,
	 * transpose.
	 */
	public void SetDataFromTxtFile(String filename, boolean CatFromFile, boolean CaptFromFile, boolean TransposeData) throws Exception
	{
		putCmd(SCGMID_SetDataFromTxtFile);
		putString(filename);
		putBool(CatFromFile);
		putBool(CaptFromFile);
		putBool(TransposeData);
		ps.flush();
		getAck();
	}

	public void SetCategoriesFromString(String catdata) throws Exception
	{
		cmd_s_v(SCGMID_SetCategoriesFromString,catdata);
	}

	/**
	 * Sent as a count line followed by one encoded line per category.
	 */
	public void SetCategoriesFromArray(String catdata[]) throws Exception
	{
		putCmd(SCGMID_SetCategoriesFromArray);
		putArray(catdata);
		ps.flush();
		getAck();
	}

	public void SetCategory(int index, String category) throws Exception
	{
		cmd_is_v(SCGMID_SetCategory,index,category);
	}

	public String GetCategory(int index) throws Exception
	{
		return cmd_i_s(SCGMID_GetCategory,index);
	}

	/**
	 * A request with no arguments and no result; failure surfaces only through the ack.
	 */
	public void ClearAll() throws Exception
	{
		cmd_v_v(SCGMID_ClearAll);
	}

	public void AddSeries() throws Exception
	{
		cmd_v_v(SCGMID_AddSeries);
	}

	public void SetSeriesCaptionsFromString(String capdata) throws Exception
	{
		cmd_s_v(SCGMID_SetSeriesCaptionsFromString,capdata);
	}

	public void SetSeriesCaptionsFromArray(String capdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesCaptionsFromArray);
		putArray(capdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesCaption(int index, String caption) throws Exception
	{
		cmd_is_v(SCGMID_SetSeriesCaption,index,caption);
	}

	public String GetSeriesCaption(int index) throws Exception
	{
		return cmd_i_s(SCGMID_GetSeriesCaption,index);
	}

	public int GetSeriesCount() throws Exception
	{
		return cmd_v_i(SCGMID_GetSeriesCount);
	}

	public int GetValuesCount() throws Exception
	{
		return cmd_v_i(SCGMID_GetValuesCount);
	}

	// Set series X values from a string
	public void SetSeriesXValuesFromString(int index, String valdata) throws Exception
	{
		cmd_is_v(SCGMID_SetSeriesXValuesFromString,index,valdata);
	}

	// Set series X Values from string array
	public void SetSeriesXValuesFromArray(int index, String valdata[]) throws Exception
	{
		// The series index comes first, then the count-prefixed values; all four overloads use the
		// same id and differ only in how numbers are formatted.
		putCmd(SCGMID_SetSeriesXValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesXValuesFromArray(int index, int valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesXValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesXValuesFromArray(int index, float valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesXValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesXValuesFromArray(int index, double valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesXValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	// Set series Y values from a string
	public void SetSeriesYValuesFromString(int index, String valdata) throws Exception
	{
		cmd_is_v(SCGMID_SetSeriesYValuesFromString,index,valdata);
	}

	// Set series Y Values from string array
	public void SetSeriesYValuesFromArray(int index, String valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesYValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesYValuesFromArray(int index, int valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesYValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesYValuesFromArray(int index, float valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesYValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesYValuesFromArray(int index, double valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesYValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	// Set series Z values from a string
	public void SetSeriesZValuesFromString(int index, String valdata) throws Exception
	{
		cmd_is_v(SCGMID_SetSeriesZValuesFromString,index,valdata);
	}

	// Set series Z Values from string array
	public void SetSeriesZValuesFromArray(int index, String valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesZValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesZValuesFromArray(int index, int valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesZValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesZValuesFromArray(int index, float valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesZValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	public void SetSeriesZValuesFromArray(int index, double valdata[]) throws Exception
	{
		putCmd(SCGMID_SetSeriesZValuesFromArray);
		putInteger(index);
		putArray(valdata);
		ps.flush();
		getAck();
	}

	// Aliases for the Y value setters
	public void SetSeriesValuesFromString(int index, String valdata) throws Exception
	{
		SetSeriesYValuesFromString(index,valdata);
	}

	public void SetSeriesValuesFromArray(int index, String valdata[]) throws Exception
	{
		SetSeriesYValuesFromArray(index,valdata);
	}

	public void SetSeriesValuesFromArray(int index, int valdata[]) throws Exception
	{
		SetSeriesYValuesFromArray(index,valdata);
	}

	public void SetSeriesValuesFromArray(int index, float valdata[]) throws Exception
	{
		SetSeriesYValuesFromArray(index,valdata);
	}

	public void SetSeriesValuesFromArray(int index, double valdata[]) throws Exception
	{
		SetSeriesYValuesFromArray(index,valdata);
	}

	// Set both X and Y values from a string
	public void SetSeriesXYValuesFromString(int index, String valdata) throws Exception
	{
		cmd_is_v(SCGMID_SetSeriesXYValuesFromString,index,valdata);
	}

	/**
	 * Sends the series index, then the value index, and parses the reply with Double.parseDouble.
	 */
	public double GetSeriesXValue(int index, int vindex) throws Exception
	{
		return cmd_ii_d(SCGMID_GetSeriesXValue,index,vindex);
	}

	public double GetSeriesYValue(int index, int vindex) throws Exception
	{
		return cmd_ii_d(SCGMID_GetSeriesYValue,index,vindex);
	}

	// Alias for GetSeriesYValue
	public double GetSeriesValue(int index, int vindex) throws Exception
	{
		return GetSeriesYValue(index,vindex);
	}

	public void SetSeriesColor(int series, String color) throws Exception
	{
		cmd_is_v(SCGMID_SetSeriesColor,series,color);
	}

	/**
	 * Sends the series index, then the value index, then the encoded color string.
	 */
	public void SetSeriesValueColor(int series, int vindex, String color) throws Exception
	{
		cmd_iis_v(SCGMID_SetSeriesValueColor,series,vindex,color);
	}

	public void SetSeriesTrendlineColor(int series, String color) throws Exception
	{
		cmd_is_v(SCGMID_SetSeriesTrendlineColor,series,color);
	}

	/**
	 * The value is sent in Java double format, e.g. "NaN" or "1.0E-4".
	 */
	public void SetAxisMinValue(int axis, double value) throws Exception
	{
		cmd_id_v(SCGMID_SetAxisMinValue,axis,value);
	}

	public void SetAxisMaxValue(int axis, double value) throws Exception
	{
		cmd_id_v(SCGMID_SetAxisMaxValue,axis,value);
	}

	public void SetAxisCrossValue(int axis, double value) throws Exception
	{
		cmd_id_v(SCGMID_SetAxisCrossValue,axis,value);
	}

	public void ResetAxisBounds(int axis) throws Exception
	{
		cmd_i_v(SCGMID_ResetAxisBounds,axis);
	}

	public void SetAxisTitle(int axis, String atitle) throws Exception
	{
		cmd_is_v(SCGMID_SetAxisTitle,axis,atitle);
	}

	public String GetAxisTitle(int axis) throws Exception
	{
		return cmd_i_s(SCGMID_GetAxisTitle,axis);
	}

	public void SetOutputFormat(String format) throws Exception
	{
		cmd_s_v(SCGMID_SetOutputFormat,format);
	}

	public void SetJPGQuality(int jpgqual) throws Exception
	{
		cmd_i_v(SCGMID_SetJPGQuality, jpgqual);
	}

	public void SetPNGCompLevel(int complvl) throws Exception
	{
		cmd_i_v(SCGMID_SetPNGCompLevel, complvl);
	}

	/**
	 * The result is a length-prefixed raw block read by getData, and the ack follows it; a zero
	 * length returns an empty array.
	 */
	public byte[] ExportAsBinary() throws Exception
	{
		putCmd(SCGMID_ExportAsBinary);
		ps.flush();

		byte r[] = getData();

		getAck();

		return r;
	}

	public void ExportAsFile(String file) throws Exception
	{
		cmd_s_v(SCGMID_ExportAsFile,file);
	}

	/**
	 * Root path sent as an encoded string, like the other path setters.
	 */
	public void SetDocumentRoot(String root) throws Exception
	{
		cmd_s_v(SCGMID_SetDocumentRoot,root);
	}

	public void SetAppRootUrl(String approot) throws Exception
	{
		cmd_s_v(SCGMID_SetAppRootUrl,approot);
	}

	/**
	 * Reply is decoded from the escaped form before returning.
	 */
	public String GetHTMLTag() throws Exception
	{
		return cmd_v_s(SCGMID_GetHTMLTag);
	}

	public String GetOutputLocation() throws Exception
	{
		return cmd_v_s(SCGMID_GetOutputLocation);
	}

	public String GetHTTPContentType() throws Exception
	{
		return cmd_v_s(SCGMID_GetHTTPContentType);
	}

	public void ClearCache() throws Exception
	{
		cmd_v_v(SCGMID_ClearCache);
	}

	public void SetCacheName(String cachename) throws Exception
	{
		cmd_s_v(SCGMID_SetCacheName,cachename);
	}

	public void SetPrivateCacheDir(String path) throws Exception
	{
		cmd_s_v(SCGMID_SetPrivateCacheDir,path);
	}

	/**
	 * Size is sent as a plain int line.
	 */
	public void SetMaxCacheSize(int size) throws Exception
	{
		cmd_i_v(SCGMID_SetMaxCacheSize,size);
	}

	public void UseCache(boolean flag) throws Exception
	{
		cmd_b_v(SCGMID_UseCache,flag);
	}

	public void SetTTFontsDir(String path) throws Exception
	{
		cmd_s_v(SCGMID_SetTTFontsDir, path);
	}

	/**
	 * The commands go through putData as raw, length-prefixed text, so unlike putString they can
	 * span several lines.
	 */
	public void BatchCommands(String cmds) throws Exception
	{
		putCmd(SCGMID_BatchCommands);
		putData(cmds);
		ps.flush();
		getAck();
	}

	/**
	 * Level is sent as a plain int line and checked only through the ack.
	 */
	public void SetDebugMode(int level) throws Exception
	{
		cmd_i_v(SCGMID_SetDebugMode, level);
	}
}
