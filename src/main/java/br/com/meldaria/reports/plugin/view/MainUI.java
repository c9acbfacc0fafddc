/*
 * Shows a fixed-size dialog with an upper table of reports from RelatorioDAO and a lower table of
 * the selected report's files, plus buttons to open, send, delete the local copy, remove and
 * create reports, and to add or remove files. The dialog is its own mouse and key listener:
 * mouseClicked dispatches on the event source, and most actions call RelatorioDAO and then
 * refresh, which clears the search, rebuilds the report model through filtrarGrade and reselects
 * the first row. selectedReport is rebuilt from the selected row's cell text, and three row-index
 * lists filled while the report model is built drive the text colours. Editors are found through
 * the window system's "editor" mode, and their EditorCookie is checked for unsaved changes before
 * they are closed.
 */
package br.com.meldaria.reports.plugin.view;

import br.com.meldaria.reports.plugin.MeldariaWPluginMain;
import br.com.meldaria.reports.plugin.model.bean.Arquivo;
import br.com.meldaria.reports.plugin.model.bean.Relatorio;
import br.com.meldaria.reports.plugin.model.dao.RelatorioDAO;
import br.com.meldaria.reports.plugin.view.api.StyledButton;
import br.com.meldaria.reports.plugin.view.model.JTableHeaderRenderer;
import br.com.meldaria.reports.plugin.view.model.SimpleTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.openide.cookies.EditorCookie;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class MainUI extends JDialog implements MouseListener, KeyListener {

    /**
     * Every report list, file list, status check, download, upload and deletion in this dialog
     * goes through this one instance.
     */
    private RelatorioDAO relatorioDAO;
    private JTable reportsTable;
    private JTable reportFilesTable;
    private JPanel btnEnviarRelatorio;
    private JPanel btnAbrirRelatorio;
    private JPanel btnExcluirCopLocal;
    private JPanel btnRemoverRelatorio;
    private JPanel btnAddRelatorio;
    private JPanel btnAtualizar;
    private JTextField txtBuscar;
    private JPanel btnLogout;
    private JPanel btnFechar;
    /**
     * Built from the selected row's cell text by getSelectedReport, not taken from the DAO list.
     * It is null after an empty filter, exit or logout, and loadReportFiles then leaves the file
     * table unchanged.
     */
    private Relatorio selectedReport;
    private JLabel lblNumArquivos;
    /**
     * Holds only the name read from the selected file row. removeFile passes it to the DAO.
     */
    private Arquivo selectedFile;
    private JPanel btnRemoveFile;
    private JPanel btnAddFile;
    /**
     * Time of the previous mouseClicked on any listened component. mouseClicked compares it with
     * timeNow to confirm a double click.
     */
    private long lastClickTime;
    private long timeNow;
    /**
     * Model row indexes of files whose isAlterado is true, painted red. Rebuilt by loadReportFiles
     * and set to null when no report is selected.
     */
    private List<Integer> fileRowsToPaint;
    /**
     * These three lists hold row indexes of the report model last built by getReportsTableModel,
     * which replaces them on each call. The reports table renderer reads them to pick a text
     * colour.
     */
    private List<Integer> reportRowsAlteredToPaint;
    private List<Integer> reportRowsObsoletToPaint;
    private List<Integer> reportRowsInDiscToPaint;
    /**
     * When true, showing the dialog refreshes the grid. closeOpenFiles sets it to false while it
     * re-shows the dialog, so that re-show skips the refresh, and restores it afterwards.
     */
    private boolean selectFirstOnStartUp = true;
    private ManageReportFrame manageReportFrame;
    /**
     * Caches column positions keyed by header text. A row is read by header name, so renaming a
     * header in the model breaks the lookup, but reordering columns does not.
     */
    private Map<String, Integer> reportFilesColumnIndexes = new HashMap<String, Integer>();
    private Map<String, Integer> reportColumnIndexes = new HashMap<String, Integer>();

    /**
     * Builds the dialog around the given owner frame, and adds no rows until the DAO supplies
     * them.
     */
    public MainUI(Frame pai) {
        super(pai);
        setTitle("Relatórios do Meldaria-W");
        // The size must be set before buildUI, because the table panes take their preferred widths
        // from getWidth(): 830 - 183 = 647 for reports and 830 - 180 = 650 for files.
        setSize(830, 467);
        setLocationRelativeTo(null);
        setResizable(false);
        relatorioDAO = new RelatorioDAO();
        // buildUI creates every button and table that setEvents registers listeners on, so it has
        // to run first.
        buildUI();
        setEvents();
    }

    /**
     * Showing the dialog clears any busy cursor. It refreshes only when the table already has rows
     * and selectFirstOnStartUp is true, so the re-show inside closeOpenFiles leaves the current
     * selection alone.
     */
    @Override
    public void setVisible(boolean visibility) {
        super.setVisible(visibility);
        if (visibility) {
            FrameHelper.setBusyCursor(this, false);
        }
        if (reportsTable.getRowCount() > 0 && selectFirstOnStartUp && visibility) {
            refresh();
        }
    }

    /**
     * Lays out every part in one left-aligned FlowLayout. With the dialog fixed at 830 wide and
     * not resizable, components wrap at set points: the 500-pixel left border on the search label
     * pushes the search field to the right end of the title row.
     */
    private void buildUI() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 5));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        JLabel lblArquivos = new JLabel("Arquivos");
        lblArquivos.setFont(new Font("SansSerif", Font.PLAIN, 20));
        JLabel lblRelatorios = new JLabel("Relatórios");
        lblRelatorios.setFont(new Font("SansSerif", Font.PLAIN, 20));
        lblRelatorios.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
        JLabel lblBuscar = new JLabel("Buscar: ");
        lblBuscar.setBorder(BorderFactory.createEmptyBorder(0, 500, 0, 0));
        txtBuscar = new JTextField();
        txtBuscar.setPreferredSize(new Dimension(145, 25));
        FrameHelper.addComponents(mainPanel,
                lblRelatorios,
                lblBuscar,
                txtBuscar,
                createReportsTable(),
                createToolbar(),
                lblArquivos,
                createReportFilesTableAndBar(),
                createFooterMenu());
        add(mainPanel);
    }

    /**
     * Builds the report model from the full DAO list and applies the filter as it goes. A null
     * filter keeps all rows. An all-digit filter keeps only the report whose getNurfe equals that
     * number. Any other filter keeps reports whose description contains it, ignoring case. The
     * colour lists are rebuilt here, so they always match the returned model.
     */
    private TableModel getReportsTableModel(String txt) {
        List<Relatorio> relatorios = relatorioDAO.getRelatorios();
        String[] columns = {"Número do relatório", "Descrição", "Última alteração", "Usuário"};
        List<String[]> listOfArray = new ArrayList<String[]>();
        reportRowsAlteredToPaint = new ArrayList<Integer>();
        reportRowsObsoletToPaint = new ArrayList<Integer>();
        reportRowsInDiscToPaint = new ArrayList<Integer>();
        int rowNumber = 0, filtredRow = 0;
        for (Relatorio r : relatorios) {
            // The user cell reads "name [code]", or stays empty when the report has no user name.
            String nomeUsu = (r.getNomeUsuario() != null && !r.getNomeUsuario().isEmpty()) ? String.format("%s [%s]", r.getNomeUsuario(), r.getCodUsuario()) : "";
            // An empty string, which refresh passes, is not null and does not match the digit
            // pattern. Every description contains "", so all rows are kept.
            if (txt != null) {
                if (txt.matches("[0-9]+")) {
                    int num = Integer.parseInt(txt);
                    if (r.getNurfe() != num) {
                        rowNumber++;
                        continue;
                    }
                } else if (!r.getDescricao().toLowerCase().contains(txt.toLowerCase())) {
                    rowNumber++;
                    continue;
                }
            }

            listOfArray.add(new String[]{String.valueOf(r.getNurfe()),
                        r.getDescricao(),
                        r.getFormattedDataUltAlter(),
                        nomeUsu});
            // Paint indexes must be positions in the filtered model, not in the DAO list. For
            // example, if filter "12" matches only the fourth report, rowNumber is 3 but the row
            // sits at index 0, so filtredRow supplies 0. Without a filter, both counters advance
            // together.
            int index;
            if (txt == null) {
                index = rowNumber;
            } else {
                index = filtredRow++;
            }
            if (relatorioDAO.haAlteracoes(r)) {
                reportRowsAlteredToPaint.add(index);
            }
            if (relatorioDAO.relatorioDesatualizado(r)) {
                reportRowsObsoletToPaint.add(index);
            }
            if (relatorioDAO.pastaRelatorioExiste(r)) {
                reportRowsInDiscToPaint.add(index);
            }
            rowNumber++;
        }
        return new SimpleTableModel(listOfArray, columns);
    }

    private JComponent createReportsTable() {
        // The renderer gives the selected row a light grey background. Text colour follows a fixed
        // priority: blue for rows in reportRowsObsoletToPaint, then red for rows in
        // reportRowsAlteredToPaint, then green for rows in reportRowsInDiscToPaint, else black.
        reportsTable = new JTable(getReportsTableModel(null)) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row,
                    int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                if (getSelectedRow() == row) {
                    c.setBackground(Color.LIGHT_GRAY);
                } else {
                    c.setBackground(Color.WHITE);
                }
                boolean relatorioBaixado = reportRowsInDiscToPaint.contains(row);
                boolean reportAltered = reportRowsAlteredToPaint.contains(row);
                boolean dhAlterServMaisNova = reportRowsObsoletToPaint.contains(row);
                if (dhAlterServMaisNova) {
                    c.setForeground(Color.BLUE);
                } else if (reportRowsAlteredToPaint != null && reportAltered) {
                    c.setForeground(Color.RED);
                } else if (relatorioBaixado) {
                    c.setForeground(new Color(84, 139, 84));
                } else {
                    c.setForeground(Color.BLACK);
                }
                return c;
            }
        };
        JScrollPane pane = new JScrollPane(reportsTable);
        pane.setPreferredSize(new Dimension(getWidth() - 183, 200));
        pane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        pane.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        // Column widths, selection mode and renderers are applied here and again after every
        // setModel in atualizarGradeRelatorios.
        setGradeRelatoriosConfig();
        return pane;
    }

    /**
     * Places the file table and its buttons side by side on a horizontal BoxLayout.
     */
    private JComponent createReportFilesTableAndBar() {
        JPanel pnl = new JPanel();
        pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
        JComponent table = createReportFilesTable();
        JComponent toolBar = createReportFilesToolBar();
        pnl.add(table);
        pnl.add(toolBar);
        return pnl;
    }

    /**
     * Stacks three cells: remove, add and the file count label. Remove starts disabled and is
     * enabled only when a file row is clicked.
     */
    private JComponent createReportFilesToolBar() {
        JPanel pnl = new JPanel();
        pnl.setLayout(new GridLayout(3, 1, 5, 5));
        pnl.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        pnl.setSize(new Dimension(100, 100));
        lblNumArquivos = new JLabel();
        lblNumArquivos.setFont(new Font("SansSerif", Font.BOLD, 12));
        btnAddFile = new StyledButton("Adicionar arquivos",
                new ImageIcon(getClass().getResource("/imagens/new_file.png")),
                "Adiciona arquivos ao relatório selecionado.");
        btnAddFile.setPreferredSize(new Dimension(145, 35));
        btnRemoveFile = new StyledButton("Remover arquivo",
                new ImageIcon(getClass().getResource("/imagens/delete.png")),
                "Remove o arquivo selecionado do relatório selecionado.");
        btnRemoveFile.setEnabled(false);
        btnRemoveFile.setPreferredSize(new Dimension(145, 35));
        pnl.add(btnRemoveFile);
        pnl.add(btnAddFile);
        pnl.add(lblNumArquivos);
        return pnl;
    }

    /**
     * The file table starts with no rows or columns and has no header. Its renderer is not reached
     * until loadReportFiles installs a model with rows, and by then fileRowsToPaint has been set.
     */
    private JComponent createReportFilesTable() {
        reportFilesTable = new JTable(new Object[][]{}, new Object[]{}) {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row,
                    int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                if (getSelectedRow() == row) {
                    c.setBackground(Color.LIGHT_GRAY);
                } else {
                    c.setBackground(Color.WHITE);
                }
                boolean paintRow = fileRowsToPaint.contains(row);
                if (fileRowsToPaint != null && paintRow) {
                    c.setForeground(Color.RED);
                } else {
                    c.setForeground(Color.BLACK);
                }
                return c;
            }
        };
        reportFilesTable.setTableHeader(null);
        JScrollPane pane = new JScrollPane(reportFilesTable);
        reportFilesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pane.setPreferredSize(new Dimension(getWidth() - 180, 100));
        pane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        pane.setBorder(BorderFactory.createLineBorder(Color.darkGray));
        return pane;
    }

    /**
     * The dialog listens to both tables and all buttons through one mouseClicked. Key releases are
     * handled only for the reports table and the search field.
     */
    private void setEvents() {
        reportsTable.addMouseListener(this);
        btnEnviarRelatorio.addMouseListener(this);
        btnAbrirRelatorio.addMouseListener(this);
        btnExcluirCopLocal.addMouseListener(this);
        btnAddRelatorio.addMouseListener(this);
        btnRemoverRelatorio.addMouseListener(this);
        btnAtualizar.addMouseListener(this);
        btnLogout.addMouseListener(this);
        btnFechar.addMouseListener(this);
        reportFilesTable.addMouseListener(this);
        btnRemoveFile.addMouseListener(this);
        btnAddFile.addMouseListener(this);
        reportsTable.addKeyListener(this);
        txtBuscar.addKeyListener(this);
    }

    /**
     * Selects the first row when none is selected, then rebuilds selectedReport from the selected
     * row.
     */
    private void setSelectedReport() {
        if (reportsTable.getSelectedRow() == -1) {
            reportsTable.setRowSelectionInterval(0, 0);
        }
        selectedReport = getSelectedReport();
    }

    /**
     * Reads the selected row's cells by header name through reportColumnIndexes and copies them
     * into a new Relatorio. Only nurfe, description, last-change date and the "Usuário" cell text
     * are set. A blank date cell is handled by the parse fallback below.
     */
    private Relatorio getSelectedReport() {
        Object[] rowData = new Object[reportsTable.getColumnCount()];
        for (int i = 0; i < reportsTable.getColumnCount(); i++) {
            reportColumnIndexes.put(reportsTable.getColumnName(i), i);
            rowData[i] = reportsTable.getValueAt(reportsTable.getSelectedRow(), i);
        }
        Relatorio relatorio = new Relatorio();
        relatorio.setNurfe(Integer.parseInt(rowData[reportColumnIndexes.get("Número do relatório")].toString()));
        relatorio.setDescricao(rowData[reportColumnIndexes.get("Descrição")].toString());
        Calendar data = Calendar.getInstance();
        try {
            // Parses the date in the dd/MM/yyyy HH:mm:ss pattern. HH is the 24-hour field. If
            // parsing fails, the error is ignored and the date stays at the current time.
            data.setTime(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(rowData[reportColumnIndexes.get("Última alteração")].toString()));
        } catch (ParseException ex) {
        }
        relatorio.setDataUltimaAlteracao(data);
        relatorio.setCodUsuario(rowData[reportColumnIndexes.get("Usuário")].toString());
        return relatorio;
    }

    /**
     * Replaces the file table model with one name column in DAO order. Each index in
     * fileRowsToPaint equals that file's row. The label reads "Nenhum arquivo" for 0 files, "1
     * arquivo" for 1 and "3 arquivos" for 3. With no selected report, only fileRowsToPaint is
     * cleared.
     */
    private void loadReportFiles() {
        Relatorio relatorio = selectedReport;
        if (relatorio != null) {
            List<Arquivo> arquivos = relatorioDAO.getResumArquivos(relatorio);
            String[] columns = {"Nome"};
            List<String[]> listOfArray = new ArrayList<String[]>();
            fileRowsToPaint = new ArrayList<Integer>();
            int count = 0;
            for (Arquivo a : arquivos) {
                if (a.isAlterado()) {
                    fileRowsToPaint.add(count);
                }
                listOfArray.add(new String[]{a.getNome()});
                count++;
            }
            reportFilesTable.setModel(new SimpleTableModel(listOfArray, columns));
            int size = arquivos.size();
            if (size != 0) {
                lblNumArquivos.setText(size + (size > 1 ? " arquivos" : " arquivo"));
            } else {
                lblNumArquivos.setText("Nenhum arquivo");
            }
        } else {
            fileRowsToPaint = null;
        }
    }

    /**
     * Builds five buttons in a single column. Only create-report starts enabled; setToolBar
     * enables the others once a report is selected.
     */
    private JComponent createToolbar() {
        JPanel pnlBtns = new JPanel();
        pnlBtns.setLayout(new GridLayout(5, 1, 0, 5));
        pnlBtns.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        btnEnviarRelatorio = new StyledButton("Enviar relatório",
                new ImageIcon(getClass().getResource("/imagens/upload.png")),
                "Envia o relatório para o Meldaria-W");
        btnEnviarRelatorio.setPreferredSize(new Dimension(145, 35));
        btnEnviarRelatorio.setEnabled(false);
        btnAbrirRelatorio = new StyledButton("Abrir relatório",
                new ImageIcon(getClass().getResource("/imagens/download.png")),
                "Abre o relatório no iReport");
        btnAbrirRelatorio.setEnabled(false);
        btnExcluirCopLocal = new StyledButton("Excluir cópia local",
                new ImageIcon(getClass().getResource("/imagens/delete_local.png")),
                "Remove a cópia local do relatório");
        btnExcluirCopLocal.setEnabled(false);
        btnAddRelatorio = new StyledButton("Criar novo relatório",
                new ImageIcon(getClass().getResource("/imagens/add.png")),
                "Abre tela de criação de relatório");
        btnAddRelatorio.setEnabled(true);
        btnRemoverRelatorio = new StyledButton("Remover relatório",
                new ImageIcon(getClass().getResource("/imagens/delete.png")),
                "Remove o relatório do Meldaria-W e do disco local.");
        btnRemoverRelatorio.setEnabled(false);
        FrameHelper.addComponents(pnlBtns,
                btnAbrirRelatorio,
                btnEnviarRelatorio,
                btnExcluirCopLocal,
                btnRemoverRelatorio,
                btnAddRelatorio);
        return pnlBtns;
    }

    /**
     * Holds refresh, logout and close in one row of three, indented 170 pixels.
     */
    private JComponent createFooterMenu() {
        JPanel pnl = new JPanel();
        pnl.setLayout(new GridLayout(1, 3, 5, 0));
        pnl.setBorder(BorderFactory.createEmptyBorder(0, 170, 0, 0));
        btnLogout = new StyledButton("Fazer logout",
                new ImageIcon(getClass().getResource("/imagens/logout.png")),
                "Desconecta do Meldaria-W e fecha esta janela");
        btnLogout.setPreferredSize(new Dimension(150, 35));
        btnFechar = new StyledButton("Fechar",
                new ImageIcon(getClass().getResource("/imagens/exit.png")),
                "Fecha esta janela");
        btnFechar.setPreferredSize(new Dimension(150, 35));
        btnAtualizar = new StyledButton("Atualizar",
                new ImageIcon(getClass().getResource("/imagens/reload.png")),
                "Recarrega a tela atual.");
        FrameHelper.addComponents(pnl, btnAtualizar, btnLogout, btnFechar);
        return pnl;
    }

    /**
     * If there is no local folder, the report is downloaded. If the local copy is outdated, the
     * user chooses between downloading and opening the local copy. Open editors of the report are
     * then closed, and the files are opened only if the DAO reports any.
     */
    private void abrirRelatorio() {
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        FrameHelper.setBusyCursor(this, true);
        if (!relatorioDAO.pastaRelatorioExiste(selectedReport)) {
            relatorioDAO.baixarRelatorio(selectedReport);
        } else if (relatorioDAO.relatorioDesatualizado(selectedReport)) {
            FrameHelper.setBusyCursor(this, false);
            Object[] options = {"Baixar a versão mais recente", "Abrir a versão local"};
            int opt = JOptionPane.showOptionDialog(null, "A versão local do relatório '" + selectedReport.getDescricao() + "' está mais antiga que a versão atual no Meldaria-W.\nO que deseja fazer ?", "Relatório desatualizado",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);
            FrameHelper.setBusyCursor(this, true);
            // showOptionDialog returns the chosen option's index. Index 0, "Baixar...", equals
            // YES_OPTION and index 1 equals NO_OPTION. Closing the dialog returns -1 and ends the
            // method in the default branch.
            switch (opt) {
                case JOptionPane.YES_OPTION:
                    try {
                        // Unsaved editors stop the download here, so files with pending edits are
                        // not replaced.
                        closeOpenFiles(selectedReport);
                    } catch (IOException e) {
                        showMessage(e.getMessage());
                        return;
                    }
                    relatorioDAO.baixarRelatorio(selectedReport);
                    break;
                case JOptionPane.NO_OPTION:
                    break;
                default:
                    FrameHelper.setBusyCursor(this, false);
                    return;
            }
        }
        if (relatorioDAO.relatorioTemArquivos(selectedReport)) {
            try {
                // The IOException is ignored here, so an unsaved editor stays open and the files
                // are still opened.
                closeOpenFiles(selectedReport);
            } catch (IOException e) {
            }
            FrameHelper.setBusyCursor(this, true);
            relatorioDAO.abrirArquivos(selectedReport);
            // Hides this dialog once the report files have been opened.
            setVisible(false);
        } else {
            FrameHelper.setBusyCursor(this, false);
            showMessage("O relatório não possui arquivos.");
        }
        FrameHelper.setBusyCursor(this, false);
    }

    /**
     * Applies the same unsaved-editor check as closeOpenFiles but closes nothing. It throws at the
     * first modified file, and its message is shown to the user. A null list from the DAO means
     * there is nothing to check.
     */
    private void verificarArquivosNaoSalvos() throws IOException {
        List<Arquivo> arquivosRelatorioAbertos = relatorioDAO.getArquivosAbertos(selectedReport);
        if (arquivosRelatorioAbertos != null) {
            for (Arquivo arq : arquivosRelatorioAbertos) {
                TopComponent comp = arq.getTopComponent();
                EditorCookie editor = comp.getLookup().lookup(EditorCookie.class);
                if (editor.isModified()) {
                    throw new IOException("O arquivo '" + arq.getNome() + "' faz parte do relatório e está modificado(Não foi salvo).\n Salve o arquivo antes de executar essa operação");
                }
            }
        }
    }

    /**
     * Asks for confirmation, refuses if any of the report's editors has unsaved changes, asks
     * again if the remote copy is newer, then sends and refreshes. "Sim" is index 0, which equals
     * YES_OPTION, so only that choice proceeds. "Não" or closing the dialog cancels.
     */
    private void enviarRelatorio() {
        Object[] options = {"Sim", "Não"};
        boolean enviar = JOptionPane.showOptionDialog(null, "O relatório '" + selectedReport.getDescricao() + "' será enviado ao Meldaria-W\nConfirma?", "Envio de relatório",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]) == JOptionPane.YES_OPTION;
        if (!enviar) {
            return;
        }
        try {
            verificarArquivosNaoSalvos();
        } catch (IOException e) {
            showMessage(e.getMessage());
            FrameHelper.setBusyCursor(this, false);
            return;
        }
        if (relatorioDAO.relatorioDesatualizado(selectedReport)) {
            int opt = JOptionPane.showOptionDialog(null, "A versão do relatório '" + selectedReport.getDescricao() + "' que está no Meldaria-W está mais nova que esta.\nDeseja proceder mesmo assim?", "Relatório desatualizado",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);
            switch (opt) {
                case JOptionPane.YES_OPTION:
                    break;
                case JOptionPane.NO_OPTION:
                    return;
                default:
                    return;
            }
        }
        FrameHelper.setBusyCursor(this, true);
        relatorioDAO.enviarRelatorio(selectedReport);
        refresh();
        FrameHelper.setBusyCursor(this, false);
        showMessage("Relatório enviado com sucesso.");
    }

    /**
     * For a given report, closes each open editor of its files in order. The first modified one
     * throws an IOException and stays open, while editors before it in the list are already
     * closed. For null, closes every editor-mode window whose display name contains ".jrxml". It
     * ends by showing this dialog with the refresh suppressed.
     */
    private void closeOpenFiles(Relatorio report) throws IOException {
        FrameHelper.setBusyCursor(this, true);
        // Cleared so that the setVisible(true) below does not refresh and lose the current
        // selection in the middle of an action.
        selectFirstOnStartUp = false;
        if (report != null) {
            List<Arquivo> arquivosRelatorioAbertos = relatorioDAO.getArquivosAbertos(report);
            if (arquivosRelatorioAbertos != null) {
                for (Arquivo arq : arquivosRelatorioAbertos) {
                    TopComponent comp = arq.getTopComponent();
                    EditorCookie editor = comp.getLookup().lookup(EditorCookie.class);
                    if (editor.isModified()) {
                        throw new IOException("O arquivo '" + arq.getNome() + "' faz parte do relatório e está modificado(Não foi salvo).\n Salve o arquivo antes de executar essa operação");
                    }
                    comp.close();
                }
            }
        } else {
            WindowManager mng = WindowManager.getDefault();
            for (Mode mode : mng.getModes()) {
                if (mode.getName().equals("editor")) {
                    TopComponent[] components = mode.getTopComponents();
                    for (TopComponent top : components) {
                        if (top.getDisplayName() != null && top.getDisplayName().contains(".jrxml")) {
                            top.close();
                        }
                    }
                }
            }
        }
        FrameHelper.setBusyCursor(this, false);
        setVisible(true);
        selectFirstOnStartUp = true;
    }

    /**
     * Called after a report is selected. Open, add-file and remove are always enabled. Send and
     * delete-local-copy need the report's local folder to exist.
     */
    private void setToolBar() {
        btnAbrirRelatorio.setEnabled(true);
        btnAddFile.setEnabled(true);
        btnRemoverRelatorio.setEnabled(true);
        boolean existe = relatorioDAO.pastaRelatorioExiste(selectedReport);
        btnEnviarRelatorio.setEnabled(existe);
        btnExcluirCopLocal.setEnabled(existe);
    }

    private void exit() {
        selectedReport = null;
        dispose();
    }

    /**
     * Clears the static login flag and drops the cached ManageReportFrame, so a new session builds
     * a fresh one, then disposes the dialog.
     */
    private void logout() {
        selectedReport = null;
        MeldariaWPluginMain.isLoggedIn = false;
        manageReportFrame = null;
        exit();
    }

    /**
     * Rebuilds the grid with the search text and either selects the first match, updating buttons
     * and files, or clears the selection. On no match, every report and file button is disabled
     * and the file table is emptied.
     */
    private void filtrarGrade() {
        String txt = txtBuscar.getText();
        atualizarGradeRelatorios(txt);
        if (reportsTable.getRowCount() != 0) {
            reportsTable.setRowSelectionInterval(0, 0);
            setSelectedReport();
            setToolBar();
            loadReportFiles();
        } else {
            selectedReport = null;
            btnAbrirRelatorio.setEnabled(false);
            btnAddFile.setEnabled(false);
            btnRemoverRelatorio.setEnabled(false);
            btnEnviarRelatorio.setEnabled(false);
            btnExcluirCopLocal.setEnabled(false);
            reportFilesTable.setModel(new SimpleTableModel(new ArrayList<String[]>(), new String[]{}));
            btnAddFile.setEnabled(false);
            btnRemoveFile.setEnabled(false);
            lblNumArquivos.setText("");
        }
    }

    /**
     * Asks for confirmation, closes the report's open editors (an unsaved one aborts with its
     * message), deletes the local folder through the DAO, and refreshes so the row colours and
     * buttons reflect the missing copy.
     */
    private void excluirCopLocal() {
        Object[] options = {"Sim", "Não"};
        boolean excluir = JOptionPane.showOptionDialog(null, "Tem certeza que deseja remover os arquivos do relatório '" + selectedReport.getDescricao() + "' da pasta local?", "Deseja excluir ?",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[0]) == JOptionPane.YES_OPTION;
        if (excluir) {
            FrameHelper.setBusyCursor(this, true);
            try {
                closeOpenFiles(selectedReport);
            } catch (IOException e) {
                showMessage(e.getMessage());
                FrameHelper.setBusyCursor(this, false);
                return;
            }
            relatorioDAO.excluirPasta(selectedReport);
            refresh();
            FrameHelper.setBusyCursor(this, false);
        }
    }

    /**
     * setModel makes JTable rebuild its columns from the new model, which drops widths and cell
     * renderers. The config step restores them.
     */
    private void atualizarGradeRelatorios(String txt) {
        reportsTable.setModel(getReportsTableModel(txt));
        setGradeRelatoriosConfig();
    }

    /**
     * Expects exactly four columns, which getReportsTableModel always provides, even with no rows.
     * The header renderer persists across model changes, so an existing JTableHeaderRenderer is
     * reused rather than wrapped again.
     */
    private void setGradeRelatoriosConfig() {
        reportsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        reportsTable.getColumnModel().getColumn(0).setPreferredWidth(20);
        reportsTable.getColumnModel().getColumn(1).setPreferredWidth(120);
        reportsTable.getColumnModel().getColumn(2).setPreferredWidth(50);
        reportsTable.getColumnModel().getColumn(3).setPreferredWidth(25);
        JTableHeaderRenderer centerRenderer;
        if (!(reportsTable.getTableHeader().getDefaultRenderer() instanceof JTableHeaderRenderer)) {
            centerRenderer = new JTableHeaderRenderer(reportsTable);
        } else {
            centerRenderer = (JTableHeaderRenderer) reportsTable.getTableHeader().getDefaultRenderer();
        }
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        reportsTable.getTableHeader().setDefaultRenderer(centerRenderer);
        DefaultTableCellRenderer cellRight = new DefaultTableCellRenderer();
        cellRight.setHorizontalAlignment(SwingConstants.RIGHT);
        reportsTable.getColumnModel().getColumn(0).setCellRenderer(cellRight);
    }

    /**
     * A double click needs a click count of 2 and under 500 ms since the previous mouseClicked.
     * For example, clicks at 1000 and 1300 ms differ by 300 and count. The checks below compare
     * the event source one by one, so one click runs at most one action.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        lastClickTime = timeNow;
        timeNow = System.currentTimeMillis();
        boolean doubleClick = e.getClickCount() == 2 && (timeNow - lastClickTime) < 500;

        // Runs before the block below, which disables the remove-file button for any source other
        // than the file table.
        if (e.getSource() == btnRemoveFile && btnRemoveFile.isEnabled()) {
            removeFile();
        }
        // A click on the reports table updates the selection, files and toolbar before a double
        // click opens the report, so abrirRelatorio acts on the clicked row.
        if (e.getSource() == reportsTable) {
            FrameHelper.setBusyCursor(this, true);
            setSelectedReport();
            loadReportFiles();
            setToolBar();
            if (doubleClick) {
                abrirRelatorio();
            }
            FrameHelper.setBusyCursor(this, false);
        }
        if (e.getSource() == reportFilesTable) {
            if (reportFilesTable.getSelectedRow() != -1) {
                btnRemoveFile.setEnabled(true);
                setSelectedFile();
            } else {
                btnRemoveFile.setEnabled(false);
            }
        } else {
            btnRemoveFile.setEnabled(false);
        }
        if (e.getSource() == btnEnviarRelatorio && btnEnviarRelatorio.isEnabled()) {
            enviarRelatorio();
        }
        if (e.getSource() == btnExcluirCopLocal && btnExcluirCopLocal.isEnabled()) {
            excluirCopLocal();
        }
        if (e.getSource() == btnAtualizar) {
            refresh();
        }
        if (e.getSource() == btnAbrirRelatorio) {
            abrirRelatorio();
        }
        if (e.getSource() == btnLogout) {
            logout();
        }
        if (e.getSource() == btnFechar) {
            exit();
        }
        if (e.getSource() == btnAddRelatorio) {
            openMngReportFrame(true);
        }
        if (e.getSource() == btnRemoverRelatorio && btnRemoverRelatorio.isEnabled()) {
            removerRelatorio();
        }
        if (btnAddFile.isEnabled() && e.getSource() == btnAddFile) {
            openMngReportFrame(false);
        }
    }

    /**
     * Asks for confirmation. If a local folder exists, open editors are closed first, and an
     * unsaved one aborts the removal. The report is then removed through the DAO and the grid
     * refreshed.
     */
    private void removerRelatorio() {
        String[] options = {"Sim", "Não"};
        boolean excluir = JOptionPane.showOptionDialog(null, "O relatório '" + selectedReport.getDescricao() + "' será excluido do Meldaria-W e do disco local.\nConfirma?", "Deseja excluir ?",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, options[0]) == JOptionPane.YES_OPTION;
        if (excluir) {
            FrameHelper.setBusyCursor(this, true);
            if (relatorioDAO.pastaRelatorioExiste(selectedReport)) {
                try {
                    closeOpenFiles(selectedReport);
                } catch (IOException e) {
                    showMessage(e.getMessage());
                    FrameHelper.setBusyCursor(this, false);
                    return;
                }
            }
            relatorioDAO.removerRelatorio(selectedReport);
            showMessage("O relatório '" + selectedReport.getDescricao() + "' e seus arquivos foram removidos do Meldaria-W e do disco local.");
            refresh();
            FrameHelper.setBusyCursor(this, false);
        }
    }

    /**
     * Both modes need at least one open ".jrxml" editor. The frame is created once, reused, and
     * given a null report for a new one or selectedReport for adding files. Its callback refreshes
     * this grid.
     */
    private void openMngReportFrame(boolean newReport) {
        if (!haArquivosAbertos() && newReport) {
            showMessage("Não há arquivos abertos.\nCrie e/ou abra os arquivos no iReport antes de criar um novo relatório.");
            return;
        }
        if (!haArquivosAbertos() && !newReport) {
            showMessage("Não há arquivos abertos.\nAbra os arquivos no iReport antes.");
            return;
        }
        Runnable callBack = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };
        Relatorio report = newReport ? null : selectedReport;
        if (manageReportFrame == null) {
            manageReportFrame = new ManageReportFrame(this, report, callBack);
        }
        manageReportFrame.setReport(report);
        manageReportFrame.setVisible(true);
    }

    /**
     * Looks for a window in the "editor" mode whose display name contains ".jrxml". A null
     * component array in that mode returns false at once.
     */
    private boolean haArquivosAbertos() {
        WindowManager mng = WindowManager.getDefault();
        for (Mode mode : mng.getModes()) {
            if (mode.getName().equals("editor")) {
                TopComponent[] components = mode.getTopComponents();
                if (components == null) {
                    return false;
                } else {
                    for (TopComponent top : components) {
                        if (top.getDisplayName() != null && top.getDisplayName().contains(".jrxml")) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void showMessage(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Mensagem", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Clears the search box, reloads the unfiltered grid and selects and scrolls to the first row.
     * An empty report list leaves no selection, as filtrarGrade does when nothing matches.
     */
    private void refresh() {
        FrameHelper.setBusyCursor(this, true);
        txtBuscar.setText("");
        filtrarGrade();
        reportsTable.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        FrameHelper.setBusyCursor(this, false);
    }

    /**
     * Rebuilds selectedFile from the selected file row's "Nome" cell, found by header through
     * reportFilesColumnIndexes.
     */
    private void setSelectedFile() {
        Object[] rowData = new Object[reportFilesTable.getColumnCount()];
        for (int i = 0; i < reportFilesTable.getColumnCount(); i++) {
            reportFilesColumnIndexes.put(reportFilesTable.getColumnName(i), i);
            rowData[i] = reportFilesTable.getValueAt(reportFilesTable.getSelectedRow(), i);
        }
        selectedFile = new Arquivo();
        selectedFile.setNome(rowData[reportFilesColumnIndexes.get("Nome")].toString());
    }

    /**
     * Removing a file is a local edit followed by an upload. The user confirms, open editors are
     * closed, the report is downloaded if missing, the file is removed, and the whole report is
     * sent. Each abort shows a message and clears the busy cursor.
     */
    private void removeFile() {
        Object[] options = {"Sim", "Não"};

        boolean excluir = JOptionPane.showOptionDialog(null, "O arquivo '" + selectedFile.getNome() + "' será excluido do Meldaria-W e do disco local.\nConfirma?", "Deseja excluir?",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, options, options[0]) == JOptionPane.YES_OPTION;
        if (excluir) {
            try {
                closeOpenFiles(selectedReport);
            } catch (IOException e) {
                showMessage(e.getMessage());
                FrameHelper.setBusyCursor(this, false);
                return;
            }
            FrameHelper.setBusyCursor(this, true);
            if (!relatorioDAO.pastaRelatorioExiste(selectedReport)) {
                relatorioDAO.baixarRelatorio(selectedReport);
            }
            int size = relatorioDAO.getResumArquivos(selectedReport).size();
            // The prompt appears only when the report has more than one file. For example, with
            // three files and one other edited, the upload would also send that edit, so the user
            // must agree first.
            if (size > 1 && relatorioDAO.haAlteracoes(selectedReport, true)) {
                excluir = JOptionPane.showOptionDialog(null,
                        "Outros arquivos do relatório '" + selectedReport.getDescricao() + "' foram alterados, a ação a ser executada"
                        + " irá enviar eles também ao Meldaria-W.\nDeseja proceder?",
                        "Há outras alterações",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null, options, options[0]) == JOptionPane.YES_OPTION;
                if (!excluir) {
                    showMessage("Sem alterações");
                    FrameHelper.setBusyCursor(this, false);
                    return;
                }
            }
            // If the remote copy is newer, only "Sim" (index 0, YES_OPTION) continues. Any other
            // choice or closing the dialog leaves everything unchanged.
            if (relatorioDAO.relatorioDesatualizado(selectedReport)) {
                FrameHelper.setBusyCursor(this, false);
                int opt = JOptionPane.showOptionDialog(null, "A versão do relatório '" + selectedReport.getDescricao() + "' que está no Meldaria-W está mais nova que esta.\nDeseja proceder mesmo assim?", "Relatório desatualizado",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null, options, options[0]);
                switch (opt) {
                    case JOptionPane.YES_OPTION:
                        break;
                    default:
                        showMessage("Sem alterações");
                        FrameHelper.setBusyCursor(this, false);
                        return;
                }
            }
            relatorioDAO.removerArquivo(selectedReport, selectedFile);
            btnRemoveFile.setEnabled(false);
            FrameHelper.setBusyCursor(this, true);
            // The removal only reaches the remote copy through this upload of the whole report.
            relatorioDAO.enviarRelatorio(selectedReport);
            showMessage("Arquivo '" + selectedFile.getNome() + "' removido do Meldaria-W e do disco local.");
            refresh();
            FrameHelper.setBusyCursor(this, false);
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

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    /**
     * Every key release in the search field re-filters, including keys that change no text. In the
     * reports table, it runs after the table has moved its selection, so arrow keys update the
     * files and buttons for the new row.
     */
    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getSource() == txtBuscar) {
            filtrarGrade();
        } else if (e.getSource() == reportsTable) {
            setSelectedReport();
            loadReportFiles();
            setToolBar();
        }
    }
}
