/*
 * Builds and drives the chart colour preferences grid. initalise lays out one ColorPicker per
 * colour entry and wires the buttons and theme combo box. A picker edit writes straight into its
 * ChLine and enables the save button through setColorChangeFlag. Bulk changes (defaults, loaded
 * themes) write into the ChLine objects and then bump the shared refresh counter, which makes
 * every picker re-read its line's colour. saveInitialValues and restoreInitialValues snapshot the
 * AppProperties colour map and theme name, and write them back, so that edits can be undone.
 */
package appPreferences;

import ElraVio.ChartColorMap;

import appColorThemes.ColorThemes;

import belbeVel.ChLine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import javax.xml.bind.JAXBException;

import properties.AppProperties;

public class ChartPrefsController 
{
	/**
	 * Pairs a map key with its line so that series entries can be sorted by key before they are
	 * laid out.
	 */
	class ColorEntry
	{
		public ColorEntry (String key, ChLine chLine)
		{
			this.key = key;
			this.chLine = chLine;
		}
		public String key;
		public ChLine chLine;
	}
	
	@FXML private GridPane gridPaneColorPane;
	
	@FXML private Button btn_SaveNewTheme;
	@FXML private Button btnDefaultDark;
	@FXML private Button btnDefaultLight;
	
	@FXML public ComboBox<String> comboBox_Themes;
	
	
	private final int blobOffset = 7;

	private String defaultDarkFileName = "DefaultDark";
	
	private String defaultWhiteFileName = "DefaultWhite";

	public ChartColorMap chartColorMap;
	
	
	/**
	 * Deep copy of the AppProperties colour map, filled by saveInitialValues and copied back by
	 * restoreInitialValues.
	 */
	private ChartColorMap saveChartColorMap = new ChartColorMap();
	
	private IntegerProperty refresh = new SimpleIntegerProperty(0); // used to refresh the color pickers following changes
	
	/**
	 * Static, so every instance shares it; it holds "None" while a built-in default palette is
	 * active, otherwise the selected theme name.
	 */
	public static String currentColorTheme = "";
	private String initialColorTheme = "";
	/**
	 * Static mirror of whether the save button is enabled, kept in step by setColorChangeFlag.
	 */
	public static boolean colourChangeFlag = false;
	
	/**
	 * Resets the colours in the map first, then bumps refresh so the pickers display the new
	 * values.
	 */
	public void resetToDefaults()
	{
		chartColorMap.setDefaultColors();
		
		refreshColorPickers();
	}
	
	public void refreshColorPickers()
	{
		// Incrementing guarantees a new value, so every ChangeListener fires; setting the same
		// value again would notify nothing.
		refresh.set(refresh.get() + 1);
	}
		
	/**
	 * Must run after FXML injection, because it fills gridPaneColorPane. Rows: the six fixed
	 * entries take rows 0 to 5, row 6 stays empty, a spacer goes at row 7 column 3, another at row
	 * 8 column 2, and series lines start at row 9, one per row.
	 */
	public void initalise (ChartColorMap colorMap)
	{
		
		this.chartColorMap = colorMap;
		
		ChLine bg = chartColorMap.get("background");
		int row = 0;
		
		// addSelector returns early for a null line, so a key missing from the map leaves its row
		// empty.
		addSelector (row++, 2, bg, chartColorMap.get("axis"));
		addSelector (row++, 2, bg, chartColorMap.get("background"));
		addSelector (row++, 2, bg, chartColorMap.get("dataBackground"));
		addSelector (row++, 2, bg, chartColorMap.get("grid"));
		addSelector (row++, 2, bg, chartColorMap.get("annotations"));
		addSelector (row++, 2, bg, chartColorMap.get("comments"));
		
		ArrayList <ColorEntry> series = new ArrayList<ColorEntry>();
		
		for (String key : chartColorMap.keySet())
		{
			if (key.startsWith("series"))
			{
				series.add(new ColorEntry(key, chartColorMap.get(key)));
			}
		}
		
		// Plain string order, so "series10" sorts before "series2".
		Collections.sort (series, (a,b) -> a.key.compareTo (b.key));

		row++;
		
		Label space1 = new Label (" ");
		gridPaneColorPane.add(space1, 3, row++);
		
		Label gap1 = new Label();
		gap1.setText(" ");
		gridPaneColorPane.add(gap1, 2, row);
		
		row++;
		
		for (ChartPrefsController.ColorEntry ce : series)
		{
			Label label = new Label();
			// The label is bound to the alias, so a later alias change relabels the row; an empty
			// alias is replaced with the key just after, and the label then shows the key.
			label.textProperty().bind(ce.chLine.aliasProperty);
			gridPaneColorPane.add(label, 0, row);
			addSelector (row, 2, 4, bg, ce.chLine);
			if (ce.chLine.getAlias().isEmpty())
			{
				ce.chLine.setAlias(ce.key);
			}
			row++;
		}
	
		Label nothing = new Label();
		nothing.setText(" ");
		gridPaneColorPane.add(nothing, 0, row);
		row++;
		
		row++;
		
		// Handlers are attached before the theme is loaded, so a combo selection made during
		// loading reaches the value listener, which copies the theme colours into chartColorMap.
		setWidgetFunctionality();
		
		loadThemeFromPropertiesXML();
		
		// Runs last so that the initial load leaves the save button disabled.
		setColorChangeFlag(false);
	}
	
	private void setWidgetFunctionality()
	{
		btnDefaultLight.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				
				// Selecting "None" fires the combo listener, which returns early for that value,
				// so the reset colours below are not overwritten.
				comboBox_Themes.getSelectionModel().select("None");
				
				chartColorMap.resetLightThemeColors();
				refreshColorPickers();
				
				// The properties keep the default file name while currentColorTheme says "None";
				// loadThemeFromPropertiesXML maps that name back to the light palette.
				AppProperties.getInstance().setColorTheme(defaultWhiteFileName);
				currentColorTheme = "None";
			}
		});
		
		btnDefaultDark.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				
				comboBox_Themes.getSelectionModel().select("None");
				
				chartColorMap.resetDefaultColors();
				refreshColorPickers();
				
				AppProperties.getInstance().setColorTheme(defaultDarkFileName);
				currentColorTheme = "None";
			}
		});
		
		btn_SaveNewTheme.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				
				saveNewTheme();
			}
		});
		
		// For a named theme, loads the XML into the ColorThemes singleton, then copies only each
		// key's normal colour into chartColorMap. The refresh listeners then set each highlight
		// colour to match the picker.
		comboBox_Themes.valueProperty().addListener(new ChangeListener<String>() {
            @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
            {
            
            	//if no value or None is selected, leave the current colours unchanged
            	if(newValue == null)
            	{
            		return;
            	}
            	else if(newValue.equalsIgnoreCase("None"))
            	{
            		return;
            	}
            	else
            	{
            		ColorThemes.getInstance().loadThemeFromXMLPropFile(newValue);
            		
            		//take the theme colours and update the properties controller colours            		
		            for (String item : chartColorMap.keySet())
		            {	
		            	if (item != null)
		            	{
		            		ChLine line = chartColorMap.get(item);
		              		line.setNormalColor(ColorThemes.getInstance().colorThemesData.colorThemesProperties.chartColorMap.get(item).getNormalColor());
		            	}		  
		           }
		            
		           refreshColorPickers();
		           currentColorTheme = newValue;
		           // A freshly loaded theme counts as unchanged, so saving is disabled again.
		           setColorChangeFlag(false);
            	}
            }
        });
	
	}
	
	private void addAesthetics()
	{
		
	}
	
	/**
	 * Returns the base names of .xml or .XML files in the themes directory, in listFiles order;
	 * for example "Ocean.xml" gives "Ocean". Both spellings are four characters long, so one strip
	 * length serves both, but mixed case such as ".Xml" is not matched.
	 */
	public ArrayList<String> getXMLThemes()
	{
		//get themes directory
		String themesDir = AppProperties.themesDir;
		
		//create file object for themesDir
		File folder = new File(themesDir);
		
		//create list to store theme names
		ArrayList<String> newThemes = new ArrayList<String>();
				
		//create a listOfFiles array to store the files in themesDir
		File[] listOfFiles = folder.listFiles();
				
		for(int i = 0; i < listOfFiles.length; i++)
		{
			String filename = listOfFiles[i].getName();
			
			//if file is .xml, add filename to newThemes list (only add themes)
			if(filename.endsWith(".xml") || filename.endsWith(".XML"))
			{
				//Strip '.xml' extension from end of string
				newThemes.add(filename.substring(0, filename.length() - ".xml".length()));        			
			}
		}
		
		return newThemes;
}
	
	
	/**
	 * Returns false if the dialog is cancelled or the save throws. On success the new theme
	 * becomes the baseline: saveInitialValues snapshots the current properties and
	 * restoreInitialValues writes them straight back, leaving initialColorTheme set to the new
	 * name so that a later cancel returns to it.
	 */
	public boolean saveNewTheme()
	{
		TextInputDialog dialog = new TextInputDialog(null);
        dialog.initStyle(StageStyle.UTILITY);
        dialog.setTitle("Save Theme");
        dialog.setHeaderText("New Theme");
        dialog.setContentText("Enter a new Theme Name:");

        // Traditional way to get the response value.
        Optional<String> result = dialog.showAndWait();
        
        if (!result.isPresent())
        {
        	return false;
        }

		
		try 
		{
			ColorThemes.getInstance().saveThemeToXMLPropFile(result.get());
			
			//load the saved theme, so it can be restored if the user cancels changes to preferences pages
        	currentColorTheme = result.get();
			AppProperties.getInstance().setColorTheme(result.get());
			saveInitialValues();
			restoreInitialValues();
			setColorChangeFlag(false);
			initialColorTheme = result.get();
		}
		catch (JAXBException e1) 
		{
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Error");
			alert.setHeaderText(null);
			alert.setContentText("Error Saving File: Please check permissions and valid file name characters");
			alert.showAndWait();	
			e1.printStackTrace();
			return false;
		}			
		
		try
		{
			// Items are cleared and then refilled from the themes directory, so the new file
			// appears in the list; selecting the saved name changes the combo value and so fires
			// the value listener.
			comboBox_Themes.getItems().clear();
			comboBox_Themes.getSelectionModel().select(AppProperties.getInstance().getColortheme());	 
			comboBox_Themes.getItems().addAll(getXMLThemes());
		}
		catch (Exception e){}
         
		// Failures while refreshing the list are swallowed; the theme is already saved, so the
		// result is still true.
		return true;
	}
	
	/**
	 * Four cases: an existing theme file is loaded and selected; the light or dark default name
	 * selects "None" and resets that palette; any other name is replaced in the properties by the
	 * dark default.
	 */
	private void loadThemeFromPropertiesXML()
	{
		String currentTheme = AppProperties.getInstance().getColortheme();
		
		//if currentTheme is not an item in the ComboBox, set to 'None'
		if(ColorThemes.getInstance().checkThemeExists(currentTheme) == true)
		{
			//if currentTheme is a file that exists, load it
			ColorThemes.getInstance().loadThemeFromXMLPropFile(currentTheme);
			comboBox_Themes.getSelectionModel().select(currentTheme);
			refreshColorPickers();
		}
		else if(currentTheme.equalsIgnoreCase(defaultWhiteFileName))
		{
			comboBox_Themes.getSelectionModel().select("None");
			currentColorTheme = "None";
			chartColorMap.resetLightThemeColors();
			refreshColorPickers();
		}
		else if(currentTheme.equalsIgnoreCase(defaultDarkFileName))
		{
			comboBox_Themes.getSelectionModel().select("None");
			currentColorTheme = "None";
			chartColorMap.resetDefaultColors();
			refreshColorPickers();
		}
		else
		{
			AppProperties.getInstance().setColorTheme(defaultDarkFileName);
			comboBox_Themes.getSelectionModel().select("None");
			currentColorTheme = "None";
			chartColorMap.resetDefaultColors();
			refreshColorPickers();
		}	
	}
	
	/**
	 * The static flag is set in finally, so it changes even if touching the button throws, for
	 * example before FXML injection.
	 */
	public void setColorChangeFlag(boolean flag)
	{
		try
		{
			if(flag == true)
			{
				btn_SaveNewTheme.setDisable(false);
			}
			else
			{
				btn_SaveNewTheme.setDisable(true);
			}
		}
		catch (Exception e){}
		finally
		{
			colourChangeFlag = flag;
		}
		
	}
	
	public String getSelectedColourTheme() 
	{
		return currentColorTheme;
	}
	
	/**
	 * Seeds the picker from the line's normal colour. A user choice sets both the normal and
	 * highlight colours and marks a change. Each refresh bump pulls the normal colour back into
	 * the picker and copies it to the highlight colour. Each call adds one more listener to
	 * refresh for the life of this controller.
	 */
	private void addSelector (final int row, final int col, final int colH, ChLine bg, final ChLine chl)
	{
		if (chl == null) return;

		final ColorPicker cp = new ColorPicker (chl.getNormalColor());
		
		cp.setOnAction (new EventHandler<ActionEvent>() {
            @Override public void handle (ActionEvent event) 
            {
            	chl.setNormalColor (cp.getValue());
            	chl.setHighlightColor (cp.getValue());
            	setColorChangeFlag(true);
            }
        });
		
		refresh.addListener(new ChangeListener<Number>() {
		    @Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		        cp.setValue(chl.getNormalColor());
		        chl.setHighlightColor(cp.getValue());
		    }
		});
		        
		gridPaneColorPane.add(cp, col, row);
	}
	
	/**
	 * Behaves like the five-argument overload, without the column span argument.
	 */
	private void addSelector (final int row, final int col, ChLine bg, final ChLine chl)
	{
		if (chl == null) return;

		final ColorPicker cp = new ColorPicker (chl.getNormalColor());
		
		cp.setOnAction (new EventHandler<ActionEvent>() {
            @Override public void handle (ActionEvent event) 
            {
            	chl.setNormalColor (cp.getValue());
            	chl.setHighlightColor (cp.getValue());
            	setColorChangeFlag(true);
            }
        });
		
		refresh.addListener(new ChangeListener<Number>() {
		    @Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		        cp.setValue(chl.getNormalColor());
		        chl.setHighlightColor(cp.getValue());
		    }
		});
		        
		gridPaneColorPane.add(cp, col, row);
	}
	
	/**
	 * Clears first so keys from an earlier snapshot do not linger. Each line is copied into a new
	 * ChLine, so later edits to the live lines leave the snapshot unchanged.
	 */
	public void saveInitialValues()
	{				
		saveChartColorMap.clear();
		
		for(String key : AppProperties.getInstance().getColorMap().keySet())
		{
			ChLine chl = new ChLine();
			AppProperties.getInstance().getColorMap().get(key).copyTo(chl);
			saveChartColorMap.put(key, chl);
		}
		
		initialColorTheme = AppProperties.getInstance().getColortheme();
	}
	
	/**
	 * Copies saved values into the existing line objects, so references held elsewhere stay valid.
	 * A key removed since the snapshot is put back as the snapshot object itself, and keys added
	 * since are left in place.
	 */
	public void restoreInitialValues()
	{				
		for(String key : saveChartColorMap.keySet())
		{
			if(AppProperties.getInstance().getColorMap().containsKey(key))
			{
				saveChartColorMap.get(key).copyTo(AppProperties.getInstance().getColorMap().get(key));
			}
			else
			{
				AppProperties.getInstance().getColorMap().put(key, saveChartColorMap.get(key));
			}

		}
		
		AppProperties.getInstance().setColorTheme(initialColorTheme);
		currentColorTheme = initialColorTheme;
	}
}
