/*
 * Shows the saved connection configurations in a table loaded from ConfigDAO and lets the user
 * pick one to use, delete one (optionally with its work folder) or ask for a new one. The dialog
 * is its own mouse listener for the table and the three buttons, and mouseClicked dispatches on
 * the event source. The use and create actions run Runnables supplied by the owner, which can read
 * the chosen row through getSelectedLogin. Each setVisible call reloads the rows from the DAO and
 * disables the two selection buttons.
 */
package br.com.meldaria.reports.plugin.view;

import br.com.meldaria.reports.plugin.model.bean.Config;
import br.com.meldaria.reports.plugin.model.dao.ConfigDAO;
import br.com.meldaria.reports.plugin.model.dao.RelatorioDAO;
import br.com.meldaria.reports.plugin.model.dao.SystemDAO;
import br.com.meldaria.reports.plugin.view.model.JTableHeaderRenderer;
import br.com.meldaria.reports.plugin.view.model.SimpleTableModel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class ServersConfigFrame extends JDialog implements MouseListener {

	private JButton btnSelectConfig;
	private JTable configsTable;
	private JButton btnCreateConfig;
	private JButton btnExcluirconfig;
	private Runnable createConfigCallback;
	private Runnable useConfigCallback;
	/**
	 * The two most recent click times, in milliseconds, across every component this dialog listens
	 * to; each mouseClicked shifts them along.
	 */
	private long lastClickTime;
	private long timeNow;

	public ServersConfigFrame(Frame pai) {
		super(pai);
		setTitle("Carregar Configuração");
		setSize(500, 250);
		// Null centres the dialog on the screen, not on the owner frame.
		setLocationRelativeTo(null);
		buildUI();
		setEvents();
	}

	public void setCreateConfigCallBack(Runnable callback) {
		this.createConfigCallback = callback;

	}

	public void setUseConfigCallBack(Runnable callback) {
		this.useConfigCallback = callback;
	}

	@Override
	public void setVisible(boolean flag) {
		super.setVisible(flag);
		// Skips the reload if this runs before buildUI has created the table.
		if (configsTable != null) {
			refreshTable();
		}
	}

	private void buildUI() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new FlowLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		btnSelectConfig = new JButton("Usar configuração");
		btnSelectConfig.setToolTipText("Usa a configuação selecionada para conectar ao Meldaria-W");
		// Stays disabled until a table row is clicked, since using or deleting needs a selection.
		btnSelectConfig.setEnabled(false);

		btnCreateConfig = new JButton("Criar nova configuração");
		btnCreateConfig.setToolTipText("Cria uma nova configuração de acesso ao Meldaria-W");

		btnExcluirconfig = new JButton("Excluir configuração");
		btnExcluirconfig.setToolTipText("Excluí a configuração selecionada");
		btnExcluirconfig.setEnabled(false);

		mainPanel.add(createConfigsTable());
		mainPanel.add(FrameHelper.toHBox(10, 0, 0, 0, btnSelectConfig, btnExcluirconfig, btnCreateConfig));
		this.add(mainPanel);
	}

	private void setEvents() {
		configsTable.addMouseListener(this);
		btnCreateConfig.addMouseListener(this);
		btnExcluirconfig.addMouseListener(this);
		btnSelectConfig.addMouseListener(this);
	}

	private JComponent createConfigsTable() {
		configsTable = new JTable();
		configsTable.setModel(getConfigsTableModel());

		JTableHeaderRenderer centerRenderer = new JTableHeaderRenderer(configsTable);
		centerRenderer.setHorizontalAlignment(JLabel.CENTER);
		configsTable.getTableHeader().setDefaultRenderer(centerRenderer);

		configsTable.getColumnModel().getColumn(0).setPreferredWidth(100);
		configsTable.getColumnModel().getColumn(2).setPreferredWidth(100);
		JScrollPane pane = new JScrollPane(configsTable);
		// getWidth() is already 500 from setSize in the constructor, so the scroll pane is 440 by
		// 140.
		pane.setPreferredSize(new Dimension(getWidth() - 60, 140));

		return pane;
	}

	/**
	 * Builds one row per stored Config in the order name, user, server URL; getSelectedLogin reads
	 * the columns back in this same order.
	 */
	private TableModel getConfigsTableModel() {
		List<Config> loginsList = new ConfigDAO().getConfigs();
		List<String[]> logins = new ArrayList<String[]>();
		for (Config login : loginsList) {
			logins.add(new String[] { login.getNome(), login.getUsuario(), login.getSnkwUrl() });
		}
		String[] cols = new String[] { "Nome da configuração", "Usuário", "Servidor" };
		return new SimpleTableModel(logins, cols);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// The previous click time moves to lastClickTime before the current time is taken.
		lastClickTime = timeNow;
		timeNow = System.currentTimeMillis();

		if (e.getSource() == configsTable) {
			// Any click on the table is taken as a row selection and enables both actions.
			btnSelectConfig.setEnabled(true);
			btnExcluirconfig.setEnabled(true);
			// A double click needs both a click count of 2 and under 300 ms since the previous
			// listened click; clicks at 1000 and 1250 ms give 250, so the use callback runs.
			if (e.getClickCount() == 2 && ((timeNow - lastClickTime) < 300)) {
				useConfigCallback.run();
			}
		}

		if ((e.getSource() == btnCreateConfig) && (createConfigCallback != null)) {
			createConfigCallback.run();
		}

		// Only acts while the button is enabled, that is after a row has been clicked since the
		// last refresh.
		if ((btnSelectConfig.isEnabled()) && (e.getSource() == btnSelectConfig) && (useConfigCallback != null)) {
			useConfigCallback.run();
		}

		if ((btnExcluirconfig.isEnabled()) && (e.getSource() == btnExcluirconfig)) {
			removeSelectedConfig();
			// Reloads even when the user answered no, which also clears the selection and disables
			// both buttons.
			refreshTable();
		}

	}

	/**
	 * The new model drops the selection, so both selection buttons are disabled until a row is
	 * clicked again.
	 */
	private void refreshTable() {
		configsTable.setModel(getConfigsTableModel());
		btnSelectConfig.setEnabled(false);
		btnExcluirconfig.setEnabled(false);
	}

	private void removeSelectedConfig() {
		Object[] optionsC = { "Sim", "Não" };
		// The result is YES_OPTION only for "Sim". Closing the dialog returns CLOSED_OPTION, which
		// counts as no.
		boolean excluir = JOptionPane.showOptionDialog(null, "Deseja mesmo excluir esta configuração?",
				"Excluir configuração", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, optionsC,
				optionsC[0]) == JOptionPane.YES_OPTION;
		if (excluir) {
			// The Config passed to remover is rebuilt from the table's text cells, not the
			// instance the DAO returned.
			Config cfg = getSelectedLogin();
			ConfigDAO dao = new ConfigDAO();
			dao.remover(cfg);
			btnSelectConfig.setEnabled(false);
			btnExcluirconfig.setEnabled(false);

			// A configuration's files live in a folder under the user work folder named after the
			// configuration.
			File file = new File(SystemDAO.getUserWorkFolder(), cfg.getNome());
			if (file.exists()) {
				// The second question is asked only when that folder exists; otherwise only the
				// stored configuration is removed.
				Object[] options = { "Sim", "Não" };
				excluir = JOptionPane.showOptionDialog(null, "Deseja excluir os arquivos dessa configuração?",
						"A configuração contém arquivos", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
						null, options, options[0]) == JOptionPane.YES_OPTION;
				if (excluir) {
					RelatorioDAO relatorioDAO = new RelatorioDAO();
					relatorioDAO.deleteFolder(file);
				}

			}

		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Copies each cell of the selected view row into a new Config, mapping columns 0, 1 and 2 to
	 * name, user and server URL.
	 */
	public Config getSelectedLogin() {
		Object[] rowData = new Object[configsTable.getColumnCount()];
		for (int i = 0; i < configsTable.getColumnCount(); i++) {
			rowData[i] = configsTable.getValueAt(configsTable.getSelectedRow(), i);
		}
		Config login = new Config();
		login.setNome(rowData[0].toString());
		login.setUsuario(rowData[1].toString());
		login.setSnkwUrl(rowData[2].toString());
		return login;
	}

}
