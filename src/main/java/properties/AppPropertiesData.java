package properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Root of the XML settings file. defaultProperties stays null until a file is loaded or
 * AppProperties assigns its defaults.
 */
@XmlRootElement(name = "appProperties")
public class AppPropertiesData {

	public qpsProperties defaultProperties;

	public String lastModified;

	private BooleanProperty debugModeProperty = new SimpleBooleanProperty(false);

	@XmlTransient
	public BooleanProperty getDebugModeProperty() {
		return debugModeProperty;
	}

	@XmlElement(name = "debugMode")
	public boolean getDebugMode() {
		return debugModeProperty.get();
	}

	public void setDebugMode(boolean debugMode) {
		debugModeProperty.set(debugMode);
	}
}
