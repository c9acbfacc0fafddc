package br.com.meldaria.reports.plugin;

import br.com.meldaria.reports.plugin.model.bean.Config;
import br.com.meldaria.reports.plugin.model.bean.Relatorio;
import br.com.meldaria.reports.plugin.model.dao.RelatorioDAO;
import br.com.meldaria.reports.plugin.model.dao.SystemDAO;
import br.com.meldaria.reports.plugin.model.service.SWServer;
import br.com.meldaria.reports.plugin.model.service.SWServiceInvoker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.rules.ExternalResource;
import org.openide.windows.TopComponent;

import stubs.HostIReport;
import stubs.ServidorMeldariaW;

/**
 * Drives the plug-in's windows as a user does, inside the iReport stand-in, for the tests.
 */
public final class Ui {

    /**
     * Kept across tests; fecharJanelas never disposes it.
     */
    private static JFrame host;

    /**
     * The server stand-in on a free port, with the users admin and maria, for a test class.
     */
    public static class Servidor extends ExternalResource {
        private ServidorMeldariaW servidor;

        @Override
        protected void before() throws Exception {
            servidor = new ServidorMeldariaW(0, "admin:admin", "maria:maria");
        }

        @Override
        protected void after() {
            servidor.parar();
        }

        public String getUrl() {
            return servidor.getUrl();
        }
    }

    private Ui() {
    }

    /**
     * The host stand-in's main window, built once, as the host keeps one instance of each action.
     */
    public static synchronized JFrame host() throws Exception {
        // Built on the EDT, as Swing components must be.
        naEdt(new Runnable() {
            @Override
            public void run() {
                if (host == null) {
                    host = HostIReport.iniciar();
                }
            }
        });
        return host;
    }

    /**
     * The plug-in's entry in the host's Tools menu, as the user picks it.
     */
    public static void abrirPlugin() throws Exception {
        // The second menu of the host's bar is the Tools menu.
        final JMenu ferramentas = host().getJMenuBar().getMenu(1);
        naEdt(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < ferramentas.getItemCount(); i++) {
                    // Every item with this text is clicked. If none matches, nothing opens and
                    // janela later returns null.
                    if ("Relatórios do Meldaria-W".equals(ferramentas.getItem(i).getText())) {
                        ferramentas.getItem(i).doClick();
                    }
                }
            }
        });
    }

    /**
     * An empty work folder under the tests' user home, and no login.
     */
    public static void limparPastaDeTrabalho() {
        // Delete then recreate leaves the work folder empty. isLoggedIn false makes abrirPlugin
        // start from the login flow again.
        new RelatorioDAO().deleteFolder(SystemDAO.getUserWorkFolder());
        new SystemDAO().createUserWorkFolder();
        MeldariaWPluginMain.isLoggedIn = false;
    }

    public static Config config(String nome, String url, String usuario, String senha) {
        Config config = new Config();
        config.setNome(nome);
        config.setSnkwUrl(url);
        config.setUsuario(usuario);
        config.setSenha(senha);
        return config;
    }

    /**
     * Logs in as LoginFrame does after a good login.
     */
    public static void entrar(String url, String usuario) throws Exception {
        // The password is the user name, matching the admin:admin and maria:maria users of
        // Servidor. Reports go under the folder Teste.
        Config config = config("Teste", url, usuario, usuario);
        SWServer.init(config);
        SystemDAO.setConfigFolderName(config);
    }

    /**
     * A report created on the server with the given .jrxml files, sent and kept locally.
     */
    public static Relatorio criarRelatorio(String descricao, String... arquivos) throws Exception {
        RelatorioDAO dao = new RelatorioDAO();
        Relatorio relatorio = new Relatorio();
        relatorio.setDescricao(descricao);
        // The number comes from the server first, as the local folder is named after it.
        dao.createNurfe(relatorio);
        File pasta = new File(dao.getCaminhoPastaRelatorio(relatorio));
        pasta.mkdirs();
        for (String arquivo : arquivos) {
            escrever(new File(pasta, arquivo), "<jasperReport name=\"" + arquivo + "\"/>");
        }
        // Sending writes the sync record, so the report counts as local and unchanged.
        dao.enviarRelatorio(relatorio);
        return relatorio;
    }

    /**
     * Another user, maria, sends a newer version of the report with one file, a second later.
     */
    public static void enviarComoMaria(String url, Relatorio relatorio, String arquivo, String conteudo) throws Exception {
        // Over a second, as server times keep whole seconds; a shorter wait could give maria's
        // change the same time.
        Thread.sleep(1100);
        String corpo = "<relatorio NURFE=\"" + relatorio.getNurfe() + "\"><arquivo NOME=\"" + arquivo + "\">"
                + Base64.getEncoder().encodeToString(conteudo.getBytes(StandardCharsets.UTF_8)) + "</arquivo></relatorio>";
        new SWServiceInvoker(url, "maria", "maria").call("VisualizadorRelatorios.salvarRelatorio", "mge", corpo);
    }

    /**
     * Sets the default time zone to one where it is now the given hour.
     */
    public static void fusoComHora(int hora) {
        int agora = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset always falls in -11..+12; +35 keeps the remainder non-negative, as Java's %
        // keeps the sign. E.g. hora 3 at 22 UTC: (-19 + 35) % 24 - 11 = 5, so GMT+5, where 22 + 5
        // = 27 is 3.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", ((hora - agora) % 24 + 35) % 24 - 11)));
    }

    public static void escrever(File arquivo, String conteudo) throws Exception {
        Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
    }

    public static void naEdt(Runnable acao) throws Exception {
        try {
            SwingUtilities.invokeAndWait(acao);
        } catch (InvocationTargetException e) {
            // Rethrows the action's own exception so tests see it unwrapped. An Error cause stays
            // wrapped.
            throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
        }
    }

    /**
     * The showing window of the given type, or null.
     */
    public static <T extends Window> T janela(Class<T> tipo) {
        for (Window w : Window.getWindows()) {
            // Only showing ones, as getWindows also lists hidden and disposed windows.
            if (tipo.isInstance(w) && w.isShowing()) {
                return tipo.cast(w);
            }
        }
        return null;
    }

    /**
     * The components of the given type inside the container, in the order they were added.
     */
    public static <T> List<T> componentes(Container container, Class<T> tipo) {
        List<T> encontrados = new ArrayList<T>();
        // Depth-first: a container comes before what it holds.
        for (Component c : container.getComponents()) {
            if (tipo.isInstance(c)) {
                encontrados.add(tipo.cast(c));
            }
            if (c instanceof Container) {
                encontrados.addAll(componentes((Container) c, tipo));
            }
        }
        return encontrados;
    }

    /**
     * The button with that text: a Swing button, or the plug-in's StyledButton holding the label.
     */
    public static Component botao(Container container, String texto) {
        for (AbstractButton b : componentes(container, AbstractButton.class)) {
            if (texto.equals(b.getText())) {
                return b;
            }
        }
        for (JLabel l : componentes(container, JLabel.class)) {
            if (texto.equals(l.getText())) {
                return l.getParent();
            }
        }
        throw new AssertionError("Botão '" + texto + "' não encontrado");
    }

    /**
     * Clicks, or double clicks, as the mouse does: the component's mouse listeners get the clicks.
     */
    public static void clicar(final Component c, final int cliques) throws Exception {
        naEdt(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i <= cliques; i++) {
                    // clickCount runs 1, then 2, as a real double click sends it, so listeners
                    // checking for 2 fire on the second.
                    MouseEvent e = new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, i, false);
                    for (MouseListener l : c.getMouseListeners()) {
                        l.mouseClicked(e);
                    }
                }
            }
        });
    }

    public static void clicar(Container janela, String botao) throws Exception {
        clicar(botao(janela, botao), 1);
    }

    public static void selecionarLinha(final JTable tabela, final int linha, int cliques) throws Exception {
        naEdt(new Runnable() {
            @Override
            public void run() {
                // The selection is set directly, as the clicks carry a fixed point, not the row.
                tabela.setRowSelectionInterval(linha, linha);
            }
        });
        clicar(tabela, cliques);
    }

    /**
     * Types the text into the field; its key listeners get the key release.
     */
    public static void digitar(final JTextField campo, final String texto) throws Exception {
        naEdt(new Runnable() {
            @Override
            public void run() {
                campo.setText(texto);
                // Only keyReleased is sent, after the text is set, so listeners read the whole new
                // text.
                KeyEvent e = new KeyEvent(campo, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'x');
                for (KeyListener l : campo.getKeyListeners()) {
                    l.keyReleased(e);
                }
            }
        });
    }

    /**
     * Answers the next option panes, in order, with the buttons of those texts; the future gives
     * their messages.
     */
    public static Future<List<String>> responder(final String... opcoes) {
        // Runs on its own thread: the modal dialogs block the test's EDT call until they are
        // answered.
        return Executors.newSingleThreadExecutor().submit(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                List<String> mensagens = new ArrayList<String>();
                // By identity, so a pane already answered but still showing is not answered twice.
                Set<JOptionPane> respondidos = Collections.newSetFromMap(new IdentityHashMap<JOptionPane, Boolean>());
                while (mensagens.size() < opcoes.length) {
                    for (Window w : Window.getWindows()) {
                        for (JOptionPane pane : w.isShowing() ? componentes(w, JOptionPane.class) : new ArrayList<JOptionPane>()) {
                            if (respondidos.add(pane)) {
                                mensagens.add(String.valueOf(pane.getMessage()));
                                // The n-th message gets the n-th option.
                                final AbstractButton b = (AbstractButton) botao(pane, opcoes[mensagens.size() - 1]);
                                // Clicked later on the EDT, where the open dialog's modal loop
                                // runs it.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        b.doClick();
                                    }
                                });
                            }
                        }
                    }
                    // Polls every 50 ms until every option is used. With fewer panes it never
                    // ends, so callers wait with a timeout.
                    Thread.sleep(50);
                }
                return mensagens;
            }
        });
    }

    /**
     * Closes the plug-in's windows and every editor, leaving the host's main window.
     */
    public static void fecharJanelas() throws Exception {
        naEdt(new Runnable() {
            @Override
            public void run() {
                // Saved first, so closing the editors finds nothing unsaved.
                HostIReport.salvarTudo();
                for (TopComponent comp : TopComponent.getRegistry().getOpened()) {
                    comp.close();
                }
                for (Window w : Window.getWindows()) {
                    // The host window stays, so the next test reuses it.
                    if (w != host && w.isShowing()) {
                        w.dispose();
                    }
                }
            }
        });
    }
}
