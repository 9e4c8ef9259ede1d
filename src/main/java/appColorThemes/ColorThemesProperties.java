package appColorThemes;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import ElraVio.ChartColorMap;
import belbeVel.ChLine;

/**
 * The colours of a theme, written as a map of colour names to lines.
 */
public class ColorThemesProperties {

	@XmlTransient
	public ChartColorMap chartColorMap = new ChartColorMap();

	@XmlElement(name = "colors")
	public Map<String, ChLine> getColors() {
		return chartColorMap.getColorMap();
	}

	public void setColors(Map<String, ChLine> colors) {
		chartColorMap.setColorMap(colors);
	}
}
