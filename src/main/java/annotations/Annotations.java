package annotations;

import application.Globals;

import belbeVel.ChLine;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * This class handles the Annotations collection and supports loading from
 * and saving to XML files as well as editing individual annotations.
 */
public class Annotations {

    public static final String annotationFileName = "annotations.xml";
    
    private String  fileBasePath = "";
    private AnnotationData annotationData = AnnotationData.getInstance();
    /**
     * The stage is static, so every instance shares it. Only the (String, int) constructor creates
     * it, and edit() needs it to exist.
     */
    private static Stage annotationEditWindow = null;
    private AnnotationEditController annotationEditController = null;
    public ChLine chLine = new ChLine();
    
    /**
	 * creates a blank list
	 */
	public Annotations() {

	}

	/**
	 * creates a filtered list based on an existing list, filtered
	 * for a sub-set of records
	 * @param baseAnnos - the complete list of annotations
	 * @param startRecNo - then record number to start the filtered list from
	 * @param endRecNo - the end record number to use in filtering
	 */
	public Annotations(Annotations baseAnnos, long startRecNo, long endRecNo) {

		// Only the path, sample period and timestamp are copied from the base, into data of its
		// own. The list gets the annotations that start or end within the record range.
		annotationData = new AnnotationData();
		annotationData.userTypes = baseAnnos.annotationData.userTypes;
		this.fileBasePath = baseAnnos.fileBasePath;
		annotationData.samplePeriodUS = baseAnnos.annotationData.samplePeriodUS;
		annotationData.lastModified = baseAnnos.annotationData.lastModified;

		ArrayList<Annotation> annos = baseAnnos.getInRange(startRecNo, endRecNo);
		this.getObservableAnnotationList().addAll(annos);
	}

	/**
	 * creates the object
	 * @param fileBasePath - where the XML file should be located
	 * @param samplePeriodUS - the sample period in microseconds
	 */
	public Annotations(String fileBasePath, int samplePeriodUS) {

		this.fileBasePath = fileBasePath;
		annotationData.samplePeriodUS = samplePeriodUS;

		createEditor();
	}

	// open the stage that allows the user to edit the selected annotation
	public void edit(Annotation ano) {
		
		// The window stays open while switching annotations, so the controller is reset before the
		// new one is loaded.
		if (annotationEditWindow.isShowing()) {
			annotationEditController.restoreInitialValues();
			annotationEditController.editAnnotation(ano);
		}	
		else {
			annotationEditController.editAnnotation(ano);
			annotationEditWindow.show();
		}
    };

    public boolean isEditWindowShowing() {
        if (annotationEditWindow.isShowing()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * loads the annotations XML file from the folder name that
     * was set when the class was created
     * @return true if loaded OK
     */
    public boolean loadFromFile() {

    	// fileBasePath is concatenated directly with the file name, so it must end with a path
    	// separator.
    	return loadFromFile(fileBasePath + Annotations.annotationFileName);
    }

    /**
     * Saves the annotations to the file from the
     * folder name provided when the class was created.
     * The XML files are full path of: fileBasePath + Annotations.annotationFileName;
     * @return true if saved OK
     */
    public boolean saveToFile() {

    	return saveToFile(fileBasePath + Annotations.annotationFileName);
    }

   /**
    * Create the editor object as a window
    */
	private void createEditor() {
		FXMLLoader fxmlLoader = new FXMLLoader();
        // The FXML is resolved relative to the AnnotationEdit class's package.
        URL url = new AnnotationEdit().getClass().getResource("annotationEdit.fxml");
        fxmlLoader.setLocation(url);
        fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
        AnchorPane anchorPane;
		try {
			anchorPane = fxmlLoader.load(url.openStream());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

        // create the dialog window
        annotationEditWindow = new Stage();
        annotationEditWindow.setTitle("Annotation Edit");
        annotationEditWindow.getIcons().addAll(Globals.applicationIcons);
        annotationEditWindow.setScene(new Scene(anchorPane));
        // JavaFX requires initOwner before the stage is first shown. It is set here, at creation.
        annotationEditWindow.initOwner(Globals.primaryStage);
        annotationEditWindow.setAlwaysOnTop(true);
        
        // get the controller
        annotationEditController = fxmlLoader.getController();

        // The controller exists only after load(), so this must follow the FXML load.
        annotationEditController.initialise(annotationEditWindow);
	}

	/**
	 * Fill the array list from the specified file
	 * @param fullFilePath - the file, it is XML format
	 * @return true if loaded OK
	 */
	public boolean loadFromFile(String fullFilePath) {

		boolean retVal = false;

		try {
			File file = new File(fullFilePath);

			// Returns false when the file is missing or unmarshalling throws.
			if (file.exists()) {

				JAXBContext jaxbContext = JAXBContext.newInstance(AnnotationData.class);
				Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
				
				AnnotationData newAnnotationData = (AnnotationData) jaxbUnmarshaller.unmarshal(file);
				newAnnotationData.userTypes.getUserTypeObjects().forEach(annotationData.userTypes::AddNewUserType);
				annotationData.observableAnnotationList.setAll(newAnnotationData.observableAnnotationList);
				
				retVal = true;
			}
			else {
				System.out.println("File [" + file.getAbsolutePath() + "] not found");
			}

		} catch (JAXBException e) {
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Saves the arrayList to a file
	 * @param fullFilePath - the name to save to
	 * @return true if saved OK
	 */
	public boolean saveToFile(String fullFilePath) {

		boolean retVal = false;

		try {
			
			// Deleted annotations are dropped from the list before the timestamp and version are
			// set and the data is written.
			prepareForSave();
			
	        Date date = new Date();
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			annotationData.lastModified = sdf.format(date);
			annotationData.setAnnotationXMLVersion(1.00);
			
			
			JAXBContext jaxbContext = JAXBContext.newInstance(annotationData.getClass());
 
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
 
			// output pretty printed
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
 
			jaxbMarshaller.marshal(annotationData, new File(fullFilePath));
			retVal = true;
		}
		catch (JAXBException e) {
			e.printStackTrace();
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Prepares the annotation data for being saved.
	 * All the annotations are checked and deleted ones are removed from the array list
	 */
	private void prepareForSave() {

		if (annotationData.observableAnnotationList.size() <= 0) {
			return;
		}

		// This walks backwards so each removal shifts only indexes that were already visited.
		for (int i=annotationData.observableAnnotationList.size()-1; i>=0 ; i--) {
			if (annotationData.observableAnnotationList.get(i).isDeleted()) {
				annotationData.observableAnnotationList.remove(i);
			}
		}

	}

	/**
	 * Get the annotations that start or end within the given record range
	 */
	public ArrayList<Annotation> getInRange(long minXRecNo, long maxXRecNo) {

		ArrayList<Annotation> retVal = new ArrayList<Annotation>();

		for (Annotation ano : annotationData.observableAnnotationList) {
			
			// The else means an annotation whose start and end are both in range is added once.
			// One that starts before the range and ends after it is not returned.
			if ((ano.getStartRecordNumber() >= minXRecNo) && (ano.getStartRecordNumber() <= maxXRecNo)) {
				retVal.add(ano);
			}
			else {
				if ((ano.getEndRecordNumber() >= minXRecNo) && (ano.getEndRecordNumber() <= maxXRecNo)) {
					retVal.add(ano);
				}
			}
		}
		return retVal;
	}

	public ObservableList<Annotation> getAnnotationList() {
		return annotationData.observableAnnotationList;
	}
	
	public ObservableList<Annotation> getObservableAnnotationList() {
		return annotationData.observableAnnotationList;
	}

	public void add(Annotation ano) {
		getObservableAnnotationList().add(ano);
	}

	public void addAtTimeUS(AnnotationTypes annoType, long timeUS, List<String> list) {

		// Integer division truncates, so 2500 us at a 1000 us period gives record 2. A zero sample
		// period throws ArithmeticException here.
		long recNo = timeUS / annotationData.samplePeriodUS;
		Annotation ano = new Annotation(annoType, recNo, -1, list);
		add(ano);
	}
	
	public void clear() {
		this.getObservableAnnotationList().clear();
		// The list is cleared on the current data object before the field is replaced, so
		// listeners on that list see it emptied.
		annotationData = new AnnotationData();
	}

	public long recNoToTimeOffset(long recNo) {
		// Record 3 at a 1000 us period gives 3000 us.
		return recNo * annotationData.samplePeriodUS;
	}

	public long getSmaplePeriodUS() {
		return annotationData.samplePeriodUS;
	}

	/**
	 * Returns null on success, otherwise a message starting "Fail:". The cheap bracket checks run
	 * before schema validation, and both run before unmarshalling. Colours are applied before the
	 * annotation is created, so a colour failure adds no annotation.
	 */
	public String addAtXml(AnnotationTypes annoType, long timeUS, List<String> list) {
		
		String retVal = null;
		
	    // List entries are joined with no separator, so a tag split across entries is rejoined
	    // intact.
	    String xmlString = String.join("", list);
	    
	    // String.replace swaps every "<<" and ">>" in the text, not only the outer pair. For
	    // example, "<<text>hi</text>>" becomes "<properties><text>hi</text></properties>".
	    if (xmlString.startsWith("<<") && xmlString.endsWith(">>")) {
	    	xmlString = xmlString.replace("<<", "<properties><");
	    	xmlString = xmlString.replace(">>", "></properties>");
	    }else
	    {
	    	return "Fail: Invalid start or end XML, requires '<<' '>>' ";
	    }

	    String xmlError = reportXMLErrors(xmlString);
	    if (xmlError != null) {
	    	return xmlError;
	    }
	    
	    String xsdError = validateXSD(xmlString);
	    if (xsdError != null) {
	    	return parseXSDErrors(xsdError);
	    }
	    
	    AnnotationXMLParser parsedXML = null;
	    
	    try {
		    JAXBContext jaxbContext = JAXBContext.newInstance(AnnotationXMLParser.class);
		        
		    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		    StringReader reader = new StringReader(xmlString);
		    
		    parsedXML = (AnnotationXMLParser) jaxbUnmarshaller.unmarshal(reader);
	    } catch (JAXBException e) {
			e.printStackTrace();
		}
	    
	    String userTypeColorError = setUserTypeColors(parsedXML, annoType);
	    if (userTypeColorError != null) {
	    	return userTypeColorError;
	    }
	    
	    String atfSetError = passATFToAnnotation(annoType, timeUS, parsedXML);
	    if (atfSetError != null) {
	    	return atfSetError;
	    }
	    
		return retVal;
	}

	private String reportXMLErrors(String inputXML) {

		// Double as doing division soon
		double numOfOpenAngleBrackets = inputXML.length() - inputXML.replace("<", "").length();
	    double numOfCloseAngleBrackets = inputXML.length() - inputXML.replace(">", "").length();
	    // Replacing each "</" with one character shortens the string by one per match, so the
	    // length difference counts closing tags. For example, "<a>x</a>" has length 8 and
	    // "<a>xsa>" has length 7, so the count is 1.
	    double numOfCloseTags = inputXML.length() - inputXML.replace("</", "s").length();

	    // every element uses two '<' (opening and closing tag) and one "</"
	    if (numOfOpenAngleBrackets/2 != numOfCloseTags)
	    {
	    	if ((numOfOpenAngleBrackets/2) < numOfCloseTags) {
	    		return "Fail: Missing an opening xml element";
	    	}else {
	    		return "Fail: Missing an end xml element";
	    	}
	    }
	    // This runs only once the element count balances, so every '<' must now have a matching
	    // '>'.
	    if (numOfOpenAngleBrackets != numOfCloseAngleBrackets)
	    {
	    	if (numOfOpenAngleBrackets > numOfCloseAngleBrackets) {
	    		return "Fail: Too many open xml tags";
	    	}else {
	    		return "Fail: Too many closing xml tags";
	    	}
	    }
		return null;
	}

	private String validateXSD(String xmlString) {

		try{
		    StreamSource sSource = new StreamSource(new StringReader(xmlString));
		    URL dir = this.getClass().getResource("AnnotationsXMLSchema.xsd" );
		    SchemaFactory sFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		    System.out.println(dir);
		    Schema schema = sFactory.newSchema(dir);
		    Validator validator = schema.newValidator();
		    // do not resolve external DTDs, entities or schemas from the user input
		    validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		    validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		    validator.validate(sSource); 
		}
		catch(SAXException se) {
			// The message text is what parseXSDErrors splits on its error code.
			return se.getLocalizedMessage().toString();
		}
		catch (IOException IOe){
			return IOe.getLocalizedMessage().toString();
		}

		return null;
	}

	private String parseXSDErrors(String ErrorIn) {

		// This expects the validator message to start with an error code followed by ':'; without
		// one the message is returned as a new error. The code picks the case, and the text
		// between single quotes supplies the values, at odd indexes 1, 3 and so on.
		String errorType = ErrorIn.substring(0, Math.max(0, ErrorIn.indexOf(":")));
    	String splitMyString[] = ErrorIn.split("'");
    	
		switch (errorType) {
		case "cvc-datatype-valid.1.2.1" :
			return ("Fail: Value '" + splitMyString[1] + "' is not a valid value for type " + splitMyString[3]);
		case "cvc-enumeration-valid" :
			return ("Fail: Value '" + splitMyString[1] + "' is not a valid enum entry. Valid values are: " + splitMyString[3]);
		case "cvc-complex-type.2.4.a":
			return ("Fail: Invalid / over-used XML element '" + splitMyString[1] + "'. Valid Elements are: " + splitMyString[3]);
		case "cvc-minLength-valid":
			// For this code the type name is the fourth quoted part, and its last character is
			// dropped.
			return ("Fail: Type '" + (splitMyString[7].substring(0,(splitMyString[7].length()-1))) + "' does not allow empty values"); 
		case "cvc-minInclusive-valid":
			return ("Fail: Value of '" + splitMyString[1] + "' is lower than set minimum " + splitMyString [3]);	
		case "cvc-maxInclusive-valid":
			return ("Fail: Value of '" + splitMyString[1] + "' is higher than set maximum " + splitMyString [3]);	
		}

		// If the error is not in the switch case, please add to the Parse Errors above
		return ("New Error" + ErrorIn);
	}

	private String setUserTypeColors(AnnotationXMLParser parsedXML, AnnotationTypes annoType) {

	    String TextColor = parsedXML.getTextColor();
	    if (TextColor != null)
	    {
	    	try
	    	{
	    		// Color.web accepts names and hex forms. The result is re-encoded through
	    		// chLine.colorToString, so stored colours share one format.
	    		Color color = Color.web(TextColor);
	    		TextColor = chLine.colorToString(color);
	    	}
	    	catch (Exception e)
	    	{
	    		return "Fail: Invalid text color";
	    	}
	    }
        
	    String AnnoColor = parsedXML.getAnnotationColor();
	    if (AnnoColor != null)
	    {
	    	try
	    	{
	    		Color color = Color.web(AnnoColor);
	    		AnnoColor = chLine.colorToString(color);
	    	}catch (Exception e)
	    	{
	    		return "Fail: Invalid annotation color";
	    	}
	    }
	    	
	    // Colours attach to a user type, so they are refused without one.
	    if (parsedXML.getUserType() == null  && (AnnoColor != null || TextColor != null))
	    {
	    	return "Fail: UserType required for color Specifications"; 
	    }
	    if (parsedXML.getUserType() != null)
	    {
	    	// An existing user type is never recoloured. Past this check the type is either new or
	    	// no colour was given.
	    	if (AnnotationData.getInstance().userTypes.getUserTypeObjects().containsKey(parsedXML.getUserType()) && (AnnoColor != null || TextColor != null))
	    	{
	    		return "Fail: UserType already exists - Cannot overwrite";
	    	}
	    	else
	    	{
	    		if ((AnnotationData.getInstance().userTypes.getSpecificType(parsedXML.getUserType()) != null) && AnnotationData.getInstance().userTypes.getSpecificType(parsedXML.getUserType()).getBaseType() == annoType)
	    		{
	    			if (TextColor != null) AnnotationData.getInstance().userTypes.getSpecificType(parsedXML.getUserType()).setTypeTextColor(TextColor);
	    			if (AnnoColor != null) AnnotationData.getInstance().userTypes.getSpecificType(parsedXML.getUserType()).setTypeColor(AnnoColor);
	    		}
	    		else
	    		{
	    			UserTypeObject uTypeObject = new UserTypeObject();
	    			uTypeObject.setTypeTextColor(TextColor);
	    			uTypeObject.setTypeColor(AnnoColor);
	    			uTypeObject.setBaseType(annoType);
	    			AnnotationData.getInstance().userTypes.AddNewUserType(parsedXML.getUserType(), uTypeObject);

	    		}
	    	}
	    }
	    return null;
	}

	private String passATFToAnnotation(AnnotationTypes annoType, long timeUS, AnnotationXMLParser parsedXML) {
		long recNo = 0;
		
	    // With a zero time or zero sample period, the record number stays 0 instead of dividing.
	    if (timeUS != 0 && AnnotationData.getInstance().samplePeriodUS != 0) {
			recNo = timeUS / AnnotationData.getInstance().samplePeriodUS;
		}
	    
	    AnnotationTextField atf = new AnnotationTextField();
	    
	    if (parsedXML.getText() != null && !parsedXML.getText().isEmpty())
	    {

	    	// The regex "\\\\n" matches a literal backslash followed by 'n', not a newline. So
	    	// text typed as "a\nb" becomes two lines.
	    	List<String> textLines = Arrays.asList(parsedXML.getText().split("\\\\n"));
	    	atf.setAnnotationText(textLines);
	    }
	    
	    	
	    if (parsedXML.getAdditionalText() != null && !parsedXML.getAdditionalText().isEmpty())
	    {
	    	String[] lines = (parsedXML.getAdditionalText().substring(0, parsedXML.getAdditionalText().length())).split("\\\\n");
	    	List<String> anoText = new ArrayList<String>(Arrays.asList(lines));
	    	atf.setAdditionText(anoText);
	    }
	    
	    if (parsedXML.getUserType() != null)
	    {
		    atf.setUserType(parsedXML.getUserType());
	    }
	    
	    if (parsedXML.getyPos() != null)
	    {
	    	Double userSetYPos = Double.valueOf(parsedXML.getyPos());
	    	// yPos is given as a percentage. For example, 50 becomes 0.5.
	    	userSetYPos = userSetYPos / 100;
	    	atf.setyPosition(userSetYPos);
	    }
	    Annotation ano = new Annotation(annoType, recNo, -1, atf);
	    this.add(ano);

		return null;
	}

}
