/*
 * Exercises Annotations in a temporary folder: saving and reloading, where a deleted annotation is
 * not loaded back, adding an annotation from an XML snippet along with the messages for bad
 * snippets, and copying a record range into its own file without changing the source list. Every
 * Annotations built by create starts from an emptied AnnotationData list and is constructed on the
 * JavaFX thread.
 */
package annotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Fx;

/**
 * Annotations of a recording: saved, loaded, given as an XML snippet and copied for a range.
 */
class AnnotationsTest {

	@TempDir
	Path folder;

	static Annotations create(Path folder) throws Exception {
		// The list in the AnnotationData singleton is shared by every Annotations instance, so it
		// is emptied first to keep annotations from an earlier test out of the counts.
		AnnotationData.getInstance().observableAnnotationList.clear();
		// The folder path gets a trailing slash before it is passed; Fx.call runs the constructor
		// on the JavaFX thread and hands back the new instance.
		return Fx.call(() -> new Annotations(folder.toString() + "/", 1000));
	}

	@Test
	void savedAnnotationsLoadBack() throws Exception {
		Annotations annotations = create(folder);
		annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 120, -1, Arrays.asList("Start", "of load")));
		annotations.add(new Annotation(AnnotationTypes.COMMENT, 450, -1, "A comment"));
		Annotation deleted = new Annotation(AnnotationTypes.ANNOTATION, 600, -1, "gone");
		deleted.setDeleted(true);
		annotations.add(deleted);
		assertTrue(annotations.saveToFile());

		Annotations reopened = create(folder);
		assertTrue(reopened.loadFromFile());
		List<Annotation> list = reopened.getAnnotationList();
		// Three annotations were saved, but the one marked deleted does not come back, which
		// leaves two in the order they were added.
		assertEquals(2, list.size());
		assertEquals(120, list.get(0).getStartRecordNumber());
		assertEquals(AnnotationTypes.ANNOTATION, list.get(0).getAnnotationType());
		assertEquals(Arrays.asList("Start", "of load"), list.get(0).getText());
		assertEquals(AnnotationTypes.COMMENT, list.get(1).getAnnotationType());
		assertEquals(Arrays.asList("A comment"), list.get(1).getText());
	}

	@Test
	void xmlSnippetAddsAnAnnotationOrSaysWhyNot() throws Exception {
		Annotations annotations = create(folder);
		// The snippet must be wrapped in << and >>; the literal backslash-n in the text splits it
		// into two lines, and a null reply means success.
		assertNull(annotations.addAtXml(AnnotationTypes.COMMENT, 5000,
				Arrays.asList("<<text>line 1\\nline 2</text><userType>Probe</userType><annotationColor>green</annotationColor><yPos>25</yPos>>")));
		Annotation added = annotations.getAnnotationList().get(0);
		assertEquals(5, added.getStartRecordNumber());
		assertEquals(Arrays.asList("line 1", "line 2"), added.getText());
		assertEquals("Probe", added.getUserType());
		// yPos 25 is stored as the fraction 0.25; a value above 100 is refused, as the first
		// failing snippet below shows.
		assertEquals(0.25, added.getyPosition());
		// Naming a user type that does not exist yet registers it in AnnotationData, with the
		// annotation's type as its base type.
		assertEquals(AnnotationTypes.COMMENT, AnnotationData.getInstance().userTypes.getSpecificType("Probe").getBaseType());

		assertEquals("Fail: Value of '150' is higher than set maximum 100.0",
				annotations.addAtXml(AnnotationTypes.COMMENT, 0, Arrays.asList("<<yPos>150</yPos>>")));
		assertEquals("Fail: Invalid start or end XML, requires '<<' '>>' ",
				annotations.addAtXml(AnnotationTypes.COMMENT, 0, Arrays.asList("<text>x</text>")));
		assertEquals("Fail: UserType required for color Specifications",
				annotations.addAtXml(AnnotationTypes.COMMENT, 0, Arrays.asList("<<textColor>red</textColor>>")));
		// Each failing snippet returns a message that starts with Fail: and adds nothing, so the
		// list still holds only the first annotation.
		assertEquals(1, annotations.getAnnotationList().size());

		// the user type keeps its colour when a later annotation names it without one
		String green = AnnotationData.getInstance().userTypes.getSpecificType("Probe").getTypeColor();
		assertNull(annotations.addAtXml(AnnotationTypes.COMMENT, 6000, Arrays.asList("<<text>again</text><userType>Probe</userType>>")));
		assertEquals(green, AnnotationData.getInstance().userTypes.getSpecificType("Probe").getTypeColor());
	}

	@Test
	void rangeCopyHoldsOnlyTheRangeAndLeavesTheOpenListAlone() throws Exception {
		Annotations annotations = create(folder);
		annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 10, -1, "before"));
		annotations.add(new Annotation(AnnotationTypes.ANNOTATION, 150, -1, "inside"));
		annotations.add(new Annotation(AnnotationTypes.COMMENT, 900, -1, "after"));

		// The copy covers records 100 to 200, so only the annotation at 150 goes into range.xml,
		// while the source list keeps all three.
		Annotations copy = new Annotations(annotations, 100, 200);
		assertTrue(copy.saveToFile(folder.resolve("range.xml").toString()));
		assertEquals(3, annotations.getAnnotationList().size());

		Annotations reopened = create(folder);
		assertTrue(reopened.loadFromFile(folder.resolve("range.xml").toString()));
		assertEquals(1, reopened.getAnnotationList().size());
		assertEquals(Arrays.asList("inside"), reopened.getAnnotationList().get(0).getText());
	}
}
