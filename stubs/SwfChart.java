// A stand-in for swfchart, the Swiff Chart Generator program that SwiffChartEngine starts and drives
// over stdin/stdout. The real program is a chart renderer sold separately; this one draws nothing.
// It keeps the chart that the engine describes, answers every command that the engine sends, and
// where the real program renders, it writes a plain UTF-8 text listing of the chart instead.

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

public class SwfChart
{
	// What each command id sends before its acknowledgement: v nothing, s string, i int, d double,
	// b bool, D data
	static final String RESULTS = "vsvvvivivbvbvivbvbvsvsvsvvvvvvsvvvvvsiivvvvvddvvvvvsvvvDvvsssvvvvvvvvvvvvvvv";
	static final List<String> FORMATS = Arrays.asList("SWF", "PNG", "JPG", "SVG", "PDF");
	static final String CONTENT_TYPES[] = { "application/x-shockwave-flash", "image/png", "image/jpeg", "image/svg+xml", "application/pdf" };
	static final String hexchars = "0123456789ABCDEF";

	static class Series
	{
		String caption = "";
		String color = "";
		String trendline_color = "";
		TreeMap<Integer,String> value_colors = new TreeMap<>();
		List<Double> x = new ArrayList<>();
		List<Double> y = new ArrayList<>();
		List<Double> z = new ArrayList<>();
	}

	static class Axis
	{
		String title = "";
		Double min, max, cross;
	}

	BufferedReader in;
	OutputStream out;
	String error;
	boolean quit;

	int width = 400, height = 300, frame_rate = 12;
	boolean compressed, animated, looping, swf_protected, unicode, ignore_multiple;
	String title = "", subtitle = "", style = "", separators = ";", locale = "", fonts_dir = "";
	int locale_category, jpg_quality = 75, png_level = 6, debug_level;
	List<String> categories = new ArrayList<>();
	List<Series> series = new ArrayList<>();
	TreeMap<Integer,Axis> axes = new TreeMap<>();
	String format = "SWF", document_root = "", app_root_url = "", cache_name = "/charts_cache", private_cache_dir = "";
	int max_cache_size = 4096;
	boolean use_cache = true;

	public static void main(String args[]) throws IOException
	{
		if (!Arrays.asList(args).contains("--int"))
		{
			System.err.println("swfchart stand-in: only the --int mode is supported");
			System.exit(1);
		}
		SwfChart chart = new SwfChart();
		chart.in = new BufferedReader(new InputStreamReader(System.in));
		chart.out = System.out;
		String line;
		while (!chart.quit && (line = chart.in.readLine()) != null)
		{
			chart.serve(line);
			chart.out.flush();
		}
	}

	// Runs the command whose id is on the line and sends its result and acknowledgement;
	// false, with the message in error, when it failed
	boolean serve(String line) throws IOException
	{
		char result = 'v';
		try
		{
			int cmd = Integer.parseInt(line.trim());
			if ((cmd >= 0) && (cmd < RESULTS.length())) result = RESULTS.charAt(cmd);
			Object r = run(cmd);
			if (r instanceof byte[])
			{
				send(Integer.toString(((byte[]) r).length));
				out.write((byte[]) r);
			}
			else if (r instanceof String) send(encode((String) r));
			else if (r instanceof Boolean) send(((Boolean) r) ? "1" : "0");
			else if (r != null) send(r.toString());
			send("0");
			return true;
		}
		catch (Exception e)
		{
			error = (e.getMessage() != null) ? e.getMessage() : e.toString();
			if (result == 's') send("");
			else if (result != 'v') send("0");
			send("1");
			send(encode(error));
			return false;
		}
	}

	// Reads the command's arguments, all of them before anything can fail, and carries it out
	Object run(int cmd) throws Exception
	{
		switch (cmd)
		{
		case 0: quit = true; return null;
		case 1: return "Swiff Chart Generator stand-in 1.0";
		case 2: style = readStyle(getString()); return null;
		case 3: style = getLine(); return null;
		case 4: width = getInteger(); return null;
		case 5: return width;
		case 6: height = getInteger(); return null;
		case 7: return height;
		case 8: compressed = getBool(); return null;
		case 9: return compressed;
		case 10: animated = getBool(); return null;
		case 11: return animated;
		case 12: frame_rate = getInteger(); return null;
		case 13: return frame_rate;
		case 14: looping = getBool(); return null;
		case 15: return looping;
		case 16: swf_protected = getBool(); return null;
		case 17: return swf_protected;
		case 18: title = getString(); return null;
		case 19: return title;
		case 20: subtitle = getString(); return null;
		case 21: return subtitle;
		case 22: separators = getString(); ignore_multiple = getBool(); return null;
		case 23: return separators;
		case 24: locale_category = getInteger(); locale = getString(); return null;
		case 25: unicode = getBool(); return null;
		case 26: setDataFromTxtFile(getString(), getBool(), getBool(), getBool()); return null;
		case 27: categories = split(getString()); return null;
		case 28: categories = getArray(); return null;
		case 29: setCategory(getInteger(), getString()); return null;
		case 30: return getCategory(getInteger());
		case 31: categories.clear(); series.clear(); return null;
		case 32: series.add(new Series()); return null;
		case 33: setCaptions(split(getString())); return null;
		case 34: setCaptions(getArray()); return null;
		case 35: setCaption(getInteger(), getString()); return null;
		case 36: return series(getInteger(), false).caption;
		case 37: return series.size();
		case 38: return valuesCount();
		case 39: setValues(getInteger(), split(getString()), 'x'); return null;
		case 40: setValues(getInteger(), getArray(), 'x'); return null;
		case 41: setValues(getInteger(), split(getString()), 'y'); return null;
		case 42: setValues(getInteger(), getArray(), 'y'); return null;
		case 69: setValues(getInteger(), split(getString()), 'z'); return null;
		case 70: setValues(getInteger(), getArray(), 'z'); return null;
		case 43: setXYValues(getInteger(), split(getString())); return null;
		case 44: return value(getInteger(), getInteger(), 'x');
		case 45: return value(getInteger(), getInteger(), 'y');
		case 46: axis(getInteger()).min = getDouble(); return null;
		case 47: axis(getInteger()).max = getDouble(); return null;
		case 48: axis(getInteger()).cross = getDouble(); return null;
		case 49: resetAxisBounds(getInteger()); return null;
		case 50: axis(getInteger()).title = getString(); return null;
		case 51: return axis(getInteger()).title;
		case 52: setOutputFormat(getString()); return null;
		case 53: jpg_quality = getInteger(); return null;
		case 54: png_level = getInteger(); return null;
		case 55: return document();
		case 56: write(new File(getString()), document()); return null;
		case 57: document_root = getString(); return null;
		case 58: return htmlTag();
		case 59: return outputLocation();
		case 60: return CONTENT_TYPES[FORMATS.indexOf(format)];
		case 61: for (File f : chartFiles(cacheDir())) f.delete(); return null;
		case 62: cache_name = getString(); return null;
		case 63: private_cache_dir = getString(); return null;
		case 64: max_cache_size = getInteger(); return null;
		case 65: use_cache = getBool(); return null;
		case 66: fonts_dir = getString(); return null;
		case 67: batchCommands(getData()); return null;
		case 68: debug_level = getInteger(); return null;
		case 72: setColor(getInteger(), -1, getString(), 'c'); return null;
		case 73: setColor(getInteger(), getInteger(), getString(), 'v'); return null;
		case 74: setColor(getInteger(), -1, getString(), 't'); return null;
		case 75: app_root_url = getString(); return null;
		default: throw new Exception("unknown command " + cmd);
		}
	}

	//
	// Wire format
	//

	void send(String line) throws IOException
	{
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
	}

	String getLine() throws IOException
	{
		String line = in.readLine();
		if (line == null) throw new EOFException("end of input in a command");
		return line;
	}

	String getString() throws IOException
	{
		return decode(getLine());
	}

	int getInteger() throws IOException
	{
		return Integer.parseInt(getLine().trim());
	}

	double getDouble() throws IOException
	{
		return Double.parseDouble(getLine().trim());
	}

	boolean getBool() throws IOException
	{
		return !getLine().trim().equals("0");
	}

	List<String> getArray() throws IOException
	{
		int n = getInteger();
		List<String> a = new ArrayList<>();
		for (int k = 0; k < n; k++) a.add(getString());
		return a;
	}

	// A byte count, then the text of that many bytes
	String getData() throws IOException
	{
		int l = getInteger();
		StringBuilder d = new StringBuilder();
		while (l > 0)
		{
			int c = in.read();
			if (c < 0) throw new EOFException("end of input in data");
			String s = String.valueOf((char) c);
			if (Character.isHighSurrogate((char) c)) s += (char) in.read();
			d.append(s);
			l -= s.getBytes().length;
		}
		return d.toString();
	}

	// UTF-8 bytes; ASCII letters, digits and '.' as they are, every other byte as _XX
	static String encode(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
		{
			int c = b & 0xFF;
			if (((c < 0x80) && Character.isLetterOrDigit(c)) || (c == '.')) sb.append((char) c);
			else sb.append('_').append(hexchars.charAt(c >> 4)).append(hexchars.charAt(c & 15));
		}
		return sb.toString();
	}

	static String decode(String s)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int p = 0; p < s.length(); p++)
		{
			if ((s.charAt(p) == '_') && (p + 2 < s.length()))
			{
				bytes.write(Integer.parseInt(s.substring(p + 1, p + 3), 16));
				p += 2;
			}
			else bytes.write(s.charAt(p));
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	// The commands of a batch run in order with their replies unsent; the first failure stops it
	void batchCommands(String data) throws Exception
	{
		BufferedReader saved_in = in;
		OutputStream saved_out = out;
		in = new BufferedReader(new StringReader(data));
		out = new ByteArrayOutputStream();
		try
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				if ((line.trim().length() > 0) && !serve(line)) throw new Exception(error);
			}
		}
		finally
		{
			in = saved_in;
			out = saved_out;
		}
	}

	//
	// The chart
	//

	String readStyle(String file) throws Exception
	{
		try
		{
			return Files.readString(Path.of(file));
		}
		catch (IOException e)
		{
			throw new Exception("cannot read style file " + file);
		}
	}

	// Each character of the separators ends a field; fields are trimmed, and the empty ones dropped
	// when ignore_multiple is on
	List<String> split(String text)
	{
		List<String> fields = new ArrayList<>();
		int start = 0;
		for (int p = 0; (text.length() > 0) && (p <= text.length()); p++)
		{
			if ((p == text.length()) || (separators.indexOf(text.charAt(p)) >= 0))
			{
				String field = text.substring(start, p).trim();
				if ((field.length() > 0) || !ignore_multiple) fields.add(field);
				start = p + 1;
			}
		}
		return fields;
	}

	static List<Double> numbers(List<String> fields) throws Exception
	{
		List<Double> values = new ArrayList<>();
		for (String field : fields)
		{
			try
			{
				values.add(Double.parseDouble(field));
			}
			catch (NumberFormatException e)
			{
				throw new Exception("not a number: " + field);
			}
		}
		return values;
	}

	void setDataFromTxtFile(String file, boolean cat_from_file, boolean capt_from_file, boolean transpose) throws Exception
	{
		List<List<String>> rows = new ArrayList<>();
		try
		{
			for (String line : Files.readAllLines(Path.of(file)))
			{
				if (line.trim().length() > 0) rows.add(split(line));
			}
		}
		catch (IOException e)
		{
			throw new Exception("cannot read data file " + file);
		}
		// The series are the columns; with transpose, the rows
		int series_count = 0, row_count = rows.size();
		for (List<String> row : rows) series_count = Math.max(series_count, row.size());
		if (transpose)
		{
			int t = series_count;
			series_count = row_count;
			row_count = t;
		}
		int first_row = capt_from_file ? 1 : 0;
		int first_series = cat_from_file ? 1 : 0;
		List<Series> new_series = new ArrayList<>();
		for (int c = first_series; c < series_count; c++)
		{
			Series s = new Series();
			List<String> fields = new ArrayList<>();
			for (int r = first_row; r < row_count; r++) fields.add(cell(rows, r, c, transpose));
			s.y = numbers(fields);
			if (capt_from_file) s.caption = cell(rows, 0, c, transpose);
			new_series.add(s);
		}
		List<String> new_categories = new ArrayList<>();
		for (int r = first_row; cat_from_file && (r < row_count); r++) new_categories.add(cell(rows, r, 0, transpose));
		if (cat_from_file && capt_from_file) title = cell(rows, 0, 0, transpose);
		series = new_series;
		categories = new_categories;
	}

	static String cell(List<List<String>> rows, int r, int c, boolean transpose)
	{
		if (transpose) return cell(rows, c, r, false);
		List<String> row = rows.get(r);
		return (c < row.size()) ? row.get(c) : "";
	}

	void setCategory(int i, String category)
	{
		while (categories.size() <= i) categories.add("");
		categories.set(i, category);
	}

	String getCategory(int i) throws Exception
	{
		if ((i < 0) || (i >= categories.size())) throw new Exception("no category " + i);
		return categories.get(i);
	}

	// Series i; with create, the missing series up to it are added first
	Series series(int i, boolean create) throws Exception
	{
		while (create && (i >= series.size())) series.add(new Series());
		if ((i < 0) || (i >= series.size())) throw new Exception("no series " + i);
		return series.get(i);
	}

	void setCaption(int i, String caption) throws Exception
	{
		series(i, true).caption = caption;
	}

	// Caption k goes to series k; a missing series is created only for a non-empty caption
	void setCaptions(List<String> captions) throws Exception
	{
		for (int k = 0; k < captions.size(); k++)
		{
			if ((k < series.size()) || (captions.get(k).length() > 0)) setCaption(k, captions.get(k));
		}
	}

	int valuesCount()
	{
		int n = 0;
		for (Series s : series) n = Math.max(n, s.y.size());
		return n;
	}

	void setValues(int i, List<String> fields, char which) throws Exception
	{
		List<Double> values = numbers(fields);
		Series s = series(i, true);
		if (which == 'x') s.x = values;
		else if (which == 'y') s.y = values;
		else s.z = values;
	}

	void setXYValues(int i, List<String> fields) throws Exception
	{
		List<Double> values = numbers(fields);
		if (values.size() % 2 != 0) throw new Exception("odd count of XY values: " + values.size());
		Series s = series(i, true);
		s.x = new ArrayList<>();
		s.y = new ArrayList<>();
		for (int k = 0; k < values.size(); k += 2)
		{
			s.x.add(values.get(k));
			s.y.add(values.get(k + 1));
		}
	}

	double value(int i, int v, char which) throws Exception
	{
		Series s = series(i, false);
		List<Double> values = (which == 'x') ? s.x : s.y;
		if ((v < 0) || (v >= values.size())) throw new Exception("no value " + v + " in series " + i);
		return values.get(v);
	}

	void setColor(int i, int v, String color, char which) throws Exception
	{
		Series s = series(i, true);
		if (which == 'c') s.color = color;
		else if (which == 't') s.trendline_color = color;
		else s.value_colors.put(v, color);
	}

	Axis axis(int a)
	{
		return axes.computeIfAbsent(a, k -> new Axis());
	}

	void resetAxisBounds(int a)
	{
		Axis axis = axis(a);
		axis.min = axis.max = axis.cross = null;
	}

	void setOutputFormat(String f) throws Exception
	{
		if (!FORMATS.contains(f.toUpperCase(Locale.ROOT))) throw new Exception("unsupported output format " + f);
		format = f.toUpperCase(Locale.ROOT);
	}

	//
	// Output
	//

	// The chart document: a line a setting, every value as the commands set it
	byte[] document()
	{
		StringBuilder d = new StringBuilder();
		d.append("format: " + format + "\nsize: " + width + " x " + height + "\n");
		d.append("title: " + title + "\nsubtitle: " + subtitle + "\nstyle: " + style + "\n");
		d.append("compressed: " + compressed + "\nanimated: " + animated + "\nlooping: " + looping + "\n");
		d.append("protected: " + swf_protected + "\nframe rate: " + frame_rate + "\n");
		d.append("separators: " + separators + " ignore multiple: " + ignore_multiple + "\n");
		d.append("locale: " + locale_category + " " + locale + "\nunicode: " + unicode + "\n");
		d.append("jpg quality: " + jpg_quality + "\npng level: " + png_level + "\n");
		d.append("fonts dir: " + fonts_dir + "\ndebug level: " + debug_level + "\n");
		d.append("categories: " + String.join(" | ", categories) + "\n");
		for (Integer a : axes.keySet())
		{
			Axis axis = axes.get(a);
			if ((axis.title.length() == 0) && (axis.min == null) && (axis.max == null) && (axis.cross == null)) continue;
			d.append("axis " + a + ": title=" + axis.title + " min=" + Objects.toString(axis.min, "auto")
				+ " max=" + Objects.toString(axis.max, "auto") + " cross=" + Objects.toString(axis.cross, "auto") + "\n");
		}
		for (int i = 0; i < series.size(); i++)
		{
			Series s = series.get(i);
			d.append("series " + i + ": caption=" + s.caption + " color=" + s.color + " trendline color=" + s.trendline_color
				+ " value colors=" + s.value_colors + "\n");
			d.append("series " + i + " x: " + s.x + "\nseries " + i + " y: " + s.y + "\nseries " + i + " z: " + s.z + "\n");
		}
		return d.toString().getBytes(StandardCharsets.UTF_8);
	}

	static void write(File file, byte data[]) throws Exception
	{
		try
		{
			Files.write(file.toPath(), data);
		}
		catch (IOException e)
		{
			throw new Exception("cannot write " + file);
		}
	}

	File cacheDir() throws Exception
	{
		if (private_cache_dir.length() > 0) return new File(private_cache_dir);
		if (document_root.length() == 0) throw new Exception("no document root");
		return new File(document_root + cache_name);
	}

	static File[] chartFiles(File dir)
	{
		File files[] = dir.listFiles((d, name) -> name.startsWith("chart"));
		return (files == null) ? new File[0] : files;
	}

	// Writes the chart into the cache folder, unless the cache holds it already, and returns its URL
	String outputLocation() throws Exception
	{
		byte doc[] = document();
		File dir = cacheDir();
		String name = "chart" + Integer.toHexString(Arrays.hashCode(doc)) + "." + format.toLowerCase(Locale.ROOT);
		File file = new File(dir, name);
		if (!use_cache || !file.exists())
		{
			dir.mkdirs();
			write(file, doc);
			if (use_cache) trimCache(dir, file);
		}
		return app_root_url + cache_name + "/" + name;
	}

	// Removes the oldest chart files but the new one while the folder holds more than the max cache size
	void trimCache(File dir, File kept)
	{
		File files[] = chartFiles(dir);
		Arrays.sort(files, Comparator.comparingLong(File::lastModified));
		long size = 0;
		for (File f : files) size += f.length();
		for (int k = 0; (k < files.length) && (size > max_cache_size * 1024L); k++)
		{
			if (files[k].equals(kept)) continue;
			size -= files[k].length();
			files[k].delete();
		}
	}

	String htmlTag() throws Exception
	{
		String url = outputLocation();
		String size = " width=\"" + width + "\" height=\"" + height + "\">";
		if (format.equals("PNG") || format.equals("JPG")) return "<img src=\"" + url + "\"" + size;
		return "<embed src=\"" + url + "\" type=\"" + CONTENT_TYPES[FORMATS.indexOf(format)] + "\"" + size;
	}
}
