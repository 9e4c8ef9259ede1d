/*
 * A singleton, created on first use, that applies the theme named in the settings. If
 * Themes/<name>.xml exists, each key already in the chart colour map takes the normal colour of
 * the same key from the file, and keys the file lacks keep their colour. Saving copies every line
 * of the current map into new theme data, writes the file and makes that data current.
 */
package appColorThemes;

import java.io.File;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBContext;

import ElraVio.ChartColorMap;
import belbeVel.ChLine;
import properties.AppProperties;

/**
 * Colour themes saved as Themes/<name>.xml. At start the theme named in the settings is loaded
 * into the chart colour map.
 */
public class ColorThemes {

	private static ColorThemes instance = null;

	public ColorThemesData colorThemesData = new ColorThemesData();

	private ColorThemes() {
		String name = AppProperties.getInstance().getColortheme();
		ChartColorMap colorMap = AppProperties.getInstance().getColorMap();
		if (checkThemeExists(name)) {
			loadThemeFromXMLPropFile(name);
			for (String key : colorMap.keySet()) {
				ChLine line = colorThemesData.colorThemesProperties.chartColorMap.get(key);
				if (line != null) {
					colorMap.get(key).setNormalColor(line.getNormalColor());
				}
			}
		} else if (name.equalsIgnoreCase("DefaultWhite")) {
			colorMap.resetLightThemeColors();
		}
	}

	public static synchronized ColorThemes getInstance() {
		if (instance == null) {
			instance = new ColorThemes();
		}
		return instance;
	}

	private static File themeFile(String name) {
		return new File(AppProperties.themesDir, name + ".xml");
	}

	public boolean checkThemeExists(String name) {
		return themeFile(name).isFile();
	}

	public void loadThemeFromXMLPropFile(String name) {
		// This only replaces colorThemesData; copying its colours into the chart map is left to
		// the caller.
		colorThemesData = JAXB.unmarshal(themeFile(name), ColorThemesData.class);
	}

	/**
	 * Saves the current chart colours under the name.
	 */
	public void saveThemeToXMLPropFile(String name) throws JAXBException {
		ColorThemesData data = new ColorThemesData();
		for (String key : AppProperties.getInstance().getColorMap().keySet()) {
			ChLine line = new ChLine();
			AppProperties.getInstance().getColorMap().get(key).copyTo(line);
			data.colorThemesProperties.chartColorMap.getColorMap().put(key, line);
		}
		JAXBContext.newInstance(ColorThemesData.class).createMarshaller().marshal(data, themeFile(name));
		colorThemesData = data;
	}
}
