/*
 * Dialog that collects a configuration name, server address, user and password and tries to log in
 * through SWServer.init. Only when the login succeeds does it save the configuration and run the
 * callback given to showForm. setLogin switches between two modes: creating a new configuration,
 * where name and folder clashes are refused, and editing an existing one, where the name is locked
 * and the report folder path is shown. Validation and login errors appear in a message box and
 * leave the dialog open.
 */
package br.com.meldaria.reports.plugin.view;

import br.com.meldaria.reports.plugin.model.bean.Config;
import br.com.meldaria.reports.plugin.model.dao.ConfigDAO;
import br.com.meldaria.reports.plugin.model.dao.SystemDAO;
import br.com.meldaria.reports.plugin.model.service.SWServer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.security.auth.login.LoginException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class LoginFrame extends JDialog implements ActionListener, KeyListener, MouseListener {
	/**
	 * Run after a successful login and save. It is set by showForm, so showForm must come before
	 * any login attempt.
	 */
	private Runnable callBack;

	private JLabel txtMain;

	private JLabel nomeConfigLbl;
	private JTextField txtNomeConfig;

	private JLabel snkwUrlLbl;
	private JTextField txtSnkwUrl;

	private JLabel userLbl;
	private JTextField txtUser;

	private JLabel passwordLbl;
	private JPasswordField txtPassword;

	private JButton btnLogar;

	/**
	 * True after setLogin receives an existing configuration. It locks the name field and skips
	 * the duplicate name and folder checks in logar.
	 */
	private boolean editMode;

	private JTextArea txtPastaRelatorio;

	private JPanel mainPanel;
	/**
	 * Holds the read-only folder path. It is added below mainPanel only in edit mode and removed
	 * again for a new configuration.
	 */
	private JPanel pnlPasta;
	private BoxLayout mainLayout;

	public LoginFrame(Frame pai) {
		super(pai);
		setTitle("Login no Meldaria-W");
		setSize(310, 390);
		setResizable(false);
		setLocationRelativeTo(null);
		// A vertical BoxLayout lets pnlPasta, when setLogin adds it, stack under mainPanel.
		mainLayout = new BoxLayout(getContentPane(), BoxLayout.Y_AXIS);
		getContentPane().setLayout(mainLayout);
		buildUI();
		// Must follow buildUI, because the key listener is attached to txtPassword, which buildUI
		// creates.
		setEvents();
	}

	public void setVisible(boolean state) {
		super.setVisible(state);
		// The password is cleared each time the dialog is shown or hidden, so it is never
		// prefilled from a previous attempt.
		txtPassword.setText("");
	}

	private void buildUI() {

		mainPanel = new JPanel();

		// Six rows: the title, four label-and-field boxes and the button.
		mainPanel.setLayout(new GridLayout(6, 1));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));

		txtMain = new JLabel("Login no Meldaria-W");
		txtMain.setFont(new Font("SansSerif", Font.BOLD, 20));
		txtMain.setBorder(BorderFactory.createEmptyBorder(0, 42, 0, 0));

		nomeConfigLbl = new JLabel("Nome da configuração: ");
		JLabel expNomeConfigLbl = new JLabel("Ex: Servidor Local");
		expNomeConfigLbl.setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
		txtNomeConfig = new JTextField();

		snkwUrlLbl = new JLabel("Endereço do servidor: ");
		JLabel expSnkwUrlLbl = new JLabel("Ex: http://192.168.0.100:8080");
		expSnkwUrlLbl.setFont(new Font(Font.DIALOG, Font.PLAIN, 10));
		txtSnkwUrl = new JTextField("http://");

		userLbl = new JLabel("Nome de usuário: ");
		txtUser = new JTextField();

		passwordLbl = new JLabel("Senha: ");
		txtPassword = new JPasswordField();
		txtPassword.setFocusable(true);

		btnLogar = new JButton("Acessar");
		btnLogar.addActionListener(this);
		btnLogar.setToolTipText("Estabelece uma conexão com o Meldaria-W");

		pnlPasta = new JPanel();
		txtPastaRelatorio = new JTextArea();
		pnlPasta.setLayout(new FlowLayout());

		FrameHelper.addComponents(mainPanel, txtMain,
		        FrameHelper.toVBox(FrameHelper.toHBox(nomeConfigLbl, expNomeConfigLbl), txtNomeConfig),
		        FrameHelper.toVBox(FrameHelper.toHBox(snkwUrlLbl, expSnkwUrlLbl), txtSnkwUrl),
		        FrameHelper.toVBox(userLbl, txtUser), FrameHelper.toVBox(passwordLbl, txtPassword),
		        FrameHelper.toVBox(10, 10, btnLogar));

		add(mainPanel);
	}

	public void setLogin(Config login) {
		if (login == null) {
			txtNomeConfig.setText("");
			txtSnkwUrl.setText("http://");
			txtUser.setText("");
			editMode = false;
			txtNomeConfig.setEditable(true);
			txtNomeConfig.setFocusable(true);
			remove(pnlPasta);

			// Focus is queued with invokeLater so it is requested after the events already pending
			// on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					txtNomeConfig.requestFocus();
				}
			});
		} else {

			txtNomeConfig.setText(login.getNome());
			txtSnkwUrl.setText(login.getSnkwUrl());
			txtUser.setText(login.getUsuario());
			editMode = true;
			txtNomeConfig.setEditable(false);

			// The displayed path is WORK_FOLDER, then the platform file separator, then the
			// configuration name.
			String caminhoPasta = SystemDAO.WORK_FOLDER + System.getProperty("file.separator") + login.getNome();

			txtPastaRelatorio.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			txtPastaRelatorio.setText("Pasta:'" + caminhoPasta + "'");
			txtPastaRelatorio.setLineWrap(true);
			txtPastaRelatorio.setWrapStyleWord(true);
			txtPastaRelatorio.setEditable(false);
			txtPastaRelatorio.setBackground(getBackground());

			pnlPasta.setPreferredSize(new Dimension(290, 30));
			txtPastaRelatorio.setPreferredSize(new Dimension(300, 40));

			pnlPasta.add(txtPastaRelatorio);
			add(pnlPasta);

		}
	}

	private void setEvents() {
		txtPassword.addKeyListener(this);
	}

	public void showForm(Runnable callBack) {
		setVisible(true);
		this.callBack = callBack;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnLogar)
			logar();
	}

	private void logar() {
		if (camposPreenchCorretamente()) {
			Config config = new Config();
			config.setNome(txtNomeConfig.getText());

			String url = txtSnkwUrl.getText();

			if (!url.contains("http://") && !url.contains("https://"))
				url = "http://" + url;

			config.setSnkwUrl(url);
			config.setUsuario(txtUser.getText());
			config.setSenha(new String(txtPassword.getPassword()));

			File configFolder = new File(SystemDAO.getUserWorkFolder(), config.getNome());

			try {
				ConfigDAO dao = new ConfigDAO();

				// Both clash checks run only for a new configuration. The first one looks for an
				// equal Config in the stored list returned by getConfigs.
				if (!editMode && dao.getConfigs().contains(config)) {
					showMessage("Já existe uma configuração com esse nome.");
				} else if (!editMode && configFolder.exists()) {
					showMessage(
					        "Já existe uma pasta com o nome dessa configuração no diretório deste programa.");
				} else {
					// SWServer.init throws LoginException when its test service call fails; the
					// catch block then resets the cursor and shows the message.
					FrameHelper.setBusyCursor(this, true);

					SWServer.init(config);

					FrameHelper.setBusyCursor(this, false);

					// Saving and setting the folder name happen only after the login succeeds, so
					// a rejected login leaves stored configurations unchanged.
					dao.saveConfig(config);
					SystemDAO.setConfigFolderName(config);

					callBack.run();
				}
			} catch (LoginException e) {
				FrameHelper.setBusyCursor(this, false);

				showMessage(e.getMessage());
			}
		}
	}

	private boolean camposPreenchCorretamente() {
		if (txtNomeConfig.getText() == null || txtNomeConfig.getText().length() == 0) {
			showMessage("O nome da configuração não pode ficar em branco.");
			return false;
		} else if (txtSnkwUrl.getText() == null || txtSnkwUrl.getText().length() == 0
		        || txtSnkwUrl.getText().equals("http://")) {
			showMessage("O endereço do servidor não pode ficar em branco.");
			return false;
		} else if (txtUser.getText() == null || txtUser.getText().length() == 0) {
			showMessage("O nome de usuário não pode ficar em branco.");
			return false;
		} else
			return true;
	}

	/**
	 * Focus is requested through invokeLater so it takes effect after the events already queued,
	 * such as the dialog becoming visible.
	 */
	public void enableFocusOnLoginField() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				txtPassword.requestFocus();
			}
		});
	}

	private void showMessage(String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				txtNomeConfig.requestFocus();
			}
		});

		JOptionPane.showMessageDialog(this, msg, "Mensagem", JOptionPane.INFORMATION_MESSAGE);
	}

	public void keyTyped(KeyEvent e) {
		// Key-typed events carry an undefined key code, so this forward never matches Enter.
		keyPressed(e);
	}

	public void keyPressed(KeyEvent e) {
		if (e.getSource() == txtPassword && e.getKeyCode() == KeyEvent.VK_ENTER)
			logar();
	}

	public void keyReleased(KeyEvent e) {
		keyPressed(e);
	}

	public void mouseClicked(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
