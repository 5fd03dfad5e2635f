import com.jaldalor.swiffchart.SwiffChartEngine;

// Makes a small sales chart with SwiffChartEngine.
// Arguments: the folder of the swfchart program, the file to export the chart to, a document root
// for the web cache.
public class SalesChart
{
	public static void main(String args[]) throws Exception
	{
		SwiffChartEngine engine = new SwiffChartEngine(args[0]);
		try
		{
			engine.SetTitle("Sales by quarter");
			engine.SetCategoriesFromString("Q1;Q2;Q3;Q4");
			engine.SetSeriesCaptionsFromString("North;South");
			engine.SetSeriesValuesFromString(0, "120;135;150;170");
			engine.SetSeriesValuesFromArray(1, new double[] { 90, 110, 95, 130 });
			engine.ExportAsFile(args[1]);
			engine.SetDocumentRoot(args[2]);
			System.out.println(engine.GetHTMLTag());
		}
		finally
		{
			engine.close();
		}
	}
}
