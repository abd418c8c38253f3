/*
 * Checks the rules SingleBarChart, SingleLineChart and BarAndLineChart share when building a
 * GraphicalView from JSON. Value and Value_line give points at x = 1..n, with an empty value as y
 * 0. A missing required key throws IllegalArgumentException wrapping JSONException. The renderer
 * gets the axis ranges, the XValue names as text labels and the titles. DATA is a template whose
 * two %s fill Value and YMaxValue.
 */
package com.pelnolor.ssdl.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnolor.songxia.Screens;
import com.pelnolor.ssdl.R;

import java.util.Map;
import java.util.TreeMap;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the three charts share: empty values kept in place, missing keys, axis ranges and X labels. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	private static final String DATA = "{TitleName:'周报',XTitle:'日',YTitle:'件',XValue:'一,二,三,四',Value:'%s',"
			+ "YMaxValue:'%s',BarTip:'条数',LineTip:'趋势',Value_line:'4,3,2,1'}";

	@Test
	public void barChartKeepsPlacesOfEmptyValues() {
		// With Value "5,,7," and four names the bar series has three points: the empty one between
		// keeps place 2 at y 0, and the trailing empty one yields no point.
		XYSeries bars = ((GraphicalView) new SingleBarChart().buildView(Screens.app(), String.format(DATA, "5,,7,", "10")))
				.getDataset().getSeriesAt(0);
		assertEquals(3, bars.getItemCount());
		assertEquals(1, bars.getX(0), 0);
		assertEquals(5, bars.getY(0), 0);
		assertEquals(2, bars.getX(1), 0);
		assertEquals(0, bars.getY(1), 0);
		assertEquals(3, bars.getX(2), 0);
		assertEquals(7, bars.getY(2), 0);
	}

	/** Without titles or tips each chart draws its data, an empty value is 0 in its place, a reused chart the new data. */
	@Test
	public void missingTitlesAndEmptyValues() {
		// No TitleName, XTitle, YTitle, BarTip or LineTip here, only data keys.
		String data = "{XValue:'一,二,三',Value:',2,3',YMaxValue:'10',Value_line:'1,,'}";
		SingleBarChart bar = new SingleBarChart();
		// The bar chart is built first from other data; the next build on the same object must
		// show only the new data.
		bar.buildView(Screens.app(), String.format(DATA, "9,9,9,9", "10"));
		assertEquals("1:0 2:2 3:3 ", points(bar, data));
		// Value_line "1,," gives three points, 1:1 2:0 3:0, with both empty values kept as 0.
		assertEquals("1:1 2:0 3:0 ", points(new SingleLineChart(), data));
		assertEquals("1:0 2:2 3:3 1:1 2:0 3:0 ", points(new BarAndLineChart(), data));
		for (IChart chart : new IChart[] { bar, new SingleLineChart(), new BarAndLineChart() }) {
			// Each chart throws IllegalArgumentException with a JSONException as cause when Value
			// and the other keys are missing.
			assertTrue(assertThrows(IllegalArgumentException.class, () -> chart.buildView(Screens.app(), "{XValue:'一'}"))
					.getCause() instanceof JSONException);
		}
	}

	/**
	 * Lists every series in order as "x:y " pairs with both values truncated to int, e.g. "1:0 2:2
	 * 3:3 ".
	 */
	private static String points(IChart chart, String data) {
		XYMultipleSeriesDataset d = ((GraphicalView) chart.buildView(Screens.app(), data)).getDataset();
		String s = "";
		for (int i = 0; i < d.getSeriesCount(); i++) {
			for (int k = 0; k < d.getSeriesAt(i).getItemCount(); k++) {
				s += (int) d.getSeriesAt(i).getX(k) + ":" + (int) d.getSeriesAt(i).getY(k) + " ";
			}
		}
		return s;
	}

	/** Y from 0 to a fifth above YMaxValue, X window 0.5 to 10.5, the XValue names at 1..n in the chart text colour. */
	@Test
	public void axesFollowTheData() {
		Context context = Screens.app();
		Map<Double, String> names = new TreeMap<Double, String>();
		names.put(1.0, "一");
		names.put(2.0, "二");
		names.put(3.0, "三");
		names.put(4.0, "四");
		String data = String.format(DATA, "1,2,3,4", "50");
		for (IChart chart : new IChart[] { new SingleBarChart(), new SingleLineChart(), new BarAndLineChart() }) {
			XYMultipleSeriesRenderer r = ((GraphicalView) chart.buildView(context, data)).getRenderer();
			String which = chart.getClass().getSimpleName();
			assertEquals(which, 0, r.getYAxisMin(), 0);
			// YMaxValue 50 gives a Y maximum of 50 × 1.2 = 60; the 1e-9 delta allows floating
			// rounding in that product.
			assertEquals(which, 60, r.getYAxisMax(), 1e-9);
			// The X window stays 0.5 to 10.5 for four values, so up to ten places fit with half a
			// step of margin each side.
			assertEquals(which, 0.5, r.getXAxisMin(), 0);
			assertEquals(which, 10.5, r.getXAxisMax(), 0);
			// Zero numeric X labels leaves only the text labels at 1..4.
			assertEquals(which, 0, r.getXLabels());
			// Copying into a TreeMap compares the labels without depending on the renderer's map
			// type or order.
			assertEquals(which, names, new TreeMap<Double, String>(r.getXTextLabels()));
			assertEquals(which, "日", r.getXTitle());
			assertEquals(which, "件", r.getYTitle());
			assertEquals(which, context.getResources().getColor(R.color.charttext), r.getLabelsColor());
		}
	}
}
