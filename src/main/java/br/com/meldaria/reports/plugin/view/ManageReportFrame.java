/*
 * Swing dialog, running inside the NetBeans window system, that moves open .jrxml editor documents
 * into the folder of a Relatorio. It is either a new one, when report is null and a description is
 * typed, or the existing one passed in. getOpenedFiles fills the left table with display names and
 * records each name's path in arquivosDisponiveis. leftToRight and rightToLeft move only names
 * between the two tables, and concluir maps the names on the right back to paths through that map.
 * concluir closes the matching editors, copies the files, calls the RelatorioDAO send and open
 * steps, and finally runs callBack. refreshOnOpen lets closeOpenFiles re-show the dialog without
 * rebuilding the tables.
 */
package br.com.meldaria.reports.plugin.view;

import br.com.meldaria.reports.plugin.model.bean.Arquivo;
import br.com.meldaria.reports.plugin.model.bean.Relatorio;
import br.com.meldaria.reports.plugin.model.dao.RelatorioDAO;
import br.com.meldaria.reports.plugin.view.model.SimpleTableModel;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Listens to its own tables and buttons through MouseListener, so every user action arrives in
 * mouseClicked and is dispatched by comparing the event source.
 */
public class ManageReportFrame extends JDialog implements MouseListener {

    /**
     * Null means the dialog creates a new Relatorio; non-null means files are added to this one.
     * setVisible and concluir branch on it.
     */
    private Relatorio report;
    /**
     * Run at the end of concluir only after a successful create or add; every early return skips
     * it.
     */
    private Runnable callBack;

    /**
     * setLocationRelativeTo(null) centres the dialog on the screen rather than on parent. buildUI
     * must run before setEvents, because setEvents registers listeners on the tables and buttons
     * that buildUI creates.
     */
    public ManageReportFrame(JDialog parent, Relatorio report, Runnable callBack) {
        super(parent);
        this.report = report;
        this.callBack = callBack;
        setSize(400, 350);
        setLocationRelativeTo(null);
        buildUI();
        setEvents();
    }

    private JTable tblAbertos, tblAdicionados;
    private JLabel lblNome;
    private JTextField txtDescReport;
    private JButton btnConcluir, btnCancelar, btnAdd, btnRemove;
    /**
     * Display name to file path for every row offered in the left table. It is rebuilt on each
     * refresh, and concluir can only resolve names that are stored here.
     */
    private Map<String, String> arquivosDisponiveis;
    private JPanel pnlNewReport;

    @Override
    public void setVisible(boolean state) {
        super.setVisible(state);
        
        if (state) {
            FrameHelper.setBusyCursor(this, false);
            // For a new Relatorio the description panel is shown and emptied; for an existing one
            // it is hidden, so concluir never reads the description in that mode.
            if (report == null) {
                setTitle("Criar relatório");
                pnlNewReport.setVisible(true);
                pnlNewReport.validate();
                txtDescReport.setText("");
            } else {
                pnlNewReport.setVisible(false);
                pnlNewReport.invalidate();
                setTitle("Adicionar arquivos");
            }
            // A cleared flag skips exactly one refresh and is re-armed, so the next ordinary show
            // refreshes again.
            if (refreshOnOpen) {
                refresh();
            } else {
                refreshOnOpen = true;
            }
        }
    }
    
    /**
     * The map is reset before getOpenedFiles refills it, so stale name-to-path pairs do not
     * survive. When no eligible file remains, the dialog informs the user and disposes itself
     * instead of showing empty tables.
     */
    private void refresh() {
        arquivosDisponiveis = new HashMap<String, String>();
        tblAbertos.setModel(getTblModel(null));
        List<Arquivo> arquivos = getOpenedFiles();
        if (arquivos == null || arquivos.isEmpty()) {
            showMessage("Os arquivos abertos já estão no relatório atual.");
            dispose();
        } else {
            tblAbertos.setModel(getTblModel(arquivos));
            tblAdicionados.setModel(getTblModel(null));
        }
    }

    /**
     * Only swaps the target; the tables and title are updated by the next setVisible(true).
     */
    public void setReport(Relatorio relatorio) {
        this.report = relatorio;
    }

    private void buildUI() {

        arquivosDisponiveis = new HashMap<String, String>();

        JPanel main = new JPanel();
        main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
        lblNome = new JLabel("Descrição: ");
        txtDescReport = new JTextField();

        pnlNewReport = new JPanel();
        pnlNewReport.setBorder(BorderFactory.createEmptyBorder(10, 20, 0, 20));
        pnlNewReport.setLayout(new BoxLayout(pnlNewReport, BoxLayout.Y_AXIS));
        // Only this panel is toggled by setVisible, so the description field exists in both modes
        // but is visible only when creating.
        pnlNewReport.add(FrameHelper.toVBox(lblNome, txtDescReport));

        JLabel lblNewFiles = new JLabel("Arquivos do novo relatório: ");
        // The left insets offset the two labels so they sit roughly above the left and right
        // tables in the FlowLayout row.
        lblNewFiles.setBorder(BorderFactory.createEmptyBorder(0, 97, 0, 0));

        JLabel lblOpenFiles = new JLabel("Arquivos abertos: ");
        lblOpenFiles.setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 0));

        JPanel pnlLabels = new JPanel();
        pnlLabels.setSize(new Dimension(400, 10));
        pnlLabels.setLayout(new FlowLayout(FlowLayout.LEFT));
        pnlLabels.add(lblOpenFiles);
        pnlLabels.add(lblNewFiles);

        // Top to bottom: description panel, table captions, the two tables with the arrow buttons
        // between them, then the Concluir/Cancelar bar.
        FrameHelper.addComponents(
                main,
                pnlNewReport,
                pnlLabels,
                createWorkPnl(),
                createToolBar()
        );

        add(main);
    }

    private void setEvents() {
        btnAdd.addMouseListener(this);
        btnRemove.addMouseListener(this);
        tblAbertos.addMouseListener(this);
        // Table clicks only enable the arrow buttons or, on double click, move the row; the actual
        // moves run in mouseClicked.
        tblAdicionados.addMouseListener(this);
        btnCancelar.addMouseListener(this);
        btnConcluir.addMouseListener(this);
    }

    /**
     * Lays out left table, arrow buttons and right table side by side. The order of the calls also
     * creates the fields tblAbertos, btnAdd/btnRemove and tblAdicionados that setEvents needs.
     */
    private JComponent createWorkPnl() {
        JPanel pnl = new JPanel();
        pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
        pnl.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        FrameHelper.addComponents(
                pnl,
                criarTblAbertos(),
                createWorkMenu(),
                criarTblAdicionados()
        );
        return pnl;
    }

    /**
     * Single selection keeps leftToRight working on one row per action. No header is shown because
     * the model has a single blank column.
     */
    private JComponent criarTblAbertos() {
        tblAbertos = new JTable();
        tblAbertos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblAbertos.setModel(getTblModel(null));
        tblAbertos.setTableHeader(null);
        return new JScrollPane(tblAbertos);
    }
    
    /**
     * Cleared by closeOpenFiles just before it closes an editor and re-shows the dialog, so that
     * re-show does not call refresh.
     */
    private boolean refreshOnOpen = true;
    
    /**
     * Collects the open editor windows whose display name contains ".jrxml" and that have an
     * EditorCookie. As a side effect it stores each accepted name and path in arquivosDisponiveis.
     * Any exception is rethrown unchecked.
     */
    private List<Arquivo> getOpenedFiles() {
        
        List<Arquivo> filesToShowOnList = new ArrayList<Arquivo>();
        RelatorioDAO dao = new RelatorioDAO();
        String excludePath = null;
       
        // Only an existing Relatorio with a local folder yields an exclusion path; otherwise every
        // open .jrxml is offered.
        if (report != null) {
            if (dao.pastaRelatorioExiste(report)) {
               excludePath = dao.getCaminhoPastaRelatorio(report);
            }
        }

        try {

            Set<TopComponent> files = TopComponent.getRegistry().getOpened();

            for (TopComponent file : files) {

                String displayName = file.getDisplayName();
                
                if (displayName != null && displayName.contains(".jrxml")) {
                       
                    EditorCookie editor = file.getLookup().lookup(EditorCookie.class);

                    if (editor != null) {
                        DataObject dataObj = file.getLookup().lookup(DataObject.class);
                        // The primary file supplies the full path, while the table keeps only the
                        // display name.
                        FileObject fileObj = dataObj.getPrimaryFile();

                        Arquivo a = new Arquivo();
                        a.setNome(file.getDisplayName());
                        a.setCaminho(fileObj.getPath());

                        boolean add = true;
                        // Both paths have slashes and backslashes mapped to the platform separator
                        // before the substring test. For example, on Windows "C:/r/1/a.jrxml" and
                        // "C:\r\1" both become backslash form, so a.jrxml, already inside the
                        // Relatorio folder, is left out.
                        if (excludePath != null) {
                            String path = excludePath;
                            String caminho = a.getCaminho();
                            caminho = caminho.replace("\\", System.getProperty("file.separator"));
                            caminho = caminho.replace("/", System.getProperty("file.separator"));
                            path = path.replace("\\", System.getProperty("file.separator"));
                            path = path.replace("/", System.getProperty("file.separator"));
                            add = !caminho.contains(path);
                        }

                        if (add) {
                            filesToShowOnList.add(a);
                            // Keyed by display name, so two open files with the same name keep
                            // only the later path.
                            arquivosDisponiveis.put(a.getNome(), a.getCaminho());
                        }
                    }
                }
            }
            return filesToShowOnList;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds a one-column model of names; null or an empty list gives an empty table, which is how
     * both tables are reset.
     */
    private TableModel getTblModel(List<Arquivo> arquivos) {
        String[] columns = new String[]{""};
        List<String[]> listOfArray = new ArrayList<String[]>();
        if (arquivos != null) {
            for (Arquivo a : arquivos) {
                listOfArray.add(new String[]{a.getNome()});
            }
        }
        return new SimpleTableModel(listOfArray, columns);
    }

    private JComponent createWorkMenu() {
        JPanel pnl = new JPanel();
        pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
        btnAdd = new JButton(">");
        btnAdd.setToolTipText("Adicionar arquivo ao novo relatório");
        // Both arrows start disabled and are enabled only by a single click on the table they act
        // on, so a move always has a selected row behind it.
        btnAdd.setEnabled(false);

        btnRemove = new JButton("<");
        btnRemove.setToolTipText("Remover arquivo do novo relatório");
        btnRemove.setEnabled(false);

        FrameHelper.addComponents(pnl, btnAdd, btnRemove);
        return pnl;
    }

    private JComponent criarTblAdicionados() {
        tblAdicionados = new JTable();
        tblAdicionados.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblAdicionados.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
        tblAdicionados.setModel(getTblModel(null));
        tblAdicionados.setTableHeader(null);
        return new JScrollPane(tblAdicionados);
    }

    private JComponent createToolBar() {

        JPanel pnl = new JPanel();
        pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
        pnl.setBorder(BorderFactory.createEmptyBorder(10, 0, 5, 0));
        btnConcluir = new JButton("Concluir");
        btnConcluir.setSize(80, 30);
        btnCancelar = new JButton("Cancelar");
        btnCancelar.setSize(80, 30);
        pnl.add(btnConcluir);
        pnl.add(btnCancelar);

        return pnl;
    }
    
    /**
     * Timestamps of the previous and current click, shared by all sources, used for the
     * double-click test.
     */
    private long lastClickTime, timeNow;

    @Override
    public void mouseClicked(MouseEvent e) {
        
        // Shifts the previous timestamp before taking the new one. A row move then needs a click
        // count of 2 and less than 300 ms since the last click on any listened component.
        lastClickTime = timeNow;
        timeNow = System.currentTimeMillis();
        boolean doubleClick = e.getClickCount() == 2 && (timeNow-lastClickTime) < 300;
       
        if (e.getSource() == tblAdicionados) {
            if (doubleClick) {
                rightToLeft();
            } else {
                btnRemove.setEnabled(true);
            }
        }
        if (e.getSource() == tblAbertos) {
            if (doubleClick) {
                leftToRight();
            } else {
                btnAdd.setEnabled(true);
            }
        }
        // The enabled checks make a click on a disabled arrow do nothing here. leftToRight and
        // rightToLeft disable their button again after a move.
        if (btnAdd.isEnabled()) {
            if (e.getSource() == btnAdd) {
                leftToRight();
            }
        }
        if (btnRemove.isEnabled()) {
            if (e.getSource() == btnRemove) {
                rightToLeft();
            }
        }

        // Cancelar only disposes; callBack is not run.
        if (e.getSource() == btnCancelar) {
            dispose();
        }
        if (e.getSource() == btnConcluir) {
            concluir();
        }
    }
    
    /**
     * Closes the windows in the "editor" mode whose name equals an Arquivo name cut at ".jrxml";
     * for example "vendas.jrxml" matches a window named "vendas". A modified match aborts with an
     * IOException whose message concluir shows, and windows already closed in the loop stay
     * closed. On success the dialog is shown again.
     */
    private void closeOpenFiles(List<Arquivo> arquivos) throws IOException {
        WindowManager mng = WindowManager.getDefault();
        for (Mode mode : mng.getModes()) {
            if (mode.getName().equals("editor")) {
                TopComponent[] components = mode.getTopComponents();
                for (TopComponent top : components) {
                    if (top.getDisplayName() != null && top.getDisplayName().contains(".jrxml")) {
                        for (Arquivo a : arquivos) {
                            if (a.getNome().substring(0, a.getNome().indexOf(".jrxml")).equals(top.getName())) {
                                EditorCookie editor = top.getLookup().lookup(EditorCookie.class);
                                if (editor.isModified()) {
                                    throw new IOException("O arquivo '" + top.getDisplayName() + "'"
                                            + " faz parte ta operação a ser relizada e está modificado(Não foi salvo).\n"
                                            + " Salve o arquivo antes de executar essa operação");
                                } else {
                                    // Set before close so that the setVisible(true) below skips
                                    // refresh, which would rebuild the tables from the now-reduced
                                    // set of open editors.
                                    refreshOnOpen = false;
                                    top.close();
                                }
                            }
                        }
                    }
                }
            }
        }
        setVisible(true);
    }

    /**
     * Validates the selection, then creates a new Relatorio or adds to report depending on the
     * mode. Every user refusal or failure returns early without running callBack.
     */
    private void concluir() {
        List<File> filesToAdd = new ArrayList<File>();
        List<Arquivo> filesToClose = new ArrayList<Arquivo>();
        RelatorioDAO dao = new RelatorioDAO();
        // Reads each name from the right table and turns it into a File through
        // arquivosDisponiveis. It also builds an Arquivo holding only the name, which
        // closeOpenFiles needs for matching editors.
        for (int i = 0; i < tblAdicionados.getRowCount(); i++) {
            String[] values = new String[tblAdicionados.getColumnCount()];
            for (int j = 0; j < tblAdicionados.getColumnCount(); j++) {
                values[j] = tblAdicionados.getModel().getValueAt(i, j).toString();
            }
            String nome = values[0];
            String caminho = arquivosDisponiveis.get(nome);
            File file = new File(caminho);
            filesToAdd.add(file);
            Arquivo a = new Arquivo();
            a.setNome(nome);
            filesToClose.add(a);
        }
        // Checked after the loop, so an empty table simply produced empty lists before this
        // return.
        if (tblAdicionados.getRowCount() == 0) {
            showMessage("Selecione pelo menos 1 arquivo.");
            return;
        }
        
        if (report == null) {

            if (txtDescReport.getText() == null || txtDescReport.getText().length() == 0) {
                showMessage("Digite uma descrição para o relatório.");
                return;
            }

            // File equality compares paths, so two rows resolving to the same path count as a
            // conflict. The labelled break asks at most once: "Sim" skips all further checks,
            // anything else cancels.
            conflitosNomes:
            for (int i = 0; i < filesToAdd.size(); i++) {
                for (int j = i; j < filesToAdd.size(); j++) {
                    if (i != j) {
                        if (filesToAdd.get(i).equals(filesToAdd.get(j))) {
                            FrameHelper.setBusyCursor(this, false);
                            Object[] options = {"Sim","Não"};
                            // With DEFAULT_OPTION and custom options the result is the chosen
                            // index: "Sim" returns 0, which equals YES_OPTION; "Não" returns 1;
                            // closing the dialog returns -1. Only "Sim" continues.
                            boolean continuar = JOptionPane.showOptionDialog(null, 
                                    "Existem dois arquivos com o nome " + filesToAdd.get(i).getName()+", o arquivo que está mais embaixo na lista sobreescrevera o que está mais em cima.\n"
                                            + "Deseja continuar mesmo assim?", 
                                    "Conflito de nomes", 
                                    JOptionPane.DEFAULT_OPTION, 
                                    JOptionPane.WARNING_MESSAGE, 
                                    null, 
                                    options, 
                                    options[0]) == JOptionPane.YES_OPTION;
                            if (!continuar) {
                                return;
                            } else {
                                break conflitosNomes;
                            }
                        }
                    }
                }
            }
            
            String descricao = txtDescReport.getText();

            try {
                // Editors are closed before copying, and a modified one stops the whole operation
                // before any folder is created.
                closeOpenFiles(filesToClose);
            } catch (IOException e) {
                showMessage(e.getMessage());
                FrameHelper.setBusyCursor(this, false);
                return;
            }
            
            FrameHelper.setBusyCursor(this, true);
            
            Relatorio relatorio = new Relatorio();
            relatorio.setDescricao(descricao);
            // The new Relatorio is passed to the DAO first; getCaminhoPastaRelatorio is then asked
            // for its folder, which mkdirs creates with any missing parents.
            dao.createNurfe(relatorio);
            File pastaRelatorio = new File(dao.getCaminhoPastaRelatorio(relatorio));
            pastaRelatorio.mkdirs();
            addFilesToFolder(pastaRelatorio, filesToAdd);
            dao.enviarRelatorio(relatorio);
            dao.abrirArquivos(relatorio);
            FrameHelper.setBusyCursor(this, false);
            showMessage("Relatório criado e enviado ao Meldaria-W.");
            dispose();

        } else {

            //verifica se o arquivo já existe no relatório
            List<Arquivo> arqAtuais = dao.getResumArquivos(report);
            // Each Arquivo already in report that filesToClose contains triggers its own prompt.
            // Any answer but "Sim" cancels before anything is changed.
            for (Arquivo a : arqAtuais) {
                if (filesToClose.contains(a)) {
                    FrameHelper.setBusyCursor(this, false);
                    String[] options = {"Sim","Não"};
                    boolean continuar = JOptionPane.showOptionDialog(null, 
                            "Já existe um arquivo com o nome " + a.getNome() + " neste relatório," +
                                    " o arquivo que está sendo adicionado sobreescrevera ele.\nDeseja proceder?",
                            "Conflito de nomes",
                            JOptionPane.DEFAULT_OPTION, 
                            JOptionPane.WARNING_MESSAGE, 
                            null, 
                            options, 
                            options[0]) == JOptionPane.YES_OPTION;
                    if (!continuar) {
                        return;
                    }
                }
            }

            FrameHelper.setBusyCursor(this, true);

            boolean jaExistia = true;

            // Without a local folder the Relatorio is downloaded and the local-change and
            // out-of-date checks are skipped. With a folder, its current files are also queued for
            // closing, so their editors are checked for unsaved changes and closed too.
            if (!dao.pastaRelatorioExiste(report)) {
                dao.baixarRelatorio(report);
                jaExistia = false;
            } else {
                filesToClose.addAll(dao.getResumArquivos(report));
            }

            if (jaExistia) {

                // The local-change warning is only asked when the Relatorio has more than one file
                // and haAlteracoes reports changes; refusing disposes the dialog and returns.
                if (dao.getResumArquivos(report).size() > 1) {
                    if (dao.haAlteracoes(report)) {
                        String[] options =  {"Sim","Não"};
                        boolean add = JOptionPane.showOptionDialog(null,
                                "Outros arquivos desse relatório foram alterados, a ação a ser executada irá enviar eles também ao Meldaria-W.\nDeseja proceder?",
                                "Há outras alterações", 
                                JOptionPane.DEFAULT_OPTION, 
                                JOptionPane.WARNING_MESSAGE, 
                                null, 
                                options, 
                                options[0]) == JOptionPane.YES_OPTION;
                        if (!add) {
                            dispose();
                            showMessage("Sem alterações");
                            FrameHelper.setBusyCursor(this, false);
                            return;
                        }
                    }
                }
                
                if (dao.relatorioDesatualizado(report)) {
                    FrameHelper.setBusyCursor(this, false);
                    Object[] options =  {"Sim","Não"};
                    int opt = JOptionPane.showOptionDialog(null,
                            "A versão deste relatório que está no Meldaria-W está mais nova que esta.\n\t\tDeseja realizar as alterações mesmo assim?",
                            "Relatório desatualizado", 
                            JOptionPane.DEFAULT_OPTION, 
                            JOptionPane.WARNING_MESSAGE, 
                            null, 
                            options, 
                            options[0]);
                    // Only "Sim" (0, YES_OPTION) falls through to continue; "Não" (1) and a closed
                    // dialog (-1) both reach the default branch and return.
                    switch (opt) {
                        case JOptionPane.YES_OPTION:
                            break;
                        case JOptionPane.NO_OPTION:
                        default:
                            dispose();
                            showMessage("Sem alterações");
                            FrameHelper.setBusyCursor(this, false);
                            return;
                    }                
                }
            }
            // continua executando a ação
            
            FrameHelper.setBusyCursor(this, true);

            try {
                closeOpenFiles(filesToClose);
            } catch (IOException e) {
                showMessage(e.getMessage());
                FrameHelper.setBusyCursor(this, false);
                return;
            }

            // Copies into the existing folder, overwriting same-named files, then the DAO send and
            // open steps follow, as in the create branch.
            addFilesToFolder(new File(dao.getCaminhoPastaRelatorio(report)), filesToAdd);
            dao.enviarRelatorio(report);
            dao.abrirArquivos(report);
            FrameHelper.setBusyCursor(this, false);
            dispose();
            showMessage("Arquivo(s) adicionado(s) ao relatório no Meldaria-W e no disco local.");
            
        }

        callBack.run();
    }

    private void showMessage(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Mensagem", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Reads each source whole into an array sized from its length and writes it under the same
     * file name in pasta. Files sharing a name overwrite one another, so the later one in the list
     * wins. An IOException stops the loop unchecked.
     */
    private void addFilesToFolder(File pasta, List<File> filesToAdd) {
        for (File file : filesToAdd) {
            byte[] content = new byte[(int) file.length()];
            try {
                try (InputStream is = new FileInputStream(file)) {
                    is.read(content);
                }
                try (OutputStream os = new FileOutputStream(new File(pasta, file.getName()))) {
                    os.write(content);
                    os.flush();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Moves the selected name from the left model to the end of the right one. The path stays in
     * arquivosDisponiveis, so concluir can still resolve it.
     */
    private void leftToRight() {
        Object[] rowData = new Object[tblAbertos.getColumnCount()];
        for (int i = 0; i < tblAbertos.getColumnCount(); i++) {
            rowData[i] = tblAbertos.getValueAt(tblAbertos.getSelectedRow(), i);
        }

        Arquivo arquivo = new Arquivo();

        // Only the name travels between tables; the Arquivo is just a holder for it.
        arquivo.setNome(rowData[0].toString());
        ((SimpleTableModel) tblAbertos.getModel()).remove(tblAbertos.getSelectedRow());
        ((SimpleTableModel) tblAdicionados.getModel()).add(new String[]{arquivo.getNome()});
        btnAdd.setEnabled(false);
    }

    /**
     * Mirror of leftToRight: returns the selected name to the end of the left table and disables
     * the remove arrow until another row is clicked.
     */
    private void rightToLeft() {
        Object[] rowData = new Object[tblAdicionados.getColumnCount()];
        for (int i = 0; i < tblAdicionados.getColumnCount(); i++) {
            rowData[i] = tblAdicionados.getValueAt(tblAdicionados.getSelectedRow(), i);
        }

        Arquivo arquivo = new Arquivo();

        arquivo.setNome(rowData[0].toString());
        ((SimpleTableModel) tblAdicionados.getModel()).remove(tblAdicionados.getSelectedRow());
        ((SimpleTableModel) tblAbertos.getModel()).add(new String[]{arquivo.getNome()});
        btnRemove.setEnabled(false);
    }

    /**
     * The remaining MouseListener methods are empty, because all handling is done in mouseClicked.
     */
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

}
