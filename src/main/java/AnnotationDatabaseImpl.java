/*
 * Registers, ahead of time, which classes carry Guice and RoboGuice injection points, so the
 * injector can look up names instead of scanning classes for annotations. Each fill method
 * receives a collection owned by the caller and adds entries to it, returning nothing. The field
 * and method fillers key an outer map by annotation class name, then map each injected class name
 * to a set of member names. The remaining fillers add plain class names: the classes that hold
 * injection points, and the types that may be injected into them.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

/**
 * Holds no state of its own, so each fill method can be called any number of times in any order.
 */
public class AnnotationDatabaseImpl extends AnnotationDatabase {
	@Override
	public void fillAnnotationClassesAndFieldsNames(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {
		String annotationClassName = "com.google.inject.Inject";
		// Fetches the inner map before creating one, so entries that are already stored under this
		// annotation survive. A class name written later still replaces that class's earlier field
		// set, since `put` overwrites.
		Map<String, Set<String>> mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if (mapClassWithInjectionNameToFieldSet == null) {
		  mapClassWithInjectionNameToFieldSet = new HashMap<>();
		  mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
		}
		// One variable is reused, but every class gets a fresh `HashSet`. Reusing a single set
		// would make all classes share, and keep growing, the same field names.
		Set<String> fieldNameSet;
		
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("mWindowManager");
		// Maps each class to only the fields declared under this annotation. This class appears
		// here with one name and nowhere under `@InjectView`.
		mapClassWithInjectionNameToFieldSet.put("tv.galsania.edu.art.fragment.TabPersonalOrder", fieldNameSet);
		
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("mInflater");
		// The same class is listed again under `@InjectView` below. The two entries sit in
		// separate inner maps, so neither overwrites the other.
		mapClassWithInjectionNameToFieldSet.put("tv.galsania.edu.art.fragment.BaseListFragment2", fieldNameSet);
		
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("mWindowManager");
		mapClassWithInjectionNameToFieldSet.put("tv.galsania.edu.art.fragment.TabPersonalMessage", fieldNameSet);
		
		fieldNameSet = new HashSet<String>();
		fieldNameSet.add("mInflater");
		mapClassWithInjectionNameToFieldSet.put("tv.galsania.edu.art.fragment.BaseListFragment", fieldNameSet);
		
		// Switches to the view annotation. The get-or-create step is repeated because the outer
		// map may already hold an entry for it.
		annotationClassName = "roboguice.inject.InjectView";
		Map<String, Set<String>> mapClassWithInjectionNameToFieldSet2 = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
		if (mapClassWithInjectionNameToFieldSet2 == null) {
		  mapClassWithInjectionNameToFieldSet2 = new HashMap<>();
		  mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet2);
		}
		// A second set variable keeps view fields apart from the `@Inject` sets built above. Each
		// block still starts with a new set.
		Set<String> fieldNameSet2;
		
		fieldNameSet2 = new HashSet<String>();
		// A `HashSet` drops repeated names, and its iteration order does not follow the order of
		// the `add` calls.
		fieldNameSet2.add("mBg");
		fieldNameSet2.add("mCount");
		fieldNameSet2.add("mLoading");
		fieldNameSet2.add("mPage");
		fieldNameSet2.add("mTitle");
		fieldNameSet2.add("mArrowRight");
		fieldNameSet2.add("mList");
		fieldNameSet2.add("mArrowLeft");
		// Lists the same eight names that are later stored for `BaseListActivity`, but as its own
		// set, so changing one list does not change the other.
		mapClassWithInjectionNameToFieldSet2.put("tv.galsania.edu.art.activity.BaseListActivity2", fieldNameSet2);
		
		fieldNameSet2 = new HashSet<String>();
		fieldNameSet2.add("mFavourite");
		fieldNameSet2.add("mPrice");
		fieldNameSet2.add("mContent");
		fieldNameSet2.add("mLabelCounts");
		fieldNameSet2.add("mParts");
		fieldNameSet2.add("mOnlineTime");
		fieldNameSet2.add("mLoading");
		fieldNameSet2.add("mPlay");
		fieldNameSet2.add("mIntro");
		fieldNameSet2.add("mDiscount");
		fieldNameSet2.add("mRelative");
		fieldNameSet2.add("mBuy");
		fieldNameSet2.add("mBack");
		fieldNameSet2.add("mIntroArea");
		fieldNameSet2.add("mDownload");
		fieldNameSet2.add("mSuitable");
		fieldNameSet2.add("mOnlineArea");
		fieldNameSet2.add("mBg");
		fieldNameSet2.add("mImage");
		fieldNameSet2.add("mTitle");
		fieldNameSet2.add("mSelectParts");
		fieldNameSet2.add("mTeacher");
		fieldNameSet2.add("mCounts");
		// Stores 23 field names. The `CourseActivity` block below repeats them except `mBack`, so
		// it stores 22.
		mapClassWithInjectionNameToFieldSet2.put("tv.galsania.edu.art.activity.CourseActivity2", fieldNameSet2);
		
		fieldNameSet2 = new HashSet<String>();
		fieldNameSet2.add("mRadioPiano");
		fieldNameSet2.add("mPages");
		fieldNameSet2.add("mBg");
		fieldNameSet2.add("mRadioOther");
		fieldNameSet2.add("mRadioDiscount");
		fieldNameSet2.add("mOpenVip_bg");
		fieldNameSet2.add("mRadioAbout");
		fieldNameSet2.add("mOpenVip");
		fieldNameSet2.add("mRadios");
		fieldNameSet2.add("mXiaomi");
		mapClassWithInjectionNameToFieldSet2.put("tv.galsania.edu.art.activity.MainActivity", fieldNameSet2);
		
		fieldNameSet2 = new HashSet<String>();
		fieldNameSet2.add("mContent");
		fieldNameSet2.add("mCount");
		fieldNameSet2.add("mLoading");
		fieldNameSet2.add("mPage");
		fieldNameSet2.add("mArrowRight");
		fieldNameSet2.add("mList");
		fieldNameSet2.add("mArrowLeft");
		// Uses the same seven names as `BaseListFragment`: `mContent`, `mCount`, `mLoading`,
		// `mPage`, `mArrowRight`, `mList` and `mArrowLeft`.
		mapClassWithInjectionNameToFieldSet2.put("tv.galsania.edu.art.fragment.BaseListFragment2", fieldNameSet2);
		
		fieldNameSet2 = new HashSet<String>();
		fieldNameSet2.add("mBg");
		fieldNameSet2.add("mCount");
		fieldNameSet2.add("mLoading");
		fieldNameSet2.add("mPage");
		fieldNameSet2.add("mTitle");
		fieldNameSet2.add("mArrowRight");
		fieldNameSet2.add("mList");
		fieldNameSet2.add("mArrowLeft");
		mapClassWithInjectionNameToFieldSet2.put("tv.galsania.edu.art.activity.BaseListActivity", fieldNameSet2);
		
		fieldNameSet2 = new HashSet<String>();
		fieldNameSet2.add("mFavourite");
		fieldNameSet2.add("mPrice");
		fieldNameSet2.add("mContent");
		fieldNameSet2.add("mLabelCounts");
		fieldNameSet2.add("mParts");
		fieldNameSet2.add("mOnlineTime");
		fieldNameSet2.add("mLoading");
		fieldNameSet2.add("mPlay");
		fieldNameSet2.add("mIntro");
		fieldNameSet2.add("mDiscount");
		fieldNameSet2.add("mRelative");
		fieldNameSet2.add("mBuy");
		fieldNameSet2.add("mIntroArea");
		fieldNameSet2.add("mDownload");
		fieldNameSet2.add("mSuitable");
		fieldNameSet2.add("mOnlineArea");
		fieldNameSet2.add("mBg");
		fieldNameSet2.add("mImage");
		fieldNameSet2.add("mTitle");
		fieldNameSet2.add("mSelectParts");
		fieldNameSet2.add("mTeacher");
		fieldNameSet2.add("mCounts");
		mapClassWithInjectionNameToFieldSet2.put("tv.galsania.edu.art.activity.CourseActivity", fieldNameSet2);
		
		fieldNameSet2 = new HashSet<String>();
		fieldNameSet2.add("mRadioOrder");
		fieldNameSet2.add("mPages");
		fieldNameSet2.add("mBg");
		fieldNameSet2.add("mRadioFavourite");
		fieldNameSet2.add("mRadioProfile");
		fieldNameSet2.add("mRadioMyCourse");
		fieldNameSet2.add("mRadioMessage");
		fieldNameSet2.add("mRadios");
		// Its radio names differ from those of `MainActivity`, although both classes also list
		// `mPages`, `mBg` and `mRadios`.
		mapClassWithInjectionNameToFieldSet2.put("tv.galsania.edu.art.activity.PersonalActivity", fieldNameSet2);
		
		fieldNameSet2 = new HashSet<String>();
		fieldNameSet2.add("mContent");
		fieldNameSet2.add("mCount");
		fieldNameSet2.add("mLoading");
		fieldNameSet2.add("mPage");
		fieldNameSet2.add("mArrowRight");
		fieldNameSet2.add("mList");
		fieldNameSet2.add("mArrowLeft");
		// The last `put` in this method. A class missing from both inner maps has no field entries
		// here at all.
		mapClassWithInjectionNameToFieldSet2.put("tv.galsania.edu.art.fragment.BaseListFragment", fieldNameSet2);
		}
	/**
	 * Fills a single annotation key, `Observes`. Each method entry is written as its name, a
	 * colon, and the fully qualified event class of its parameter.
	 */
	@Override
	public void fillAnnotationClassesAndMethods(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {
		String annotationClassName = "roboguice.event.Observes";
		// Uses the same get-or-create step as the field filler, so an existing `Observes` map is
		// extended rather than replaced.
		Map<String, Set<String>> mapClassWithInjectionNameToMethodSet = mapAnnotationToMapClassWithInjectionNameToMethodsSet.get(annotationClassName);
		if (mapClassWithInjectionNameToMethodSet == null) {
		  mapClassWithInjectionNameToMethodSet = new HashMap<>();
		  mapAnnotationToMapClassWithInjectionNameToMethodsSet.put(annotationClassName, mapClassWithInjectionNameToMethodSet);
		}
		Set<String> methodSet;
		
		methodSet = new HashSet<String>();
		// Reading this string, the part before the colon is `onDestroyListEvent` and the part
		// after it is `roboguice.context.event.OnDestroyEvent`. The method name here differs from
		// the `onDestroyEvent` used by the other classes.
		methodSet.add("onDestroyListEvent:roboguice.context.event.OnDestroyEvent");
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.BaseListActivity2", methodSet);
		
		methodSet = new HashSet<String>();
		methodSet.add("onDestroyEvent:roboguice.context.event.OnDestroyEvent");
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.CourseActivity2", methodSet);
		
		methodSet = new HashSet<String>();
		methodSet.add("onDestroyEvent:roboguice.context.event.OnDestroyEvent");
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		// Only this class also observes a resume event, and its event class comes from the
		// activity event package instead of the context event package.
		methodSet.add("onResumeEvent:roboguice.activity.event.OnResumeEvent");
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.MainActivity", methodSet);
		
		methodSet = new HashSet<String>();
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		// Observes the create event only, with no destroy handler. The same holds for
		// `PersonalActivity` below.
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.BaseListActivity", methodSet);
		
		methodSet = new HashSet<String>();
		methodSet.add("onDestroyEvent:roboguice.context.event.OnDestroyEvent");
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.CourseActivity", methodSet);
		
		methodSet = new HashSet<String>();
		methodSet.add("onDestroyEvent:roboguice.context.event.OnDestroyEvent");
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		// This class and the next two appear only in this method, not in either field map.
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.NewestListActivity", methodSet);
		
		methodSet = new HashSet<String>();
		methodSet.add("onDestroyEvent:roboguice.context.event.OnDestroyEvent");
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.SubscribeListActivity", methodSet);
		
		methodSet = new HashSet<String>();
		methodSet.add("onDestroyEvent:roboguice.context.event.OnDestroyEvent");
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.LimitedListActivity", methodSet);
		
		methodSet = new HashSet<String>();
		methodSet.add("onCreateEvent:roboguice.context.event.OnCreateEvent");
		// Nine classes are registered under `Observes` in total.
		mapClassWithInjectionNameToMethodSet.put("tv.galsania.edu.art.activity.PersonalActivity", methodSet);
		}
	/**
	 * Leaves the map untouched, so no constructor injection points are recorded.
	 */
	@Override
	public void fillAnnotationClassesAndConstructors(HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {
		}
		/**
		 * Adds 13 names, which together are exactly the classes that appear in the field and
		 * method maps above. A class added to those maps has to be added here as well.
		 */
		@Override public void fillClassesContainingInjectionPointSet(HashSet<String> classesContainingInjectionPointsSet) {
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.MainActivity");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.NewestListActivity");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.fragment.BaseListFragment");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.BaseListActivity2");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.CourseActivity2");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.fragment.TabPersonalOrder");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.fragment.BaseListFragment2");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.BaseListActivity");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.CourseActivity");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.SubscribeListActivity");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.fragment.TabPersonalMessage");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.LimitedListActivity");
classesContainingInjectionPointsSet.add("tv.galsania.edu.art.activity.PersonalActivity");
}
/**
 * Adds the types of the injected fields and observed events, including Android views, widget
 * classes and the RoboGuice event classes, for 17 names in all before the fragment checks.
 */
@Override public void fillBindableClasses(HashSet<String> injectedClasses) {
injectedClasses.add("roboguice.context.event.OnDestroyEvent");
injectedClasses.add("tv.galsania.edu.art.widget.MyViewPager");
injectedClasses.add("tv.galsania.edu.art.widget.MyRadioGroup");
injectedClasses.add("android.view.LayoutInflater");
injectedClasses.add("android.widget.ImageView");
injectedClasses.add("android.view.WindowManager");
injectedClasses.add("tv.galsania.edu.art.widget.TvGridView");
injectedClasses.add("android.support.v4.view.ViewPager");
injectedClasses.add("android.support.v7.widget.RecyclerView");
injectedClasses.add("tv.galsania.edu.art.widget.MyRadioButton");
injectedClasses.add("android.widget.TextView");
injectedClasses.add("android.widget.ScrollView");
injectedClasses.add("tv.galsania.edu.art.widget.LoadingView");
injectedClasses.add("roboguice.context.event.OnCreateEvent");
injectedClasses.add("roboguice.activity.event.OnResumeEvent");
injectedClasses.add("tv.galsania.edu.art.widget.PageRecyclerView");
injectedClasses.add("android.view.View");
// The platform `FragmentManager` is added only when `FragmentUtil` reports native fragment
// support.
if(FragmentUtil.hasNative) {
injectedClasses.add("android.app.FragmentManager");
}
// These checks are independent, so a build can add both managers, only one of them, or neither.
if(FragmentUtil.hasSupport) {
injectedClasses.add("android.support.v4.app.FragmentManager");
}
}
}
