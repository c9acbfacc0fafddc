/*
 * Drives MainUI's buttons and grids through real Swing components and checks each outcome both on
 * screen and through RelatorioDAO. Before each test, every report on the server is removed, so the
 * grid holds only what that test creates and row indices are predictable. After each test, the
 * windows are closed and the default time zone is reset. Replies to dialogs are passed to
 * responder before the click, and the messages are read afterwards from the Future it returns,
 * with a ten-second limit.
 */
package br.com.meldaria.reports.plugin.view;

import static br.com.meldaria.reports.plugin.Ui.clicar;
import static br.com.meldaria.reports.plugin.Ui.criarRelatorio;
import static br.com.meldaria.reports.plugin.Ui.responder;
import static br.com.meldaria.reports.plugin.Ui.selecionarLinha;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.reports.plugin.Ui;
import br.com.meldaria.reports.plugin.model.bean.Arquivo;
import br.com.meldaria.reports.plugin.model.bean.Relatorio;
import br.com.meldaria.reports.plugin.model.dao.RelatorioDAO;

import java.awt.Color;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Future;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.StyledDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.cookies.EditorCookie;

import stubs.HostIReport;

/**
 * The main window's jobs, in the host stand-in, against the server stand-in.
 */
public class MainUITest {

    @ClassRule
    public static Ui.Servidor servidor = new Ui.Servidor();
    private RelatorioDAO dao = new RelatorioDAO();
    private MainUI ui;

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Before
    public void entrar() throws Exception {
        Ui.limparPastaDeTrabalho();
        Ui.entrar(servidor.getUrl(), "admin");
        // Without this cleanup, reports left by earlier tests would shift the row numbers the
        // assertions use.
        for (Relatorio r : dao.getRelatorios()) {
            dao.removerRelatorio(r);
        }
    }

    @After
    public void fechar() throws Exception {
        Ui.fecharJanelas();
        // Passing null makes TimeZone fall back to the zone the JVM started with, so a zone set
        // inside a test does not carry into the next one.
        TimeZone.setDefault(null);
    }

    @Test
    public void gradeColoreOsRelatoriosMostraArquivosEBusca() throws Exception {
        Ui.fusoComHora(14);
        criarRelatorio("Vendas", "venda.jrxml");
        Relatorio alterado = criarRelatorio("Compras", "compra.jrxml", "pedido.jrxml");
        Relatorio desatualizado = criarRelatorio("Estoque", "estoque.jrxml");
        dao.excluirPasta(criarRelatorio("Fiscal", "nota.jrxml"));
        Ui.escrever(new File(dao.getCaminhoPastaRelatorio(alterado), "pedido.jrxml"), "editado");
        Ui.enviarComoMaria(servidor.getUrl(), desatualizado, "estoque.jrxml", "da maria");

        abrirJanelaPrincipal();
        JTable grade = tabela(0);
        // Rows follow creation order, and each color marks a state. Vendas, in sync, is green.
        // Compras, with an edited file, is red. Estoque, with maria's newer version, is blue.
        // Fiscal, without a local folder, is black.
        assertEquals(Arrays.asList(new Color(84, 139, 84), Color.RED, Color.BLUE, Color.BLACK),
                Arrays.asList(cor(grade, 0), cor(grade, 1), cor(grade, 2), cor(grade, 3)));
        // The date column is expected to match the listing's date for Estoque, formatted as
        // dd/MM/yyyy HH:mm:ss in the current default zone.
        String dataNoServidor = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dao.getRelatorios().get(2).getDataUltimaAlteracao().getTime());
        assertEquals(dataNoServidor, grade.getValueAt(2, 2));
        assertEquals("maria [2]", grade.getValueAt(2, 3));

        // Selecting Compras fills the second table with its two files. One of them is red,
        // matching the single edited file.
        selecionarLinha(grade, 1, 1);
        assertEquals(Arrays.asList(Color.BLACK, Color.RED), Arrays.asList(cor(tabela(1), 0), cor(tabela(1), 1)));
        Ui.botao(ui, "2 arquivos");

        JTextField busca = Ui.componentes(ui, JTextField.class).get(0);
        // The search ignores case, so COMPR finds Compras, and it also matches a NURFE. A term
        // with no match empties the grid, and with no row selected Abrir relatório is disabled.
        Ui.digitar(busca, "COMPR");
        assertEquals(Arrays.asList("Compras"), coluna(grade, 1));
        Ui.digitar(busca, String.valueOf(desatualizado.getNurfe()));
        assertEquals(Arrays.asList("Estoque"), coluna(grade, 1));
        Ui.digitar(busca, "nenhum");
        assertEquals(0, grade.getRowCount());
        assertFalse(Ui.botao(ui, "Abrir relatório").isEnabled());
    }

    @Test
    public void abrirBaixaOuOfereceAVersaoNovaEAbreOsEditores() throws Exception {
        Ui.fusoComHora(12);
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml", "compra.jrxml");
        criarRelatorio("Vazio");
        // Deleting the local folder makes the first open download the report. Both files then open
        // in editors, and the main window hides itself.
        dao.excluirPasta(relatorio);
        abrirJanelaPrincipal();

        clicar(ui, "Abrir relatório");
        assertEquals(Arrays.asList("compra.jrxml", "venda.jrxml"), nomes(dao.getArquivosAbertos(relatorio)));
        assertFalse(ui.isVisible());

        // After maria sends a newer venda.jrxml, opening warns that the local copy is older.
        // Answering with the download option replaces the file with her text.
        Ui.enviarComoMaria(servidor.getUrl(), relatorio, "venda.jrxml", "da maria");
        mostrar();
        Future<List<String>> respostas = responder("Baixar a versão mais recente");
        clicar(ui, "Abrir relatório");
        assertTrue(respostas.get(10, SECONDS).get(0).contains("está mais antiga que a versão atual"));
        assertEquals("da maria", ler(new File(dao.getCaminhoPastaRelatorio(relatorio), "venda.jrxml")));
        assertEquals(Arrays.asList("venda.jrxml"), nomes(dao.getArquivosAbertos(relatorio)));

        mostrar();
        // Row 1 is Vazio, which was created with no files, so opening it only shows the message
        // that it has no files.
        selecionarLinha(tabela(0), 1, 1);
        respostas = responder("OK");
        clicar(ui, "Abrir relatório");
        assertEquals("O relatório não possui arquivos.", respostas.get(10, SECONDS).get(0));
    }

    @Test
    public void enviarRecusaEditorNaoSalvoAvisaVersaoNovaEEnvia() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml");
        abrirEditores(relatorio);
        // The EditorCookie of the single open editor gives its document. Appending text leaves the
        // editor modified but not saved.
        final EditorCookie editor = dao.getArquivosAbertos(relatorio).get(0).getTopComponent().getLookup().lookup(EditorCookie.class);
        Ui.naEdt(new Runnable() {
            @Override
            public void run() {
                try {
                    StyledDocument doc = editor.openDocument();
                    doc.insertString(doc.getLength(), "<!-- editado -->", null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        abrirJanelaPrincipal();

        // The second message refuses the send because venda.jrxml has unsaved changes in its
        // editor.
        Future<List<String>> respostas = responder("Sim", "OK");
        clicar(ui, "Enviar relatório");
        assertTrue(respostas.get(10, SECONDS).get(1).startsWith("O arquivo 'venda.jrxml' faz parte do relatório e está modificado"));

        Ui.naEdt(new Runnable() {
            @Override
            public void run() {
                HostIReport.salvarTudo();
            }
        });
        respostas = responder("Sim", "OK");
        clicar(ui, "Enviar relatório");
        // Once every editor is saved, the send succeeds, and the server's size for venda.jrxml
        // matches the local file's length.
        assertEquals("Relatório enviado com sucesso.", respostas.get(10, SECONDS).get(1));
        File local = new File(dao.getCaminhoPastaRelatorio(relatorio), "venda.jrxml");
        assertEquals(local.length(), dao.getResumArquivos(relatorio).get(0).getSize());

        // With maria's newer version on the server, the send warns that hers is newer. Answering
        // Não keeps it, so the size stays 8, the length of "da maria".
        Ui.enviarComoMaria(servidor.getUrl(), relatorio, "venda.jrxml", "da maria");
        mostrar();
        respostas = responder("Sim", "Não");
        clicar(ui, "Enviar relatório");
        assertTrue(respostas.get(10, SECONDS).get(1).contains("está mais nova que esta"));
        assertEquals("da maria".length(), dao.getResumArquivos(relatorio).get(0).getSize());
    }

    @Test
    public void excluirCopiaLocalFechaOsEditoresERemoveAPasta() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml");
        abrirEditores(relatorio);
        abrirJanelaPrincipal();

        Future<List<String>> respostas = responder("Sim");
        assertEquals(1, dao.getArquivosAbertos(relatorio).size());
        clicar(ui, "Excluir cópia local");
        // Waiting on the Future makes sure the confirmation was answered before the folder and the
        // editor list are checked.
        respostas.get(10, SECONDS);
        assertFalse(dao.pastaRelatorioExiste(relatorio));
        assertTrue(dao.getArquivosAbertos(relatorio).isEmpty());
    }

    @Test
    public void removerOUltimoRelatorioDeixaAGradeVazia() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml");
        abrirJanelaPrincipal();

        Future<List<String>> respostas = responder("Sim", "OK");
        // Removing the only report empties both the server list and the grid. With no row left,
        // Remover relatório is disabled.
        clicar(ui, "Remover relatório");
        assertTrue(respostas.get(10, SECONDS).get(1).contains("foram removidos do Meldaria-W e do disco local"));
        assertTrue(dao.getRelatorios().isEmpty());
        assertFalse(dao.pastaRelatorioExiste(relatorio));
        assertEquals(0, tabela(0).getRowCount());
        assertFalse(Ui.botao(ui, "Remover relatório").isEnabled());
    }

    @Test
    public void criarRelatorioComOsEditoresAbertos() throws Exception {
        // The two files come from a temporary folder and are opened as editors in the host, then
        // moved into the new report's file list.
        abrirNoHost("venda.jrxml", "compra.jrxml");
        abrirJanelaPrincipal();
        ManageReportFrame frame = moverOsDoisAbertos("Criar novo relatório");

        Future<List<String>> respostas = responder("OK");
        // The first Concluir, with an empty description, is refused. After the first text field is
        // filled, the report is created and sent with both files, and both editors stay open.
        clicar(frame, "Concluir");
        assertEquals("Digite uma descrição para o relatório.", respostas.get(10, SECONDS).get(0));

        Ui.componentes(frame, JTextField.class).get(0).setText("Novo");
        respostas = responder("OK");
        clicar(frame, "Concluir");
        assertEquals("Relatório criado e enviado ao Meldaria-W.", respostas.get(10, SECONDS).get(0));
        Relatorio criado = dao.getRelatorios().get(0);
        assertEquals("Novo", criado.getDescricao());
        assertEquals(Arrays.asList("compra.jrxml", "venda.jrxml"), nomes(dao.getResumArquivos(criado)));
        assertEquals(2, dao.getArquivosAbertos(criado).size());
    }

    @Test
    public void adicionarArquivosPerguntaPeloNomeRepetidoEEnvia() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml");
        abrirNoHost("venda.jrxml", "compra.jrxml");
        abrirJanelaPrincipal();
        ManageReportFrame frame = moverOsDoisAbertos("Adicionar arquivos");

        Future<List<String>> respostas = responder("Sim", "OK");
        // The external venda.jrxml clashes with the report's own file, and answering Sim replaces
        // it. The second entry's expected size is 19, the length of "externo venda.jrxml".
        clicar(frame, "Concluir");
        assertTrue(respostas.get(10, SECONDS).get(0).startsWith("Já existe um arquivo com o nome venda.jrxml"));
        List<Arquivo> arquivos = dao.getResumArquivos(relatorio);
        assertEquals(Arrays.asList("compra.jrxml", "venda.jrxml"), nomes(arquivos));
        assertEquals("externo venda.jrxml".length(), arquivos.get(1).getSize());
        assertEquals(2, dao.getArquivosAbertos(relatorio).size());
    }

    @Test
    public void removerArquivoEnviaORelatorioSemEle() throws Exception {
        Relatorio relatorio = criarRelatorio("Vendas", "venda.jrxml", "compra.jrxml");
        abrirJanelaPrincipal();
        // The message names compra.jrxml, so row 0 of the file table is that file. Removing it
        // sends the report with venda.jrxml alone and deletes the local copy.
        selecionarLinha(tabela(1), 0, 1);

        Future<List<String>> respostas = responder("Sim", "OK");
        clicar(ui, "Remover arquivo");
        assertEquals("Arquivo 'compra.jrxml' removido do Meldaria-W e do disco local.", respostas.get(10, SECONDS).get(1));
        assertEquals(Arrays.asList("venda.jrxml"), nomes(dao.getResumArquivos(relatorio)));
        assertFalse(new File(dao.getCaminhoPastaRelatorio(relatorio), "compra.jrxml").exists());
    }

    /**
     * Creates and shows the main window as the plug-in does after a login.
     */
    private void abrirJanelaPrincipal() throws Exception {
        Ui.naEdt(new Runnable() {
            @Override
            public void run() {
                ui = new MainUI(null);
            }
        });
        // The window is shown through mostrar, the same step the tests use to bring it back after
        // opening a report hides it.
        mostrar();
    }

    /**
     * Opens ManageReportFrame from the main window's button and moves both open editors, with a
     * double click each, to the report's list.
     */
    private ManageReportFrame moverOsDoisAbertos(String botao) throws Exception {
        clicar(ui, botao);
        ManageReportFrame frame = Ui.janela(ManageReportFrame.class);
        JTable abertos = Ui.componentes(frame, JTable.class).get(0);
        // Once the first editor is moved, the other one takes row 0, so the same row is chosen
        // twice.
        selecionarLinha(abertos, 0, 2);
        selecionarLinha(abertos, 0, 2);
        return frame;
    }

    private void mostrar() throws Exception {
        Ui.naEdt(new Runnable() {
            @Override
            public void run() {
                ui.setVisible(true);
            }
        });
    }

    private void abrirEditores(final Relatorio relatorio) throws Exception {
        Ui.naEdt(new Runnable() {
            @Override
            public void run() {
                dao.abrirArquivos(relatorio);
            }
        });
    }

    /**
     * Opens .jrxml files of another folder as editors in the host.
     */
    private void abrirNoHost(String... nomes) throws Exception {
        Ui.host();
        for (String nome : nomes) {
            // Each file lives in the TemporaryFolder, outside every report folder. Its text,
            // "externo" plus its name, gives it a known length for later checks.
            final File arquivo = pasta.newFile(nome);
            Ui.escrever(arquivo, "externo " + nome);
            Ui.naEdt(new Runnable() {
                @Override
                public void run() {
                    HostIReport.abrir(arquivo);
                }
            });
        }
    }

    private JTable tabela(int indice) {
        return Ui.componentes(ui, JTable.class).get(indice);
    }

    private static Color cor(JTable tabela, int linha) {
        // The color comes from preparing the renderer for column 0 of that row, which applies the
        // table's own row coloring without painting anything.
        return tabela.prepareRenderer(tabela.getCellRenderer(linha, 0), linha, 0).getForeground();
    }

    private static List<Object> coluna(JTable tabela, int coluna) {
        List<Object> valores = new ArrayList<Object>();
        // getRowCount and getValueAt work on view rows, so when a search filter is active only the
        // matching rows are collected.
        for (int i = 0; i < tabela.getRowCount(); i++) {
            valores.add(tabela.getValueAt(i, coluna));
        }
        return valores;
    }

    private static List<String> nomes(List<Arquivo> arquivos) {
        List<String> nomes = new ArrayList<String>();
        for (Arquivo a : arquivos) {
            nomes.add(a.getNome());
        }
        // Sorting makes comparisons independent of the order in which the DAO returns files.
        Collections.sort(nomes);
        return nomes;
    }

    private static String ler(File arquivo) throws Exception {
        // The file is decoded as UTF-8 to compare it with the text maria sent.
        return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
    }
}
