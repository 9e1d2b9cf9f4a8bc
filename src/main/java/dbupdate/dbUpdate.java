package dbupdate;

/**
 * Starts the program: run it in the folder of the newly installed version.
 */
public class dbUpdate {

	public static void main(String[] args) {
		dbUpdateFrame frame = new dbUpdateFrame();
		// jbInit packs before it adds the components, so the frame is packed again here.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
