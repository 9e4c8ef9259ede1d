/*
 * Loads app16.png and app32.png, in that order, from the icons folder beside this class, for use
 * as window icons.
 */
package appBase;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

/**
 * The window icons of the program.
 */
public class IconsFX {

	public static List<Image> getAppIcons() {
		List<Image> icons = new ArrayList<Image>();
		for (String size : new String[] { "16", "32" }) {
			icons.add(new Image(IconsFX.class.getResourceAsStream("icons/app" + size + ".png")));
		}
		return icons;
	}
}
