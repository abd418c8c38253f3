/*
 * Checks the report screen that the page's GetChart opens, by ChartType: "bar" shows one bar
 * series of Value, "line" one line series of Value_line, and any other type, or none, both series
 * in one chart. fromThePage logs in with a ServerStandIn running, takes the JsJavaInvoke object
 * the WebView exposes, and sends one GetChart per entry of DATA, checking the title, end date and
 * the GraphicalView each new screen holds. The last test opens the screen directly with an "obj"
 * extra to test missing keys.
 */
package com.pelnolor.ssdl.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnolor.songxia.Screens;
import com.pelnolor.songxia.ServerStandIn;
import com.pelnolor.songxia.activity.MainActivity;
import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.channel.JsJavaInvoke;

import java.util.function.BiConsumer;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** GetChart: the page's call opens the report screen with a bar, line or bar-and-line chart. */
@RunWith(RobolectricTestRunner.class)
public class ReportFromActivityTest {

	/**
	 * Each entry holds XValue names, the bar Value list and the line Value_line list; the two
	 * entries have 3 and 5 points, so each screen is checked against its own data.
	 */
	private static final String[][] DATA = {
			{ "一月,二月,三月", "12,30,25", "10,20,15" },
			{ "周一,周二,周三,周四,周五", "1,2,3,4,5", "5,4,3,2,1" } };

	/** The preferences singleton outlives a test's application: bind it to this one's, as one app process would. */
	@Before
	public void bindPreferences() {
		Screens.newProcess();
	}

	@Test
	public void barChartFromThePage() throws Exception {
		fromThePage("bar", (d, chart) -> {
			assertArrayEquals(new String[] { BarChart.TYPE }, chart.getTypes());
			assertSeries(chart.getDataset().getSeriesAt(0), d[1]);
			// The bar series takes the app's bg_blue colour.
			assertEquals(themeColor(), chart.getRenderer().getSeriesRendererAt(0).getColor());
		});
	}

	@Test
	public void lineChartFromThePage() throws Exception {
		fromThePage("line", (d, chart) -> {
			assertArrayEquals(new String[] { LineChart.TYPE }, chart.getTypes());
			assertSeries(chart.getDataset().getSeriesAt(0), d[2]);
			assertEquals(themeColor(), chart.getRenderer().getSeriesRendererAt(0).getColor());
		});
	}

	@Test
	public void otherTypeShowsBarAndLine() throws Exception {
		fromThePage("barline", (d, chart) -> {
			assertArrayEquals(new String[] { BarChart.TYPE, LineChart.TYPE }, chart.getTypes());
			assertSeries(chart.getDataset().getSeriesAt(0), d[1]);
			// In the combined chart the bar series comes first at index 0 and the line series
			// second, titled from BarTip and LineTip.
			assertSeries(chart.getDataset().getSeriesAt(1), d[2]);
			assertEquals("条数", chart.getDataset().getSeriesAt(0).getTitle());
			assertEquals("趋势", chart.getDataset().getSeriesAt(1).getTitle());
		});
	}

	/** Without ChartType the combined chart shows; without TitleName and EndDate the given type does, and the layout's texts stay. */
	@Test
	public void noChartTypeFallsToCombinedChart() throws Exception {
		// Single-quoted keys are accepted by org.json's lenient parser.
		String noType = "{TitleName:'月报',EndDate:'2024-03-31',XTitle:'月',YTitle:'数',XValue:'A,B',Value:'1,2',"
				+ "YMaxValue:'10',BarTip:'条数',LineTip:'趋势',Value_line:'3,4'}";
		Activity report = open(noType);
		assertEquals("月报", text(report, R.id.tv_chart_title));
		assertArrayEquals(new String[] { BarChart.TYPE, LineChart.TYPE }, chart(report).getTypes());

		// Swapping the title and date for ChartType:'bar' gives a bar chart with no title or date
		// in the data.
		Activity noDate = open(noType.replace("TitleName:'月报',EndDate:'2024-03-31',", "ChartType:'bar',"));
		// A freshly inflated activity_chart gives the layout's own texts, which the screen must
		// still show when the data lacks TitleName and EndDate.
		View layout = LayoutInflater.from(noDate).inflate(R.layout.activity_chart, null);
		assertEquals(((TextView) layout.findViewById(R.id.tv_enddate)).getText().toString(), text(noDate, R.id.tv_enddate));
		assertEquals(((TextView) layout.findViewById(R.id.tv_chart_title)).getText().toString(), text(noDate, R.id.tv_chart_title));
		assertArrayEquals(new String[] { BarChart.TYPE }, chart(noDate).getTypes());
	}

	/** Logs in, calls GetChart as the page does once per data set and checks each report screen's chart. */
	private static void fromThePage(String type, BiConsumer<String[], GraphicalView> check) throws Exception {
		// try-with-resources closes the ServerStandIn even when an assertion fails.
		try (ServerStandIn server = new ServerStandIn()) {
			Activity main = Screens.loginTo("zhangsan", "123456", MainActivity.class);
			// The page's bridge is the object the WebView registered under the name
			// "JsJavaInvoke".
			JsJavaInvoke bridge = (JsJavaInvoke) Shadows.shadowOf(webView(main.getWindow().getDecorView()))
					.getJavascriptInterface("JsJavaInvoke");
			for (int i = 0; i < DATA.length; i++) {
				String[] d = DATA[i];
				// Each call gets its own sign "chart0", "chart1" and end date; for i = 1 the date
				// string is "2024-02-30", used only as display text.
				bridge.ReceiveCall("chart" + i, "GetChart", json(type, "报表" + i, "2024-0" + (i + 1) + "-30", d));
				// Takes the next screen started, waiting up to 10000 ms, and checks that it is the
				// report screen.
				Activity report = Screens.next(10000);
				assertTrue(report instanceof ReportFromActivity);
				assertEquals("报表" + i, text(report, R.id.tv_chart_title));
				assertEquals("2024-0" + (i + 1) + "-30", text(report, R.id.tv_enddate));
				check.accept(d, chart(report));
			}
		}
	}

	/**
	 * Builds the JSON by concatenation; the values used contain no quotes or backslashes, so
	 * nothing needs escaping.
	 */
	private static String json(String type, String title, String endDate, String[] d) {
		return "{\"TitleName\":\"" + title + "\",\"EndDate\":\"" + endDate + "\",\"ChartType\":\"" + type
				+ "\",\"XTitle\":\"月份\",\"YTitle\":\"数量\",\"XValue\":\"" + d[0] + "\",\"Value\":\"" + d[1]
				+ "\",\"YMaxValue\":\"50\",\"BarTip\":\"条数\",\"LineTip\":\"趋势\",\"Value_line\":\"" + d[2] + "\"}";
	}

	/** One point per value, at 1..n, with the value. */
	private static void assertSeries(XYSeries series, String values) {
		// For "12,30,25" the series must be (1,12), (2,30), (3,25), with exact doubles, delta 0.
		String[] v = values.split(",");
		assertEquals(v.length, series.getItemCount());
		for (int i = 0; i < v.length; i++) {
			assertEquals(i + 1, series.getX(i), 0);
			assertEquals(Double.parseDouble(v[i]), series.getY(i), 0);
		}
	}

	private static int themeColor() {
		return Screens.app().getResources().getColor(com.pelnolor.songxia.R.color.bg_blue);
	}

	private static Activity open(String obj) throws Exception {
		return Screens.open(new Intent(Screens.app(), ReportFromActivity.class).putExtra("obj", obj));
	}

	/**
	 * The chart box must hold exactly one child, the GraphicalView, so a second chart added on
	 * reuse would fail here.
	 */
	private static GraphicalView chart(Activity report) {
		LinearLayout box = (LinearLayout) report.findViewById(R.id.ll_chart);
		assertEquals(1, box.getChildCount());
		return (GraphicalView) box.getChildAt(0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Searches depth first from the decor view and returns the first WebView found, or null if
	 * none.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
