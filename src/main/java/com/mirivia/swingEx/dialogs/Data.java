package com.mirivia.swingEx.dialogs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to a control of a DataPanel. On a method it only marks the field's accessor
 * (getSet: get/set&lt;Field&gt;, fromTo: from/to&lt;Field&gt;).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface Data {

	enum Toggle {
		/** the list's items on one row */
		horz,
		/** the list inside a scroll pane */
		inPane,
		/** a popup menu to check or clear every item */
		selectAll,
		toogle
	}

	enum MethodType {
		none,
		/** the value goes through get&lt;Field&gt;() and set&lt;Field&gt;(value) */
		getSet,
		/** the control shows from&lt;Field&gt;() and to&lt;Field&gt;(control value) gives the field value */
		fromTo
	}

	DataPanel.Ctrl control();

	/** bundle key of the label */
	String format() default "";

	/** bundle keys of a combo's or a list's items */
	String[] options() default {};

	/** bundle key of the label of a ComboBoxI's group combo (the combo is made only with it) */
	String tooltip() default "";

	/** lowest value a number may take */
	String min() default "";

	/** highest value a number may take */
	String max() default "";

	/** index of the panel, among those given to createControls, that takes the control */
	int width() default 0;

	boolean required() default false;

	/** the combo lists the constants of the field's enum */
	boolean editable() default false;

	/** name of the enum constant left out of the list */
	String key() default "";

	/** the field holds one value per constant, each with its own control labelled by it */
	Class<? extends Enum> enumClass() default Enum.class;

	Toggle[] toggles() default {};

	MethodType methods() default MethodType.none;

	/** rows of a text area, height of a table */
	int minValue() default 0;

	/** columns of a text area, width of a table */
	int maxValue() default 0;

	/** the table shows in a scroll pane, with its header */
	boolean visible() default false;
}
