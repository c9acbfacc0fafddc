/*
 * Drives the plug-in's login flow end to end through Ui, as a user would. Before each test the
 * work folder is emptied and the login flag cleared; after each test every window but the host's
 * is closed. One server with the users admin and maria runs for the whole class. The tests check
 * which windows show, the configurations ConfigDAO has saved and the folders under the work
 * folder.
 */
package br.com.meldaria.reports.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.reports.plugin.model.dao.ConfigDAO;
import br.com.meldaria.reports.plugin.model.dao.SystemDAO;
import br.com.meldaria.reports.plugin.model.service.SWServer;
import br.com.meldaria.reports.plugin.view.LoginFrame;
import br.com.meldaria.reports.plugin.view.MainUI;
import br.com.meldaria.reports.plugin.view.ServersConfigFrame;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The plug-in's entry from the host's Tools menu: login, saved configurations, close and logout.
 */
public class PluginTest {

    /**
     * Started before the first test and stopped after the last, on a free port, so its address is
     * read through getUrl rather than written in.
     */
    @ClassRule
    public static Ui.Servidor servidor = new Ui.Servidor();

    @Before
    public void limpar() {
        // Without this, saved configurations and folders would carry over between tests, e.g. the
        // "Local" saved by the first test would make the second one's name check fail twice.
        Ui.limparPastaDeTrabalho();
    }

    @After
    public void fechar() throws Exception {
        // Leaves no plug-in window showing, so janela in the next test cannot find a window from
        // this one.
        Ui.fecharJanelas();
    }

    @Test
    public void primeiroAcessoPedeLoginQueAbreAJanelaPrincipalAteOLogout() throws Exception {
        Ui.abrirPlugin();
        LoginFrame login = Ui.janela(LoginFrame.class);
        preencher(login, "Local", servidor.getUrl(), "admin", "admin");
        // With no saved configuration the login form opens directly; its fields are name, address,
        // user and password, and Enter in the password field (index 3) logs in.
        teclarEnter(Ui.componentes(login, JTextField.class).get(3));

        assertNotNull(Ui.janela(MainUI.class));
        assertTrue(new File(SystemDAO.getUserWorkFolder(), "Local").isDirectory());
        // Config equality goes by name alone, so this checks the name and the count of saved
        // configurations, not the address, user or password.
        assertEquals(Arrays.asList(Ui.config("Local", null, null, null)), new ConfigDAO().getConfigs());

        // Closing keeps the login, so the plug-in reopens straight on MainUI; after logout it
        // reopens on the configurations list.
        Ui.clicar(Ui.janela(MainUI.class), "Fechar");
        Ui.abrirPlugin();
        assertNotNull(Ui.janela(MainUI.class));

        Ui.clicar(Ui.janela(MainUI.class), "Fazer logout");
        Ui.abrirPlugin();
        assertNull(Ui.janela(MainUI.class));
        assertNotNull(Ui.janela(ServersConfigFrame.class));
    }

    @Test
    public void loginRecusaCamposEmBrancoNomeOuPastaTomadosESenhaErrada() throws Exception {
        // "Local" is saved so its name is taken, and the "Antiga" folder has no configuration, to
        // reach the folder check.
        new ConfigDAO().saveConfig(Ui.config("Local", servidor.getUrl(), "admin", "admin"));
        new File(SystemDAO.getUserWorkFolder(), "Antiga").mkdirs();
        Ui.abrirPlugin();
        Ui.clicar(Ui.janela(ServersConfigFrame.class), "Criar nova configuração");
        LoginFrame login = Ui.janela(LoginFrame.class);
        String url = servidor.getUrl();

        assertEquals("O nome da configuração não pode ficar em branco.", acessar(login, "", url, "admin", "admin"));
        assertEquals("O endereço do servidor não pode ficar em branco.", acessar(login, "Nova", "http://", "admin", "admin"));
        assertEquals("O nome de usuário não pode ficar em branco.", acessar(login, "Nova", url, "", "admin"));
        assertEquals("Já existe uma configuração com esse nome.", acessar(login, "Local", url, "admin", "admin"));
        assertEquals("Já existe uma pasta com o nome dessa configuração no diretório deste programa.",
                acessar(login, "Antiga", url, "admin", "admin"));
        // The message ends with the text SWServiceInvoker throws on an HTTP 401, so only its end
        // is compared.
        assertTrue(acessar(login, "Nova", url, "admin", "errada").endsWith("Usuário ou senha inválidos."));
        String seguro = url.replace("http://", "https://");
        acessar(login, "Nova", seguro, "admin", "admin");
        // After the https attempt, SWServer's active configuration holds that address exactly as
        // typed, while the saved list still has only "Local".
        assertEquals(seguro, SWServer.getActiveConfig().getSnkwUrl());
        assertEquals(1, new ConfigDAO().getConfigs().size());
    }

    @Test
    public void configuracaoSalvaExcluidaComSuaPastaOuUsada() throws Exception {
        // Saved without a password, so using it later means typing one.
        new ConfigDAO().saveConfig(Ui.config("Local", servidor.getUrl(), "admin", null));
        new ConfigDAO().saveConfig(Ui.config("Outra", servidor.getUrl(), "admin", null));
        File pastaOutra = new File(SystemDAO.getUserWorkFolder(), "Outra");
        pastaOutra.mkdirs();
        Ui.abrirPlugin();
        ServersConfigFrame configs = Ui.janela(ServersConfigFrame.class);
        JTable tabela = Ui.componentes(configs, JTable.class).get(0);

        Ui.selecionarLinha(tabela, 1, 1);
        // The answers start before the click, because the click runs on the event thread and waits
        // while the modal question is open.
        Future<List<String>> respostas = Ui.responder("Não");
        Ui.clicar(configs, "Excluir configuração");
        // Up to ten seconds for the answer; after "Não", neither button is enabled.
        respostas.get(10, SECONDS);
        assertFalse(Ui.botao(configs, "Usar configuração").isEnabled());
        assertFalse(Ui.botao(configs, "Excluir configuração").isEnabled());

        Ui.selecionarLinha(tabela, 1, 1);
        // The two questions are answered in order: first the deletion, then the deletion of the
        // configuration's files.
        respostas = Ui.responder("Sim", "Sim");
        Ui.clicar(configs, "Excluir configuração");
        assertEquals(Arrays.asList("Deseja mesmo excluir esta configuração?", "Deseja excluir os arquivos dessa configuração?"),
                respostas.get(10, SECONDS));
        assertFalse(pastaOutra.exists());
        assertEquals(1, tabela.getRowCount());

        // A double click opens the login form for that configuration with its name filled in and
        // locked.
        Ui.selecionarLinha(tabela, 0, 2);
        LoginFrame login = Ui.janela(LoginFrame.class);
        JTextField nome = Ui.componentes(login, JTextField.class).get(0);
        assertEquals("Local", nome.getText());
        assertFalse(nome.isEditable());
        // Index 3 is the password field, empty because the configuration was saved without one.
        Ui.componentes(login, JTextField.class).get(3).setText("admin");
        teclarEnter(Ui.componentes(login, JTextField.class).get(3));
        assertNotNull(Ui.janela(MainUI.class));
    }

    private static void preencher(LoginFrame login, String... valores) {
        List<JTextField> campos = Ui.componentes(login, JTextField.class);
        // Fields are filled in order; fields beyond the values given keep their text.
        for (int i = 0; i < valores.length; i++) {
            campos.get(i).setText(valores[i]);
        }
    }

    /**
     * Fills the form, presses Acessar and gives the message it shows.
     */
    private static String acessar(LoginFrame login, String... valores) throws Exception {
        preencher(login, valores);
        Future<List<String>> respostas = Ui.responder("OK");
        // The dialog answers are set up before the click, since doClick on the event thread waits
        // while the message pane is open; the first message is returned.
        final JButton acessar = (JButton) Ui.botao(login, "Acessar");
        Ui.naEdt(new Runnable() {
            @Override
            public void run() {
                acessar.doClick();
            }
        });
        return respostas.get(10, SECONDS).get(0);
    }

    private static void teclarEnter(final JTextField campo) throws Exception {
        Ui.naEdt(new Runnable() {
            @Override
            public void run() {
                KeyEvent enter = new KeyEvent(campo, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n');
                // The Enter press goes straight to the field's key listeners on the event thread,
                // so login runs before naEdt returns.
                for (KeyListener l : campo.getKeyListeners()) {
                    l.keyPressed(enter);
                }
            }
        });
    }
}
