/*
 * Keeps user types in a map by name, together with two observable name lists split by base type.
 * AddNewUserType writes to the map and to one list, so the lists match the map for types added
 * through it. Only the map is written to XML, because access type NONE maps just the annotated
 * field. The map keeps insertion order.
 */
package annotations;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The user types by name, and the names of those based on annotations and on comments.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class UserTypes {

	@XmlElement
	private Map<String, UserTypeObject> userTypeObjects = new LinkedHashMap<String, UserTypeObject>();
	private ObservableList<String> annotationUserTypes = FXCollections.observableArrayList();
	private ObservableList<String> commentUserTypes = FXCollections.observableArrayList();

	public Map<String, UserTypeObject> getUserTypeObjects() {
		return userTypeObjects;
	}

	public ObservableList<String> getAnnotationUserTypes() {
		return annotationUserTypes;
	}

	public ObservableList<String> getCommentUserTypes() {
		return commentUserTypes;
	}

	/**
	 * Null when no type has that name.
	 */
	public UserTypeObject getSpecificType(String name) {
		return userTypeObjects.get(name);
	}

	public void AddNewUserType(String name, UserTypeObject userType) {
		userTypeObjects.put(name, userType);
		// The contains check keeps a name from appearing twice in one list when it is added again.
		ObservableList<String> names = (userType.getBaseType() == AnnotationTypes.COMMENT) ? commentUserTypes : annotationUserTypes;
		if (!names.contains(name)) {
			names.add(name);
		}
	}
}
