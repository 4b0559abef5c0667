/*
 * Shows a role chooser with a password field and loops until a role is accepted. Callers supply
 * whether a role needs a password and how to check it.
 */
package com.mirivia.swingEx.apps;

import com.mirivia.swingEx.layout.PanelLayout;

import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public final class RoleLogin<T extends Enum<T>> {

	private static ResourceBundle res = ResourceBundle.getBundle("com.mirivia.utils.Res");
	private final JPanel panel = new JPanel(new PanelLayout());
	private final JComboBox<T> roleBox = new JComboBox<>();
	private final JPasswordField passwordField = new JPasswordField(16);
	private final AppFrame owner;
	private ActionListener roleListener;

	public RoleLogin(AppFrame owner) {
		new JTextField();
		this.owner = owner;
	}

	private T selectedRole() {
		return roleBox.getItemAt(roleBox.getSelectedIndex());
	}

	public final T login(T[] roles, T initial, Predicate<T> onPassword, BiPredicate<T, String> onLogin) {
		panel.removeAll();
		roleBox.setModel(new DefaultComboBoxModel<>(roles));
		passwordField.setEditable(false);
		passwordField.setText("");
		// The previous call's listener is removed first, so repeated logins don't stack listeners.
		roleBox.removeActionListener(roleListener);
		roleListener = l -> {
			T role = selectedRole();
			// The password field becomes editable only for roles that onPassword marks as needing
			// one. It starts read-only and changes only when the selection fires an action event.
			passwordField.setEditable(role != null && onPassword.test(role));
		};
		roleBox.addActionListener(roleListener);
		panel.add(new JLabel(res.getString("Role")));
		panel.add(roleBox);
		panel.add(new JLabel(res.getString("Passwd")));
		panel.add(passwordField);
		while (true) {
			owner.confirmWithCancel(panel, owner.getAppName());
			T role = selectedRole();
			// With no role selected, the panel is shown again.
			if (role == null)
				continue;
			String pass = new String(passwordField.getPassword());
			// Roles needing no password are accepted without a check; a rejected password shows
			// InvalidPasswd and asks again.
			if (onPassword.test(role) && !onLogin.test(role, pass)) {
				owner.showMessage(res.getString("InvalidPasswd"));
				continue;
			}
			return role;
		}
	}

}
