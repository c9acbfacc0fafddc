package stubs;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * STAND-IN for iReport, the NetBeans Platform report designer that loads this plug-in and is not
 * available here; it is never packed into the plug-in. It does the host's part and no more, on the
 * APIs' own fallback window manager: the main window, a Tools menu ("Ferramentas") with the actions
 * that the plug-in's layer registers, .jrxml files opened as editors docked in the "editor" mode,
 * shown as tabs of the main window and named by the file's base name, as iReport shows and names
 * its report editors, and saving them.
 * <p>
 * Usage: {@code java stubs.HostIReport [file.jrxml ...]}, with the plug-in on the class path.
 */
public class HostIReport {

    public static void main(final String[] args) {
        // Plain fonts, as the NetBeans Platform's look and feel has.
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame janela = iniciar();
                janela.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                janela.setVisible(true);
                for (String arquivo : args) {
                    abrir(new File(arquivo));
                }
            }
        });
    }

    /**
     * Builds the main window with its menus and starts docking the .jrxml editors into its tabs.
     */
    public static JFrame iniciar() {
        // The fallback window manager then shows no frame of its own per editor: they are tabs here.
        System.setProperty("org.openide.windows.DummyWindowManager.VISIBLE", "false");
        final JFrame janela = (JFrame) WindowManager.getDefault().getMainWindow();
        janela.setTitle("iReport (stand-in)");
        janela.setSize(700, 450);

        JMenu menuArquivo = new JMenu("Arquivo");
        JMenuItem abrir = menuArquivo.add("Abrir…");
        abrir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser escolha = new JFileChooser();
                escolha.setFileFilter(new FileNameExtensionFilter("Relatórios (*.jrxml)", "jrxml"));
                if (escolha.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                    abrir(escolha.getSelectedFile());
                }
            }
        });
        JMenuItem salvar = menuArquivo.add("Salvar");
        salvar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                salvarTudo();
            }
        });

        // Each action is fetched once and kept, so the plug-in's action instance lives across calls.
        JMenu ferramentas = new JMenu("Ferramentas");
        FileObject menuTools = FileUtil.getConfigFile("Menu/Tools");
        for (FileObject item : FileUtil.getOrder(Arrays.asList(menuTools.getChildren()), false)) {
            Action acao = FileUtil.getConfigObject((String) item.getAttribute("originalFile"), Action.class);
            ferramentas.add(acao);
        }

        JMenuBar barra = new JMenuBar();
        barra.add(menuArquivo);
        barra.add(ferramentas);
        janela.setJMenuBar(barra);
        final JTabbedPane abas = new JTabbedPane();
        janela.getContentPane().add(abas);
        // Opening an editor brings the main window to the front: its dialogs are put back above it.
        final Runnable dialogosAcima = new Runnable() {
            @Override
            public void run() {
                manterAcima(janela);
            }
        };

        TopComponent.getRegistry().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (TopComponent.Registry.PROP_TC_OPENED.equals(evt.getPropertyName())) {
                    encaixar((TopComponent) evt.getNewValue(), abas);
                }
                SwingUtilities.invokeLater(dialogosAcima);
            }
        });
        return janela;
    }

    /**
     * Opens the file as an editor, through its DataObject.
     */
    public static void abrir(File arquivo) {
        try {
            DataObject.find(FileUtil.toFileObject(FileUtil.normalizeFile(arquivo))).getLookup().lookup(OpenCookie.class).open();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saves every modified editor.
     */
    public static void salvarTudo() {
        for (TopComponent comp : TopComponent.getRegistry().getOpened()) {
            SaveCookie save = comp.getLookup().lookup(SaveCookie.class);
            if (save != null) {
                try {
                    save.save();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Docks a .jrxml editor into the "editor" mode, shows it as a tab and keeps it named by the
     * file's base name. Closing the editor removes it from its parent, and so its tab.
     */
    private static void encaixar(final TopComponent comp, JTabbedPane abas) {
        String titulo = comp.getDisplayName();
        if (titulo == null || !titulo.contains(".jrxml")) {
            return;
        }
        final String nome = titulo.substring(0, titulo.indexOf(".jrxml"));
        WindowManager.getDefault().findMode("editor").dockInto(comp);
        comp.setName(nome);
        abas.addTab(nome, comp);
        comp.addPropertyChangeListener("name", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (!nome.equals(comp.getName())) {
                    comp.setName(nome);
                }
            }
        });
    }

    /**
     * Keeps the showing windows that the given one owns above it, as a window manager keeps a
     * dialog above its owner, without taking the focus from it.
     */
    private static void manterAcima(Window dono) {
        for (Window w : dono.getOwnedWindows()) {
            if (w.isShowing()) {
                w.setAutoRequestFocus(false);
                w.toFront();
                w.setAutoRequestFocus(true);
                manterAcima(w);
            }
        }
    }
}
