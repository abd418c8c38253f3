package com.pelnolor.ssdl.chart;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelnolor.songxia.Screens;
import com.pelnolor.ssdl.R;

import java.util.Map;
import java.util.TreeMap;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the three charts share: skipped empty bar values, axis ranges and X labels. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	private static final String DATA = "{TitleName:'周报',XTitle:'日',YTitle:'件',XValue:'一,二,三,四',Value:'%s',"
			+ "YMaxValue:'%s',BarTip:'条数',LineTip:'趋势',Value_line:'4,3,2,1'}";

	@Test
	public void barChartSkipsEmptyValues() {
		XYSeries bars = ((GraphicalView) new SingleBarChart().execute1(Screens.app(), String.format(DATA, "5,,7,", "10")))
				.getDataset().getSeriesAt(0);
		assertEquals(2, bars.getItemCount());
		assertEquals(1, bars.getX(0), 0);
		assertEquals(5, bars.getY(0), 0);
		assertEquals(2, bars.getX(1), 0);
		assertEquals(7, bars.getY(1), 0);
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
			XYMultipleSeriesRenderer r = ((GraphicalView) chart.execute1(context, data)).getRenderer();
			String which = chart.getClass().getSimpleName();
			assertEquals(which, 0, r.getYAxisMin(), 0);
			assertEquals(which, 60, r.getYAxisMax(), 1e-9);
			assertEquals(which, 0.5, r.getXAxisMin(), 0);
			assertEquals(which, 10.5, r.getXAxisMax(), 0);
			assertEquals(which, 0, r.getXLabels());
			assertEquals(which, names, new TreeMap<Double, String>(r.getXTextLabels()));
			assertEquals(which, "日", r.getXTitle());
			assertEquals(which, "件", r.getYTitle());
			assertEquals(which, context.getResources().getColor(R.color.charttext), r.getLabelsColor());
		}
	}
}
