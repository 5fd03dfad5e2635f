/*
 * Drives SwiffChartEngine against the swfchart program in the stubs folder, one test per group of
 * engine calls. Results are read back through the engine's getters or found in the plain-text
 * chart listing that ExportAsBinary returns. Each test gets a fresh engine from start, and stop
 * afterwards kills any process the engine still holds, so a test that leaves the program waiting
 * does not leak it. Failing calls go through assertFails, and several tests then read state back
 * to show that the failed call left earlier settings as they were.
 */
package com.jaldalor.swiffchart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

// What the engine does, driven on the swfchart stand-in in stubs/; a reply that the engine waits
// for in vain fails the test after the timeout, and ending the program then frees the engine
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class SwiffChartEngineTest
{
	/**
	 * A new engine for each test; tests read its process field directly.
	 */
	SwiffChartEngine engine;

	/**
	 * JUnit creates and removes this folder for each test, so style, data, export and cache files
	 * never land in the working directory.
	 */
	@TempDir
	Path tmp;

	@BeforeEach
	void start() throws Exception
	{
		// The relative path is resolved against the working directory, so the tests must run from
		// the folder that holds stubs.
		engine = new SwiffChartEngine(new File("stubs").getAbsolutePath());
	}

	@AfterEach
	void stop()
	{
		// process is null after Release (see startAndStop), so the guard skips engines already
		// stopped; destroy ends a program still waiting for input.
		if (engine.process != null) engine.process.destroy();
	}

	String document() throws Exception
	{
		// The stubs program writes the chart as UTF-8 text with one setting per line, so tests
		// search this string with contains.
		return new String(engine.ExportAsBinary(), StandardCharsets.UTF_8);
	}

	void assertFails(Executable call)
	{
		// Any exception type passes, but its message must start with the SwiffChart prefix; the
		// message is also the assertion text, so a wrong one shows in the report.
		Exception e = assertThrows(Exception.class, call);
		assertTrue(e.getMessage().startsWith("SwiffChart: "), e.getMessage());
	}

	@Test
	void startAndStop() throws Exception
	{
		// A non-empty version shows the program answered a command before it is released.
		assertTrue(engine.GetVersion().length() > 0);
		Process process = engine.process;
		// Release must clear the process reference and let the program exit on its own within ten
		// seconds; the later close must then not fail on a released engine.
		engine.Release();
		assertNull(engine.process);
		assertTrue(process.waitFor(10, TimeUnit.SECONDS));
		engine.close();
	}

	@Test
	void sizeAndStyle() throws Exception
	{
		engine.SetWidth(640);
		engine.SetHeight(480);
		assertEquals(640, engine.GetWidth());
		assertEquals(480, engine.GetHeight());
		Path style = Files.writeString(tmp.resolve("style.scs"), "bar style from a file");
		engine.LoadStyle(style.toString());
		assertTrue(document().contains("bar style from a file"));
		engine.SetStyleData("pie style as data");
		assertTrue(document().contains("pie style as data"));
		// The failed load must keep the earlier style data and width, as the next two asserts
		// check.
		assertFails(() -> engine.LoadStyle(tmp.resolve("missing.scs").toString()));
		assertEquals(640, engine.GetWidth());
		assertTrue(document().contains("pie style as data"));
	}

	@Test
	void movieOptions() throws Exception
	{
		// Setters and getters of different names are paired (SetCompressed with IsSWFCompressed,
		// CompressSWF with IsCompressed); each flag is set both ways, so a getter stuck at one
		// value fails.
		engine.SetCompressed(true);
		assertTrue(engine.IsSWFCompressed());
		engine.CompressSWF(false);
		assertFalse(engine.IsCompressed());
		engine.AnimateChart(true);
		assertTrue(engine.IsAnimated());
		engine.AnimateChart(false);
		assertFalse(engine.IsAnimated());
		engine.SetLooping(true);
		assertTrue(engine.IsLooping());
		engine.SetLooping(false);
		assertFalse(engine.IsLooping());
		engine.ProtectSWF(true);
		assertTrue(engine.IsSWFProtected());
		engine.ProtectSWF(false);
		assertFalse(engine.IsSWFProtected());
		engine.SetFrameRate(25);
		assertEquals(25, engine.GetFrameRate());
	}

	@Test
	void titles() throws Exception
	{
		// Spaces, '_', signs and non-ASCII letters are all sent as _XX escapes of their UTF-8
		// bytes by the stubs program, '_' itself included, so this round trip checks that the
		// engine's escaping matches in both directions.
		String text = "Sales 2024_Q1 - up +5% / Zürich, São Paulo, 東京";
		engine.SetTitle(text);
		engine.SetSubtitle("sub " + text);
		engine.SetAxisTitle(0, "axis " + text);
		assertEquals(text, engine.GetTitle());
		assertEquals("sub " + text, engine.GetSubtitle());
		assertEquals("axis " + text, engine.GetAxisTitle(0));
		// An axis never given a title reads back as empty, not as an error, since the stubs
		// program creates an axis on first use.
		assertEquals("", engine.GetAxisTitle(1));
	}

	@Test
	void separatorsAndLocale() throws Exception
	{
		// Every character of the separator string ends a field, so ',' and ';' both split.
		engine.SetSeparators(",;", true);
		assertEquals(",;", engine.GetSeparators());
		// With ignore-multiple on, the empty field between the commas is dropped: a, b, c.
		engine.SetCategoriesFromString("a,,b;c");
		assertEquals("b", engine.GetCategory(1));
		assertEquals("c", engine.GetCategory(2));
		engine.SetSeparators(",;", false);
		// With it off the empty field stays, giving a, "", b, c, which moves c to index 3.
		engine.SetCategoriesFromString("a,,b;c");
		assertEquals("", engine.GetCategory(1));
		assertEquals("c", engine.GetCategory(3));
		engine.SetLocaleInfo(4, "de_DE.UTF-8");
		engine.SetUnicode(true);
		assertTrue(document().contains("locale: 4 de_DE.UTF-8"));
		assertTrue(document().contains("unicode: true"));
	}

	@Test
	void categories() throws Exception
	{
		// SetCategoriesFromArray replaces the whole list, so after it there are two categories and
		// index 2 fails.
		engine.SetCategoriesFromString("Q1;Q2;Q3");
		assertEquals("Q3", engine.GetCategory(2));
		engine.SetCategoriesFromArray(new String[] { "Jan", "Feb" });
		assertEquals("Feb", engine.GetCategory(1));
		assertFails(() -> engine.GetCategory(2));
		// Setting index 3 pads index 2 with an empty category; index 4 is still past the end.
		engine.SetCategory(3, "Apr");
		assertEquals("Apr", engine.GetCategory(3));
		assertEquals("", engine.GetCategory(2));
		assertFails(() -> engine.GetCategory(4));
	}

	@Test
	void seriesAndCaptions() throws Exception
	{
		engine.AddSeries();
		engine.AddSeries();
		assertEquals(2, engine.GetSeriesCount());
		// Added series hold no values, so the values count stays 0.
		assertEquals(0, engine.GetValuesCount());
		// Four fields: North, "", East, "". Captions go to the two existing series, East creates a
		// third, and the trailing empty caption creates none, leaving three.
		engine.SetSeriesCaptionsFromString("North;;East;");
		assertEquals(3, engine.GetSeriesCount());
		assertEquals("East", engine.GetSeriesCaption(2));
		// Only the given captions change, so series 2 keeps East.
		engine.SetSeriesCaptionsFromArray(new String[] { "N", "S" });
		assertEquals("S", engine.GetSeriesCaption(1));
		assertEquals("East", engine.GetSeriesCaption(2));
		// Captioning series 4 creates series 3 and 4, making five.
		engine.SetSeriesCaption(4, "West");
		assertEquals("West", engine.GetSeriesCaption(4));
		assertEquals(5, engine.GetSeriesCount());
		engine.SetSeriesYValuesFromString(1, "1;2;3");
		// The values count is the longest y list over all series, here the three values of series
		// 1.
		assertEquals(3, engine.GetValuesCount());
		engine.ClearAll();
		assertEquals(0, engine.GetSeriesCount());
		assertFails(() -> engine.GetSeriesCaption(0));
	}

	@Test
	void seriesValues() throws Exception
	{
		// Each input form (string, String[], int[], float[], double[]) is tried for y, its Values
		// aliases, x and z; each call replaces the list, and the float samples are exact in binary
		// so they read back equal.
		engine.SetSeriesYValuesFromString(0, "1;2.5;3");
		assertEquals(2.5, engine.GetSeriesYValue(0, 1));
		engine.SetSeriesYValuesFromArray(0, new String[] { "4", "5" });
		assertEquals(5, engine.GetSeriesValue(0, 1));
		engine.SetSeriesYValuesFromArray(0, new int[] { 6, 7 });
		assertEquals(7, engine.GetSeriesYValue(0, 1));
		engine.SetSeriesYValuesFromArray(0, new float[] { 1.5f });
		assertEquals(1.5, engine.GetSeriesYValue(0, 0));
		engine.SetSeriesYValuesFromArray(0, new double[] { 0.25 });
		assertEquals(0.25, engine.GetSeriesYValue(0, 0));
		engine.SetSeriesValuesFromString(1, "8;9");
		assertEquals(9, engine.GetSeriesYValue(1, 1));
		engine.SetSeriesValuesFromArray(1, new String[] { "10" });
		assertEquals(10, engine.GetSeriesYValue(1, 0));
		engine.SetSeriesValuesFromArray(1, new int[] { 11 });
		assertEquals(11, engine.GetSeriesYValue(1, 0));
		engine.SetSeriesValuesFromArray(1, new float[] { 12.5f });
		assertEquals(12.5, engine.GetSeriesYValue(1, 0));
		engine.SetSeriesValuesFromArray(1, new double[] { 13.5 });
		assertEquals(13.5, engine.GetSeriesYValue(1, 0));
		engine.SetSeriesXValuesFromString(0, "1;2");
		assertEquals(2, engine.GetSeriesXValue(0, 1));
		engine.SetSeriesXValuesFromArray(0, new String[] { "3" });
		assertEquals(3, engine.GetSeriesXValue(0, 0));
		engine.SetSeriesXValuesFromArray(0, new int[] { 4 });
		assertEquals(4, engine.GetSeriesXValue(0, 0));
		engine.SetSeriesXValuesFromArray(0, new float[] { 4.5f });
		assertEquals(4.5, engine.GetSeriesXValue(0, 0));
		engine.SetSeriesXValuesFromArray(0, new double[] { 5.5 });
		assertEquals(5.5, engine.GetSeriesXValue(0, 0));
		engine.SetSeriesZValuesFromString(0, "21;22");
		// z values are checked in the document, where each list prints in Java List form, such as
		// [21.0, 22.0].
		assertTrue(document().contains("series 0 z: [21.0, 22.0]"));
		engine.SetSeriesZValuesFromArray(0, new String[] { "23" });
		assertTrue(document().contains("series 0 z: [23.0]"));
		engine.SetSeriesZValuesFromArray(0, new int[] { 24 });
		assertTrue(document().contains("series 0 z: [24.0]"));
		engine.SetSeriesZValuesFromArray(0, new float[] { 25.5f });
		assertTrue(document().contains("series 0 z: [25.5]"));
		engine.SetSeriesZValuesFromArray(0, new double[] { 26.5 });
		assertTrue(document().contains("series 0 z: [26.5]"));
		// Numbers alternate x and y: 1;10;2;20 gives x [1, 2] and y [10, 20]; series 2 is created
		// by the call.
		engine.SetSeriesXYValuesFromString(2, "1;10;2;20");
		assertEquals(2, engine.GetSeriesXValue(2, 1));
		assertEquals(20, engine.GetSeriesYValue(2, 1));
		// An odd count and a non-number both fail; the stubs program parses every value before
		// touching the series, so series 2 still holds 20 at index 1.
		assertFails(() -> engine.SetSeriesXYValuesFromString(2, "1;10;2"));
		assertFails(() -> engine.SetSeriesYValuesFromString(2, "1;two"));
		assertEquals(20, engine.GetSeriesYValue(2, 1));
		assertFails(() -> engine.GetSeriesYValue(2, 2));
		assertFails(() -> engine.GetSeriesXValue(3, 0));
	}

	@Test
	void dataFromTextFile() throws Exception
	{
		// After the blank line is skipped the rows are Region;North;South, Q1;1;2 and Q2;3;4. With
		// categories and captions from the file, columns 1 and 2 become series North and South,
		// rows 1 and 2 the categories Q1 and Q2, and the corner cell becomes the title.
		Path data = Files.writeString(tmp.resolve("sales.txt"), "Region;North;South\nQ1;1;2\n\nQ2;3;4\n");
		engine.SetDataFromTxtFile(data.toString(), true, true, false);
		assertEquals(2, engine.GetSeriesCount());
		assertEquals(2, engine.GetValuesCount());
		assertEquals("South", engine.GetSeriesCaption(1));
		assertEquals("Q2", engine.GetCategory(1));
		assertEquals(4, engine.GetSeriesYValue(1, 1));
		assertEquals("Region", engine.GetTitle());
		// Transposed, rows become series: series Q1 [1, 2] and Q2 [3, 4], with categories North
		// and South from the first row.
		engine.SetDataFromTxtFile(data.toString(), true, true, true);
		assertEquals("Q2", engine.GetSeriesCaption(1));
		assertEquals("South", engine.GetCategory(1));
		assertEquals(2, engine.GetSeriesYValue(0, 1));
		assertEquals(3, engine.GetSeriesYValue(1, 0));
		// A missing file fails and leaves the two series loaded before.
		assertFails(() -> engine.SetDataFromTxtFile(tmp.resolve("missing.txt").toString(), false, false, false));
		assertEquals(2, engine.GetSeriesCount());
	}

	@Test
	void colours() throws Exception
	{
		engine.SetSeriesColor(1, "#FF0000");
		engine.SetSeriesValueColor(1, 2, "#00FF00");
		engine.SetSeriesTrendlineColor(1, "#0000FF");
		// Colouring series 1 creates series 0 and 1 with empty captions; value colours print as a
		// map from value index to colour.
		assertTrue(document().contains("series 1: caption= color=#FF0000 trendline color=#0000FF value colors={2=#00FF00}"));
	}

	@Test
	void axisBounds() throws Exception
	{
		engine.SetAxisMinValue(1, -5.5);
		engine.SetAxisMaxValue(1, 250);
		engine.SetAxisCrossValue(1, 0.25);
		// Bounds print as Java doubles, so 250 shows as 250.0.
		assertTrue(document().contains("axis 1: title= min=-5.5 max=250.0 cross=0.25"));
		engine.ResetAxisBounds(1);
		// With its bounds reset and no title, the axis line is left out altogether.
		assertFalse(document().contains("axis 1"));
	}

	@Test
	void export() throws Exception
	{
		engine.SetOutputFormat("png");
		assertEquals("image/png", engine.GetHTTPContentType());
		// Format names match regardless of case, so png passes; BMP is not a known format, and the
		// failure keeps PNG.
		assertFails(() -> engine.SetOutputFormat("BMP"));
		assertEquals("image/png", engine.GetHTTPContentType());
		engine.SetJPGQuality(55);
		engine.SetPNGCompLevel(7);
		engine.SetTitle("Exported");
		byte binary[] = engine.ExportAsBinary();
		// The document lists every setting, so JPG quality shows even for PNG output.
		assertTrue(new String(binary, StandardCharsets.UTF_8).contains("jpg quality: 55\npng level: 7"));
		Path file = tmp.resolve("chart.png");
		engine.ExportAsFile(file.toString());
		assertArrayEquals(binary, Files.readAllBytes(file));
		// A missing folder is not created, so the export fails.
		assertFails(() -> engine.ExportAsFile(tmp.resolve("no/such/folder/chart.png").toString()));
	}

	@Test
	void webOutput() throws Exception
	{
		// With neither a document root nor a private cache folder there is nowhere to write the
		// chart.
		assertFails(() -> engine.GetOutputLocation());
		engine.SetDocumentRoot(tmp.toString());
		engine.SetAppRootUrl("/app");
		engine.SetWidth(320);
		String url = engine.GetOutputLocation();
		// The URL is app root, cache name (default /charts_cache), "/chart", a hash of the
		// document in hex and the format's extension, .swf by default.
		assertTrue(url.startsWith("/app/charts_cache/chart") && url.endsWith(".swf"), url);
		Path file = tmp.resolve(url.substring("/app/".length()));
		assertArrayEquals(engine.ExportAsBinary(), Files.readAllBytes(file));
		// Height 300 is the default, since only the width was set.
		assertEquals("<embed src=\"" + url + "\" type=\"application/x-shockwave-flash\" width=\"320\" height=\"300\">", engine.GetHTMLTag());
		engine.SetOutputFormat("JPG");
		// PNG and JPG charts get an img tag; other formats get embed.
		assertTrue(engine.GetHTMLTag().startsWith("<img src=\"/app/charts_cache/chart"));
	}

	@Test
	void cache() throws Exception
	{
		engine.SetDocumentRoot(tmp.toString());
		engine.SetCacheName("/pics");
		String url = engine.GetOutputLocation();
		// The URL has no app root here, so dropping its leading slash gives the path under the
		// document root.
		Path file = tmp.resolve(url.substring(1));
		assertTrue(Files.exists(file), url);
		Path cached = tmp.resolve("private");
		engine.SetPrivateCacheDir(cached.toString());
		// A private folder takes the place of the document root for writing, but the URL still
		// starts with the cache name, so the file name is what follows /pics/.
		file = cached.resolve(engine.GetOutputLocation().substring("/pics/".length()));
		Files.writeString(file, "cached");
		// Same settings give the same hash and name; with the cache on, an existing file is not
		// rewritten, so the planted text survives.
		engine.GetOutputLocation();
		assertEquals("cached", Files.readString(file));
		engine.UseCache(false);
		// With the cache off the chart is written again over the planted text.
		engine.GetOutputLocation();
		assertNotEquals("cached", Files.readString(file));
		engine.UseCache(true);
		// A maximum of 0 KB makes the new chart, named by a new hash from the new title, delete
		// every other chart file, so only one remains.
		engine.SetMaxCacheSize(0);
		engine.SetTitle("another chart");
		engine.GetOutputLocation();
		assertFalse(Files.exists(file));
		assertEquals(1, cached.toFile().list().length);
		// ClearCache removes the chart files from the private folder in use.
		engine.ClearCache();
		assertEquals(0, cached.toFile().list().length);
	}

	@Test
	void engineSettings() throws Exception
	{
		// The fonts folder need not exist; it is only stored and listed.
		engine.SetTTFontsDir("/usr/share/fonts/truetype");
		engine.SetDebugMode(2);
		assertTrue(document().contains("fonts dir: /usr/share/fonts/truetype\ndebug level: 2"));
	}

	@Test
	void batch() throws Exception
	{
		// Batch data is command ids and argument lines: 4 sets the width, 18 the title; string
		// arguments need encodeString, as in normal calls.
		engine.BatchCommands("4\n640\n18\n" + engine.encodeString("Batch title") + "\n");
		assertEquals(640, engine.GetWidth());
		assertEquals("Batch title", engine.GetTitle());
		// Command 3 reads its argument line raw, so the non-ASCII style goes through unencoded;
		// the width 800 after it is reached only if the byte-counted batch arrives whole despite
		// the multi-byte letters.
		engine.BatchCommands("3\nStil für Köln\n4\n800\n");
		assertEquals(800, engine.GetWidth());
		// 6 sets height 480, then 52 with BMP fails; the batch stops there, keeping the height and
		// never running the width command.
		assertFails(() -> engine.BatchCommands("6\n480\n52\nBMP\n4\n10\n"));
		assertEquals(480, engine.GetHeight());
		assertEquals(800, engine.GetWidth());
	}

	@Test
	void urlCoding()
	{
		// Spaces become %20, not +; '+', '%' and '/' are escaped while '-', '_' and '.' stay.
		assertEquals("a%20b%2B%25%2F-_.", engine.urlencode("a b+%/-_."));
		// Non-ASCII characters become one escape per UTF-8 byte.
		assertEquals("%C3%A9%E6%9D%B1", engine.urlencode("é東"));
		assertEquals("a b", engine.urldecode("a+b"));
		// A '%' without two hex digits after it is dropped instead of failing.
		assertEquals("50", engine.urldecode("50%"));
		assertEquals("50", engine.urldecode("50%2"));
		// Lower-case hex digits decode too.
		assertEquals("é東", engine.urldecode("%C3%a9%E6%9D%B1"));
		assertEquals("", engine.urlencode(null));
	}
}
