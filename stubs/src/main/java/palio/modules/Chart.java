/*
 * STAND-IN for the chart renderer, the module "chart" that draws charts as images served at an
 * address. It cannot be had here: timeChartURL only builds an address that carries the chart's id,
 * size, period and series points; nothing serves it.
 */
package palio.modules;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.Utils;
import palio.modules.core.Module;

public class Chart extends Module {

	static {
		ModuleManager.registerModule("chart", Chart.class, 2);
	}

	public Chart(Instance instance, Properties params) {
		super(instance, params);
	}

	@Override
	public String getVersion() {
		return "1.0.0";
	}

	/**
	 * The address of a time chart: {@code chart?id=ID&width=W&height=H&period=P&series=LABEL:DATE=VALUE,...}
	 * (one series parameter per series). Each series is {label, rows}, each row {date, value, ...}.
	 * The title, subtitle, legend and extra parameters are not drawn by this stand-in.
	 */
	public String timeChartURL(String id, Object title, Object subtitle, Long width, Long height, String period, Boolean legend, Object[] series,
			Map parameters) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		StringBuilder url = new StringBuilder("chart?id=").append(Utils.urlEncode(String.valueOf(id))).append("&width=").append(width)
				.append("&height=").append(height).append("&period=").append(period);
		for (Object s : series) {
			Object[] labelRows = (Object[]) s;
			StringBuilder points = new StringBuilder().append(labelRows[0]).append(':');
			String separator = "";
			for (Object r : (List<?>) labelRows[1]) {
				Object[] row = (Object[]) r;
				points.append(separator).append(format.format((Date) row[0])).append('=').append(row[1]);
				separator = ",";
			}
			url.append("&series=").append(Utils.urlEncode(points.toString()));
		}
		return url.toString();
	}
}
