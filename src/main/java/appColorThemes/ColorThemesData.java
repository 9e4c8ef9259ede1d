package appColorThemes;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a theme file.
 */
@XmlRootElement(name = "colorTheme")
public class ColorThemesData {
	public ColorThemesProperties colorThemesProperties = new ColorThemesProperties();
}
