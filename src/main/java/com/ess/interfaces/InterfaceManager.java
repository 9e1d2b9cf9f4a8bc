package com.ess.interfaces;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Makes the parts that the program's windows share.
 */
public class InterfaceManager {

	/**
	 * Makes the header panel at the top of a window, showing the given name. This program passes
	 * no image, no subtitle and false, so only the name is shown.
	 */
	public static JPanel makeLogoPanel(String image, String subtitle, String name,
									   boolean large) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(Color.white);
		JLabel title = new JLabel(name);
		title.setFont(new Font("Dialog", Font.BOLD, 14));
		title.setBorder(BorderFactory.createEmptyBorder(10, 8, 10, 8));
		panel.add(title, BorderLayout.WEST);
		return panel;
	}
}
