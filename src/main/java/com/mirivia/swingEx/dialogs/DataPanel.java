package com.mirivia.swingEx.dialogs;

import com.mirivia.storage.ConfigNode;
import com.mirivia.swingEx.FileField;
import com.mirivia.swingEx.buttons.IconToggleButton;
import com.mirivia.swingEx.checklist.CheckItem;
import com.mirivia.swingEx.checklist.CheckList;
import com.mirivia.swingEx.checklist.RadioList;
import com.mirivia.swingEx.checklist.Selectable;
import com.mirivia.swingEx.combo.ComboItem;
import com.mirivia.swingEx.combo.LinkedComboBox;
import com.mirivia.swingEx.combo.SearchableComboBox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * A panel of labelled controls made from the @Data fields of a class; transferData moves the
 * values of an object of that class into the controls and back. Controls are named after their
 * field: an element of an enumClass field adds "_" and its index, the group combo of a ComboBoxI
 * adds "_IN", a field of an Indirect object follows the name of the field holding it.
 */
public class DataPanel extends SimplePanel {

	private static final long serialVersionUID = 1L;

	public enum Ctrl {
		TextField, TextArea, Password, CheckBox, Toggle, Image, ComboBox, ComboBoxEx, ComboBoxI, CheckList, RadioList,
		Table, File, Indirect
	}

	private static final ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private static final NumberFormat numberFormat = NumberFormat.getInstance();

	static {
		numberFormat.setMaximumFractionDigits(6);
	}

	/**
	 * A @Data field: its control, one control per element (enumClass), or the bindings of the
	 * object it holds, one list per element for an array (Indirect).
	 */
	private static final class Binding {
		final Field field;
		final Data data;
		final String name;
		final List<JComponent> parts = new ArrayList<>();
		final List<List<Binding>> nested = new ArrayList<>();
		/** labels and views as placed, for hideField */
		final List<JComponent> views = new ArrayList<>();

		Binding(Field field, Data data, String name) {
			this.field = field;
			this.data = data;
			this.name = name;
		}
	}

	private final List<Binding> bindings = new ArrayList<>();
	private final Map<String, JComponent> controls = new HashMap<>();
	private final Map<String, JLabel> labels = new HashMap<>();
	private final Set<String> hidden = new HashSet<>();

	public DataPanel() {
	}

	public DataPanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Makes the controls of the @Data fields of cls, superclass fields first, each after its
	 * label. A control goes to panels[width], or to the only panel given, or to this panel when
	 * none is.
	 */
	public final void createControls(Class<?> cls, ResourceBundle bundle, JComponent... panels) {
		bindings.addAll(bind(cls, bundle, "", panels.length == 0 ? new JComponent[] { this } : panels, null));
	}

	/**
	 * @param group when not null the controls get no label: their tooltip is the group and the
	 *              label
	 */
	private List<Binding> bind(Class<?> cls, ResourceBundle bundle, String prefix, JComponent[] panels, String group) {
		List<Binding> list = new ArrayList<>();
		for (Field field : dataFields(cls)) {
			Data data = field.getAnnotation(Data.class);
			Binding b = new Binding(field, data, prefix + field.getName());
			JComponent panel = panels.length == 1 ? panels[0] : panels[data.width()];
			String label = data.format().isEmpty() ? "" : bundle.getString(data.format());
			Class<?> type = field.getType();
			if (data.control() == Ctrl.Indirect) {
				if (type.isArray()) {
					// one row of unlabelled controls per element
					Enum<?>[] keys = keys(data);
					for (int i = 0; i < keys.length; i++)
						b.nested.add(bind(type.getComponentType(), bundle, b.name + "_" + i, new JComponent[] { panel },
								keys[i].toString()));
				} else
					b.nested.add(bind(type, bundle, b.name, new JComponent[] { panel }, group));
			} else if (data.enumClass() != Enum.class) {
				Enum<?>[] keys = keys(data);
				for (int i = 0; i < keys.length; i++) {
					JComponent target = panels.length > 1 && keys[i] instanceof Numbered ? panels[((Numbered) keys[i]).width()] : panel;
					JComponent c = control(data, elementType(type, i), keys[i].toString(), bundle);
					b.parts.add(c);
					place(b, target, keys[i].toString(), c, b.name + "_" + i, group);
				}
			} else {
				if (data.control() == Ctrl.ComboBoxI && !data.tooltip().isEmpty())
					place(b, panel, bundle.getString(data.tooltip()), new SearchableComboBox<>(), b.name + "_IN", group);
				JComponent c = control(data, type, label, bundle);
				b.parts.add(c);
				place(b, panel, label, c, b.name, group);
			}
			list.add(b);
		}
		return list;
	}

	private static List<Field> dataFields(Class<?> cls) {
		List<Field> fields = cls.getSuperclass() == null ? new ArrayList<>() : dataFields(cls.getSuperclass());
		for (Field field : cls.getDeclaredFields())
			if (field.isAnnotationPresent(Data.class) && !Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		return fields;
	}

	/** the enumClass constants but key */
	private static Enum<?>[] keys(Data data) {
		return Arrays.stream(data.enumClass().getEnumConstants()).filter(k -> !((Enum<?>) k).name().equals(data.key()))
				.toArray(Enum<?>[]::new);
	}

	private void place(Binding b, JComponent panel, String label, JComponent control, String name, String group) {
		Ctrl kind = b.data.control();
		controls.put(name, control);
		if (group != null)
			control.setToolTipText(group + " " + label);
		else if (kind != Ctrl.CheckBox && kind != Ctrl.Toggle && kind != Ctrl.Image) {
			JLabel l = new JLabel(label);
			l.setLabelFor(control);
			labels.put(name, l);
			panel.add(l);
			b.views.add(l);
		}
		JComponent view = control;
		if (kind == Ctrl.TextArea || kind == Ctrl.Table && b.data.visible()
				|| Arrays.asList(b.data.toggles()).contains(Data.Toggle.inPane))
			view = new JScrollPane(control);
		if (kind == Ctrl.Table && b.data.visible())
			view.setPreferredSize(new Dimension(b.data.maxValue(), b.data.minValue()));
		panel.add(view);
		b.views.add(view);
	}

	private JComponent control(Data data, Class<?> type, String label, ResourceBundle bundle) {
		List<Data.Toggle> toggles = Arrays.asList(data.toggles());
		switch (data.control()) {
		case TextArea:
			return new JTextArea(data.minValue(), data.maxValue());
		case Password:
			return new JPasswordField(10);
		case CheckBox:
			return new JCheckBox(label);
		case Toggle:
			return new JToggleButton(label);
		case Image:
			return new IconToggleButton(null, label);
		case ComboBox:
		case ComboBoxEx:
			SearchableComboBox<Object> combo = new SearchableComboBox<>();
			if (data.options().length > 0)
				combo.setModel(new DefaultComboBoxModel<>(texts(data, bundle).toArray()));
			else if (data.editable())
				combo.setModel(new DefaultComboBoxModel<>(Arrays.stream(type.getEnumConstants())
						.filter(k -> !((Enum<?>) k).name().equals(data.key())).toArray()));
			return combo;
		case ComboBoxI:
			return new LinkedComboBox<>();
		case CheckList:
		case RadioList:
			List<CheckItem> items = texts(data, bundle).stream().map(CheckItem::new).collect(Collectors.toList());
			CheckList<CheckItem> list = data.control() == Ctrl.RadioList ? new RadioList<>(items.toArray(new CheckItem[0]))
					: new CheckList<>(items);
			if (toggles.contains(Data.Toggle.horz)) {
				list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
				list.setVisibleRowCount(1);
			}
			if (toggles.contains(Data.Toggle.selectAll))
				list.installPopupListener();
			return list;
		case Table:
			return new JTable();
		case File:
			return new FileField();
		default:
			return new JTextField(10);
		}
	}

	private static List<String> texts(Data data, ResourceBundle bundle) {
		return Arrays.stream(data.options()).map(bundle::getString).collect(Collectors.toList());
	}

	/**
	 * Moves the values of target's bound fields into the controls, or, when toObject, the
	 * controls' values into the fields: a refused value stops the move with its control focused.
	 * Hidden fields are left out.
	 *
	 * @param fields when given, only these fields move
	 */
	public final void transferData(boolean toObject, Object target, String... fields) throws DataException {
		transfer(bindings, toObject, target, fields.length == 0 ? null : Arrays.asList(fields));
	}

	private void transfer(List<Binding> list, boolean toObject, Object target, List<String> only) throws DataException {
		for (Binding b : list) {
			if (hidden.contains(b.name) || only != null && !only.contains(b.field.getName()))
				continue;
			try {
				if (!b.nested.isEmpty()) {
					Object value = valueOf(b.field, target, b.nested.size());
					for (int i = 0; i < b.nested.size(); i++)
						transfer(b.nested.get(i), toObject, b.field.getType().isArray() ? elementOf(value, i) : value, null);
				} else if (b.data.enumClass() != Enum.class) {
					Object value = valueOf(b.field, target, b.parts.size());
					for (int i = 0; i < b.parts.size(); i++) {
						Class<?> type = elementType(b.field.getType(), i);
						if (toObject)
							setElement(value, i, read(b.parts.get(i), b.data, type));
						else
							show(b.parts.get(i), b.data, type, element(value, i));
					}
				} else if (toObject)
					store(b, target);
				else
					show(b.parts.get(0), b.data, b.field.getType(), load(b, target));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(b.name, e);
			}
		}
	}

	/** the value the control shows */
	private static Object load(Binding b, Object target) throws ReflectiveOperationException, DataException {
		switch (b.data.methods()) {
		case getSet:
			return invoke(target, "get" + capital(b.field.getName()));
		case fromTo:
			Object from = invoke(target, "from" + capital(b.field.getName()));
			if (b.data.control() != Ctrl.Table)
				return from;
			List<?> list = (List<?>) b.field.get(target);
			return list == null ? null : list.stream().map((Function<Object, ?>) from).collect(Collectors.toList());
		default:
			return b.field.get(target);
		}
	}

	private static void store(Binding b, Object target) throws ReflectiveOperationException, DataException {
		JComponent c = b.parts.get(0);
		switch (b.data.methods()) {
		case getSet:
			Object value = read(c, b.data, b.field.getType());
			invoke(target, "set" + capital(b.field.getName()), value);
			break;
		case fromTo:
			if (b.data.control() == Ctrl.Table) {
				List<?> rows = (List<?>) read(c, b.data, List.class);
				Function<Object, ?> to = (Function<Object, ?>) invoke(target, "to" + capital(b.field.getName()));
				b.field.set(target, rows.stream().map(to).collect(Collectors.toCollection(ArrayList::new)));
			} else {
				Object raw = c instanceof JComboBox ? ((JComboBox<?>) c).getSelectedItem() : ((JTextComponent) c).getText();
				b.field.set(target, invoke(target, "to" + capital(b.field.getName()), raw));
			}
			break;
		default:
			b.field.set(target, read(c, b.data, b.field.getType()));
		}
	}

	/** calls target's public method name with args: a checked exception it throws refuses the data */
	private static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException, DataException {
		Method method = Arrays.stream(target.getClass().getMethods())
				.filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length).findFirst()
				.orElseThrow(() -> new NoSuchMethodException(name));
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof DataException)
				throw (DataException) e.getCause();
			if (e.getCause() instanceof Exception && !(e.getCause() instanceof RuntimeException))
				throw new DataException(e.getCause().getMessage());
			throw e;
		}
	}

	private static String capital(String name) {
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/** the field's value; a missing object, or array of length elements, is made first */
	private static Object valueOf(Field field, Object target, int length) throws ReflectiveOperationException {
		Object value = field.get(target);
		if (value == null) {
			value = field.getType().isArray() ? Array.newInstance(field.getType().getComponentType(), length)
					: field.getType().getDeclaredConstructor().newInstance();
			field.set(target, value);
		}
		return value;
	}

	/** element i of an array (made when missing), a BitSet, or a value object such as a point */
	private static Object elementOf(Object array, int i) throws ReflectiveOperationException {
		Object value = Array.get(array, i);
		if (value == null) {
			value = array.getClass().getComponentType().getDeclaredConstructor().newInstance();
			Array.set(array, i, value);
		}
		return value;
	}

	private static Object element(Object value, int i) throws IllegalAccessException {
		if (value.getClass().isArray())
			return Array.get(value, i);
		if (value instanceof BitSet)
			return ((BitSet) value).get(i);
		return components(value.getClass()).get(i).get(value);
	}

	private static void setElement(Object value, int i, Object element) throws IllegalAccessException {
		if (value.getClass().isArray())
			Array.set(value, i, element);
		else if (value instanceof BitSet)
			((BitSet) value).set(i, (Boolean) element);
		else
			components(value.getClass()).get(i).set(value, element);
	}

	private static Class<?> elementType(Class<?> type, int i) {
		if (type.isArray())
			return type.getComponentType();
		if (type == BitSet.class)
			return boolean.class;
		return components(type).get(i).getType();
	}

	/** the instance fields of a value object, in declaration order */
	private static List<Field> components(Class<?> type) {
		return Arrays.stream(type.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers()))
				.collect(Collectors.toList());
	}

	private static boolean isNumber(Class<?> type) {
		return type == int.class || type == short.class || type == byte.class || type == long.class || type == double.class
				|| type == float.class || Number.class.isAssignableFrom(type);
	}

	private static Object number(double v, Class<?> type) {
		if (type == int.class || type == Integer.class)
			return (int) v;
		if (type == short.class || type == Short.class)
			return (short) v;
		if (type == byte.class || type == Byte.class)
			return (byte) v;
		if (type == long.class || type == Long.class)
			return (long) v;
		if (type == float.class || type == Float.class)
			return (float) v;
		return v;
	}

	private static DataException missing(JComponent c) {
		JLabel label = (JLabel) c.getClientProperty("labeledBy");
		return new DataException(res.getString("Inserisci") + (label != null ? " " + label.getText() : ""));
	}

	/** the control's value as a value of type */
	private static Object read(JComponent c, Data data, Class<?> type) throws DataException {
		try {
			return readValue(c, data, type);
		} catch (DataException e) {
			c.requestFocusInWindow();
			throw e;
		}
	}

	private static Object readValue(JComponent c, Data data, Class<?> type) throws DataException {
		// a disabled control is not required
		boolean required = data.required() && c.isEnabled();
		if (c instanceof JTextComponent) {
			String text = c instanceof JPasswordField ? new String(((JPasswordField) c).getPassword())
					: ((JTextComponent) c).getText();
			if (required && text.trim().isEmpty())
				throw missing(c);
			if (type == double[].class)
				return parseValues(text);
			if (!isNumber(type))
				return c instanceof JPasswordField || c instanceof JTextArea ? text : cleanText(text);
			double v = text.trim().isEmpty() ? 0 : parse(text.trim());
			if (!data.min().isEmpty() && v < Double.parseDouble(data.min()))
				throw new RangeException(false, null, data.min());
			if (!data.max().isEmpty() && v > Double.parseDouble(data.max()))
				throw new RangeException(true, null, data.max());
			return number(v, type);
		}
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).isSelected();
		if (c instanceof JComboBox) {
			JComboBox<?> combo = (JComboBox<?>) c;
			Object item = combo.getSelectedItem();
			if (required && item == null)
				throw missing(c);
			Object value = item instanceof ComboItem ? ((ComboItem<?>) item).value : item;
			// items that are not numbers (or booleans) stand for their index
			if (type == boolean.class || type == Boolean.class)
				return value instanceof Boolean ? value : combo.getSelectedIndex() == 1;
			if (isNumber(type))
				return number(value instanceof Number ? ((Number) value).doubleValue() : combo.getSelectedIndex(), type);
			return value;
		}
		if (c instanceof RadioList)
			return number(((RadioList<?>) c).firstSelectedIndex(), type);
		if (c instanceof JList) {
			ListModel<?> model = ((JList<?>) c).getModel();
			BitSet bits = new BitSet();
			List<String> keys = new ArrayList<>();
			for (int i = 0; i < model.getSize(); i++)
				if (((Selectable) model.getElementAt(i)).isSelected()) {
					bits.set(i);
					keys.add(key(model.getElementAt(i)));
				}
			if (required && bits.isEmpty())
				throw missing(c);
			if (type == BitSet.class)
				return bits;
			if (List.class.isAssignableFrom(type))
				return keys;
			return number(bits.isEmpty() ? 0 : bits.toLongArray()[0], type);
		}
		if (c instanceof JTable) {
			List<?> rows = new ArrayList<>((List<?>) rows(((JTable) c).getModel(), null));
			if (required && rows.isEmpty())
				throw missing(c);
			return rows;
		}
		return ((FileField) c).getSelection();
	}

	/** a list item's key: the id of a CheckItem that has one, else its text */
	private static String key(Object item) {
		return item instanceof CheckItem && ((CheckItem) item).getId() != null ? ((CheckItem) item).getId() : item.toString();
	}

	/** reads (rows null) or sets the rows of a table model that keeps them in a list (TableModelSb) */
	private static Object rows(TableModel model, List<?> rows) {
		try {
			if (rows == null)
				return model.getClass().getMethod("getRows").invoke(model);
			return model.getClass().getMethod("setRows", List.class).invoke(model, rows);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void show(JComponent c, Data data, Class<?> type, Object value) {
		if (c instanceof JTextComponent)
			((JTextComponent) c).setText(value == null ? ""
					: value instanceof double[] ? formatValues((double[]) value)
							: value instanceof Number && isNumber(type) ? numberFormat.format(value) : value.toString());
		else if (c instanceof AbstractButton)
			((AbstractButton) c).setSelected(Boolean.TRUE.equals(value));
		else if (c instanceof JComboBox) {
			JComboBox<?> combo = (JComboBox<?>) c;
			if (c instanceof LinkedComboBox)
				((LinkedComboBox<?>) c).setInput(value);
			if (value instanceof Number || value instanceof Boolean) {
				// the item holding the value, else the item at its index
				int index = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
				for (int i = 0; i < combo.getItemCount(); i++)
					if (combo.getItemAt(i) instanceof ComboItem && same(((ComboItem<?>) combo.getItemAt(i)).value, value))
						index = i;
				combo.setSelectedIndex(index >= 0 && index < combo.getItemCount() ? index : -1);
			} else
				combo.setSelectedItem(value);
		} else if (c instanceof RadioList)
			((RadioList<?>) c).selectIndex(((Number) value).intValue());
		else if (c instanceof JList) {
			ListModel<?> model = ((JList<?>) c).getModel();
			for (int i = 0; i < model.getSize(); i++) {
				Object item = model.getElementAt(i);
				((Selectable) item).setSelected(value instanceof BitSet ? ((BitSet) value).get(i)
						: value instanceof List ? ((List<?>) value).contains(key(item))
								: value != null && (((Number) value).longValue() >> i & 1) != 0);
			}
			c.repaint();
		} else if (c instanceof JTable)
			rows(((JTable) c).getModel(), value == null ? new ArrayList<>() : new ArrayList<>((List<?>) value));
		else
			((FileField) c).setSelection((ConfigNode) value);
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return b.equals(a);
	}

	private static double parse(String text) throws DataException {
		try {
			return numberFormat.parse(text).doubleValue();
		} catch (ParseException e) {
			throw new DataException(e.getMessage());
		}
	}

	private static double[] parseValues(String text) throws DataException {
		String[] parts = text.split(";");
		double[] values = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			values[i] = parse(parts[i].trim());
		return values;
	}

	/**
	 * @return the values separated by "; "
	 */
	public static String formatValues(double[] values) {
		return Arrays.stream(values).mapToObj(numberFormat::format).collect(Collectors.joining("; "));
	}

	/**
	 * @return the text without control characters and surrounding blanks
	 */
	public static String cleanText(String text) {
		return text.replaceAll("\\p{Cntrl}", "").trim();
	}

	/**
	 * @return the class of the elements of an array or generic collection field
	 */
	public static Optional<Class<?>> fieldType(Field field) {
		if (field.getType().isArray())
			return Optional.of(field.getType().getComponentType());
		if (field.getGenericType() instanceof ParameterizedType) {
			java.lang.reflect.Type arg = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
			if (arg instanceof Class)
				return Optional.of((Class<?>) arg);
		}
		return Optional.empty();
	}

	/**
	 * @return whether angle lies outside the arc going counterclockwise from start to end (radians)
	 */
	public static boolean isOutsideArc(double angle, double start, double end) {
		double turn = 2 * Math.PI;
		return ((angle - start) % turn + turn) % turn > ((end - start) % turn + turn) % turn;
	}

	public final JComponent getControl(String name) {
		return controls.get(name);
	}

	/** enables a control and its label */
	public final void setControlEnabled(String name, boolean enabled) {
		controls.get(name).setEnabled(enabled);
		if (labels.containsKey(name))
			labels.get(name).setEnabled(enabled);
	}

	public final void setControlEditable(String name, boolean editable) {
		((JTextComponent) controls.get(name)).setEditable(editable);
	}

	public final void setLabel(String name, String text) {
		labels.get(name).setText(text);
	}

	/**
	 * Gives a combo, a list or a table its model.
	 */
	public final void setComboModel(String name, Object model) {
		JComponent c = controls.get(name);
		if (c instanceof JComboBox)
			((JComboBox<Object>) c).setModel((ComboBoxModel<Object>) model);
		else if (c instanceof JList)
			((JList<Object>) c).setModel((ListModel<Object>) model);
		else
			((JTable) c).setModel((TableModel) model);
	}

	/** enables the item at index of a combo or list */
	public final void enableItem(String name, int index, boolean enabled) {
		JComponent c = controls.get(name);
		Object item = c instanceof JComboBox ? ((JComboBox<?>) c).getItemAt(index) : ((JList<?>) c).getModel().getElementAt(index);
		if (item instanceof ComboItem)
			((ComboItem<?>) item).setEnabled(enabled);
		else
			((CheckItem) item).setEnabled(enabled);
		c.repaint();
	}

	/**
	 * Calls listener with the control when the user changes it.
	 */
	public final void addChangeListener(String name, Consumer<Component> listener) {
		JComponent c = controls.get(name);
		if (c instanceof AbstractButton)
			((AbstractButton) c).addActionListener(e -> listener.accept(c));
		else if (c instanceof JComboBox)
			((JComboBox<?>) c).addActionListener(e -> listener.accept(c));
		else
			((JTextField) c).addActionListener(e -> listener.accept(c));
	}

	/**
	 * Fills the combo name with the items of the value chosen in the combo master.
	 *
	 * @param items     the items of a master value
	 * @param converter the master value holding an item, for showing a value; may be null
	 */
	public final void linkCombos(String name, String master, Function<Object, Stream> items, Function converter) {
		((LinkedComboBox) controls.get(name)).bind((SearchableComboBox<?>) controls.get(master), (Function) items, converter);
	}

	/** hides a field's controls and leaves it out of transferData */
	public final void hideField(String name) {
		hidden.add(name);
		bindings.stream().filter(b -> b.name.equals(name)).flatMap(DataPanel::views).forEach(v -> v.setVisible(false));
	}

	/** the labels and views of a binding and of the bindings it holds */
	private static Stream<JComponent> views(Binding b) {
		return Stream.concat(b.views.stream(), b.nested.stream().flatMap(List::stream).flatMap(DataPanel::views));
	}
}
