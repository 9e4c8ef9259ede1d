package annotations;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The annotations of a recording as saved to annotations.xml. The instance from getInstance is the
 * one the open charts show, and its user types are shared by all.
 */
@XmlRootElement(name = "annotations")
public class AnnotationData {

	private static AnnotationData instance = null;

	@XmlTransient
	public ObservableList<Annotation> observableAnnotationList = FXCollections.observableArrayList();
	public long samplePeriodUS;
	public String lastModified;
	private double annotationXMLVersion;
	public UserTypes userTypes = new UserTypes();

	public static synchronized AnnotationData getInstance() {
		if (instance == null) {
			instance = new AnnotationData();
		}
		return instance;
	}

	/**
	 * The list object itself is kept, since listeners hold it.
	 */
	@XmlElement(name = "annotation")
	public List<Annotation> getAnnotationList() {
		return observableAnnotationList;
	}

	public void setAnnotationList(List<Annotation> list) {
		if (list != observableAnnotationList) {
			observableAnnotationList.setAll(list);
		}
	}

	public double getAnnotationXMLVersion() {
		return annotationXMLVersion;
	}

	public void setAnnotationXMLVersion(double annotationXMLVersion) {
		this.annotationXMLVersion = annotationXMLVersion;
	}
}
