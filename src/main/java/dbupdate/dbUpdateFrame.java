package dbupdate;

import com.ess.interfaces.InterfaceManager;
import com.ess.utils.language.LanguageManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.filechooser.FileFilter;

public class dbUpdateFrame extends JFrame {

	private static final String USERS = "users";

	private static final String USERS_CONFIG = "users-config.xml";

	protected static ResourceBundle res;
	private JPanel contentPane = null;
	private JPanel ButtonPanel = new JPanel();
	private JPanel logo = null;
	private JLabel lbl = new JLabel();
	private JLabel hint = new JLabel();
	private JTextField pathTf = new JTextField();
	private JButton select = new JButton();
	private JButton update = new JButton();
	private JButton cancel = new JButton();
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridLayout gridLayout1 = new GridLayout();
	
	public dbUpdateFrame() {
		// Without this mask processWindowEvent would not receive the closing event that ends the
		// program.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		//sets the language
		LanguageManager lmgr = LanguageManager.getInstance();
		Locale lcl = lmgr.getSelectedLocale("dbupdate.dbUpdate", this.
		getClass().
		getClassLoader(), null, false);

		// The bundle is static, so each new frame replaces it for every instance.
		res = ResourceBundle.getBundle("dbupdate.dbUpdate", lcl);
			try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Component initialization
	 *
	 * @throws java.lang.Exception
	 */
	private void jbInit()
		throws Exception {
		this.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().
			getResource("Refresh16.gif")));

		logo = InterfaceManager.makeLogoPanel("", "",
											  res.getString("Name"), false);

		//Set the content panel
		contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(gridBagLayout1);
		contentPane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		this.pack();
		this.setTitle("Transfer Database");
		this.setResizable(false);
		lbl.setFont(new Font("Dialog", Font.PLAIN, 11));

		contentPane.setFont(new Font("Dialog", Font.PLAIN, 11));
		select.setFont(new Font("Dialog", Font.PLAIN, 11));
		update.setFont(new Font("Dialog", Font.PLAIN, 11));
		cancel.setFont(new Font("Dialog", Font.PLAIN, 11));
		hint.setFont(new Font("Dialog", Font.PLAIN, 11));
		pathTf.setFont(new Font("Dialog", Font.PLAIN, 11));

		lbl.setText(res.getString("Please_select_the"));
		hint.setText(res.getString("hint"));
		select.setText(res.getString("select"));
		update.setText(res.getString("update"));
		cancel.setText(res.getString("cancel"));
		hint.setForeground(Color.red);

		pathTf.setEditable(false);

		//Set the button panel
		ButtonPanel.setLayout(gridLayout1);

		//add the components to the panel
		contentPane.add(logo,
						new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0
											   , GridBagConstraints.CENTER,
											   GridBagConstraints.BOTH,
											   new Insets(0, 1, 0, 0), 0, 0));

		// An ipadx of 326 widens the path field so long absolute paths stay readable.
		contentPane.add(pathTf,
						new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0
											   , GridBagConstraints.WEST,
											   GridBagConstraints.HORIZONTAL,
											   new Insets(6, 8, 0, 0), 326, 0));

		contentPane.add(lbl,
						new GridBagConstraints(0, 1, 3, 1, 1.0, 0.0
											   , GridBagConstraints.WEST,
											   GridBagConstraints.HORIZONTAL,
											   new Insets(7, 8, 0, 0), 0, 0));

		contentPane.add(select,
						new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0
											   ,GridBagConstraints.CENTER,
											   GridBagConstraints.NONE,
											   new Insets(6, 8, 0, 10), 0, 0));

		contentPane.add(hint,
						new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0
											   , GridBagConstraints.WEST,
											   GridBagConstraints.HORIZONTAL,
											   new Insets(0, 8, 0, 0), 0, 0));

		contentPane.add(ButtonPanel,
						new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
											   , GridBagConstraints.CENTER,
											   GridBagConstraints.NONE,
											   new Insets(6, 8, 6, 0), 0, 0));

		//add buttons to the panel
		ButtonPanel.add(update, null);
		ButtonPanel.add(cancel, null);

		//add the listeners to the components
		addListeners_();
	}
	/**
	 * Overriden so we can exit when window is closed
	 *
	 * @param e
	 */

	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Closing the window ends the whole process, as Cancel does.
			System.exit(0);
		}
	}

	/** This method adds the listeners for the ActionEvents on the
	 * components of the panel
	 */
	  private void addListeners_(){

		//for the select button
		select.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
			browse();
		  }
		});
		//for the update button
		update.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
			 update();
		  }
		});
		//for the cancel button
		cancel.addActionListener(new ActionListener() {
		  public void actionPerformed(ActionEvent e) {
			 cancel();
		  }
		}); 
	  }

	  //listener methods

	  //opens the JFileChooser and sets the selected file in the corresponding textfield
	  public void browse(){
		JFileChooser fch = new JFileChooser();
		fch.setPreferredSize(new Dimension(380,230));
		FileFilter ff = new FileFilter() {

		  public String getDescription() {
			return USERS_CONFIG;
		  }

		  // accepts directories and the users configuration file only
		  public boolean accept(File f) {
			// Directories must be accepted too, or the chooser could not be navigated to the file.
			if(f.getName().equals(USERS_CONFIG) ||f.isDirectory()){
				return true;
				}
			return false;
		  }
		};
		fch.setFileFilter(ff);
		int returnVal = fch.showOpenDialog(this);
		if(returnVal == JFileChooser.APPROVE_OPTION){
		  String fn = fch.getSelectedFile().getAbsolutePath();
		  this.pathTf.setText(fn);
		}
	  }

	//Exits the program
	public void cancel(){
	  System.exit(0);
	}

	//performs the operations that transfers a prior version data to the current one
	public void update(){

	  // Cuts the separator and the users-config.xml name off the chosen path to get the folder of
	  // the selected installation, e.g. "/old/app/users-config.xml" becomes "/old/app". It
	  // requires the text to end that way, which browse() gives; until then Update does nothing.
	  if(!this.pathTf.getText().trim().endsWith(USERS_CONFIG)) return;
	  String text = this.pathTf.getText().trim().substring(0,this.pathTf.getText().trim().length()- USERS_CONFIG.length()-1);

	  //First check if the absolute path is the same as the path selected. In this case, an error massage is displayed
	  if(text.trim().equals(new File("").getAbsolutePath())) {
		String msg1 = res.getString("Coincidence");			
		String msg2 = res.getString("Path_check");		
		String msg = msg1+msg2;		
		JOptionPane.showMessageDialog(this,msg,
						  res.getString("Error"), JOptionPane.ERROR_MESSAGE);
		return;
	  }

	  //Then check if the server is running. Prompt the user to stop the server if it is
	  String lock = new File("").getAbsolutePath()+File.separator+"lock.dat";
	  File lock_ = new File(lock);
	  // A lock.dat in the working directory marks a running server, and the update refuses to
	  // touch a database that is in use.
	  if(lock_.exists()) {
		String msg1 = res.getString("Server_is_currently");
		String msg2 = res.getString("Please_stop_the");
		String msg = msg1+msg2;	
		JOptionPane.showMessageDialog(this,msg,
						res.getString("Error"), JOptionPane.ERROR_MESSAGE);
		return;
	  }

	  //Then check for a valid path. If the selected is not the one, an error massage is displayed
	  String dbP = text.trim()+File.separator+"DDS";
	  // The chosen folder counts as an installation only if it has a DDS directory.
	  if(!new File(dbP).exists()){
		String msg1 = res.getString("Database_was_NOT");
		String msg2 = res.getString("Please_select_another");
		String msg = msg1+msg2;			
		JOptionPane.showMessageDialog(this,msg,
						  res.getString("Error"), JOptionPane.ERROR_MESSAGE);
		return;
	  }

	  /* Deletes all data from DDS, and the all data from Archive,if it is
	   * not empty, there is a prompt dialog appeared, asking the user
	   * whether he/she wants to delete it*/
	  boolean empty = checkEmptiness();
	  if(!empty){
	  String msg1 = res.getString("During_update_you");
	  String msg2 = res.getString("Would_you_like_to");
	  String msg = msg1+msg2;
	  String[] opt = new String[] {res.getString("OK"),
								   res.getString("No")};
	  int answer = JOptionPane.showOptionDialog(this,msg,
							res.getString("Warning"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, opt, opt[0]);
	  // Only the first option, "OK", at index 0, goes on: "No" or closing the dialog stops the update.
	  if(answer != 0)	return;
	  }

	  //The update started
	  update(getGraphics());
	  // The copy runs on the event thread, so the window stays frozen under the wait cursor until
	  // the final message.
	  contentPane.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	  logo.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

	  // delete it from DDS
	  if(!empty){
		String path = new File("").getAbsolutePath()+File.separator+"DDS";
		deleteOLD(path);

		// delete it from Archive
		String archive = new File("").getAbsolutePath()+File.separator+"Archive";
		File arch = new File(archive);
		if(arch.exists()){
		  String aPath = archive+File.separator+"DDS";
		  deleteOLD(aPath);
		  // This succeeds only if Archive is empty once its DDS folder is gone.
		  arch.delete();
		}
	  }
	  //Start transferring Database
	  //The running version's database-----------
	  String d = new File("").getAbsolutePath()+File.separator+"DDS";
	  File d_ = new File(d);
	  // Classifications is created empty. Only Tables content is transferred.
	  d_.mkdir();

	  String c = d+File.separator+"Classifications";
	  File c_ = new File(c);
	  c_.mkdir();

	  String t = d+File.separator+"Tables";
	  File t_ = new File(t);
	  t_.mkdir();

	  String ex = dbP+File.separator+"Tables";
	  boolean copied = transfer(ex,t);
	  //Database version upgrading ends---------------------

	  //The prior version's database----------------
	  String a = new File("").getAbsolutePath()+File.separator+"Archive";
	  File a_ = new File(a);
	  a_.mkdir();
	  String ad = a+File.separator+"DDS";
	  File ad_ = new File(ad);
	  ad_.mkdir();

	  String ac = ad+File.separator+"Classifications";
	  File ac_ = new File(ac);
	  ac_.mkdir();

	  String at = ad+File.separator+"Tables";
	  File at_ = new File(at);
	  at_.mkdir();

	  // The archived tables come from Archive/DDS/Tables of the selected installation.
	  String aex = text.trim()+File.separator+"Archive"+File.separator+"DDS"+File.separator+"Tables";
	  copied &= transfer(aex,at);
	  //Archive database generating finishes--------------

	  /* Now copies the new users.* that means that the user previously added/edited/deleted are those
	   * registered in the activated version*/
	  String us = new File("").getAbsolutePath()+File.separator+USERS;
	  File old = new File(us);
	  // The local file is removed before copy recreates it from the selected installation.
	  if(old.exists()) old.delete();
	  String usCopy = text.trim()+File.separator+USERS;
	  // Because copy writes its first argument, this copies the selected installation's users file
	  // over the local one.
	  copied &= copy(us,usCopy);

	  String usConf = new File("").getAbsolutePath()+File.separator+USERS_CONFIG;
	  File oldConf = new File(usConf);
	  if(oldConf.exists()) oldConf.delete();
	  String usConfCopy = text.trim()+File.separator+USERS_CONFIG;
	  copied &= copy(usConf,usConfCopy);

	  // A file that was not copied is reported instead of success.
	  if(!copied) {
		String msg1 = res.getString("Files_were_NOT");
		String msg2 = res.getString("Please_select_another");
		String msg = msg1+msg2;
		JOptionPane.showMessageDialog(this,msg,
						res.getString("Error"), JOptionPane.ERROR_MESSAGE);
	  }
	  else {
	  //the database is transferred
	  String msg1 = res.getString("Update_is");
	  String msg2 = res.getString("Now_you_can_run_the");
	  String msg = msg1+msg2;
	  JOptionPane.showMessageDialog(this,msg,
					res.getString("Message"), JOptionPane.INFORMATION_MESSAGE);
	  }

	  contentPane.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
	  logo.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
	  }


/**
	 * Checks whether the current database has any table subdirectory with contents
	 * @return true if no such contents were found
	 */
	private boolean checkEmptiness() {
		String dbP = new File("").getAbsolutePath()+File.separator+"DDS";        
		if(!new File(dbP).exists()) return true;
		String tblsP = dbP+File.separator+"Tables";
		File[] tbls = new File(tblsP).listFiles();
		if(tbls == null) return true;
		for(int i=0; i<tbls.length; i++){
		  if(tbls[i].isDirectory()){
			File[] t = tbls[i].listFiles();
			for(int j=0; j<t.length; j++){
			  if(t[j].isDirectory()){
				File[] packs = t[j].listFiles();
				// An empty or unlistable subfolder holds no data, so the search goes on.
				if(packs == null || packs.length == 0) continue;
				return false;
			  }
			}
		  }
		}
		return true;
	  }


	  //deletes the database at the given path
	private void deleteOLD(String path) {
		if(!new File(path).exists())return;
		File clsF = new File(path+File.separator+"Classifications");
		clsF.delete();
		File sys = new File(path+File.separator+"System.xml");
		sys.delete();
		String tPath = path+File.separator+"Tables";
		File ind = new File(tPath+File.separator+"Table_Index.xml");
		ind.delete();
		// File.delete removes a directory only when it is empty, so entries are removed from the
		// innermost Packages files outward before each table directory, Tables and the DDS folder
		// itself.
		String[] files = (new File(tPath)).list();
		if(files != null){
		  for(int j=0; j<files.length; j++){
			String dPath = tPath+File.separator+files[j];
			String[] fs = new File(dPath).list();
			for(int k=0; fs != null && k<fs.length; k++){
			  File f = new File(dPath+File.separator+fs[k]);
			  if(!fs[k].equals("Packages")){
				f.delete();
				continue;
			  }
			  String[] packs = f.list();
			  for(int p=0; p<packs.length; p++){
				File pf = new File(f.getAbsolutePath()+File.separator+packs[p]);
				pf.delete();
			  }
			f.delete();
			} // for k

			File dp = new File(dPath);
			dp.delete();
		  } // for j
		} // if files
		File td = new File(tPath);
		td.delete();
		File ddsD = new File(path);
		ddsD.delete();
	}


	//copies an entire file to another, and tells whether it was copied
	private boolean copy(String outFileName, String inFileName) {
		// The first argument is the destination and the second the source; every caller passes the
		// target path first. The source is opened first, so a missing one leaves no empty target.
		try (InputStream is = new FileInputStream(inFileName);
			 OutputStream os = new FileOutputStream(outFileName)) {
			byte[] buff = new byte[1024];
			int len;
			// read returns -1 only at end of stream. Each pass writes only the bytes actually
			// read.
			while ((len = is.read(buff)) > -1)
			{
				os.write(buff, 0, len);
			}
			os.flush();
		} catch (Exception exc) {
			exc.printStackTrace();
			return false;
		}
		return true;
	}

	//copies the content of the old database path to the new path, and tells whether every file was copied
	private boolean transfer(String old, String target){
		boolean copied = true;
		// Copies only one level of files and subdirectories. Inside those subdirectories only the
		// files and the Packages folder are copied, and only the files directly in Packages.
		File[] f = new File(old).listFiles();
		if(f != null){
		  for(int j=0; j<f.length; j++){
			if(f[j].isFile()){ // plain files directly under the source path
			  copied &= copy(target+File.separator+f[j].getName().trim(),f[j].getAbsolutePath());
			}
			else{
			  String nD = target+File.separator+f[j].getName();
			  File nD_ = new File(nD);
			  nD_.mkdir();
			  File[] ts = f[j].listFiles();
			  for(int k=0; k<ts.length; k++){
				if(ts[k].isFile()){
				  copied &= copy(nD+File.separator+ts[k].getName().trim(),ts[k].getAbsolutePath());
				}
				else{
				  if(ts[k].getName().trim().equals("Packages")){
					String nP = nD+File.separator+"Packages";
					File nP_ = new File(nP);
					nP_.mkdir();
					File[] pf = ts[k].listFiles();
					for(int o=0; o<pf.length; o++){
					copied &= copy(nP+File.separator+pf[o].getName().trim(),pf[o].getAbsolutePath());
					}
				  }
				}
			  }
			}
		  }
		}
		return copied;
	}
}
