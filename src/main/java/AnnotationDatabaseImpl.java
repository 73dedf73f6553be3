/*
 * Supplies a fixed index of injection points to a dependency-injection AnnotationDatabase: which
 * classes have fields marked with the InjectView annotation, which classes contain injection
 * points at all, and which types may be bound. Each fill method only adds to a collection owned by
 * the caller, and none clears or returns anything. The field map is keyed first by annotation
 * class name and then by declaring class name, and each entry holds a set of field names. The
 * method and constructor maps are left untouched.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Holds no state, so each call adds the same names again; a repeat call rewrites identical
 * entries.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {
	/**
	 * Gets or creates the inner map for the InjectView annotation, then puts one new field-name
	 * set per class. Because put replaces, a class already in the inner map loses its earlier set
	 * instead of having names merged, while other classes and other annotations keep their
	 * entries.
	 */
	public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
		{
			String annotationClassName = "roboguice.inject.InjectView";
			Map<String, Set<String>> mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
			// Null means no earlier caller registered this annotation; the new map is linked into
			// the outer map before it is filled, so the additions below land in the caller's
			// structure.
			if (mapClassWithInjectionNameToFieldSet == null) {
				mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
				mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
			}

			{
				// Each class gets its own fresh set, so no two classes share a set instance even
				// where the names match, as with the single list field of the water alarm, door
				// and smoke alarm entries.
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_list");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.WaterAlarmControlFragment", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_textBattery");
				fieldNameSet.add("_listView");
				fieldNameSet.add("_textTemperature");
				fieldNameSet.add("_textHumidity");
				fieldNameSet.add("_textLuminance");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.MultiSensorControlFragment", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_progressBar");
				fieldNameSet.add("_btnDimmerToggle");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.SwitchControlFagment", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_fragmentContainer");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.VideoPlaybackActivity", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_textDoorState");
				fieldNameSet.add("_list");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.DoorControlFragment", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_btnTurnDown");
				fieldNameSet.add("_btnTurnRight");
				fieldNameSet.add("_btnTurnLeft");
				fieldNameSet.add("_btnTurnUp");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.VideoFragmentMjpeg", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_progressBar");
				fieldNameSet.add("_switchMode");
				fieldNameSet.add("_btnTemperaturePlus");
				fieldNameSet.add("_textTemperature");
				fieldNameSet.add("_rootView");
				fieldNameSet.add("_btnTemperatureMinus");
				fieldNameSet.add("_switchPower");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.ThermostatControlFragment", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_list");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.SmokeAlarmControlFragment", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_progressBar");
				fieldNameSet.add("_rootView");
				fieldNameSet.add("_toggle");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.KeyLockControlFragment", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_progressBar");
				fieldNameSet.add("_lightToggle");
				fieldNameSet.add("_lightLevel");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.DimmerControlFragment", fieldNameSet);
			}

			{
				Set<String> fieldNameSet = new HashSet<String>();
				fieldNameSet.add("_webView");
				mapClassWithInjectionNameToFieldSet.put("com.galnotec.remoteassistant.ui.AppWebViewFragment", fieldNameSet);
			}

		}

	}

	/**
	 * Adds nothing, so the caller's map keeps exactly the entries it was passed with.
	 */
	public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
	}

	/**
	 * Adds nothing either.
	 */
	public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
	}

	/**
	 * Lists the classes with injection points. MainActivity appears here but has no InjectView
	 * field set in the map above.
	 */
	public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.WaterAlarmControlFragment");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.MultiSensorControlFragment");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.SwitchControlFagment");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.VideoPlaybackActivity");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.DoorControlFragment");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.MainActivity");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.VideoFragmentMjpeg");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.ThermostatControlFragment");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.SmokeAlarmControlFragment");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.DimmerControlFragment");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.KeyLockControlFragment");
		classesContainingInjectionPointsSet.add("com.galnotec.remoteassistant.ui.AppWebViewFragment");
	}

	/**
	 * Names the types that injected members may hold; adding is idempotent because the target is a
	 * set.
	 */
	public void fillBindableClasses(HashSet<String> injectedClasses) {
		injectedClasses.add("android.widget.ImageButton");
		injectedClasses.add("android.widget.SeekBar");
		injectedClasses.add("android.widget.FrameLayout");
		injectedClasses.add("android.widget.CompoundButton");
		injectedClasses.add("android.view.ViewGroup");
		injectedClasses.add("android.widget.ListView");
		injectedClasses.add("android.view.View");
		injectedClasses.add("android.widget.ProgressBar");
		injectedClasses.add("android.widget.TextView");
		injectedClasses.add("android.webkit.WebView");
		// The native FragmentManager is added only when FragmentUtil.hasNative is true, and the
		// support one only when hasSupport is true, so either, both or neither may appear.
		if (FragmentUtil.hasNative)
			injectedClasses.add("android.app.FragmentManager");
		if (FragmentUtil.hasSupport)
			injectedClasses.add("android.support.v4.app.FragmentManager");
	}
}
